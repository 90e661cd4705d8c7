/*
 * Runtime annotation on types giving a table name (default empty), an index flag and a cache
 * engine choice of NO or MEMO, defaulting to NO.
 */
package com.syranor.dao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.TYPE })
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Table {

	public static enum CacheEngine {
		NO, MEMO
	};

	public String value() default "";

	public boolean index() default false;

	public Table.CacheEngine cacheEngine() default Table.CacheEngine.NO;

}
