/*
 * Integration tests that keep the Lucene index in step with dao_article rows through the DAO and
 * search it through LuceneImpl. Before each test the table is emptied and the index files under
 * target/test-index/Article are deleted, so each test starts with no rows and no documents. search
 * runs a must or should query over title and content. It sorts the hits by id, so the expected
 * lists don't depend on score order.
 */
package com.syranor.dao.implement;

import static org.junit.Assert.assertEquals;

import com.syranor.dao.DAO;
import com.syranor.dao.DBUtil;
import com.syranor.dao.Paging;
import com.syranor.dao.test.indexed.Article;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class LuceneTest {

	private static ClassPathXmlApplicationContext context;
	private static DAO dao;
	private static LuceneImpl lucene;

	@BeforeClass
	public static void start() {
		context = new ClassPathXmlApplicationContext("dao-context.xml");
		dao = context.getBean("testDAO", DAO.class);
		lucene = context.getBean("lucene", LuceneImpl.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	@Before
	public void empty() throws Exception {
		dao.exec("delete from dao_article");
		File dir = new File("target/test-index/Article");
		if (dir.exists()) {
			// Only the files are removed; the folder itself stays.
			for (File file : dir.listFiles()) {
				file.delete();
			}
		}
	}

	private Article insert(String title, String content) throws Exception {
		Article article = DBUtil.newInstance(Article.class);
		article.setTitle(title);
		article.setContent(content);
		dao.insert(article);
		return article;
	}

	/** The titles found, each with its key, in the order of their keys. */
	private List<String> search(boolean must, String key, Paging<Article> paging) throws Exception {
		if (must) {
			lucene.queryOccurAllMust(key, paging, Article.class, "title", "content");
		} else {
			lucene.queryOccurAllShould(key, paging, Article.class, "title", "content");
		}
		List<String> found = new ArrayList<String>();
		if (paging.getList() != null) {
			// Sorts in place, so the list held by paging is reordered too.
			paging.getList().sort(Comparator.comparing(Article::getId));
			for (Article article : paging.getList()) {
				found.add(article.getId() + ":" + article.getTitle());
			}
		}
		return found;
	}

	private List<String> search(boolean must, String key) throws Exception {
		return search(must, key, new Paging<Article>());
	}

	@Test
	public void indexFollowsRows() throws Exception {
		// before anything is indexed: an empty page, and a row written past the index deletes
		assertEquals(Arrays.asList(), search(false, "apple"));
		dao.exec("insert into dao_article(title, content) values(?, ?)", "apple", "unindexed");
		// queryObject fetches the row by title, giving an object the DAO can delete.
		assertEquals(1, dao.delete(dao.queryObject(Article.class, "title=?", "apple")));

		Article a = insert("apple banana", "cherry");
		Article b = insert("apple", "apple pie");
		String foundA = a.getId() + ":apple banana", foundB = b.getId() + ":apple";
		// must needs the key in every field: a has apple only in its title, b has it in title and
		// content, so only b is found, while should finds both.
		assertEquals(Arrays.asList(foundB), search(true, "apple"));
		assertEquals(Arrays.asList(foundA, foundB), search(false, "apple"));

		Article found = dao.find(Article.class, a.getId());
		found.setContent("apple jam");
		dao.update(found);
		assertEquals(Arrays.asList(foundA, foundB), search(true, "apple"));
		// a's content no longer holds cherry, so the update replaced its old document rather than
		// adding a new one.
		assertEquals(Arrays.asList(), search(false, "cherry"));

		dao.delete(found);
		assertEquals(Arrays.asList(foundB), search(false, "apple"));
		// Deleting by class and key removes the document as deleting by object does.
		dao.delete(Article.class, b.getId());
		assertEquals(Arrays.asList(), search(false, "apple"));
	}

	@Test
	public void pageOfHits() throws Exception {
		insert("pear one", "fruit");
		insert("pear two", "fruit");
		insert("pear three", "fruit");
		Paging<Article> paging = new Paging<Article>(2, null);
		paging.setPageSize(2);
		// Three hits at two a page leave one on page 2, while count is all three.
		assertEquals(1, search(false, "pear", paging).size());
		assertEquals(3, paging.getCount());

		// /proc/self/fd lists this process's open file descriptors on Linux, so equal counts
		// before and after a search show the search leaves no file open.
		int open = new File("/proc/self/fd").list().length;
		search(false, "pear", paging);
		assertEquals(open, new File("/proc/self/fd").list().length);
	}
}
