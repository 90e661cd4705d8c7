/*
 * Supplies the MySQL forms of the dialect's SQL: LIMIT paging, column types derived from Java
 * field types, and a map from SQL type names to Java type names.
 */
package com.syranor.dao.implement;

import com.syranor.dao.annotation.Column;

import java.util.HashMap;

public class MysqlDialect extends DialectInterface {
	

	@Override
	public String pagingsql(String sql, int pageno, int pagesize) {
		// LIMIT takes offset and count, and pageno is 1-based: pageno 3 with pagesize 10 appends "
		// limit 20,10".
		return sql + " limit " + (pageno-1) * pagesize + "," + pagesize;
	}

	@Override
	public String getSqlDef(Column col, Class<?> cls) {
		// A non-empty columnDefinition overrides the type derived from the Java type.
		if (!col.columnDefinition().isEmpty())
			return col.columnDefinition();
		return getSqlType(col, cls);
	}

	/**
	 * A String with length 0 or less becomes TEXT, and any type not listed gives null.
	 */
	private String getSqlType(Column col, Class<?> cls) {
		if (cls == String.class) {
			if (col.length() <= 0) {
				return "TEXT";
			} else {
				return "VARCHAR(" + col.length() + ")";
			}
		} else if (cls == Long.class || cls == long.class) {
			return "BIGINT";
		} else if (cls == int.class || cls == Integer.class) {
			return "INT";
		} else if (cls == java.util.Date.class) {
			return "DATETIME";
		}
		return null;
	}

	@Override
	public HashMap<String, String> getMaps() {
		return map;
	}

	private static final HashMap<String,String> map = new HashMap<String,String>();
	
	static{
		map.put("BIGINT", "long");
		map.put("VARCHAR", "String");
		map.put("DATETIME", "java.util.Date");
	}
	
}
