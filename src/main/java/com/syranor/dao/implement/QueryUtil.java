/*
 * Provides JDBC helpers: they build PreparedStatements that bind the extra arguments, run queries
 * and map each row to a bean, a scalar, a map or an array, and page a query with a count query
 * followed by the dialect's paging SQL. In the varargs methods objects[0] is the SQL text, and
 * binding starts at index 1 so the SQL itself is never bound. The DataSource overload opens and
 * closes its own connection; the other methods use the caller's connection. The queryList methods
 * return null, not an empty list, when no row matches.
 */
package com.syranor.dao.implement;

import com.syranor.dao.Paging;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

public class QueryUtil {
	/**
	 * Maps rows by position through ResultSetUtil.getEle, which fills params from the first row
	 * when it is empty; the same params list can then be reused for statements that return the
	 * same columns.
	 */
	public static <E> List<E> queryList(Class<E> cls,PreparedStatement stmt,LinkedList<BeanColumn> params) throws Exception{
		LinkedList<E> list = new LinkedList<E>();
		
		ResultSet rs = stmt.executeQuery();
		int columnCount = rs.getMetaData().getColumnCount();
		
		while (rs.next()) {	
			list.add((E)(ResultSetUtil.getEle(rs, columnCount, params, cls)));
		}
		
		if(list.isEmpty()){
			return null;
		}else{
			return list;
		}
	}
	
	/**
	 * Maps rows by column name. When columns is empty it is filled in place from the result
	 * labels, after LangUtil.fieldMatchReg characters are stripped for the setter lookup, so the
	 * caller's list keeps the mapping for later calls.
	 */
	public static <E> List<E> queryList(Class<E> cls,LinkedList<BeanColumn> columns,PreparedStatement stmt) throws Exception{
		
		LinkedList<E> list = new LinkedList<E>();
		ResultSet rs = stmt.executeQuery();
		if(columns.isEmpty() && cls !=null ){
				ResultSetMetaData rsmd = rs.getMetaData();
				Method[] methods = cls.getMethods();
				for(int i=0;i<rsmd.getColumnCount();i++){
					BeanColumn column = new BeanColumn();
					column.columnName = rsmd.getColumnLabel(i+1);
					column.set = LangUtil.findSetMethod(methods, column.columnName.replaceAll(LangUtil.fieldMatchReg, ""));
					columns.add(column);
				}
				
			}
		
		while (rs.next()) {		
			
			// Each row builds an untracked instance, so the setter calls do not count as changes;
			// clearing untracked afterwards lets the caller's later setters be tracked.
			E ele = DomainAOP.newInstance(cls, true);
			for(BeanColumn column:columns){
				if(column.set !=null){
					Object obj = ConvertUtil.getRsObject(rs, column.columnName, column.set.getParameterTypes()[0]);
					if(obj !=null){
						column.set.invoke(ele, obj);
					}
				}else{
					// A column with no setter is logged again for every row.
					LangUtil.LOG_QUERY.warn("set method is null!"+column.columnName);
				}
			}
			DomainAOP.getDomainAOP(ele).untracked = false;
			list.add(ele);
		}
		if(list.isEmpty()){
			return null;
		}else{
			return list;
		}
	}
	
	
	
	/**
	 * SQL that does not start with "select" is treated as a condition on tableName: for table
	 * user, "name=?" becomes "select * from user where name=?" and "where id=?" becomes "select *
	 * from user where id=?". Every exception is wrapped in SQLException, and the statement and
	 * connection are closed in finally.
	 */
	public static <E> List<E> queryList(Class<E> cls,DataSource ds,String tableName,LinkedList<BeanColumn> columns,Object... objects) throws SQLException{
		Connection conn =null;
		PreparedStatement stmt =null;
		
		
		try{
			conn =ds.getConnection();
			
			String sql = (String)objects[0];
			sql = sql.trim();
			String lowerSql =sql.toLowerCase().trim();
			
			if(!lowerSql.startsWith("select")){
				StringBuffer sbf = new StringBuffer();
				sbf.append("select * from ");
				sbf.append(tableName);
				if(!lowerSql.startsWith("where")){
					sbf.append(" where");	
				}
				sbf.append(" ").append(sql);
				sql =sbf.toString();
			}
			
			stmt =getPreparedStatementBySql(1, conn, sql, objects);
			return queryList(cls,columns, stmt);
			
		}catch(Exception e){
			e.printStackTrace();
			throw new SQLException(e);
		}finally{
			if(stmt!=null)
				stmt.close();
			if(conn!=null){
				conn.close();
			}
		}
		
	}
	
	/**
	 * Both patterns need whitespace before the keyword, so a "from" or "order by" at the very
	 * start of the SQL, or right after a parenthesis, is not matched.
	 */
	static Pattern orderMat = Pattern.compile("([\\s]+)order([\\s]+)by",Pattern.CASE_INSENSITIVE);
	static Pattern fromMat = Pattern.compile("([\\s]+)from([\\s]+)",Pattern.CASE_INSENSITIVE);
	
	/**
	 * The count query takes the SQL from the first whitespace-led "from" up to the first "order
	 * by": "select a from t where x=? order by a" gives "select count(*)  from t where x=? ".
	 * Without "order by", and with a table given, the list query is ordered by the table's first
	 * primary key. The same objects are bound to both statements.
	 */
	public static <E> void paging(BeanTable table,LinkedList<BeanColumn> columns,LinkedList<BeanColumn> resultMapping,DialectInterface dialect,String sql,Connection conn,Class<E> cls,Paging<E> paging,Object... objects)throws Exception{
		
		Matcher orderMatcher  = orderMat.matcher(sql);
		Matcher fromMatcher = fromMat.matcher(sql);
		String countSql ="select count(*) ";
		String listsql = sql;
		int from ;
		if( fromMatcher.find() ){
			from = fromMatcher.start();
		}else{
			from =0;
		}
		
		if( orderMatcher.find()){
			countSql +=sql.substring(from,orderMatcher.start());		
		}else{
			countSql+=sql.substring(from);
			if(table !=null){
				listsql = listsql+" order by "+table.primarys.getFirst().columnName;
			}
		}
		
		PreparedStatement stmt  = QueryUtil.getPreparedStatementBySql(1, conn, countSql, objects);
		try {
			stmt.execute();
			ResultSet rs = stmt.getResultSet();
			if(rs.next()){
				paging.setCount( rs.getInt(1) );
			}
			rs.close();
		} finally {
			stmt.close();
		}
		
		// Lists are only fetched when the count reaches past the rows of the earlier pages.
		if(paging.getCount()>0 && paging.getCount()>(paging.getPageno()-1)*paging.getPageSize()){
			listsql =dialect.pagingsql(listsql, paging.getPageno(), paging.getPageSize());
			stmt =QueryUtil.getPreparedStatementBySql(1, conn, listsql, objects);
			try {
				// Without a table, rows map by position through resultMapping; with one, they map
				// by column name through the table's columns.
				if(table ==null){
					paging.setList(QueryUtil.queryList(cls,stmt,resultMapping));
				}else{
					paging.setList(QueryUtil.queryList(cls,columns,stmt));
				}
			} finally {
				stmt.close();
			}
		}
	}
	
	
	
	
	public static <E> void paging(DialectInterface dialect ,BeanTable table,Connection conn, Class<E> cls,Paging<E> paging,Object... objects) throws Exception{
		// objects[0] is the SQL, and the table's own column list serves as the name mapping.
		paging(table,table.columns,null,dialect,(String)objects[0], conn, cls, paging, objects);	
	}
	
	public static List<String> getAllTableName(Connection conn) throws SQLException{
		LinkedList<String> tables = new LinkedList<String>(); 
		DatabaseMetaData dmd = conn.getMetaData();
		ResultSet rs = dmd.getTables(null, null, null, null);
		
		while(rs.next()){
			// Column 3 of DatabaseMetaData.getTables is TABLE_NAME; with null filters, tables of
			// every schema and type are listed.
			tables.addLast(rs.getString(3));
		}
		rs.close();
		return tables;
	}
	
	
	public static int exec(Connection conn, Object... objects)throws SQLException{
		// Returns the JDBC update count, which is -1 when the statement produced a result set.
		return execSql(1,(String) objects[0],conn, objects);
	}

	public static int execSql(int paramStart,String sql, Connection conn, Object... objects) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = getPreparedStatementBySql(paramStart,conn, sql, objects);
			stmt.execute();
			return stmt.getUpdateCount();
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}
	
	/**
	 * Binds objects from paramStart onward to consecutive placeholders starting at paramStart. A
	 * value that LangUtil.isBaseClass rejects is skipped and uses no placeholder: with paramStart
	 * 1 and objects {sql, 5, rejected, "x"}, 5 goes to placeholder 1 and "x" to placeholder 2.
	 */
	public static PreparedStatement getPreparedStatementBySql(int paramStart,Connection conn,
			String sql, Object... objects) throws SQLException {
		
		LangUtil.LOG_QUERY.info(sql);

		PreparedStatement stmt = conn.prepareStatement(sql);
		if (objects != null && objects.length > 0) {
			int node = paramStart;
			for (int i=paramStart;i<objects.length;i++) {
				if(LangUtil.isBaseClass(objects[i])){
					stmt.setObject(node,objects[i]);
					node++;
				}
			}
		}
		return stmt;
	}

}
