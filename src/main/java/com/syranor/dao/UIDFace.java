/*
 * Declares a lookup that picks a DataSource from named entries for a given id.
 */
package com.syranor.dao;

import java.util.List;

import javax.sql.DataSource;

public interface UIDFace {
	
	/**
	 * Pairs a bean id with its DataSource.
	 */
	public static class UIDDataSourceInfo{
		public String beanid;
		public DataSource dataSource;
	}

	public DataSource getDataSource(List<UIDDataSourceInfo> dslist, Object id);

}
