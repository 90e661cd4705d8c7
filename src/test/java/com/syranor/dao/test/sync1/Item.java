/*
 * First shape of the dao_sync table for SyncTest: an auto-increment Long id and a name of length
 * 20, which sync2.Item later widens.
 */
package com.syranor.dao.test.sync1;

import com.syranor.dao.annotation.Column;
import com.syranor.dao.annotation.Table;

@Table("dao_sync")
public class Item {

	@Column(isAutoincrement = true)
	private Long id;

	@Column(length = 20)
	private String name;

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
}
