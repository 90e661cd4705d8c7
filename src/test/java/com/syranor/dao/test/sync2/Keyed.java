package com.syranor.dao.test.sync2;

import com.syranor.dao.annotation.Column;

/** The key of Item, in a base class that is generic, so Item's superclass is a parameterized type. */
public abstract class Keyed<T> {

	/**
	 * Declared in the superclass, so sync and insert have to look above Item for the key.
	 */
	@Column(isAutoincrement = true)
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
