package com.syranor.dao.test.sync2;

import com.syranor.dao.annotation.Column;
import com.syranor.dao.annotation.Table;

/** The table of sync1.Item, a release later: name is longer and note is new. */
@Table("dao_sync")
public class Item {

	@Column(isAutoincrement = true)
	private Long id;

	@Column(length = 40)
	private String name;

	@Column(length = 10, defaultValue = "new", comment = "added")
	private String note;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
