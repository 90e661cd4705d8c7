/*
 * Declares the data access contract: insert, update and delete by object, lookup and listing by
 * class and value, varargs queries and statements, and filling a Paging holder. Every operation
 * may throw SQLException.
 */
package com.syranor.dao;

import java.sql.SQLException;
import java.util.List;

public interface DAO {

	int insert(Object obj) throws SQLException;

	<E> E find(Class<E> clazz, Object value) throws SQLException;

	<E> List<E> list(Class<E> clazz, Object value) throws SQLException;

	int delete(Object obj) throws SQLException;
	
	int delete(Class<?> clazz, Object value) throws SQLException;

	int update(Object obj) throws SQLException;
	
	<E> E queryObject(Class<E> clazz, Object... values) throws SQLException;
	
	<E> List<E> queryList(Class<E> clazz, Object... values) throws SQLException;
	
	int exec(Object... values) throws SQLException;
	
	<E> void paging(Class<E> clazz, Paging<E> paging, Object... values) throws SQLException;

}
