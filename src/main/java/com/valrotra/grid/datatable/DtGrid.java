/*
 * Holds a grid's rows as a list of string-keyed maps together with a summary text buffer; merge
 * appends another grid's rows after this one's and leaves the summary untouched.
 */
package com.valrotra.grid.datatable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DtGrid implements Serializable 
{
	private static final long serialVersionUID = -5236572225183197546L;	

	/**
	 * 网格模型数据
	 */
	private List<Map<String,Object>>data=new ArrayList<Map<String,Object>>();

	/**
	 * 用于grid的表格内部头部摘要
	 */
	private StringBuilder summary=new StringBuilder();

	public StringBuilder getSummary() {
		return summary;
	}

	public void setSummary(StringBuilder summary) {
		this.summary = summary;
	}

	/**
	 * 将另一个内容以追加的后续放入这个grid中
	 * @param grid
	 */
	public void merge(DtGrid grid){
		// Appends into the current list object itself, so a list installed through setData is
		// changed in place and the other grid's maps are shared, not copied.
		data.addAll(grid.getData());
	}
	

	public List<Map<String, Object>> getData() {
		return data;
	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}

	
}
