package com.valrotra.grid.example;

import com.opensymphony.xwork2.ActionContext;
import com.valrotra.grid.datatable.DtPageHanlder;
import com.valrotra.grid.datatable.DtPageQueryHanlder;
import com.valrotra.grid.irisgrid.PageHanlder;
import com.valrotra.grid.irisgrid.PageQueryHanlder;
import com.valrotra.orm.hibernate.HibernateDao;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Serves one grid page the way a Struts2 action does, with an in-memory H2 database in place of the
 * application's and Spring's mock request and response in place of a servlet container.
 * Arguments: irisgrid or datatable, then request parameters as name=value.
 */
public class GridExample {

	/**
	 * args[0] picks datatable or irisgrid; the remaining arguments are name=value request
	 * parameters.
	 */
	public static void main(String[] args) throws Exception {
		SessionFactory sessionFactory = openDatabase();
		MockHttpServletResponse response = bindRequest(Arrays.copyOfRange(args, 1, args.length));
		// The thread-bound current session needs an open transaction before it can run a query.
		sessionFactory.getCurrentSession().beginTransaction();
		HibernateDao hibernateDao = new HibernateDao(sessionFactory);
		if ("datatable".equals(args[0])) {
			DtPageHanlder handler = new DtPageHanlder();
			DtPageQueryHanlder query = new DtPageQueryHanlder();
			query.setQlMode(DtPageQueryHanlder.MODEL_SQL);
			// "1 = 1" lets every optional condition be appended starting with " and".
			query.addQlSegment("select id, name, city from person where 1 = 1");
			// The datatable handler gives conditions as lists under "...List" keys, bound by name
			// to an in (...).
			Object cities = handler.getConditionContainer().getConditions().get("cityList");
			if (cities != null) {
				query.addQlSegment(" and city in (:cityList)");
				query.addParamInMap("cityList", cities);
			}
			handler.setPage(query.loadOut(hibernateDao, handler.getConditionContainer()));
			handler.outPut();
		} else {
			PageHanlder handler = new PageHanlder();
			PageQueryHanlder query = new PageQueryHanlder();
			query.setQlMode(PageQueryHanlder.MODEL_SQL);
			query.addQlSegment("select id, name, city from person where 1 = 1");
			// The irisgrid handler keeps the raw value, bound to a single "?".
			Object city = handler.getConditionContainer().getConditions().get("city");
			if (city != null) {
				query.addQlSegment(" and city = ?");
				query.addParam(city);
			}
			handler.setPage(query.loadOut(hibernateDao, handler.getConditionContainer()));
			handler.outPut();
		}
		// Commit also ends the thread-bound session before the factory closes.
		sessionFactory.getCurrentSession().getTransaction().commit();
		sessionFactory.close();
		System.out.println(response.getContentType());
		System.out.println(response.getContentAsString());
	}

	/**
	 * An in-memory H2 database with the person table and five rows, its current session bound to the thread.
	 */
	public static SessionFactory openDatabase() {
		// create-drop builds the person table from the Person mapping and drops it when the
		// factory closes.
		SessionFactory sessionFactory = new Configuration()
				.setProperty("hibernate.connection.url", "jdbc:h2:mem:grid")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.setProperty("hibernate.current_session_context_class", "thread")
				.setProperty("hibernate.hbm2ddl.auto", "create-drop")
				.addAnnotatedClass(Person.class).buildSessionFactory();
		Session session = sessionFactory.getCurrentSession();
		session.beginTransaction();
		// Rows go in by native SQL, since Person has no setters or constructor to fill.
		session.createNativeQuery("insert into person (id, name, city) values (1, 'Ann', 'Oslo'), (2, 'Bob', 'Rome'),"
				+ " (3, 'Cid', 'Oslo'), (4, 'Dan', 'Lima'), (5, 'Eve', 'Oslo')").executeUpdate();
		session.getTransaction().commit();
		return sessionFactory;
	}

	/**
	 * Binds a Struts2 ActionContext with a mock request holding the given name=value parameters.
	 */
	public static MockHttpServletResponse bindRequest(String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		for (String param : params) {
			request.addParameter(StringUtils.substringBefore(param, "="), StringUtils.substringAfter(param, "="));
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Binding the ActionContext to the thread is what ServletActionContext reads in
		// Struts2Utils.
		ActionContext.of().withServletRequest(request).withServletResponse(response).bind();
		return response;
	}
}
