/*
 * Holds one loaded grid page: the page number, total pages, total rows, page size and the Grid
 * holding the rows. It starts as page 1 of 1 with no rows. The total page count has no plain
 * setter. It is derived by setTotalPages, so the row total and page size must both be set before
 * that call.
 */
package com.valrotra.grid.irisgrid;

import java.io.Serializable;

public class PageContainer implements Serializable {

	private static final long serialVersionUID = -1848353541536380927L;

	/**
	 * 当前页码
	 */
	private Integer currentPage = new Integer(1);

	/**
	 * 总页数
	 */
	private Integer totalPages = new Integer(1);

	/**
	 * 记录总数
	 */
	private Integer totalCount = new Integer(0);

	/**
	 * 每页的数量
	 */
	private Integer pageRowCount;

	/**
	 * Starts as a new Grid, so getGrid on a fresh container is never null, and the tests add rows
	 * straight to its data list.
	 */
	private Grid grid = new Grid();

	public Integer getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(Integer currentPage) {
		this.currentPage = currentPage;
	}

	public Integer getTotalPages() {
		return totalPages;
	}

	public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public Integer getPageRowCount() {
		return pageRowCount;
	}

	public void setPageRowCount(Integer pageRowCount) {
		this.pageRowCount = pageRowCount;
	}

	public Grid getGrid() {
		return grid;
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
	}

	/**
	 * 由记录总数和每页的数量计算总页数，每页数量为0时不分页
	 */
	public void setTotalPages() {
		// Both counts are unboxed, so neither may be null when this runs, and a page size of 0
		// leaves totalPages as it was. The result rounds up: 5 rows at 2 per page give 5 / 2 = 2
		// whole pages plus 1 for the remainder, so 3.
		if (pageRowCount != 0) {
			this.totalPages = (totalCount / pageRowCount + (totalCount % pageRowCount == 0 ? 0 : 1));
		}
	}
}
