package com.syranor.dao.test.sync2;

import com.syranor.dao.annotation.Column;
import com.syranor.dao.annotation.Table;

/** The table of sync1.Item, a release later: name is longer, note is new and the key is in Keyed. */
@Table("dao_sync")
public class Item extends Keyed<Item> {

	@Column(length = 40)
	private String name;

	/**
	 * A new column, so sync adds it to dao_sync with default 'new' and comment 'added'.
	 */
	@Column(length = 10, defaultValue = "new", comment = "added")
	private String note;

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
