/*
 * Assembles a query from appended text segments, binds positional or named parameters, and loads a
 * page of rows through the DAO. loadOut first calls internalDeal, which takes the text so far as
 * the count query and then appends an order-by clause to form the data query, so every filter
 * segment must be added before loadOut. Positional parameters are used whenever any were added;
 * otherwise the named map is passed.
 */
package com.valrotra.grid.datatable;

import com.valrotra.grid.irisgrid.PageQueryHanlder;
import com.valrotra.orm.hibernate.HibernateDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class DtPageQueryHanlder{
	
	public static final String MODE_QL="ql";
	public static final String MODE_HQL="hql";
	public static final String MODEL_SQL="sql";
	
	/**
	 * One buffer serves both queries: its content before internalDeal becomes the count query, and
	 * the same content plus the order-by becomes the data query.
	 */
	private final StringBuilder tempql=new StringBuilder();
	/**
	 * 查询语句
	 */
	private String ql;
	
	/**
	 * 计算行数的查询语句
	 */
	private String rowsCountQl;
	
	/**
	 * 动态语句参数
	 */
	private List<Object> conditionList=new ArrayList<Object>();
	
	/**
	 * 动态语句参数
	 */
	private Map<String,Object> conditionMap=new HashMap<String,Object>();
	
	/**
	 * 查询语句类型
	 */
	private String qlmode;

	/**
	 * internalDeal overwrites ql, so a value set here is replaced once loadOut runs.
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

	public Map<String, Object> getParamsInMap() {
		return conditionMap;
	}

	public void addParamInMap(String queryKey,Object queryValue) {
		this.conditionMap.put(queryKey, queryValue);
	}

	/**
	 * 设置查询方式
	 * @param qlmode
	 */
	public void setQlMode(String qlmode){
		this.qlmode=qlmode;
	}
	
	/**
	 * 添加查询语句片段
	 * @param segment
	 * @return
	 */
	public DtPageQueryHanlder addQlSegment(String segment){
		tempql.append(segment);
		return this;
	}
	
	/**
	 * 添加查询语句片段
	 * @param segment
	 * @return
	 */
	public DtPageQueryHanlder addQlSegment(StringBuilder segment){
		return addQlSegment(segment.toString());
	}

	/**
	 * 生成计数语句，并追加排序生成查询语句
	 * @param conditionContainer
	 */
	public void internalDeal(DtConditionContainer conditionContainer){
		rowsCountQl=tempql.toString();
		boolean pinyi = conditionContainer.isPinyin();
		String sortItem = PageQueryHanlder.checkSortItem(conditionContainer.getSortItem());
		String sortType = PageQueryHanlder.checkSortType(conditionContainer.getSortType());
		// With the pinyin flag the checked sort item is wrapped in nlssort with the
		// SCHINESE_PINYIN_M setting; otherwise the text ends like " order by name asc".
		if(pinyi){
			this.addQlSegment(" order by nlssort(" + sortItem + ",'NLS_SORT=SCHINESE_PINYIN_M') ")
			.addQlSegment(" ")
			.addQlSegment(sortType);
		}else{
			this.addQlSegment(" order by ")
			.addQlSegment(sortItem)
			.addQlSegment(" ")
			.addQlSegment(sortType);
		}
		ql=tempql.toString();
	}
	
	public void addParam(Object queryParam){
		conditionList.add(queryParam);
	}
	
	public DtPageContainer loadOut(HibernateDao hibernateDao,DtConditionContainer conditionContainer){
		this.internalDeal(conditionContainer);
		DtPageContainer pageContainer=new DtPageContainer();
		Integer totalRowsCount=null;
		if(CollectionUtils.isNotEmpty(conditionList)){
			totalRowsCount=hibernateDao.getTotalRowCount(rowsCountQl, conditionList,qlmode);
		}else{
			totalRowsCount=hibernateDao.getTotalRowCount(rowsCountQl, conditionMap,qlmode);
		}
		pageContainer.setTotalCount(totalRowsCount);
		// A zero count skips the data query and leaves an empty row list. Only the "sql" mode
		// takes the native call; "hql", "ql" and any other mode take the query-language call, both
		// bounded by the container's start and max indexes.
		if(totalRowsCount!=0){
			List<Map<String,Object>> dataList=null;
			if(qlmode.equals(MODEL_SQL)){
				if(CollectionUtils.isNotEmpty(conditionList)){
					dataList=hibernateDao.getGridDataInSql(ql, conditionList, conditionContainer.getStartIndex(),conditionContainer.getMaxIndex());
				}else{
					dataList=hibernateDao.getGridDataInSql(ql, conditionMap, conditionContainer.getStartIndex(),conditionContainer.getMaxIndex());
				}
			}else{
				if(CollectionUtils.isNotEmpty(conditionList)){
					dataList=hibernateDao.getGridDataInQl(ql, conditionList, conditionContainer.getStartIndex(),conditionContainer.getMaxIndex());
				}else{
					dataList=hibernateDao.getGridDataInQl(ql, conditionMap, conditionContainer.getStartIndex(),conditionContainer.getMaxIndex());
				}
			}
			DtGrid grid =new DtGrid();
			grid.setData(dataList);
			pageContainer.setGrid(grid);
		}else{
			DtGrid grid =new DtGrid();
			grid.setData(new ArrayList<Map<String,Object>>());
			pageContainer.setGrid(grid);
		}
		return pageContainer;
	}
}
