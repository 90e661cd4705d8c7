/*
 * Spring factory bean that exposes an @Sql-annotated interface as a cglib proxy. Spring injects
 * the interface through setDao and a DataSource or its bean name through setDataSource, and
 * setApplicationContext resolves the DataSource. afterPropertiesSet then builds one action per
 * interface method into executeCache. Every proxy call goes through intercept, which runs the
 * cached action.
 */
package com.syranor.dao.implement;

import com.syranor.dao.annotation.Sql;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;

import javax.sql.DataSource;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public final class InterfaceImpl extends InterfaceBase
		implements MethodInterceptor, FactoryBean<Object>, InitializingBean, ApplicationContextAware {
	HashMap<String, BeanTable> objectCache;
	protected transient String dataSourceName;

	@Override
	public void afterPropertiesSet() throws Exception {
		assert dataSource != null;

		assert interfaceClass != null;
		assert interfaceClass.isInterface();
		enhancer.setSuperclass(interfaceClass);
		enhancer.setCallback(this);
		Method[] methods = interfaceClass.getMethods();
		Connection conn = dataSource.getConnection();
		dialect = LangUtil.getDialect(conn);
		try {
			for (Method method : methods) {
				FaceAction exec = null;

				Sql sql = method.getAnnotation(Sql.class);
				if (sql != null) {
					exec = getAction(sql, method, conn);
				}
				if (exec == null) {
					throw new Exception("not defind Annotation.");
				}
				executeCache.put(method, exec);// 这个列表用缓存
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * Accepts either a DataSource or a bean name String; the name is looked up in
	 * setApplicationContext.
	 */
	public void setDataSource(Object dataSource) {

		if (dataSource instanceof DataSource) {
			this.dataSource = (DataSource) dataSource;
		} else {
			dataSourceName = (String) dataSource;
		}
	}

	/**
	 * 提供数据库连接。
	 */
	protected Connection getConnection(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
		return dataSource.getConnection();
	}

	public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
		FaceAction action = executeCache.get(method);
		if (action == null) { // toString、hashCode、equals等Object的方法
			return proxy.invokeSuper(obj, args);
		}
		return action.faceExec(args);
	}

	private final Enhancer enhancer = new Enhancer();

	public void setDao(Class<?> dao) {
		interfaceClass = dao;
	}

	/**
	 * Creates a new proxy on each call; isSingleton tells Spring to keep the first one.
	 */
	@Override
	public Object getObject() {
		return enhancer.create();
	}

	@Override
	public Class<?> getObjectType() {
		return interfaceClass;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public void setApplicationContext(ApplicationContext appContext) {
		// A named bean takes priority; otherwise the single DataSource bean found by type is used.
		if (dataSource == null && dataSourceName != null && !dataSourceName.isEmpty()) {
			dataSource = (DataSource) appContext.getBean(dataSourceName);
		}
		if (dataSource == null) {
			dataSource = appContext.getBean(DataSource.class);
		}
	}

}
