/*
 * Carries one page of data-table results: page number, page count, record total, page size, the
 * echoed sEcho token and the grid rows. Defaults are page 1 of 1, zero records and no page size.
 * The static merge builds a fresh container whose total is the sum of the inputs' totals and whose
 * rows are their rows appended in argument order; its other fields stay at their defaults.
 */
package com.valrotra.grid.datatable;

import java.io.Serializable;

public class DtPageContainer implements Serializable 
{
	private static final long serialVersionUID = 6234939577965141720L;

	public DtPageContainer(){
	}
	
	/**
	 * 当前页码
	 */
	private Integer currentPage=new Integer(1);
	
	/**
	 * 总页数
	 */
	private Integer totalPages=new Integer(1);
	
	/**
	 * 记录总数
	 */
	private Integer totalCount = new Integer(0);

	/**
	 * 每页的数量
	 */
	private Integer pageRowCount;
	
	private DtGrid grid=new DtGrid();

    /**
     * jQuery datatable插件需要的serialNo
     */
    private String sEcho; 
    
	public Integer getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(Integer currentPage) {
		this.currentPage = currentPage;
	}

	public Integer getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(Integer totalPages) {
		this.totalPages = totalPages;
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

	public DtGrid getGrid() {
		return grid;
	}

	public void setGrid(DtGrid grid) {
		this.grid = grid;
	}

	/**
	 * Ceiling division: 25 records at 10 per page gives 2 + 1 = 3 pages, 20 records gives exactly
	 * 2; a page size of 0 leaves the previous value.
	 */
	public void setTotalPages() {
		if(pageRowCount!=0){
			this.totalPages=(totalCount/pageRowCount+(totalCount%pageRowCount==0? 0:1));
		}
	}

	/**
	 * 将另一个page的totalCount，以加法迁移到这里
	 * @param subTotalCount
	 */
	private void add2TotalCount(Integer subTotalCount){
		this.totalCount+=subTotalCount;
	}
	
	/**
	 * 将另一个grid，仅数据部分，以追加后续行的方式，迁移到此
	 * @param gridParam
	 */
	private void add2Grid(DtGrid gridParam){
		this.grid.merge(gridParam);
	}
	
	public static DtPageContainer merge(DtPageContainer...pageContainers){
		// A null array yields null, while an empty array yields a container with default values.
		if(pageContainers==null){
			return null;
		}
		
		DtPageContainer includeContainer=new DtPageContainer();
		for(DtPageContainer pcer:pageContainers){
			includeContainer.add2TotalCount(pcer.getTotalCount());
			includeContainer.add2Grid(pcer.getGrid());
		}
		
		return includeContainer;
	}

	public String getsEcho() {
		return sEcho;
	}

	public void setsEcho(String sEcho) {
		this.sEcho = sEcho;
	}
}
