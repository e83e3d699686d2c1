/*
 * Binds one grid request to its paging, sorting, filtering and export settings, and writes the
 * loaded page back. The constructor reads the request parameters at once and fills the
 * PageContainer and ConditionContainer. A caller passes the condition container to a query, hands
 * the result to setPage, and then calls outPut. outPut either renders rows XML or stores the page
 * as the request attribute "page".
 */
package com.valrotra.grid.irisgrid;

import com.valrotra.utils.web.Struts2Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public  class PageHanlder {

	/**
	 * 表格动态分页数据对象
	 */
	private final PageContainer	page;
	
	/**
	 * 表格条件容器
	 */
	private ConditionContainer conditionContainer;

	/**
	 * When true, outPut renders the XML itself. When false, it only stores the page on the
	 * request.
	 */
	private Boolean directReturn = true;

	public void setDirectReturn(Boolean directReturn) {
		this.directReturn = directReturn;
	}

	public PageHanlder() {
		page = new PageContainer();
		conditionContainer = new ConditionContainer();
		webInitialize();
	}

	/**
	 * 取得表格动态分页数据对象.
	 * @return
	 */
	public PageContainer getPage() {
		return page;
	}

	/**
	 * 设置表格动态分页数据对象
	 * @param page
	 */
	public void setPage(final PageContainer page) {
		// Copies into the existing page so the current page and row count read from the request
		// are kept. setTotalPages then recomputes the page count from the new total.
		this.page.setGrid(page.getGrid());
		this.page.setTotalCount(page.getTotalCount());
		this.page.setTotalPages();
	}

	/**
	 * 取得表格条件容器对象.
	 * @return
	 */
	public ConditionContainer getConditionContainer() {
		return conditionContainer;
	}

	/**
	 * 设置表格条件容器对象
	 * @param conditionContainer
	 */
	public void setConditionContainer(final ConditionContainer conditionContainer) {
		this.conditionContainer = conditionContainer;
	}
	
	/**
	 * 根据页面初始化Grid
	 */
	private final void webInitialize() {
		// page_num defaults to 1. A missing or non-numeric rows value becomes 0.
		page.setCurrentPage(NumberUtils.toInt(Struts2Utils.getParameter("page_num"), 1));
		page.setPageRowCount(NumberUtils.toInt(Struts2Utils.getParameter("rows")));

		conditionContainer.setConditions(deCompostCondition());
		conditionContainer.setSortType(Struts2Utils.getParameter("sord"));
		conditionContainer.setPageRowCount(page.getPageRowCount());
		conditionContainer.setCurrentPage(page.getCurrentPage());
		conditionContainer.setSortItem(Struts2Utils.getParameter("sidx"));
		
		// 导出到EXCEL 指定参数
		conditionContainer.setPrintToExcel(Struts2Utils.getParameter("printToExcel"));
		// Full export needs both printToExcel and exportAll to be non-blank. An export with only
		// printToExcel still gets the current page window.
		String exportAll = Struts2Utils.getParameter("exportAll");
		
		// 如果需要全部导出EXCEL
		if (StringUtils.isNotBlank(conditionContainer.getPrintToExcel()) && StringUtils.isNotBlank(exportAll)) {
			// 所有记录
			conditionContainer.setMaxIndex( null);
			// 不限制起始位置
			conditionContainer.setStartIndex(null);
		} else {
			// 当前页第一条记录位置，0开始
			conditionContainer.setStartIndex((page.getCurrentPage().intValue()-1) * page.getPageRowCount().intValue());
			// 当前页最后一条记录之后的位置
			conditionContainer.setMaxIndex(conditionContainer.getStartIndex() + page.getPageRowCount().intValue());
			// Example: page 3 with 20 rows gives start 40 and max 60. With 0 rows, start is 0 and
			// max is cleared, so every record is read.
			if(page.getPageRowCount().intValue()==0){
				conditionContainer.setMaxIndex(null);
			}
		}
		
		String sortString = Struts2Utils.getParameter("sortString");
		
		if(!StringUtils.isBlank(sortString)){
			conditionContainer.setSortString(sortString);
		}
	}
	

	
	
	
	/**
	 * 解析传值过来的条件
	 * @return
	 */
	private final Map<String , Object> deCompostCondition(){
		Map<String , Object> conditions = new HashMap<String , Object>();
		// Expects a JSON array such as [{"elements":[{"key":"name","value":"x"}]}]. Pairs from all
		// objects go into one flat map, a later duplicate key overwrites an earlier one, and
		// values are kept as strings. A blank searchString gives an empty map.
		String originalstr =  Struts2Utils.getParameter("searchString");
		if(StringUtils.isBlank(originalstr)){
			return conditions ;
		}
		
		JSONArray originals = JSONArray.fromObject(originalstr);
		if(originals!=null && originals.size()>0){
			//数组
			for(int i=0;i<originals.size();i++){
				
				JSONObject original = (JSONObject)originals.get(i);
				if(original!=null && original.containsKey("elements")){
				
					JSONArray pairs = (JSONArray)original.get("elements");  
					if(pairs!=null && pairs.size()>0){
						
						for(int j=0;j<pairs.size();j++){
							JSONObject pair = (JSONObject)pairs.get(j);
					
							if(pair!=null){
								conditions.put(pair.getString("key"), pair.getString("value"));
							}
						}
					}
				}
				
			}
			
		}
		
		
		return conditions ;
	}
	
	
	
	/**
	 * Builds a rows root with page, total and records children, and stores their joined XML as the
	 * grid summary. setPage must have supplied a grid and a total first.
	 */
	private Document buildGeneral(){
		Document document = DocumentHelper.createDocument();
		
		Element root = document.addElement("rows");	
		Element pageE = root.addElement("page");	
		Element totalE = root.addElement("total");	
		Element recordsE = root.addElement("records");	
		pageE.setText(page.getCurrentPage().toString());
		totalE.setText(page.getTotalPages().toString());
		recordsE.setText(page.getTotalCount().toString());
			
		//表格的汇总信息（页码、总页数、总记录数）
	
		Iterator<Element> itE  = root.elementIterator();
		StringBuilder summary = new StringBuilder();
		while(itE.hasNext()){
			summary.append(itE.next().asXML());
		}
		page.getGrid().setSummary(summary);
		
		return document;
	}
	
	
	
	public void outPut(){
		Document gridDom = buildGeneral();
		
		// buildGeneral has already run, so the summary is set in both branches.
		if(!directReturn){
			Struts2Utils.getRequest().setAttribute("page", page);
		}else {
			Element root = gridDom.getRootElement();	
			Iterator<Map<String , Object>>  dataIt = page.getGrid().getData().iterator();
			
			while(dataIt.hasNext()){
				// Each row map is read by stringified index: key "0" becomes the id attribute, and
				// keys "1" to size-1 become cells in order. A missing key gives empty text.
				int i=0;
				HashMap<String , Object> datamap = (HashMap<String , Object>)dataIt.next();
				Element element = root.addElement("row");	
				//第一列是主键id
				element.addAttribute("id", ObjectUtils.toString(datamap.get(new Integer(i).toString())));
				
				int len = datamap.size();
				for(i=i+1;i<len;i++){
					Element cell =element.addElement("cell");
					cell.setText(ObjectUtils.toString(datamap.get(new Integer(i).toString())));
				}
			
			}
			Struts2Utils.renderXml(gridDom.getRootElement().asXML());

		}
	}
	
	
	
	
}
