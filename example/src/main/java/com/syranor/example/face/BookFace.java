/*
 * SQL queries on ex_book bound to an @DBDAO interface, where #0# takes the method's first
 * argument.
 */
package com.syranor.example.face;

import com.syranor.dao.annotation.DBDAO;
import com.syranor.dao.annotation.Sql;
import com.syranor.example.model.Book;

import java.util.List;

@DBDAO
public interface BookFace {

	@Sql("select * from ex_book where author=#0# order by id")
	List<Book> listByAuthor(String author);

	@Sql("select count(*) from ex_book")
	int count();
}
