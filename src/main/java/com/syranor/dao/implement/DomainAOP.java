/*
 * newInstance builds a cglib subclass of a model class with a fresh DomainAOP as its only
 * callback, and getDomainAOP finds that callback again by calling the proxy's getCallbacks. While
 * tracking, intercept appends each one-argument set method to changeMethods the first time it is
 * called and answers toString with a list of getter values. With untracked set, every call goes
 * straight to the superclass.
 */
package com.syranor.dao.implement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * cglib interceptor for model proxies. While untracked is false it records which setters were
 * called, and DAOBase uses this to build partial update SQL.
 */
public class DomainAOP implements MethodInterceptor {

    /**
     * Read on every intercepted call, so changing it turns tracking on or off for that proxy at
     * once.
     */
    boolean untracked;

    DomainAOP(boolean untracked) {
        this.untracked = untracked;
    }

    /**
     * Setters in order of first call, without repeats; DAOBase clears it after binding parameters.
     */
    public LinkedList<Method> changeMethods = new LinkedList<Method>();

    @Override
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
        if (untracked) {
            return proxy.invokeSuper(obj, args);
        } else {
            String name = method.getName();
            if (name.startsWith("set") && args != null && args.length == 1) {
                //记录set方法的调用signature
                for (Method m : changeMethods) {
                    if (m == method) {
                        return proxy.invokeSuper(obj, args);
                    }
                }
                changeMethods.add(method);

                return proxy.invokeSuper(obj, args);
            } else if (name.equals("toString")) {
                //拦截toString，返回格式化的属性字符串
                StringBuffer sbf = new StringBuffer();
                Method[] ms = obj.getClass().getMethods();
                for (Method m : ms) {
                    String n = m.getName();
                    // Every public no-arg getter except getClass and getCallbacks is printed, so
                    // getUserName gives userName= followed by its value; the exclusion is a
                    // substring test on that string.
                    if (n.startsWith("get")
                            && m.getParameterTypes().length == 0
                            && ";getClass;getCallbacks".indexOf(n) < 0) {
                        String fname = n.substring(3);
                        sbf.append(Character.toLowerCase(fname.charAt(0)));
                        sbf.append(fname.substring(1)).append("=").append(m.invoke(obj, LangUtil.NullArray)).append(";\t");
                    }
                }
                return sbf.toString();
            } else {
                return proxy.invokeSuper(obj, args);
            }

        }

    }

    /**
     * Returns the first callback, which newInstance sets to the DomainAOP; null when obj's class
     * has no public getCallbacks.
     */
    public static DomainAOP getDomainAOP(Object obj) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Method[] ms = obj.getClass().getMethods();
        for (Method m : ms) {

            if (m.getName().equals("getCallbacks")) {
                Callback[] objs = (Callback[]) m.invoke(obj, LangUtil.NullArray);
                return (DomainAOP) objs[0];
            }
        }

        return null;
    }

    /**
     * untracked true suppresses change tracking. untracked false starts tracking immediately.
     */
    public static <T> T newInstance(Class<T> modelClass, boolean untracked) {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(modelClass);
        enhancer.setCallback(new DomainAOP(untracked));
        return (T) enhancer.create();
    }
}
