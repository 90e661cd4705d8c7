/*
 * Turns an @Sql-annotated interface method into a FaceAction that runs it over JDBC. getAction
 * picks the action kind from the statement keyword and the method's return type. It records each
 * #...# and $...$ token as a BeanParam and stores the SQL with #...# replaced by ?. Each call then
 * goes through faceExec: open a connection, let getSql splice in the $...$ text, prepare, bind
 * through initPreparedStatement, read the result in the kind's afterExec, and close the statement
 * and connection.
 */
package com.syranor.dao.implement;

import com.syranor.dao.Paging;
import com.syranor.dao.annotation.Sql;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public abstract class InterfaceBase {
	protected DialectInterface dialect;
	private static Logger logger = Logger.getLogger(InterfaceBase.class);
	protected DataSource dataSource;

	protected final Map<Method, FaceAction> executeCache = new HashMap<Method, FaceAction>();

	protected transient Class<?> interfaceClass;

	public FaceAction getAction(Sql sql, Method method, Connection conn) {
		String lowerSql = sql.value().trim().toLowerCase();
		FaceAction action = getAction(method, lowerSql);
		// Group 0 is the whole token, e.g. "#userId#" or "$1$"; # binds a value, while $ splices
		// text into the SQL and marks the action dynamic.
		Pattern pattern = Pattern.compile("([#](\\w+)[#])|([$](\\w+)[$])");
		Matcher matcher = pattern.matcher(sql.value());
		while (matcher.find()) {
			BeanParam beanParam = new BeanParam();
			beanParam.columnName = matcher.group(0);

			if (beanParam.columnName.charAt(0) == '#') {
				beanParam.isSqlParam = false;
			} else {
				beanParam.isSqlParam = true;
				action.isDy = true;// 数据库字段
			}
			// A numeric name refers to an argument by position ("#2#" reads args[2]); any other
			// name is a property of the first parameter's type, found through its getter and
			// setter.
			if (beanParam.columnName.matches("([$](\\d+)[$])|([#](\\d+)[#])")) {
				beanParam.index = Integer.parseInt(beanParam.columnName.substring(1, beanParam.columnName.length() - 1));
			} else {
				beanParam.index = -1;// 等于-1 就代表 对象参数列模式
				String labelName = beanParam.columnName.substring(1, beanParam.columnName.length() - 1);
				Method[] methods = method.getParameterTypes()[0].getMethods();
				beanParam.get = LangUtil.findGetMethod(methods, labelName);
				beanParam.set = LangUtil.findSetMethod(methods, labelName);
			}
			if (action.params == null) {
				action.params = new LinkedList<BeanParam>();
			}

			// Becomes a regex such as "[$]name[$]" because getSql feeds it to replaceAll, where a
			// bare $ would be an anchor.
			beanParam.columnName = "[" + beanParam.columnName.charAt(0) + "]"
					+ beanParam.columnName.substring(1, beanParam.columnName.length() - 1) + "["
					+ beanParam.columnName.charAt(0) + "]";// 防止字段名和程序逻辑字符串冲突

			action.params.add(beanParam);
		}
		// Only #...# tokens become ? here; $...$ tokens stay until getSql replaces them per call.
		action.sqlstr = sql.value().replaceAll(LangUtil.regStaticSqlFlag, "?");
		if (action.resultModel == null) {
			action.resultModel = LangUtil.getResultModel(method);
		}
		return action;
	}

	private FaceAction getAction(Method method, String lowerSql) {
		// A select returning a List reads all rows, any other non-void select reads one row, and a
		// void select whose first parameter is Paging pages; insert, update and delete share one
		// action. Anything else throws.
		if (lowerSql.matches("(?s)^(select)[\\s](.*)")) {
			if (List.class.isAssignableFrom(method.getReturnType())) {
				return getListAction(method);
			} else if (method.getReturnType() != void.class) {
				return getObjectAction();
			} else if (method.getParameterTypes()[0] == Paging.class) {
				return getPagingAction(method);
			}
		} else if (lowerSql.matches("(?s)^(update)[\\s](.*)") || lowerSql.matches("(?s)^(delete)[\\s](.*)")
				|| lowerSql.matches("(?s)^(insert)[\\s](.*)")) {
			return getUpdateAction();
		}
		throw new RuntimeException("un implements sql.");
	}

	private FaceAction getPagingAction(Method method) {
		FaceAction paging = new FaceAction() {
			private LinkedList<BeanColumn> resultMapping = new LinkedList<BeanColumn>();

			@Override
			public void initPreparedStatement(Object[] args) throws Exception {
				String sql = getSql(args);
				// 动态字段的值排在其对象参数的位置，对象参数本身不绑定
				LinkedList<Object> objects = new LinkedList<Object>();
				// E.g. args [paging, 5] with a $0$ param whose values are [a] gives [paging, a,
				// 5]; named $...$ params have index -1 and add nothing here.
				for (int i = 0; i < args.length; i++) {
					objects.add(args[i]);
					if (isDy) {
						for (BeanParam param : params) {
							if (param.isSqlParam && param.index == i) {
								objects.addAll(param.values);
							}
						}
					}
				}
				QueryUtil.paging(null, null, resultMapping, dialect, sql, conn, resultModel,
						(Paging) args[0], objects.toArray());
			}

			@Override
			protected Object afterExec(Object[] obj) throws Exception {
				return null;
			}

		};
		paging.resultModel = LangUtil.getPagingResultModel(method);
		return paging;
	}

	private FaceAction getObjectAction() {

		return new FaceAction() {
			LinkedList<BeanColumn> resultParams;
			int columnCount;

			@Override
			protected Object afterExec(Object[] args) throws Exception {

				// Column mapping is read on the first call only (columnCount 0 means unread) and
				// reused; only the first row is returned, and no row gives null.
				ResultSet rs = stmt.executeQuery();
				if (columnCount == 0) {
					resultParams = ResultSetUtil.getResultParams(rs, resultModel);
					columnCount = rs.getMetaData().getColumnCount();
				}
				if (rs.next()) {
					return ResultSetUtil.getEle(rs, columnCount, resultParams, resultModel);
				}
				return null;
			}
		};
	}

	private FaceAction getListAction(final Method method) {

		return new FaceAction() {
			LinkedList<BeanColumn> resultParams;
			int columnCount;

			@Override
			protected Object afterExec(Object[] args) throws Exception {
				ResultSet rs = null;
				LinkedList<Object> list = new LinkedList<Object>();
				try {
					rs = stmt.executeQuery();
					if (columnCount == 0) {
						columnCount = rs.getMetaData().getColumnCount();
						resultParams = ResultSetUtil.getResultParams(rs, resultModel);
					}
					while (rs.next()) {
						list.add(ResultSetUtil.getEle(rs, columnCount, resultParams, resultModel));
					}
				} catch (Exception e) {
					logger.error("\n" + method.getName() + ":" + sqlstr + ":" + e.getMessage(), e);
					e.printStackTrace();
					throw e;
				} finally {
					if (rs != null)
						rs.close();
				}
				// No rows gives null rather than an empty list.
				if (list.isEmpty())
					return null;
				return list;
			}
		};
	}

	public FaceAction getUpdateAction() {

		return new FaceAction() {
			@Override
			protected Object afterExec(Object[] args) throws Exception {
				// The result is built by ConvertUtil from the executed statement and resultModel.
				stmt.execute();
				return ConvertUtil.execute(resultModel, stmt);
			}
		};
	}

	protected abstract class FaceAction {
		boolean isDy;
		Connection conn;
		PreparedStatement stmt;
		LinkedList<BeanParam> params;
		Class<?> resultModel;
		String sqlstr;
		int paraType;

		/**
		 * Synchronized because conn and stmt are fields of the per-method action; concurrent calls
		 * to one method would otherwise overwrite each other's statement. Failures are rethrown as
		 * SQLException, and both are closed in finally either way.
		 */
		public synchronized Object faceExec(Object[] obj) throws SQLException {
			try {
				conn = dataSource.getConnection();
				stmt = conn.prepareStatement(getSql(obj));
				initPreparedStatement(obj);
				return afterExec(obj);
			} catch (Exception e) {
				e.printStackTrace();
				throw new SQLException(e);
			} finally {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null)
					conn.close();
			}
		}

		protected String getSql(Object[] args) throws Exception {
			String sql = sqlstr;
			if (isDy) {
				for (BeanParam param : params) {
					if (param.isSqlParam) {
						sql = sql.replaceAll(param.columnName, param.getObjectDyVal(sql, args));
					}
				}
			}
			LangUtil.LOG_QUERY.info(sql);
			return sql;
		}

		/**
		 * 准备PreparedStatement请使用此方法
		 */
		public void initPreparedStatement(Object[] args) throws Exception {
			// Positions follow token order: a # param takes one, a $ param one per element of its
			// values. E.g. #a#, $b$ with values x,y, #c# bind a=1, x=2, y=3, c=4.
			if (params != null && !params.isEmpty()) {
				StringBuffer logBuilder = new StringBuffer("[");
				int paramIndex = 1;
				for (BeanParam param : params) {
					if (!param.isSqlParam) {
						Object val;
						if (param.get != null) {
							val = param.get.invoke(args[0], LangUtil.NullArray);
						} else {
							val = args[param.index];
						}
						stmt.setObject(paramIndex, val);
						if (LangUtil.LOG_QUERY.isInfoEnabled()) {
							logBuilder.append(paramIndex).append("=").append(val).append(";");
						}
						paramIndex++;
					} else {
						for (Object val : param.values) {
							stmt.setObject(paramIndex++, val);
						}
					}
				}
				if (LangUtil.LOG_QUERY.isInfoEnabled() && logBuilder.length() > 1) {
					logBuilder.append("]");
					LangUtil.LOG_QUERY.info(logBuilder.toString());
				}
				return;
			}
			// Without tokens, each argument binds at position i+1; a non-base argument is skipped,
			// leaving its position unbound.
			for (int i = 0; i < args.length; i++) {
				if (LangUtil.isBaseClass(args[i])) {
					stmt.setObject(i + 1, args[i]);
				}
			}
		}

		protected abstract Object afterExec(Object[] args) throws Exception;
	}
}
