/*
 * Holds one result page for display: the row maps shown in the grid and a summary text holding the
 * page, total and records XML elements that PageHanlder builds.
 */
package com.valrotra.grid.irisgrid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主要的显示表格对象,包含总记录数,  表格显示数据的信息
 * 
 */
public class Grid implements Serializable{

	private static final long serialVersionUID = -5236572225183197546L;
	
	/**
	 * 表格显示数据的信息
	 */
	private StringBuilder summary = new StringBuilder();

	/**
	 * 表格数据
	 */
	private List<Map<String , Object>> data = new ArrayList<Map<String , Object>>();

	
	public StringBuilder getSummary() {
		return summary;
	}

	public void setSummary(StringBuilder summary) {
		this.summary = summary;
	}

	/**
	 * Appends the other grid's rows after this grid's rows and leaves the summary unchanged.
	 */
	public void merge(Grid grid){
		data.addAll(grid.getData());
	}

	public List<Map<String, Object>> getData() {
		return data;
	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}
	
	
}
