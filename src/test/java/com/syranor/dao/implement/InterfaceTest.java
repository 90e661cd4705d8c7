/*
 * Integration tests of @DBDAO interfaces through the testDAO and testNoteFace beans of
 * dao-context.xml, on table dao_note. The context is built once per class. Before each test the
 * table is emptied and refilled with alpha, beta and gamma, with hits 1, 2 and 3, and the expected
 * lists and counts follow from those rows. Tests cover selects into beans, maps and scalars,
 * paging, SQL fragments from changed fields, updates and deletes, two threads in one method, and a
 * context that fails to start.
 */
package com.syranor.dao.implement;

import static com.syranor.dao.DAOTest.insert;
import static com.syranor.dao.DAOTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.syranor.dao.DAO;
import com.syranor.dao.DBUtil;
import com.syranor.dao.Paging;
import com.syranor.dao.test.face.NoteFace;
import com.syranor.dao.test.indexed.Article;
import com.syranor.dao.test.model.Note;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class InterfaceTest {

	private static ClassPathXmlApplicationContext context;
	private static DAO dao;
	private static NoteFace face;
	/**
	 * Made fresh in rows before each test, so their ids change from test to test; tests use these
	 * objects' ids, never fixed numbers.
	 */
	private Note alpha, beta;

	@BeforeClass
	public static void start() {
		context = new ClassPathXmlApplicationContext("dao-context.xml");
		dao = context.getBean("testDAO", DAO.class);
		face = context.getBean("testNoteFace", NoteFace.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	@Before
	public void rows() throws Exception {
		dao.exec("delete from dao_note");
		alpha = insert(dao, "alpha", 1);
		beta = insert(dao, "beta", 2);
		insert(dao, "gamma", 3);
	}

	@Test
	public void scanRegistersDaoOverBothPackagesAndFaces() throws Exception {
		// Article sits in a different package from Note, and both are written and read through the
		// same DAO bean.
		Article article = DBUtil.newInstance(Article.class);
		article.setTitle("scan");
		assertEquals(1, dao.insert(article));
		assertEquals("scan", dao.find(Article.class, article.getId()).getTitle());
		dao.delete(article);
		// count sees only the three notes inserted by rows.
		assertEquals(3, face.count());
		assertTrue(face.toString().startsWith(NoteFace.class.getName()));
	}

	@Test
	public void selects() throws Exception {
		// hits>=2 keeps beta (2) and gamma (3).
		assertEquals(Arrays.asList("beta", "gamma"), titles(face.listByHits(2)));
		assertEquals("beta", face.find(beta).getTitle());
		assertEquals("alpha", face.listMaps().get(0).get("title"));

		Note tagged = DBUtil.newInstance(Note.class);
		tagged.setTitle("tagged");
		tagged.setTagName("red");
		dao.insert(tagged);
		// #tag_name# is read from the bean argument by column name, which Note maps to its tagName
		// field.
		assertEquals(Arrays.asList("tagged"), titles(face.listByTag(tagged)));

		// beta's hits of 2 is more than 1. The tagged note has no hits, so the comparison is SQL
		// NULL and comes back as a null Boolean.
		assertEquals(true, face.hasMoreHits(beta.getId(), 1));
		assertNull(face.hasMoreHits(tagged.getId(), 1));
	}

	@Test
	public void resultColumnsFindTheirSetters() throws Exception {
		// A result column with no setter, such as junk, is skipped, and a result with only the
		// title column still fills Note.
		assertEquals(Arrays.asList("alpha", "beta", "gamma"), titles(face.listWithJunk()));
		assertEquals(Arrays.asList("alpha", "beta", "gamma"), titles(face.listTitles()));
	}

	@Test
	public void paging() throws Exception {
		// Page 2 at two rows a page over three rows holds only gamma, while count covers the whole
		// query.
		Paging<Note> paging = new Paging<Note>(2, null);
		paging.setPageSize(2);
		face.page(paging);
		assertEquals(3, paging.getCount());
		assertEquals(Arrays.asList("gamma"), titles(paging.getList()));

		Note example = DBUtil.newInstance(Note.class);
		example.setTitle("beta");
		Paging<Note> like = new Paging<Note>();
		// The $2$ fragment narrows by the field set on example, title beta, so one row of those
		// with hits >= 1 is counted.
		face.pageLike(like, 1, example);
		assertEquals(1, like.getCount());
		assertEquals(Arrays.asList("beta"), titles(like.getList()));
	}

	@Test
	public void fragmentOfChangedFields() throws Exception {
		Note example = DBUtil.newInstance(Note.class);
		// Only fields whose setters were called enter the $0$ fragment; title beta with hits 2
		// matches one row.
		example.setTitle("beta");
		example.setHits(2);
		assertEquals(Arrays.asList("beta"), titles(face.listLike(example)));

		Note path = DBUtil.newInstance(Note.class);
		// A title holding backslashes still matches itself through the fragment.
		path.setTitle("C:\\temp\\");
		insert(dao, path.getTitle(), 4);
		assertEquals(Arrays.asList("C:\\temp\\"), titles(face.listLike(path)));

		Note changes = DBUtil.newInstance(Note.class);
		// Setting title to null still counts as a change, so $1$ sets title to NULL as well as
		// hits to 5.
		changes.setTitle(null);
		changes.setHits(5);
		assertEquals(1, face.change(beta.getId(), changes));
		Note changed = dao.find(Note.class, beta.getId());
		assertNull(changed.getTitle());
		assertEquals(Integer.valueOf(5), changed.getHits());
	}

	@Test
	public void updates() throws Exception {
		assertEquals(1, face.setHits(alpha.getId(), 9));
		assertEquals(Integer.valueOf(9), dao.find(Note.class, alpha.getId()).getHits());
		// The boolean is true when a row was deleted, and false the second time because no row is
		// left.
		assertTrue(face.remove(beta.getId()));
		assertFalse(face.remove(beta.getId()));
	}

	@Test
	public void sameMethodFromTwoThreads() throws Exception {
		// The worker runs a call that sleeps 0.6 seconds in SQL. After 200 ms the main thread
		// calls the same method on another row, so the two calls overlap, and each is expected to
		// update its own row.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		Future<Integer> slow = pool.submit(() -> face.touchSlowly(alpha.getId(), 0.6));
		Thread.sleep(200);
		assertEquals(1, face.touchSlowly(beta.getId(), 0));
		assertEquals(Integer.valueOf(1), slow.get());
		pool.shutdown();
	}

	@Test
	public void methodWithoutSqlStopsTheContext() {
		assertThrows(BeanCreationException.class, () -> new ClassPathXmlApplicationContext("bad-context.xml"));
	}
}
