/*
 * Converts the current ResultSet row into one value whose shape follows the requested type: a
 * scalar, a Map keyed by column label, a typed or Object array, a List, or a bean filled through
 * positional setters. getResultParams builds the setter list used for beans, and setAutoincrement
 * copies a generated key into an object after an insert.
 */
package com.syranor.dao.implement;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class ResultSetUtil {
	
	final static Logger LOG = Logger.getLogger(ResultSetUtil.class) ;

	public static Object getEle(ResultSet rs,int columnCount,LinkedList<BeanColumn> params,Class<?> resultModel) throws Exception{
		String name = resultModel.getName();
		// Names without a dot are primitives or classes in the default package, so one-column
		// results such as int, Long or String are read straight from column 1.
		if(columnCount ==1 && !resultModel.isArray() && (name.indexOf('.')<0 || name.startsWith("java.lang."))){
			return ConvertUtil.getRsObject(rs, 1, resultModel);		
		}else if(Map.class.isAssignableFrom(resultModel)){
			Map<String,Object> map ;
			// An interface type such as Map itself becomes a HashMap; a concrete map class is
			// created with newInstance, and values keep their JDBC types.
			if(resultModel !=null && resultModel.isInterface()){
				map = new HashMap<String,Object>();
			}else{
				map = (Map<String,Object>)resultModel.newInstance();
			}
			
    		for(int i=1;i<=columnCount;i++){
    			map.put(rs.getMetaData().getColumnLabel(i),rs.getObject(i));
    		}
    		return map;
    	}  
		else if(resultModel.isArray()){
			// Arrays are chosen by simple name: String[], int[] and long[] use typed getters, and
			// any other array type returns an Object[] of raw column values.
			String clsName = resultModel.getSimpleName();
			
			if(clsName.equals("String[]")){
				String[] row = new String[columnCount];
				for(int i=1;i<=columnCount;i++){
					row[i-1] = rs.getString(i);
				}
				return row;
			}else if(clsName.equals("int[]")){
				int[] row = new int[columnCount];
				for(int i=1;i<=columnCount;i++){
					row[i-1] = rs.getInt(i);
				}
				return row;
			}else if(clsName.equals("long[]")){
				long[] row = new long[columnCount];
				for(int i=1;i<=columnCount;i++){
					row[i-1] = rs.getLong(i);
				}
				return row;
			}else{
				Object[] row = new Object[columnCount];
				for(int i=1;i<=columnCount;i++){
					row[i-1] = rs.getObject(i);
				}
				return row;
			}
		}else if(List.class.isAssignableFrom(resultModel)){
			// Any List type gets a LinkedList of the column values, whatever concrete list class
			// was asked for.
			LinkedList<Object> row = new LinkedList<Object>(); 
			for(int i=1;i<=columnCount;i++){
				row.addLast(rs.getObject(i));
			}
			return row;
		}else{
			// params is filled on the first row only, and later rows reuse it.
			if(params.isEmpty()){
    			params.addAll(getResultParams(rs, resultModel));
    		}   		
    		// The instance is created untracked so the setter calls below are not recorded as
    		// changes, and the flag is cleared once the row has been copied.
    		Object ele = DomainAOP.newInstance(resultModel,true);
    		
    		for(int i=0;i<params.size();i++){	
    			BeanColumn rb = params.get(i);
    			if(rb.set !=null){
    				// Setters are bound by position: params entry i reads column i+1. A column
    				// with no matching setter keeps its entry, with set null, so none shifts.
    				Object val = ConvertUtil.getRsObject(rs, i+1, rb.set.getParameterTypes()[0]);
    				rb.set.invoke(ele, val);	    				
    			}
    		}
    		
    		DomainAOP.getDomainAOP(ele).untracked = false;   	
    		return ele;
		}
	}
	
	
	/**
	 * Returns one BeanColumn per column in column order, with set left null when no setter matches
	 * the label after LangUtil.fieldMatchReg characters are stripped. A single column whose
	 * requested type is a base class gives an empty list.
	 */
	public static LinkedList<BeanColumn> getResultParams(ResultSet rs,Class<?> resultModel) throws SQLException{
		ResultSetMetaData md = rs.getMetaData();
		LinkedList<BeanColumn> resultMethod = new LinkedList<BeanColumn>();
		int columnCount = md.getColumnCount();
		// Single-column results of a base type give no mappings here.
		if(columnCount>1 || !LangUtil.isBaseClass(resultModel)){
			Method[] methods = resultModel.getMethods();
    		for(int i=1;i<=columnCount;i++){
    			String lab = md.getColumnLabel(i);
    			lab = lab.replaceAll(LangUtil.fieldMatchReg,"");
    			BeanColumn rb = new BeanColumn();
    			
    			rb.set =LangUtil.findSetMethod(methods, lab);
    			if(rb.set==null){
    				LOG.error("not match."+resultModel.getName()+":"+lab);
    			}
    			resultMethod.add(rb);
    		}
		}  
		return resultMethod;
	}
	
	
	
	
	/**
	 * Reads only the first generated key, and per JDBC the statement must have been prepared to
	 * return generated keys. A long or Long setter gets getLong, any other setter gets getInt, and
	 * when no key row exists the object is left unchanged.
	 */
	public static void setAutoincrement(PreparedStatement stmt,Method set,Object obj) throws Exception{
		ResultSet rs = stmt.getGeneratedKeys();  
		
		if(rs.next()){
			Class<?> cls = set.getParameterTypes()[0];
			Object idval;
			if(cls == long.class|| cls== Long.class){
				idval = rs.getLong(1);
			}else{
				idval = rs.getInt(1);
			}
			set.invoke(obj, idval);
		}
		rs.close();
	}
}
