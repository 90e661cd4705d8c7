/*
 * Holds one database column's metadata together with the model field and accessor methods bound to
 * it. The ResultSet constructor reads one row returned by JDBC DatabaseMetaData.getColumns.
 * findName is the column name with LangUtil.fieldMatchReg matches removed, then lower-cased, and
 * other code matches methods and fields against it.
 */
package com.syranor.dao.implement;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;

public class BeanColumn
{
	public String columnName,findName,sqlType,comment,defaultValue;
	public boolean  isPrimary, isAutoincrement,nullable;
	public Field field;
	public Method get,set;
	public BeanColumn() {}
	/**
	 * Stays -1 for columns built with the no-argument constructor; the metadata constructor
	 * replaces it with COLUMN_SIZE.
	 */
	public int length=-1;
	public BeanColumn(ResultSet result) throws SQLException {
		comment= result.getString("REMARKS");
		defaultValue= result.getString("COLUMN_DEF");
		columnName= result.getString("COLUMN_NAME");
		sqlType= result.getString("TYPE_NAME");
		
		length= result.getInt("COLUMN_SIZE");
		
		nullable= result.getBoolean("NULLABLE");
		findName=columnName.replaceAll(LangUtil.fieldMatchReg, "").toLowerCase();
		isAutoincrement= "YES".equalsIgnoreCase(result.getString("IS_AUTOINCREMENT"));		
	}
	/**
	 * Both helpers read charAt(0) first, so an empty name throws StringIndexOutOfBoundsException.
	 */
	public static String jnlow(String name){
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}
	public static String jnUp(String name) {
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
