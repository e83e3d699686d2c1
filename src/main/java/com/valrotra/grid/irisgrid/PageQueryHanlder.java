/*
 * Assembles a paged grid query from caller-supplied segments and parameters, then runs it through
 * HibernateDao. Callers append the query text with addQlSegment, add either positional or named
 * parameters, and set the query mode before loadOut. loadOut calls internalDeal, which saves the
 * text as the count query and appends a checked order-by for the data query. It then counts rows
 * and fetches only the container's index window, for both the plain and the Dt container types.
 */
package com.valrotra.grid.irisgrid;

import com.valrotra.grid.datatable.DtConditionContainer;
import com.valrotra.grid.datatable.DtGrid;
import com.valrotra.grid.datatable.DtPageContainer;
import com.valrotra.orm.hibernate.HibernateDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;

public class PageQueryHanlder {
	
	
	public static final String MODE_QL = "ql";
	public static final String MODE_HQL = "hql";
	public static final String MODEL_SQL = "sql";
	
	/**
	 * Accepts one identifier or a dotted path such as u.name, where each part starts with a letter
	 * or underscore. Spaces, commas, quotes and parentheses fail the match.
	 */
	private static final Pattern SORT_ITEM_PATTERN = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_$#]*(\\.[\\p{L}_][\\p{L}\\p{N}_$#]*)*");
	
	/**
	 * Accumulates the query text. internalDeal appends to it, so every call adds another order-by,
	 * and one instance serves one query.
	 */
	private final StringBuilder  tempql = new StringBuilder();
	
	private String ql;
	
	private String rowsCountQl;
	
	/**
	 * loadOut recomputes ql from tempql, so a value set here before loadOut is replaced.
	 */
	public void setQl(StringBuilder ql) {
		this.ql = ql.toString();
	}

	public String getQl() {
		return ql;
	}

	public String getRowsCountQl() {
		return rowsCountQl;
	}

	public List<Object> getParams() {
		return conditionList;
	}
	
	public Map<String , Object> getParamsInMap() {
		return conditionMap;
	}

	private List<Object> conditionList = new ArrayList<Object>(); 
	
	private Map<String ,Object> conditionMap = new HashMap<String ,Object>(); 
	
	public  void addParamInMap(String queryKey, Object queryValue) { 
		conditionMap.put(queryKey, queryValue); 
	} 
	

	private String qlmode;
	
	public void setQlMode(String qlmode){
		this.qlmode = qlmode;
	}
	
	public PageQueryHanlder addQlSegment(String segment){
		tempql.append(segment) ;
		return this;
	}
	
	public PageQueryHanlder addQlSegment(StringBuilder segment){
		return addQlSegment(segment.toString());
	}
	
	
	public static String checkSortItem(String sortItem) {
		// Null or blank trims to an empty string, which the pattern rejects. A sort item is
		// therefore required, and an invalid one stops the query with IllegalArgumentException.
		String item = sortItem == null ? "" : sortItem.trim();
		if (!SORT_ITEM_PATTERN.matcher(item).matches()) {
			throw new IllegalArgumentException("Invalid sort item: " + sortItem);
		}
		return item;
	}
	
	public static String checkSortType(String sortType) {
		// Anything other than asc or desc, in any case, becomes empty, which leaves the database's
		// default direction.
		String type = sortType == null ? "" : sortType.trim();
		if ("asc".equalsIgnoreCase(type) || "desc".equalsIgnoreCase(type)) {
			return type;
		}
		return "";
	}
	
	public void internalDeal(ConditionContainer conditionContainer) {
		// Taken before the order-by is appended, so the count query has no ordering.
		rowsCountQl = tempql.toString() ;
		boolean pinyi = conditionContainer.isPinyin();
		String sortItem = checkSortItem(conditionContainer.getSortItem());
		String sortType = checkSortType(conditionContainer.getSortType());
		// Pinyin mode sorts through Oracle's NLSSORT with the SCHINESE_PINYIN_M collation, so
		// Chinese text orders by pinyin.
		if (pinyi) {
			addQlSegment(" order by nlssort(" + sortItem + ",'NLS_SORT=SCHINESE_PINYIN_M') ").addQlSegment(" ").addQlSegment(
					sortType);

		} else {
			addQlSegment(" order by ").addQlSegment(sortItem).addQlSegment(" ").addQlSegment(sortType);
		}
		ql = tempql.toString() ;
	}
	
	public void internalDeal(DtConditionContainer conditionContainer) {
		rowsCountQl = tempql.toString() ;
		boolean pinyi = conditionContainer.isPinyin();
		String sortItem = checkSortItem(conditionContainer.getSortItem());
		String sortType = checkSortType(conditionContainer.getSortType());
		if (pinyi) {
			addQlSegment(" order by nlssort(" + sortItem + ",'NLS_SORT=SCHINESE_PINYIN_M') ").addQlSegment(" ").addQlSegment(
					sortType);

		} else {
			addQlSegment(" order by ").addQlSegment(sortItem).addQlSegment(" ").addQlSegment(sortType);
		}
		ql = tempql.toString() ;
	}
	
	
	public  void addParam(Object queryParam) { 
		conditionList.add(queryParam); 
	} 

	public PageContainer loadOut(HibernateDao hibernateDao, ConditionContainer conditionContainer){
		internalDeal(conditionContainer);
		PageContainer pageContainer= new PageContainer();
		Integer totalRowsCount = null;
		// A non-empty positional list is used for both the count and the data query. The named map
		// is used only when no positional parameter was added.
		if(CollectionUtils.isNotEmpty(conditionList))
			totalRowsCount = hibernateDao.getTotalRowCount(rowsCountQl, conditionList,qlmode);
		else 
			totalRowsCount = hibernateDao.getTotalRowCount(rowsCountQl, conditionMap,qlmode);
		
		pageContainer.setTotalCount(totalRowsCount);
		// A zero count skips the data query and still returns a grid, holding an empty list.
		if(totalRowsCount!=0){
			List<Map<String, Object>> dataList=null;
			// Only "sql" mode uses the native-SQL loader; any other mode uses the query-language
			// loader. Both are limited by the container's start and max index.
			if(qlmode.equals(MODEL_SQL)){
				if(CollectionUtils.isNotEmpty(conditionList))
					dataList=hibernateDao.getGridDataInSql(ql, conditionList, conditionContainer.getStartIndex(), conditionContainer.getMaxIndex());
				else 
					dataList=hibernateDao.getGridDataInSql(ql, conditionMap, conditionContainer.getStartIndex(), conditionContainer.getMaxIndex());
			}else{
				if(CollectionUtils.isNotEmpty(conditionList))
					dataList=hibernateDao.getGridDataInQl(ql, conditionList, conditionContainer.getStartIndex(), conditionContainer.getMaxIndex());
				else
					dataList=hibernateDao.getGridDataInQl(ql, conditionMap, conditionContainer.getStartIndex(), conditionContainer.getMaxIndex());
			}
			Grid grid = new Grid();
			grid.setData(dataList);
			pageContainer.setGrid(grid);
			
		}else {
			Grid grid = new Grid();
			grid.setData(new ArrayList<Map<String, Object>>());
			pageContainer.setGrid(grid);				
		}
		
		return pageContainer;
	}
	
	public DtPageContainer loadOut(HibernateDao hibernateDao, DtConditionContainer conditionContainer){
		// Same steps as the other loadOut, but producing a DtPageContainer and DtGrid from a
		// DtConditionContainer.
		internalDeal(conditionContainer);
		DtPageContainer pageContainer= new DtPageContainer();
		
		
		
		Integer totalRowsCount = null;
		if(CollectionUtils.isNotEmpty(conditionList))
			totalRowsCount = hibernateDao.getTotalRowCount(rowsCountQl, conditionList,qlmode);
		else 
			totalRowsCount = hibernateDao.getTotalRowCount(rowsCountQl, conditionMap,qlmode);
		
		pageContainer.setTotalCount(totalRowsCount);
		if(totalRowsCount!=0){
			List<Map<String, Object>> dataList=null;
			if(qlmode.equals(MODEL_SQL)){
				if(CollectionUtils.isNotEmpty(conditionList))
					dataList=hibernateDao.getGridDataInSql(ql, conditionList, conditionContainer.getStartIndex(), conditionContainer.getMaxIndex());
				else 
					dataList=hibernateDao.getGridDataInSql(ql, conditionMap, conditionContainer.getStartIndex(), conditionContainer.getMaxIndex());
			}else{
				if(CollectionUtils.isNotEmpty(conditionList))
					dataList=hibernateDao.getGridDataInQl(ql, conditionList, conditionContainer.getStartIndex(), conditionContainer.getMaxIndex());
				else
					dataList=hibernateDao.getGridDataInQl(ql, conditionMap, conditionContainer.getStartIndex(), conditionContainer.getMaxIndex());
			}
			DtGrid grid = new DtGrid();
			grid.setData(dataList);
			pageContainer.setGrid(grid);
			
			
			
		}else {
			DtGrid grid = new DtGrid();
			grid.setData(new ArrayList<Map<String, Object>>());
			pageContainer.setGrid(grid);				
		}
		
		return pageContainer;
	}
	
}
