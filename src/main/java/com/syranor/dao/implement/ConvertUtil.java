/*
 * Converts JDBC values. The two getRsObject overloads read a result-set column by index or by
 * name, using the getter that fits the target Java type and falling back to getObject. execute
 * turns a statement's update count into an int or a boolean.
 */
package com.syranor.dao.implement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class ConvertUtil {
	// 按目标类型读取结果集中的列
	public static Object getRsObject(ResultSet rs, int index,Class<?> cls) throws SQLException {
		if (cls == String.class) {
			return rs.getString(index);
		}
		if (cls == Integer.class || cls == int.class) {
			// The int, long and float getters return 0 for SQL NULL, so these types give zero
			// rather than null.
			return rs.getInt(index);
		} 
		if (cls == Long.class || cls == long.class) {
			return rs.getLong(index);
		}
		// java.util.Date targets receive a java.sql.Timestamp, a Date subclass that keeps the time
		// of day.
		if( cls == Date.class){
			return  rs.getTimestamp(index);
		
		}
		if ((cls == Float.class || cls == float.class)) {
			return rs.getFloat(index);
		}
		if (cls == char.class || cls == Character.class) {
			String val = rs.getString(index);
			return val == null ? null : val.charAt(0);
		}
		// Read as a string: only "true" in any case, or "1", gives true, so "yes" or "2" give
		// false.
		if (cls == boolean.class || cls == Boolean.class) {
			String val = rs.getString(index);
			return val == null ? null : (val.equalsIgnoreCase("true") || val.equals("1"));
		}
		return rs.getObject(index);
	}

	public static Object getRsObject(ResultSet rs, String columnName,Class<?> cls) throws SQLException {
		if (cls == String.class) {
			return rs.getString(columnName );
		}
		if (cls == Integer.class || cls == int.class) {
			return rs.getInt(columnName);
		} 
		if (cls == Long.class || cls == long.class) {
			return rs.getLong(columnName);
		}
		if( cls == Date.class){
			return  rs.getTimestamp(columnName);
		}
		if ((cls == Float.class || cls == float.class)) {
			return rs.getFloat(columnName);
		}
		if (cls == char.class || cls == Character.class) {
			String val = rs.getString(columnName);
			return val == null ? null : val.charAt(0);
		}
		if (cls == boolean.class || cls == Boolean.class) {
			String val = rs.getString(columnName);
			return val == null ? null : (val.equalsIgnoreCase("true") || val.equals("1"));
		}
		return rs.getObject(columnName);
	}
	public static Object execute(Class<?> resultModel,PreparedStatement stmt ) throws SQLException {
		
		// Any other result type yields null. A boolean is true for one or more affected rows; the
		// -1 JDBC reports when there is no update count gives false.
		if((resultModel==int.class || resultModel == Integer.class) )
			return  stmt.getUpdateCount();
		if( resultModel == boolean.class || resultModel == Boolean.class) {
			return ( stmt.getUpdateCount()>=1 );
		}		return null;
	}
}
