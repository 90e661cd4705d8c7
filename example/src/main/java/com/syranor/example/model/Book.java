/*
 * Book entity for table ex_book with an auto-increment id. The table's index flag and
 * STORE_ANALYZED on title and author put those two fields in the Lucene index that Main searches.
 */
package com.syranor.example.model;

import com.syranor.dao.annotation.Column;
import com.syranor.dao.annotation.Table;

@Table(value = "ex_book", index = true)
public class Book {

	@Column(isAutoincrement = true)
	private Long id;

	@Column(length = 100, index = Column.Index.STORE_ANALYZED)
	private String title;

	@Column(length = 60, index = Column.Index.STORE_ANALYZED)
	private String author;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
}
