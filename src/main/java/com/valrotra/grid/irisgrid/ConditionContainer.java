/*
 * Carries one grid request's state as plain serializable fields: the query conditions, the sort
 * column and direction, a free sort string, the Excel export flag, the page size and number, and
 * the row window to fetch. Each field has a getter and setter with no checks. Every value may
 * therefore be null except the pinyin flag, which defaults to false. The conditions map starts
 * empty but can still be set to null.
 */
package com.valrotra.grid.irisgrid;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 表格条件容器：页面传来的查询条件、排序和分页位置
 */
public class ConditionContainer implements Serializable {

	private static final long serialVersionUID = 2418046253409183733L;

	/**
	 * 查询条件
	 */
	private Map<String, Object> conditions = new HashMap<String, Object>();

	/**
	 * 排序类型，asc或desc
	 */
	private String sortType;

	/**
	 * 排序字段
	 */
	private String sortItem;

	/**
	 * 导出到EXCEL
	 */
	private String printToExcel;

	/**
	 * 排序字符串
	 */
	private String sortString;

	/**
	 * 每页的数量
	 */
	private Integer pageRowCount;

	/**
	 * 当前页码
	 */
	private Integer currentPage;

	/**
	 * 当前页第一条记录位置，0开始
	 */
	private Integer startIndex;

	/**
	 * 当前页最后一条记录之后的位置
	 */
	private Integer maxIndex;

	/**
	 * 是否按拼音排序
	 */
	private boolean pinyin;

	public Map<String, Object> getConditions() {
		// Returns the live map rather than a copy, so entries a caller puts into it become this
		// container's conditions.
		return conditions;
	}

	public void setConditions(Map<String, Object> conditions) {
		// Replaces the map outright, so passing null makes later getConditions calls return null
		// instead of an empty map.
		this.conditions = conditions;
	}

	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	public String getSortItem() {
		return sortItem;
	}

	public void setSortItem(String sortItem) {
		this.sortItem = sortItem;
	}

	public String getPrintToExcel() {
		return printToExcel;
	}

	public void setPrintToExcel(String printToExcel) {
		this.printToExcel = printToExcel;
	}

	public String getSortString() {
		return sortString;
	}

	public void setSortString(String sortString) {
		this.sortString = sortString;
	}

	public Integer getPageRowCount() {
		return pageRowCount;
	}

	public void setPageRowCount(Integer pageRowCount) {
		this.pageRowCount = pageRowCount;
	}

	public Integer getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(Integer currentPage) {
		this.currentPage = currentPage;
	}

	public Integer getStartIndex() {
		return startIndex;
	}

	/**
	 * Zero-based start of the row window. When it reaches HibernateDao's row fetch, a null start
	 * is read as 0.
	 */
	public void setStartIndex(Integer startIndex) {
		this.startIndex = startIndex;
	}

	public Integer getMaxIndex() {
		return maxIndex;
	}

	/**
	 * Exclusive end of the row window. HibernateDao fetches maxIndex minus startIndex rows, e.g. 4
	 * and 6 give two rows. A null end fetches every row to the end.
	 */
	public void setMaxIndex(Integer maxIndex) {
		this.maxIndex = maxIndex;
	}

	public boolean isPinyin() {
		return pinyin;
	}

	/**
	 * When true, the tests expect the order by clause to wrap the sort item in an nlssort pinyin
	 * collation.
	 */
	public void setPinyin(boolean pinyin) {
		this.pinyin = pinyin;
	}
}
