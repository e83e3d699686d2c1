/*
 * Runs a grid's count query and its one-page row query in the SessionFactory's current session.
 * The query is native SQL when the mode string is "sql" and HQL otherwise. Each public method
 * builds the query text and creates the query. It then binds either positional parameters from a
 * list or named ones from a map. Finally it reads a single count or fetches a window of rows. Rows
 * come back as maps keyed by column position, so callers read the columns as "0", "1" and so on.
 */
package com.valrotra.orm.hibernate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;

/**
 * 在SessionFactory的当前session中执行表格的计数和分页查询，qlmode为"sql"时是原生SQL，其他为HQL
 */
public class HibernateDao {

	private static final String MODEL_SQL = "sql";

	/**
	 * HQL计数语句从第一个from开始
	 */
	private static final Pattern FROM_PATTERN = Pattern.compile("\\bfrom\\b", Pattern.CASE_INSENSITIVE);

	/**
	 * 调用者的SessionFactory
	 */
	private final SessionFactory sessionFactory;

	public HibernateDao(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public Integer getTotalRowCount(String ql, List<Object> params, String qlmode) {
		// The same qlmode chooses both the count rewrite and the query type, so the rewritten text
		// always runs in the language it was written in.
		return count(bind(createQuery(countQl(ql, qlmode), qlmode), params));
	}

	public Integer getTotalRowCount(String ql, Map<String, Object> params, String qlmode) {
		return count(bind(createQuery(countQl(ql, qlmode), qlmode), params));
	}

	public List<Map<String, Object>> getGridDataInSql(String sql, List<Object> params, Integer startIndex, Integer maxIndex) {
		return rows(bind(createQuery(sql, MODEL_SQL), params), startIndex, maxIndex);
	}

	public List<Map<String, Object>> getGridDataInSql(String sql, Map<String, Object> params, Integer startIndex, Integer maxIndex) {
		return rows(bind(createQuery(sql, MODEL_SQL), params), startIndex, maxIndex);
	}

	public List<Map<String, Object>> getGridDataInQl(String ql, List<Object> params, Integer startIndex, Integer maxIndex) {
		// Passes a null mode, which createQuery and countQl treat as HQL.
		return rows(bind(createQuery(ql, null), params), startIndex, maxIndex);
	}

	public List<Map<String, Object>> getGridDataInQl(String ql, Map<String, Object> params, Integer startIndex, Integer maxIndex) {
		return rows(bind(createQuery(ql, null), params), startIndex, maxIndex);
	}

	private static String countQl(String ql, String qlmode) {
		if (MODEL_SQL.equals(qlmode)) {
			// Wrapping keeps the select list, joins and grouping intact, e.g. select id from
			// person becomes select count(*) from (select id from person) grid_count, where
			// grid_count names the derived table.
			return "select count(*) from (" + ql + ") grid_count";
		}
		Matcher from = FROM_PATTERN.matcher(ql);
		// Cuts the text at the first whole-word from, in any case. For example, select p.id,
		// p.name from Person p where p.city = ?1 becomes select count(*) from Person p where
		// p.city = ?1. With no from, the whole text is appended.
		return "select count(*) " + (from.find() ? ql.substring(from.start()) : ql);
	}

	private Query<?> createQuery(String ql, String qlmode) {
		if (MODEL_SQL.equals(qlmode)) {
			return sessionFactory.getCurrentSession().createNativeQuery(ql);
		}
		return sessionFactory.getCurrentSession().createQuery(ql);
	}

	/**
	 * 按顺序绑定位置参数，从1开始
	 */
	private static Query<?> bind(Query<?> query, List<Object> params) {
		for (int i = 0; i < params.size(); i++) {
			// Positional parameters are numbered from 1, so list index 0 binds ?1 in HQL or the
			// first ? in SQL.
			query.setParameter(i + 1, params.get(i));
		}
		return query;
	}

	/**
	 * 按名称绑定参数，Hibernate将集合作为列表绑定，用于in (...)
	 */
	private static Query<?> bind(Query<?> query, Map<String, Object> params) {
		for (Map.Entry<String, Object> param : params.entrySet()) {
			query.setParameter(param.getKey(), param.getValue());
		}
		return query;
	}

	private static Integer count(Query<?> query) {
		// The count arrives as one value whose numeric class depends on the dialect and the query
		// language, so it is read through Number. A query yielding more than one row makes
		// uniqueResult throw.
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * 取得从startIndex到maxIndex（不含）的行，每行以列的位置"0"、"1"...为键
	 */
	private static List<Map<String, Object>> rows(Query<?> query, Integer startIndex, Integer maxIndex) {
		int first = startIndex == null ? 0 : startIndex;
		query.setFirstResult(first);
		if (maxIndex != null) {
			// The window size is the exclusive end minus the start, e.g. start 4 and end 6 fetch
			// two rows. Without an end, the row count is unlimited.
			query.setMaxResults(maxIndex - first);
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Object result : query.list()) {
			// A query selecting a single column returns bare values rather than arrays. Each such
			// value is wrapped, so it lands under key "0" like the first column of a wider row.
			Object[] columns = result instanceof Object[] ? (Object[]) result : new Object[] { result };
			Map<String, Object> row = new HashMap<String, Object>();
			for (int i = 0; i < columns.length; i++) {
				row.put(String.valueOf(i), columns[i]);
			}
			rows.add(row);
		}
		return rows;
	}
}
