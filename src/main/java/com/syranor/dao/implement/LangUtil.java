/*
 * Static helpers for the DAO layer: detect the SQL dialect from a connection, decide which types
 * count as simple column values, match property and column names loosely, derive a method's row
 * type from its generic signature, and convert strings to target types. InterfaceBase uses the
 * getter, setter and result-model lookups while building actions.
 */
package com.syranor.dao.implement;

import com.syranor.dao.annotation.Column;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.util.ClassUtils;

public class LangUtil {
	public static Logger LOG_QUERY = Logger.getLogger("QUERY");
	public static Logger LOG_UPDATE = Logger.getLogger("UPDATE");
	public static Logger LOG_CONFIG = Logger.getLogger("CONFIG");

	public static String fieldMatchReg = "[_-]";

	public static final Object[] NullArray = new Object[0];
	// 前后一样的
	public static final String regSqlParam = "([#](\\w*)[#])|([$](\\w*)[$])";
	public static final String regStaticSqlFlag = "([#](\\w*)[#])";

	public static DialectInterface getDialect(Connection conn) {
		// Decided by the connection's toString text; text naming neither mysql nor oracle yields
		// null.
		String constr = conn.toString().toLowerCase();
		if (constr.matches("(.*)mysql(.*)"))
			return new MysqlDialect();
		else if (constr.matches("(.*)oracle(.*)"))
			return new OracleDialect();
		return null;
	}

	public static boolean isBaseClass(Object obj) {
		return obj == null || isBaseClass(obj.getClass());
	}

	public static boolean isBaseClass(Class<?> cls) {
		// A name without a dot means a primitive such as int, or a default-package class.
		// BigDecimal is not a base class here since it lives in java.math, and java.lang arrays
		// are excluded.
		if (cls.getName().indexOf(".") < 0) {
			return true;
		} else if (cls == java.util.Date.class) {
			return true;
		} else if (cls.getName().startsWith("java.lang.") && !cls.isArray()) {
			return true;
		}
		return false;
	}

	public static String getPrimaryKey(Connection conn, String tableName) throws SQLException {
		DatabaseMetaData metaData = conn.getMetaData();
		ResultSet pkResultSet = metaData.getPrimaryKeys(null, null, tableName);
		try {
			if (pkResultSet.next()) {
				return pkResultSet.getString("COLUMN_NAME");
			}
		} finally {
			pkResultSet.close();
		}
		return null;
	}

	// 匹配
	private static boolean match(String getset, String lab) {
		// Underscores and hyphens are ignored and case does not matter, so "user_id" matches
		// "UserId".
		return getset.replaceAll(fieldMatchReg, "").equalsIgnoreCase(lab.replaceAll(fieldMatchReg, ""));
	}

	/**
	 * find field by class an lab name.
	 */
	public static Field findSetField(Class<?> cls, String lab) {
		Field[] fields = cls.getDeclaredFields();
		for (Field field : fields) {
			if (isBaseClass(field.getType())) {
				final String name;
				Column col = field.getAnnotation(Column.class);
				if (col != null) {
					if (col.name().isEmpty()) {
						name = field.getName();
					} else {
						name = col.name();
					}
				} else {
					name = field.getName();
				}
				if (match(name, lab)) {
					return field;
				}
			}
		}
		return null;
	}

	public static Method findSetMethod(Method[] ms, String lab) {
		for (Method m : ms) {
			if (m.getName().startsWith("set")) {
				// The name after "set" must match the label and the single parameter must be a
				// base type; the first such method in array order wins.
				if (m.getParameterTypes().length == 1 &&
						match(m.getName().substring(3), lab) &&
						isBaseClass(m.getParameterTypes()[0])) {
					return m;
				}
			}
		}
		return null;
	}

	public static Method findGetMethod(Method[] ms, String lab) {
		for (Method m : ms) {
			if (m.getName().startsWith("get")) {

				if (m.getParameterTypes().length == 0 && isBaseClass(m.getReturnType())
						&& match(m.getName().substring(3), lab)) {
					return m;
				}
			}
		}
		return null;
	}

	public static Class<?> getPagingResultModel(Method method) {
		try {
			String genType = method.toGenericString();
			int openIndex;
			// Takes the first type argument in the signature: "public abstract
			// java.util.List<a.User> a.Dao.find()" splits to "a.User". For a void method declaring
			// Paging<a.User>, the first < sits in the parameter list, so it also yields a.User. No
			// generics gives HashMap, and a load failure gives the raw return type.
			if ((openIndex = genType.indexOf('<')) > 0) {
				genType = genType.substring(openIndex + 1).split("[<,>]")[0];
				return ClassUtils.forName(genType, ClassUtils.getDefaultClassLoader());
			}
			return HashMap.class;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return method.getReturnType();
	}

	public static Class<?> getResultModel(Method method) {
		try {
			Class<?> cls = method.getReturnType();
			// Non-list return types are the row type themselves; lists use their element type.
			if (!(List.class.isAssignableFrom(cls))) {
				return cls;
			}
			return getPagingResultModel(method);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean existInClass(Class<?> extCls, String fieldName) {
		String field = fieldName.toLowerCase();
		if (extCls != null) {
			Field[] fields = extCls.getDeclaredFields();
			for (Field field2 : fields) {
				// Compares lowercase names for equality only; a null class gives false.
				if (field.equals(field2.getName().toLowerCase()))
					return true;
			}
		}
		return false;
	}

	/**
	 * 字符类型的用户输入数据转为目标属性的数据类型
	 */
	public static Object stringToObject(String val, Class<?> cls) {
		if (val == null)
			return null;
		if (cls == String.class) {
			return val;
		} else if (cls == Integer.class || cls == int.class) {
			return Integer.parseInt(val);
		} else if (cls == Long.class || cls == long.class) {
			return Long.parseLong(val);
		} else if (cls == Date.class && val.matches("\\d+")) {
			return new Date(Long.parseLong(val));
		} else if (cls == boolean.class || cls == Boolean.class) {
			return val.equalsIgnoreCase("true") || val.equals("1");
		} else if (cls == double.class || cls == Double.class) {
			return Double.parseDouble(val);
		} else if (cls == BigDecimal.class) {
			return new BigDecimal(val);
		}
		// Unsupported types are logged and the string is returned unchanged.
		LOG_CONFIG.warn("string convert to target class[" + cls.getName() + "] not implement.please tell developer[dev@mail.example]");
		return val;
	}
}
