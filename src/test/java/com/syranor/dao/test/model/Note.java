/*
 * Note entity for dao_note, with no Lucene index. tagName is stored in column tag_name, the name
 * NoteFace's #tag_name# placeholder uses. hits is an Integer, so a row can leave it NULL.
 */
package com.syranor.dao.test.model;

import com.syranor.dao.annotation.Column;
import com.syranor.dao.annotation.Table;

@Table("dao_note")
public class Note {

	@Column(isAutoincrement = true)
	private Long id;

	@Column(length = 100)
	private String title;

	@Column
	private Integer hits;

	@Column(name = "tag_name", length = 20)
	private String tagName;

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

	public Integer getHits() {
		return hits;
	}

	public void setHits(Integer hits) {
		this.hits = hits;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
}
