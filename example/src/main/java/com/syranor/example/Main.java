/*
 * Example program that starts the Spring context of example.xml and takes the DAO, the BookFace
 * interface bean and the Lucene bean from it. It inserts two Book rows, reads one back by key,
 * changes its author and updates it. Then it lists and counts through BookFace, reads one page of
 * rows, and searches title and author in the index. Closing the context in finally shuts its beans
 * down even when a step throws.
 */
package com.syranor.example;

import com.syranor.dao.DAO;
import com.syranor.dao.DBUtil;
import com.syranor.dao.Paging;
import com.syranor.dao.implement.LuceneImpl;
import com.syranor.example.face.BookFace;
import com.syranor.example.model.Book;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Writes two books through the DAO bean of dao:scan, reads them back through the DAO, an
 * {@literal @}Sql interface, a paged query and the Lucene index.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example.xml");
		try {
			DAO dao = context.getBean("DAO", DAO.class);
			BookFace face = context.getBean("BookFace", BookFace.class);
			LuceneImpl lucene = context.getBean("lucene", LuceneImpl.class);

			// Books come from DBUtil.newInstance, whose objects record setter calls (as DBUtilTest
			// asserts), and insert fills in the generated id that find uses below.
			Book lucas = DBUtil.newInstance(Book.class);
			lucas.setTitle("Lucene in Action");
			lucas.setAuthor("Otis");
			dao.insert(lucas);
			Book spring = DBUtil.newInstance(Book.class);
			spring.setTitle("Spring in Action");
			spring.setAuthor("Craig");
			dao.insert(spring);
			System.out.println("inserted: " + lucas);
			System.out.println("inserted: " + spring);

			Book found = dao.find(Book.class, lucas.getId());
			System.out.println("found:    " + found);
			found.setAuthor("Otis and Erik");
			System.out.println("updated:  " + dao.update(found) + " row");

			System.out.println("by Craig: " + face.listByAuthor("Craig").size() + " of " + face.count() + " books");

			// At one row per page, page 2 of the two rows holds the second book. The link prefix
			// gets the page number appended, and setNeedCss(false) leaves the style block out of
			// getPages.
			Paging<Book> paging = new Paging<Book>(2, "?page=");
			paging.setPageSize(1);
			paging.setNeedCss(false);
			dao.paging(Book.class, paging, "select * from ex_book");
			System.out.println("page 2:   " + paging.getList().get(0));
			System.out.println(paging.getPages());

			Paging<Book> hits = new Paging<Book>();
			lucene.queryOccurAllShould("lucene erik", hits, Book.class, "title", "author");
			for (Book book : hits.getList()) {
				System.out.println("search:   " + book.getId() + " " + book.getTitle() + " / " + book.getAuthor());
			}
		} finally {
			context.close();
		}
	}
}
