/*
 * Drives the grid library end to end as a Struts2 action would. GridExample binds a mock request,
 * and the page handlers parse it into condition containers. The query handlers then build and run
 * count and row queries through HibernateDao on a shared H2 database, and the page handlers render
 * the result. The SessionFactory is opened once for the class. Each test runs in its own
 * transaction on the thread's current session, which is rolled back afterwards. Result rows are
 * compared by column position keys through the column helper.
 */
package com.valrotra.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrotra.grid.datatable.DtConditionContainer;
import com.valrotra.grid.datatable.DtGrid;
import com.valrotra.grid.datatable.DtPageContainer;
import com.valrotra.grid.datatable.DtPageHanlder;
import com.valrotra.grid.datatable.DtPageQueryHanlder;
import com.valrotra.grid.example.GridExample;
import com.valrotra.grid.irisgrid.ConditionContainer;
import com.valrotra.grid.irisgrid.Grid;
import com.valrotra.grid.irisgrid.PageContainer;
import com.valrotra.grid.irisgrid.PageHanlder;
import com.valrotra.grid.irisgrid.PageQueryHanlder;
import com.valrotra.orm.hibernate.HibernateDao;
import com.valrotra.utils.web.Struts2Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The jobs of the library as a Struts2 action runs them, against the example's H2 table of five persons:
 * 1 Ann Oslo, 2 Bob Rome, 3 Cid Oslo, 4 Dan Lima, 5 Eve Oslo.
 */
public class GridTest {

	/**
	 * A JSON array of element groups with key and value pairs. The city value holds two
	 * comma-separated cities, which the jqGrid handler is expected to keep as one string and the
	 * DataTables handler to split into a list under cityList.
	 */
	private static final String SEARCH = "searchString=[{\"elements\":[{\"key\":\"city\",\"value\":\"Oslo,Lima\"}]},"
			+ "{\"elements\":[{\"key\":\"name\",\"value\":\"Ann\"}]}]";

	private static SessionFactory sessionFactory;

	private static HibernateDao hibernateDao;

	@BeforeClass
	public static void openDatabase() {
		// Builds and fills the database once for every test, and the DAO shares that factory.
		sessionFactory = GridExample.openDatabase();
		hibernateDao = new HibernateDao(sessionFactory);
	}

	@AfterClass
	public static void closeDatabase() {
		sessionFactory.close();
	}

	@Before
	public void begin() {
		// HibernateDao works only through getCurrentSession, so every query a test makes runs
		// inside this transaction.
		sessionFactory.getCurrentSession().beginTransaction();
	}

	@After
	public void rollback() {
		// Rolling back rather than committing keeps each test's session work out of the next test.
		sessionFactory.getCurrentSession().getTransaction().rollback();
	}

	/**
	 * Sets the sort and row window on either container type and returns it with the type it was
	 * given, so the same helper feeds PageQueryHanlder and DtPageQueryHanlder.
	 */
	private static <C extends ConditionContainer> C sorted(C container, String sortItem, String sortType, Integer startIndex, Integer maxIndex) {
		container.setSortItem(sortItem);
		container.setSortType(sortType);
		container.setStartIndex(startIndex);
		container.setMaxIndex(maxIndex);
		return container;
	}

	/**
	 * Collects one column across all rows by its position key, e.g. "1" for the second selected
	 * column, so the row order can be asserted as a list.
	 */
	private static List<Object> column(List<Map<String, Object>> rows, String key) {
		List<Object> values = new ArrayList<Object>();
		for (Map<String, Object> row : rows) {
			values.add(row.get(key));
		}
		return values;
	}

	@Test
	public void jqGridRequestIsParsed() {
		// jqGrid-style parameters: page 3 at 2 rows per page gives start (3 - 1) * 2 = 4 and
		// exclusive end 4 + 2 = 6.
		GridExample.bindRequest("page_num=3", "rows=2", "sidx=name", "sord=desc", "sortString=city asc", SEARCH);
		ConditionContainer container = new PageHanlder().getConditionContainer();
		assertEquals(Integer.valueOf(4), container.getStartIndex());
		assertEquals(Integer.valueOf(6), container.getMaxIndex());
		assertEquals("name", container.getSortItem());
		assertEquals("desc", container.getSortType());
		assertEquals("city asc", container.getSortString());
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("city", "Oslo,Lima");
		expected.put("name", "Ann");
		// Each search element becomes one condition under its key, with its value kept exactly as
		// sent.
		assertEquals(expected, container.getConditions());
	}

	@Test
	public void dataTablesRequestIsParsed() {
		// No iDisplayLength is sent, so the page size is expected to be 10 and the end 4 + 10 =
		// 14. Start 4 falls on page 1, and sEcho is carried onto the page.
		GridExample.bindRequest("iDisplayStart=4", "sEcho=7", "sidx=name", "sord=asc", SEARCH);
		DtPageHanlder handler = new DtPageHanlder();
		DtConditionContainer container = handler.getConditionContainer();
		assertEquals(Integer.valueOf(10), handler.getPage().getPageRowCount());
		assertEquals("7", handler.getPage().getsEcho());
		assertEquals(Integer.valueOf(1), container.getCurrentPage());
		assertEquals(Integer.valueOf(4), container.getStartIndex());
		assertEquals(Integer.valueOf(14), container.getMaxIndex());
		assertEquals(Arrays.asList("Oslo", "Lima"), container.getConditions().get("cityList"));
		assertEquals(Arrays.asList("Ann"), container.getConditions().get("nameList"));
	}

	@Test
	public void zeroRowsAndExportAllLeaveTheIndexesOpen() {
		// A page size of 0 turns paging off: the jqGrid start is 0 whatever page is asked, and the
		// end stays null so every row is fetched.
		GridExample.bindRequest("page_num=2", "rows=0");
		ConditionContainer container = new PageHanlder().getConditionContainer();
		assertEquals(Integer.valueOf(0), container.getStartIndex());
		assertNull(container.getMaxIndex());
		// DataTables keeps the start it was sent, 3, even with a length of 0.
		GridExample.bindRequest("iDisplayStart=3", "iDisplayLength=0");
		container = new DtPageHanlder().getConditionContainer();
		assertEquals(Integer.valueOf(3), container.getStartIndex());
		assertNull(container.getMaxIndex());

		// The export flag alone keeps the normal window, ending at 2 * 5 = 10. Adding exportAll
		// clears both indexes, so the export covers every row.
		GridExample.bindRequest("page_num=2", "rows=5", "printToExcel=1");
		assertEquals(Integer.valueOf(10), new PageHanlder().getConditionContainer().getMaxIndex());
		GridExample.bindRequest("page_num=2", "rows=5", "printToExcel=1", "exportAll=1");
		container = new PageHanlder().getConditionContainer();
		assertNull(container.getStartIndex());
		assertNull(container.getMaxIndex());
		// For DataTables the export flag is printToExcelJson, and exportAll again clears the
		// window.
		GridExample.bindRequest("iDisplayStart=5", "printToExcelJson=1", "exportAll=1");
		container = new DtPageHanlder().getConditionContainer();
		assertNull(container.getStartIndex());
		assertNull(container.getMaxIndex());
	}

	@Test
	public void blankSearchStringGivesNoConditions() {
		// A search string of only whitespace is expected to give empty conditions in both
		// handlers.
		GridExample.bindRequest("searchString= ");
		assertTrue(new PageHanlder().getConditionContainer().getConditions().isEmpty());
		assertTrue(new DtPageHanlder().getConditionContainer().getConditions().isEmpty());
	}

	@Test
	public void sqlModeLoadsOnePage() {
		PageQueryHanlder query = new PageQueryHanlder();
		query.setQlMode(PageQueryHanlder.MODEL_SQL);
		query.addQlSegment("select id, name from person where city = ?").addParam("Oslo");
		// Three Oslo rows are counted, and the window 0 to 2 sorted by name descending returns Eve
		// then Cid.
		PageContainer page = query.loadOut(hibernateDao, sorted(new ConditionContainer(), "name", "desc", 0, 2));
		assertEquals(Integer.valueOf(3), page.getTotalCount());
		assertEquals(Arrays.asList("Eve", "Cid"), column(page.getGrid().getData(), "1"));

		DtPageQueryHanlder dtQuery = new DtPageQueryHanlder();
		dtQuery.setQlMode(DtPageQueryHanlder.MODEL_SQL);
		dtQuery.addQlSegment("select id, name from person where city in (:cities)");
		// A list bound by name fills the in (...) list. Rome and Lima match ids 2 and 4, so the
		// window from 1 to 2 keeps only id 4.
		dtQuery.addParamInMap("cities", Arrays.asList("Rome", "Lima"));
		DtPageContainer dtPage = dtQuery.loadOut(hibernateDao, sorted(new DtConditionContainer(), "id", "asc", 1, 2));
		assertEquals(Integer.valueOf(2), dtPage.getTotalCount());
		assertEquals(Arrays.asList((Object) 4), column(dtPage.getGrid().getData(), "0"));

		query = new PageQueryHanlder();
		query.setQlMode(PageQueryHanlder.MODEL_SQL);
		query.addQlSegment("select id from person");
		// Given a DtConditionContainer, the irisgrid query handler returns a DtPageContainer, and
		// null indexes fetch all five ids in descending order.
		dtPage = query.loadOut(hibernateDao, sorted(new DtConditionContainer(), "id", "desc", null, null));
		assertEquals(Integer.valueOf(5), dtPage.getTotalCount());
		assertEquals(Arrays.asList((Object) 5, 4, 3, 2, 1), column(dtPage.getGrid().getData(), "0"));
	}

	@Test
	public void hqlModeLoadsOnePage() {
		PageQueryHanlder query = new PageQueryHanlder();
		query.setQlMode(PageQueryHanlder.MODE_HQL);
		// HQL numbers its parameter as ?1, matching bind's index + 1. Start 1 with no end skips
		// Ann and returns the other two Oslo names.
		query.addQlSegment("select p.id, p.name from Person p where p.city = ?1").addParam("Oslo");
		PageContainer page = query.loadOut(hibernateDao, sorted(new ConditionContainer(), "p.name", "asc", 1, null));
		assertEquals(Integer.valueOf(3), page.getTotalCount());
		assertEquals(Arrays.asList("Cid", "Eve"), column(page.getGrid().getData(), "1"));

		DtPageQueryHanlder dtQuery = new DtPageQueryHanlder();
		dtQuery.setQlMode(DtPageQueryHanlder.MODE_QL);
		dtQuery.addQlSegment("select p.name from Person p where p.city <> :city");
		dtQuery.addParamInMap("city", "Oslo");
		// Two non-Oslo persons are counted, and sorting by name descending puts Dan before Bob.
		DtPageContainer dtPage = dtQuery.loadOut(hibernateDao, sorted(new DtConditionContainer(), "p.name", "desc", 0, 5));
		assertEquals(Integer.valueOf(2), dtPage.getTotalCount());
		assertEquals(Arrays.asList("Dan", "Bob"), column(dtPage.getGrid().getData(), "0"));
	}

	@Test
	public void positionalParametersWinOverNamedOnes() {
		PageQueryHanlder query = new PageQueryHanlder();
		query.setQlMode(PageQueryHanlder.MODEL_SQL);
		query.addQlSegment("select id from person where city = ?").addParam("Rome");
		query.addParamInMap("city", "Oslo");
		// The expected count of 1 matches Rome alone, not the three Oslo rows, so the positional
		// list is the one bound.
		assertEquals(Integer.valueOf(1), query.loadOut(hibernateDao, sorted(new ConditionContainer(), "id", "asc", 0, 5)).getTotalCount());
	}

	@Test
	public void emptyResultSkipsTheDataQuery() {
		// The data query would fail on its order by, so it must not run when nothing matches.
		PageQueryHanlder query = new PageQueryHanlder();
		query.setQlMode(PageQueryHanlder.MODEL_SQL);
		query.addQlSegment("select id from person where city = :city");
		query.addParamInMap("city", "Nowhere");
		// The count query carries no order by, so it still runs and returns 0 with the bad sort
		// column.
		PageContainer page = query.loadOut(hibernateDao, sorted(new ConditionContainer(), "no_such_column", "asc", 0, 5));
		assertEquals(Integer.valueOf(0), page.getTotalCount());
		assertTrue(page.getGrid().getData().isEmpty());
	}

	@Test
	public void sortOrderEndsTheQuery() {
		PageQueryHanlder query = new PageQueryHanlder();
		query.addQlSegment("select id from person");
		try {
			// A sort item that is not a dotted name is expected to raise IllegalArgumentException
			// from internalDeal.
			query.internalDeal(sorted(new ConditionContainer(), "id; drop table person", "asc", 0, 5));
			fail("a sort item that is not a dotted identifier is refused");
		} catch (IllegalArgumentException expected) {
		}
		// An unknown direction such as sideways is dropped, leaving order by p.name and a trailing
		// space, while the count text keeps no order by at all.
		query.internalDeal(sorted(new ConditionContainer(), "p.name", "sideways", 0, 5));
		assertEquals("select id from person order by p.name ", query.getQl());
		assertEquals("select id from person", query.getRowsCountQl());
		DtPageQueryHanlder dtQuery = new DtPageQueryHanlder();
		// A null direction gives the same bare order by clause.
		dtQuery.addQlSegment("select id from person").internalDeal(sorted(new DtConditionContainer(), "name", null, 0, 5));
		assertEquals("select id from person order by name ", dtQuery.getQl());

		ConditionContainer pinyin = sorted(new ConditionContainer(), "name", "DESC", 0, 5);
		// With pinyin set, the sort item is wrapped in nlssort with the pinyin collation, and the
		// direction is kept as given, DESC or asc.
		pinyin.setPinyin(true);
		query = new PageQueryHanlder();
		query.addQlSegment("select id from person").internalDeal(pinyin);
		assertEquals("select id from person order by nlssort(name,'NLS_SORT=SCHINESE_PINYIN_M')  DESC", query.getQl());
		DtConditionContainer dtPinyin = sorted(new DtConditionContainer(), "name", "asc", 0, 5);
		dtPinyin.setPinyin(true);
		dtQuery = new DtPageQueryHanlder();
		dtQuery.addQlSegment("select id from person").internalDeal(dtPinyin);
		assertEquals("select id from person order by nlssort(name,'NLS_SORT=SCHINESE_PINYIN_M')  asc", dtQuery.getQl());
	}

	@Test
	public void pageIsRenderedAsXml() throws Exception {
		// Sorted by name descending, the rows run Eve, Dan, Cid, Bob, Ann, so page 2 at 2 per page
		// holds Cid and Bob. Five records at 2 per page give 3 pages.
		MockHttpServletResponse response = GridExample.bindRequest("page_num=2", "rows=2", "sidx=name", "sord=desc");
		PageHanlder handler = new PageHanlder();
		PageQueryHanlder query = new PageQueryHanlder();
		query.setQlMode(PageQueryHanlder.MODEL_SQL);
		query.addQlSegment("select id, name, city from person");
		handler.setPage(query.loadOut(hibernateDao, handler.getConditionContainer()));
		handler.outPut();
		assertEquals("text/xml;charset=UTF-8", response.getContentType());
		// Each row's id attribute is column "0", and its cells are the remaining columns in order.
		assertEquals("<rows><page>2</page><total>3</total><records>5</records><row id=\"3\"><cell>Cid</cell><cell>Oslo</cell></row>"
				+ "<row id=\"2\"><cell>Bob</cell><cell>Rome</cell></row></rows>", response.getContentAsString());

		// Start 3 at length 3 sorted by id ascending leaves only ids 4 and 5. Start 3 at 3 per
		// page is page 2, and 5 records at 3 per page make 2 pages.
		response = GridExample.bindRequest("iDisplayStart=3", "iDisplayLength=3", "sidx=id", "sord=asc");
		DtPageHanlder dtHandler = new DtPageHanlder();
		DtPageQueryHanlder dtQuery = new DtPageQueryHanlder();
		dtQuery.setQlMode(DtPageQueryHanlder.MODEL_SQL);
		dtQuery.addQlSegment("select id, name from person");
		dtHandler.setPage(dtQuery.loadOut(hibernateDao, dtHandler.getConditionContainer()));
		dtHandler.outPut();
		assertEquals("text/xml;charset=UTF-8", response.getContentType());
		assertEquals("<rows><page>2</page><total>2</total><records>5</records><row id=\"4\"><cell>Dan</cell></row>"
				+ "<row id=\"5\"><cell>Eve</cell></row></rows>", response.getContentAsString());
	}

	@Test
	public void pageIsHandedToTheView() throws Exception {
		MockHttpServletResponse response = GridExample.bindRequest("page_num=1", "rows=2");
		PageHanlder handler = new PageHanlder();
		PageContainer loaded = new PageContainer();
		loaded.setTotalCount(5);
		handler.setPage(loaded);
		// With directReturn off, outPut is expected to put the page on the request under "page"
		// and write nothing to the response.
		handler.setDirectReturn(false);
		handler.outPut();
		assertSame(handler.getPage(), Struts2Utils.getRequest().getAttribute("page"));
		// The summary is still filled: 5 records at 2 rows per page give 3 pages.
		assertEquals("<page>1</page><total>3</total><records>5</records>", handler.getPage().getGrid().getSummary().toString());

		DtPageHanlder dtHandler = new DtPageHanlder();
		dtHandler.setPage(new DtPageContainer());
		dtHandler.setDirectReturn(false);
		dtHandler.outPut();
		assertSame(dtHandler.getPage(), Struts2Utils.getRequest().getAttribute("page"));
		// An empty DataTables page is expected to summarize as page 1 with 0 pages and 0 records.
		assertEquals("<page>1</page><total>0</total><records>0</records>", dtHandler.getPage().getGrid().getSummary().toString());
		// Neither handler wrote to the shared response body.
		assertEquals("", response.getContentAsString());
	}

	@Test
	public void pagesAreMerged() {
		DtPageContainer first = new DtPageContainer();
		first.setTotalCount(3);
		first.getGrid().getData().add(new HashMap<String, Object>());
		DtPageContainer second = new DtPageContainer();
		second.setTotalCount(4);
		second.getGrid().getData().add(new HashMap<String, Object>());
		// merge adds the row totals, 3 + 4 = 7, and joins both data lists.
		DtPageContainer merged = DtPageContainer.merge(first, second);
		assertEquals(Integer.valueOf(7), merged.getTotalCount());
		assertEquals(2, merged.getGrid().getData().size());

		Grid grid = new Grid();
		grid.getSummary().append("<page>1</page>");
		Grid other = new Grid();
		other.getData().add(new HashMap<String, Object>());
		// Grid.merge takes the other grid's rows but keeps this grid's summary unchanged.
		grid.merge(other);
		assertEquals(1, grid.getData().size());
		assertEquals("<page>1</page>", grid.getSummary().toString());
		DtGrid dtGrid = new DtGrid();
		// Successive merges into one DtGrid gather the rows of every grid merged in.
		dtGrid.merge(second.getGrid());
		dtGrid.merge(first.getGrid());
		assertEquals(2, dtGrid.getData().size());
	}
}
