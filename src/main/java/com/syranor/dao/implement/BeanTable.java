/*
 * Maps a model class to a database table. The constructor takes the table name from the Table
 * annotation or the class's simple name, and when sync is on it creates the table or adds missing
 * columns; it then reads column and primary-key metadata through JDBC. A column is kept only when
 * a field, or a getter and setter pair, matches its findName. The get*Sql methods build statements
 * with ? placeholders and need primarys to be filled, and they use only its first key. Update,
 * insert and change-based select also append the BeanColumn for each ? to the caller's params
 * list.
 */
package com.syranor.dao.implement;

import com.syranor.dao.annotation.Column;
import com.syranor.dao.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

//数据库表信息，通过metadata进行配置。针对查询、增、删、改、都需要不同的方法.


public class BeanTable
{
	private static Logger logger= Logger.getLogger(BeanTable.class);
	// mysql catlog表示数据库，Schem表时数据库用户。用户名/数据库名/
	public String tableCat,tableSchem,tableName,tableType;
	// 数据库中与模型匹配的字段
	public LinkedList<BeanColumn> columns;
	//主键
	public LinkedList<BeanColumn> primarys;
	//表中存在自增字段
	public boolean haveAutoColumn=false;
	//需要通过表操作建立索引
	public boolean needIndex;
	//数据库表的类
	public Class<?> modelClass;

	// 强制创建表，字段结构
	protected void getCreateTable(DialectInterface dialect,Connection conn,Class<?> cls,StringBuffer end,StringBuffer sbf) throws SQLException {
		// Walks the class and then each superclass up to Object, adding one definition per @Column
		// field, so subclass columns come first. The name falls back to the field name when
		// Column.name() is empty. An autoincrement column also puts a PRIMARY KEY clause into end,
		// and every definition ends with ",\n".
		if(cls==Object.class)
			return;
		Column column;
		for(Field f:cls.getDeclaredFields()){
			column=f.getAnnotation(Column.class);
			if(column!=null){
				String colname=(column.name() .isEmpty() )?f.getName():column.name();
				sbf.append(colname).append(" ");
				sbf.append(dialect.getSqlDef(column,f.getType()));
				if(column.isAutoincrement()){
					sbf.append(" NOT NULL AUTO_INCREMENT ");
					end.append(",PRIMARY KEY (").append(colname).append(")");	
				}else if(!column.nullable()){
					sbf.append(" NOT NULL ");
				}else{
					sbf.append(" NULL ");
				}
				sbf.append(",\n");
			}
		}
		getCreateTable(dialect,conn,cls.getSuperclass(),end,sbf);
	}
	
	//新增表中缺少的字段，已有字段交给方言处理定义的变化
	
	protected void addColumn(DialectInterface dialect,Connection conn,Class<?> cls) throws SQLException {
		// Covers @Column fields of the class and all its superclasses. A column already in columns
		// (compared case-insensitively) runs the dialect's change statement only when one is
		// returned; any other field runs the dialect's add statement. columns must be loaded by
		// initColumns first.
		if(cls==Object.class)
			return;
		Column column;
		l1: for(Field f:cls.getDeclaredFields()){
			column=f.getAnnotation(Column.class);
			if(column!=null){
				String colname=(column.name().isEmpty() )?f.getName():column.name();
				for(BeanColumn bc:columns) {
					if(bc.columnName.equalsIgnoreCase(colname)) {
						String sqlUpdate=dialect.getDefChange(bc, column, tableName, f, colname);
						if(sqlUpdate!=null)
							QueryUtil.execSql(0, sqlUpdate, conn);
						// Skips to the next field so a matched column is never also added.
						continue l1;
					}
				}
				QueryUtil.execSql(0, dialect.getDefAdd(tableName,f,column, colname) , conn);
			}
		}
		addColumn(dialect,conn,cls.getSuperclass());
	}
	public BeanTable() {

	}


	public BeanTable(boolean haveImplIndex,Table table,DialectInterface dialect,boolean sync,List<String> tables,Connection conn,Class<?> cls) throws SQLException {
		modelClass=cls;
		// An empty Table value also falls back to the simple class name.
		tableName=(table==null)? cls.getSimpleName(): table.value();
		if(tableName!=null && tableName.isEmpty())
			tableName=cls.getSimpleName();
		needIndex=table!=null && table.index();
		
		// Tables flagged for indexing require haveImplIndex, otherwise construction fails with
		// SQLException.
		if(needIndex && !haveImplIndex) {
			logger.error("class need index.but not not set indexDirectory.");
			throw new SQLException("dao configure fail.net set indexDirectory value.");
		}

		Method[] methods=cls.getMethods();
		DatabaseMetaData dmd=conn.getMetaData();

		// Sync applies only to annotated classes. tables holds the existing table names, which are
		// compared case-insensitively; when there is no match the table is created and then loaded
		// by the calls below.
		if(sync && table!=null)// 自动创建表
		{
			String tname=tableName.toLowerCase();
			for(String tbl:tables) {
				if(tbl.toLowerCase().equals(tname)) {
					// addColumn compares against columns, so the metadata must be read before it.
					initColumns(methods, dmd);
					initGetPrimaryKey(dmd);

					addColumn(dialect,conn,modelClass);
					//表已存在，补齐字段后重新读取结构
					initColumns(methods, dmd);
					initGetPrimaryKey(dmd);
					return ;
				}
			}
			createTable(dialect,conn);
		}

		initColumns(methods, dmd);
		initGetPrimaryKey(dmd);
	}
	protected void createTable(DialectInterface dialect,Connection conn) throws SQLException {
		StringBuffer sbf=new StringBuffer();
		StringBuffer end=new StringBuffer();
		getCreateTable(dialect,conn,modelClass,end,sbf);
		// The trailing ",\n" of the last definition is deleted before wrapping. For example,
		// fields id (autoincrement) and name give "CREATE TABLE T(id <def> NOT NULL AUTO_INCREMENT
		// ,\nname <def> NULL ,PRIMARY KEY (id))". With no @Column fields nothing is executed.
		if(sbf.length()>1)
		{
			sbf.delete(sbf.length()-2, sbf.length());
			QueryUtil.execSql(0,"CREATE TABLE "+tableName+"("+sbf.toString()+end.toString()+")",conn);
		}
	}
	protected void initGetPrimaryKey(DatabaseMetaData dmd) throws SQLException {
		// Stays null when the table reports no key or no key column survived initColumns; the SQL
		// builders read its first element, so they need at least one key.
		primarys=null;
		String colName;
		ResultSet pkrs=null;
		try {
			pkrs=dmd.getPrimaryKeys(null, null,tableName);
			while(pkrs.next()) {
				colName=pkrs.getString("COLUMN_NAME");
				for(BeanColumn col:columns) {
					// Key names are matched case-sensitively here, unlike the comparison in
					// addColumn.
					if(colName.equals(col.columnName)) {
						if(primarys==null)
						{
							primarys=new LinkedList<BeanColumn>();
						}
						col.isPrimary=true;
						primarys.add(col);
						break;
					}
				}
			}
		}finally {
			if(pkrs!=null)
				pkrs.close();
		}		
	}
	protected void initColumns(Method[] methods,DatabaseMetaData dmd) throws SQLException {

		columns=new LinkedList<BeanColumn>();
		ResultSet result=null;
		BeanColumn column;
		try {
			result=dmd.getColumns(null, null,tableName, null);
			while(result.next()) {
				column=new BeanColumn(result);
				if(column.isAutoincrement)
					haveAutoColumn=true;

				column.get=LangUtil.findGetMethod(methods,column.findName);
				column.set=LangUtil.findSetMethod(methods,column.findName);
				// The field lookup tries the class itself and then only its direct superclass.
				column.field=LangUtil.findSetField(modelClass,column.findName);
				if(column.field==null)
					column.field=LangUtil.findSetField(modelClass.getSuperclass(),column.findName);
				// Columns with neither a matching field nor both accessors are only logged, and
				// later SQL leaves them out.
				if(column.field!=null || (column.get!=null && column.set!=null))
				{
					columns.addLast(column);
				}
				else
					logger.warn("\n\tnot match column:"+column.columnName+":"+modelClass.getName());
			}
		}finally {
			if(result!=null)
				result.close();
		}
	}

	//查找
	public BeanColumn getColumn(Method mth) {
		// Drops the three-letter method prefix (setUserName gives UserName), then applies the
		// regex removal and lower-casing, so it compares the same way findName was built; it
		// returns null when nothing matches.
		String name=mth.getName().substring(3).replaceAll(LangUtil.fieldMatchReg, "").toLowerCase();
		for(BeanColumn col:columns) {
			if(col.findName.equals(name))
				return col;
		}
		return null;
	}
	//获取主键，如果多个，就需要特殊处理
	//update数据库,按对象修改方法的顺序生成字段，对不上的方法跳过，主键不更新
	public String getUpdateSql(DomainAOP aop,LinkedList<BeanColumn> params) throws Exception{
		StringBuffer sbf=new StringBuffer();
		sbf.append("update ").append(tableName);
		sbf.append(" set ");
		// With no recorded changes every non-key column is written; otherwise only columns matched
		// by changed methods are written, in change order. For example, changes to name and age on
		// table user with key id give "update user set name=?,age=? where id=?" and params name,
		// age, id.
		if(aop==null || aop.changeMethods==null || aop.changeMethods.isEmpty())
		{ //未进行任何set/add的操作，就只进行全字段覆盖操作
			for(BeanColumn col:columns) {
				if(col==null ||col.isPrimary)
					continue;
				sbf.append(col.columnName).append("=?,");
				params.addLast(col);
			}
		}else {
			for(Method mth:aop.changeMethods){
				BeanColumn col=getColumn(mth);
				//对不上的不管
				if(col==null ||col.isPrimary)
					continue;
				sbf.append(col.columnName).append("=?,");
				params.addLast(col);
			}
		}
		// Removes the comma after the last assignment.
		sbf.delete(sbf.length()-1,sbf.length());
		sbf.append(" where ").append(primarys.get(0)	.columnName).append("=?");
		params.add(primarys.get(0));
		//需要将主键也放入参数中
		String sql=sbf.toString();
		
		LangUtil.LOG_QUERY.info(sql);
		return sql;
	}
	@Override
	public String toString() {
		return tableCat+";Schem="+tableSchem+";tableName="+tableName+";tableType="+tableType;
	}
	//都是单个主键。
	public String getDeleteSql() {
		StringBuffer sbf=new StringBuffer();
		sbf.append("delete from ").append(tableName);
		// Only the first primary key is used.
		sbf.append(" where ").append(primarys.getFirst().columnName);
		sbf.append("=?");
		String sql=sbf.toString();
		LangUtil.LOG_QUERY.info(sql);
		return sql;
	}
	public String getInsertSql(DomainAOP aop,LinkedList<BeanColumn> params){
		StringBuffer sbf=new StringBuffer();
		StringBuffer sql2=new StringBuffer();
		sbf.append("insert into ").append(tableName);
		sbf.append("(");
		// With no recorded changes every column is inserted, keys and autoincrement columns
		// included; otherwise only matched changed columns are. The two buffers grow in step and
		// each loses its trailing comma, so columns id and name give "insert into
		// t(id,name)values(?,?)".
		if(aop==null || aop.changeMethods==null ||aop.changeMethods.isEmpty()){
			for(BeanColumn col:columns) {
				sbf.append(col.columnName).append(",");
				sql2.append("?,");
				params.addLast(col);
			}
		}else{
			for(Method mth:aop.changeMethods){
				BeanColumn col=getColumn(mth);
				//对不上的不管
				if(col==null )
					continue;
				sbf.append(col.columnName).append(",");
				sql2.append("?,");
				params.addLast(col);
			}
		}
		sbf.delete(sbf.length()-1,sbf.length());
		sql2.delete(sql2.length()-1,sql2.length());
		sbf.append(")values(").append(sql2).append(")");
		String sql=sbf.toString();
		LangUtil.LOG_QUERY.info(sql);
		return sql;
	}
	//根据一个bean对象进行查询。无对象时按主键查询，有对象时按修改过的字段组合条件
	public String getFindSql(DomainAOP aop,LinkedList<BeanColumn> params){
		StringBuffer sbf=new StringBuffer();
		sbf.append("select * from ").append(tableName);
		sbf.append(" where ");
		// Without aop the query is by the first key and params is left untouched. Otherwise each
		// matched changed column becomes a condition, and the last five characters, " and ", are
		// cut.
		if(aop==null) {// 就是简单查询的解析
			sbf.append( primarys.get(0).columnName).append("=?");
		}else {
			for(Method mth:aop.changeMethods){
				BeanColumn col=getColumn(mth);
				if(col==null )
					continue;
				sbf.append( col.columnName).append("=? and ");
				params.addLast(col);
			}
			sbf.delete(sbf.length()-5,sbf.length());
		}
		String sql=sbf.toString();
		LangUtil.LOG_QUERY.info(sql);
		return sql;
	}
}
