/*
 * Static helpers around model objects and DAO setup: reflective dumping and map-driven population
 * of models built through DomainAOP, clearing a proxy's recorded changes, and building a DAOBase
 * from a data source and the model classes found in a package.
 */
package com.syranor.dao;

import com.syranor.dao.implement.ClassUtil;
import com.syranor.dao.implement.DAOBase;
import com.syranor.dao.implement.DomainAOP;
import com.syranor.dao.implement.LangUtil;

import java.lang.reflect.Method;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.cglib.proxy.Callback;

public class DBUtil {

	/**
	 * Output includes getClass as well, since getMethods returns inherited public getters; on a
	 * failed getter the stack trace is printed and the text built so far is returned.
	 */
	public static String toString(Object obj) {
		StringBuffer sbf = new StringBuffer();
		try {
			Method[] fs = obj.getClass().getMethods();
			for (Method f : fs) {
				if (f.getParameterTypes().length == 0 && f.getName().startsWith("get")) {
					sbf.append(f.getName()).append("=");
					sbf.append(f.invoke(obj, LangUtil.NullArray)).append(";");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sbf.toString();
	}

	public static <T> T newInstance(Class<T> modelClass) {
		return DomainAOP.newInstance(modelClass, false);
	}
	
	public static <T> T newInstance(Class<T> modelClass, Map<String,?> map) throws Exception {
		T obj = DomainAOP.newInstance(modelClass, false);
		Method[] ms = modelClass.getMethods();
		for(Method m: ms) {
			// Only one-argument setters taking a type LangUtil accepts are filled; "setUserName"
			// gives the map key "userName".
			if (m.getParameterTypes().length == 1 && m.getName().startsWith("set") && LangUtil.isBaseClass(m.getParameterTypes()[0])) {
				String n = m.getName().substring(3);
				n = Character.toLowerCase(n.charAt(0)) + n.substring(1);
				if (map.containsKey(n)) {
					String val;
					// Servlet parameter maps hold String arrays, so only the first value is used.
					if (map.get(n) instanceof String[]) {
						val = ((String[]) map.get(n))[0];
					}else{
						val = map.get(n).toString();
					}
					try {
						Object objval = LangUtil.stringToObject(val, m.getParameterTypes()[0]);
						m.invoke(obj, objval);
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println(m.getName() + ":" + val);
					}
				}
			}
		}
		return obj;
	}

	/**
	 * Works on proxies exposing getCallbacks, taking callback 0 as the DomainAOP whose recorded
	 * changed methods are emptied.
	 */
	public static boolean cleanChange(Object obj) {
		try {
			Method[] ms = obj.getClass().getMethods();
			for(Method m: ms) {
				if (m.getName().equals("getCallbacks")) {
					Callback[] objs = (Callback[]) m.invoke(obj, LangUtil.NullArray);
					DomainAOP aop = (DomainAOP) objs[0];
					aop.changeMethods.clear();
				}
			}
			// Also returns true when no getCallbacks method exists and nothing was cleared.
			return true;
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static DAO getDAO(DataSource ds, String modelPackage, boolean sync) throws Exception {
		DAOBase dao = new DAOBase();
		dao.sync = sync;
		dao.init(ds, ClassUtil.getClasses(modelPackage));
		return dao;
	}

}
