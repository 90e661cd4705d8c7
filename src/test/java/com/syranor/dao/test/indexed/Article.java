/*
 * Article entity for dao_article with an auto-increment id. The table's index flag and
 * STORE_ANALYZED on title and content make both fields searchable in the Lucene index that
 * LuceneTest checks.
 */
package com.syranor.dao.test.indexed;

import com.syranor.dao.annotation.Column;
import com.syranor.dao.annotation.Table;

@Table(value = "dao_article", index = true)
public class Article {

	@Column(isAutoincrement = true)
	private Long id;

	@Column(length = 100, index = Column.Index.STORE_ANALYZED)
	private String title;

	@Column(length = 200, index = Column.Index.STORE_ANALYZED)
	private String content;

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
