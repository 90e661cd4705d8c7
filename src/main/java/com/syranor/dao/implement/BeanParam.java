/*
 * Turns one query argument into SQL text for a dynamic $index$ placeholder. A null argument gives
 * the text null, and a getter result or a basic-type argument gives its string form. An object
 * argument gives name=? conditions or assignments, one for each property its DomainAOP records as
 * changed, with the bound values queued in values in placeholder order.
 */
package com.syranor.dao.implement;

import java.lang.reflect.Method;
import java.util.LinkedList;

//实现一个参数的解析，并获取参数的动态数据
public class BeanParam
{
	// 数据库字段
	public String columnName;
	// 字段在参数中的位置,-1则为普通参数
	public int index;
	//字段的get方法
	public Method get;
	//字段的set方法
	public Method set;
	//不是规则的数据库字段。就是简单模型映射字段
	public boolean isSqlParam;
	//动态字段生成的?对应的值，按顺序由FaceAction绑定
	public LinkedList<Object> values = new LinkedList<Object>();

	public String getObjectDyVal(String sqlstr,Object[] args) throws Exception {
		// Cleared first so values holds only the parameters produced by this call.
		values.clear();
		if(index!=-1 && args[index]==null) //动态不生成
			return "null";
		
		if(get!=null) //有get方法就以get方法处理
			return get.invoke(args[0], LangUtil.NullArray).toString();
		
		//普通参数 而且非对象
		if(index>-1 && LangUtil.isBaseClass(args[index].getClass()))
			return args[index].toString();
		
		String connstr="",paraBef="",paraAft="";
		String low=sqlstr.toLowerCase();
		// The property name is taken from the setter name, so the SQL uses property names. For
		// example, "select * from t $1$" with changed name and age gives " where name=? and age=?"
		// after the trailing " and " is cut at the end.
		if(low.indexOf("where")<0){ //没写where
			connstr=" where ";
			paraAft=" and ";
		}else{
			String ss[]=low.split("[$]"+index+"[$]");
			
			// The text is split at the $index$ marker. A where before the marker means the
			// fragment extends existing conditions with a leading and.
			if(ss[0].indexOf("where")>0){
				paraBef=" and ";
			}else{
				// This branch runs when where appears only after the marker. For example, "update
				// t_a $1$ where id=?" with a changed name gives " set name=?".
				if(ss[0].indexOf("set")<0){ //update t_a  $1$
					connstr=" set ";
					paraAft=",";
				}else{ //update t_a set name=?$1
					paraBef=",";
				}
			}
		}
		
		//普通字段$1$
		
		Method[] methods=args[index].getClass().getMethods();
		
		DomainAOP aop = DomainAOP.getDomainAOP(args[index]);
		
		StringBuffer sbf = new StringBuffer();
			for(Method mth:aop.changeMethods){
				String lab=mth.getName().substring(3);
				lab=Character.toLowerCase(lab.charAt(0)) + lab.substring(1);
				Method getter=LangUtil.findGetMethod(methods, lab);
				if(getter==null) //没有对应的get方法
					continue;
				//值作为参数绑定，不拼接进sql
				sbf.append(paraBef).append(lab).append("=?");
				values.add(getter.invoke(args[index], LangUtil.NullArray));
				sbf.append(paraAft);
			}
		String vals=sbf.toString();
		if(!vals.isEmpty()){
			if(vals.endsWith(paraAft)){
				vals=vals.substring(0, vals.length()-paraAft.length());
			}
			
			vals=connstr + vals;
		}
		return vals;
	}
}
