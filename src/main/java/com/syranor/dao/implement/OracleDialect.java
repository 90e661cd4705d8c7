/*
 * Supplies the Oracle forms of the dialect's SQL: ROWNUM paging, column types derived from Java
 * field types, and a map from SQL type names to Java type names.
 */
package com.syranor.dao.implement;

import com.syranor.dao.annotation.Column;

import java.util.HashMap;

public class OracleDialect extends DialectInterface {

	@Override
	public String pagingsql(String sql, int pageno, int pagesize) {
		// ROWNUM cannot be filtered with a lower bound directly, so the inner query caps it and
		// the outer query filters on the alias RN. For pageno 3 and pagesize 10 it keeps rows with
		// ROWNUM up to 30, then those with RN over 20, which are rows 21 to 30.
		return "SELECT * FROM ( SELECT A.*, ROWNUM RN FROM (" + sql + ") A" +
				"\tWHERE ROWNUM <=  " + pageno * pagesize +
				" ) " +
				"\tWHERE RN >  " + (pageno -1) * pagesize ;
	}
	@Override
	public String getSqlDef(Column col, Class<?> cls) {
		if (!col.columnDefinition().isEmpty())
			return col.columnDefinition();
		return getSqlType(col, cls);
	}

	
	/**
	 * long, Long, int and Integer all map to NUMBER, and any type not listed gives null.
	 */
	private String getSqlType(Column col, Class<?> cls) {
		if (cls == String.class) {
			if (col.length() <= 0) {
				return "TEXT";
			} else {
				return "VARCHAR2(" + col.length() + ")";
			}
		} else if (cls == Long.class || cls == long.class) {
			return "NUMBER";
		} else if (cls == int.class || cls == Integer.class) {
			return "NUMBER";
		} else if (cls == java.util.Date.class) {
			return "TIMESTAMP";
		}
		return null;
	}


	@Override
	public HashMap<String, String> getMaps() {
		return map;
	}

	private static final HashMap<String, String> map = new HashMap<String, String>();

	static {
		// NUMBER maps back to int, even for columns created from long fields.
		map.put("NUMBER", "int");
		map.put("VARCHAR2", "String");
		map.put("TIMESTAMP", "java.util.Date");
	}
}
