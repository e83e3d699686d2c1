/*
 * Reads paging, search and sort request parameters into a page container and a condition container
 * as soon as it is constructed, so a request must be available at that point. A caller later
 * supplies results through setPage and then calls outPut, which either renders an XML rows
 * document or stores the page as a request attribute.
 */
package com.valrotra.grid.datatable;

import com.valrotra.utils.web.Struts2Utils;

import java.util.Arrays;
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

public class DtPageHanlder 
{
	private final DtPageContainer page;
	
	private DtConditionContainer conditionContainer;
	
	private Boolean directReturn=true;
	
	public DtPageHanlder(){
		this.page=new DtPageContainer();
		this.conditionContainer=new DtConditionContainer();
		this.webInitialize();
	}
	
	public void setDirectReturn(Boolean directReturn) {
		this.directReturn = directReturn;
	}

	public DtPageContainer getPage() {
		return page;
	}

	/**
	 * Copies only the grid and the total, keeping the page number and page size read from the
	 * request, then recomputes totalPages: 95 records at 20 per page gives 5.
	 */
	public void setPage(DtPageContainer page) {
		this.page.setGrid(page.getGrid());
		this.page.setTotalCount(page.getTotalCount());
		this.page.setTotalPages();
	}
	
	public DtConditionContainer getConditionContainer() {
		return conditionContainer;
	}

	public void setConditionContainer(DtConditionContainer conditionContainer) {
		this.conditionContainer = conditionContainer;
	}

	/**
	 * A missing or non-numeric iDisplayStart becomes 0 and iDisplayLength defaults to 10; the page
	 * is start / size + 1, so start 40 at size 20 gives page 3, and size 0 gives page 1.
	 */
	private final void  webInitialize(){
		//起始记录数
    	int iDisplayStart = NumberUtils.toInt(Struts2Utils.getParameter("iDisplayStart"));

    	//每页显示条数
		page.setPageRowCount(NumberUtils.toInt(Struts2Utils.getParameter("iDisplayLength"),10));
        //获取当前的页码位置，每页条数为0时不分页
    	page.setCurrentPage(page.getPageRowCount()==0 ? 1 : iDisplayStart / page.getPageRowCount() + 1);
    	//获得sEcho，用于jQuery插件
    	page.setsEcho(Struts2Utils.getParameter("sEcho"));
    	
		//获取查询条件数据
		conditionContainer.setConditions(this.deCompostCondition());
		//获取排序类型，asc或desc
		conditionContainer.setSortType(Struts2Utils.getParameter("sord"));
		//取得排序字段	
		conditionContainer.setSortItem(Struts2Utils.getParameter("sidx"));	
		conditionContainer.setPrintToExcel(Struts2Utils.getParameter("printToExcelJson"));	

		//设置需要的数据
    	conditionContainer.setPageRowCount(page.getPageRowCount());
    	conditionContainer.setCurrentPage(page.getCurrentPage());
    	
    	//全部导出，和打印至excel 的时候不进行分页
        String exportAll=Struts2Utils.getParameter("exportAll");
		// Bounds are dropped only when both the export JSON and exportAll are non-blank; otherwise
		// start is the raw offset and max is offset plus size, 40 + 20 = 60, with max cleared to
		// null when size is 0.
		if(StringUtils.isNotBlank(conditionContainer.getPrintToExcel())&&StringUtils.isNotBlank(exportAll)){
			conditionContainer.setMaxIndex(null);
			conditionContainer.setStartIndex(null);
		}else{
			//设置需要的数据
	    	conditionContainer.setStartIndex(iDisplayStart);
	        conditionContainer.setMaxIndex(conditionContainer.getStartIndex()+page.getPageRowCount());	   
	    	
	        if(page.getPageRowCount()==0){
	        	 conditionContainer.setMaxIndex(null);
	        }
		}
        
    	//获取排序字符串
        String sortString = Struts2Utils.getParameter("sortString");
        if(!StringUtils.isBlank(sortString)){
        	conditionContainer.setSortString(sortString);
        }
	}
	
	
	
	/**
	 * Parses searchString as a JSON array whose objects hold an elements array of key/value pairs;
	 * a later duplicate key overwrites an earlier one. A non-empty value also adds key plus "List"
	 * split on commas, so age "20,30" adds ageList [20, 30].
	 */
	@SuppressWarnings("unchecked")
	private final Map<String,Object> deCompostCondition(){		
		Map<String,Object> conditions=new HashMap<String,Object>();
		
		//获取查询语句
		String originalstr = Struts2Utils.getParameter("searchString");
		
		//没有原始查询语句
		if(StringUtils.isBlank(originalstr)){
			return conditions;
		}
		
		//解析原始语句（json）
		JSONArray originals= JSONArray.fromObject(originalstr);		
		if(originals==null ||originals.size()<=0){
			return conditions;
		}
			
		//原始语句转换为Map
		for(int i=0;i<originals.size();i++){
			JSONObject original=(JSONObject)originals.get(i);
			if(original==null || !original.containsKey("elements")){
				continue;
			}
			JSONArray pairs=(JSONArray)original.get("elements");
			if(pairs==null || pairs.size()<=0){
				continue;
			}
			for(int j=0;j<pairs.size();j++){
				JSONObject pair=(JSONObject)pairs.get(j);
				if(pair != null){
					String tempValue=pair.getString("value");
					conditions.put(pair.getString("key"),tempValue);
					//处理类如 name in(?) and age in(?)，这种数组参数的情况
					if(StringUtils.isNotEmpty(tempValue)){
						conditions.put(pair.getString("key")+"List", Arrays.asList(tempValue.split(",")));
					}
				}	
			}
		}
		
		return conditions;
	}
	
	//构建分页信息的XML文档，并将其内容作为摘要存入grid
	private Document buildGeneral(){

        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("rows");
        
        Element pageE=root.addElement("page");
        Element totalE=root.addElement("total");
        Element recordsE=root.addElement("records");
        
        pageE.setText(page.getCurrentPage().toString());
        totalE.setText(page.getTotalPages().toString());
        recordsE.setText(page.getTotalCount().toString());
        
        // The summary holds only the page, total and records elements, because row elements are
        // added later by outPut.
        @SuppressWarnings("unchecked")
		Iterator<Element> itE=root.elementIterator();
        StringBuilder summary=new StringBuilder();
        while(itE.hasNext()){
        	summary.append(itE.next().asXML());
        }
        page.getGrid().setSummary(summary);


		return document;
	}
	
	/**
	 * buildGeneral runs in both branches, so the grid summary is set even when the page goes to
	 * the request instead of being rendered.
	 */
	public void outPut(){
		Document gridDom=this.buildGeneral();
		if(!directReturn){
			Struts2Utils.getRequest().setAttribute("page", page);
			return ;
		}else{
	        Element root=gridDom.getRootElement();
	        Iterator<Map<String,Object>> dataIt=page.getGrid().getData().iterator();
	        while(dataIt.hasNext()){
	        	// Row maps are read by stringified column index: key "0" becomes the row id and
	        	// keys "1" up to size minus one become cells, so keys 0, 1 and 2 give an id and
	        	// two cells.
	        	Integer i=0;
	        	@SuppressWarnings("unchecked")
				HashMap<String,Object> datamap = (HashMap<String, Object>) dataIt.next();
	
	        	Element element = root.addElement("row");
	        	element.addAttribute("id", ObjectUtils.toString(datamap.get(i.toString())));  

	           
	    		for(i++;i<datamap.size();i++) {
	    	    	Element cell = element.addElement("cell");
	    	    	cell.setText(ObjectUtils.toString(datamap.get(i.toString())));  
	    		} 		  
	        }
	          
			Struts2Utils.renderXml(gridDom.getRootElement().asXML());			
		}
	}

}
