/*
 * Runtime annotation on fields giving column mapping details: name, uniqueness, primary key,
 * autoincrement, nullability, definition, length, comment, default value and an index mode.
 */
package com.syranor.dao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Column {

	// SQL type names for MySQL; the ORACLE constants below give the Oracle equivalents.
	public final static String MYSQL_VARCHAR = "VARCHAR";
	public final static String MYSQL_NUMBER = "BIGINT";
	public final static String MYSQL_DATE = "DATETIME";

	public final static String ORACLE_VARCHAR = "VARCHAR2";
	public final static String ORACLE_NUMBER = "NUMBER";
	public final static String ORACLE_DATE = "TIMESTAMP";

	// Index modes, with NULL as the default.
	public static enum Index {
		NULL, STORE, ANALYZED, STORE_ANALYZED
	}

	public String name() default "";

	public boolean unique() default false;

	public boolean primary() default false;

	public boolean isAutoincrement() default false;

	public boolean nullable() default true;

	public String columnDefinition() default "";

	// Defaults to -1 when no length is given.
	public int length() default -1;

	public String comment() default "";

	public String defaultValue() default "";

	public Index index() default Index.NULL;
}
