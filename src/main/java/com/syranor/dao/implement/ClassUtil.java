/*
 * Finds the classes of one package on the default class loader. getClassesName asks the loader for
 * every resource URL of the package path, scanning file: URLs as directories and jar: URLs as jar
 * files. It returns simple names without the extension, each kept once. addClasses and getClasses
 * then load each name as packageName plus the simple name, and a name that fails to load is
 * printed and skipped.
 */
package com.syranor.dao.implement;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

public class ClassUtil {
	/**
	 * Appends to the caller's list instead of returning a new one.
	 */
	public static void addClasses(List<Class<?>> classList,String packageName){
		List<String> list=getClassesName(ClassUtils.getDefaultClassLoader(), packageName, ".class");
		for(String s: list){
			try {
				classList.add(ClassUtils.forName(packageName+"."+s, ClassUtils.getDefaultClassLoader()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	   /**
     * 获取某个包下所有的类
     * @param packageName 包名
     * @return 类列表
     */
    public static List<Class<?>> getClasses(String packageName){
    	List<String> list=getClassesName(ClassUtils.getDefaultClassLoader(), packageName, ".class");
    	LinkedList<Class<?>> classList =new LinkedList<Class<?>> ();
		for(String s: list){
			try {
				classList.add(ClassUtils.forName(packageName+"."+s, ClassUtils.getDefaultClassLoader()));
			} catch (Exception e) {e.printStackTrace();}
		}
        return classList;
    }
    /**
     * 获取某包下所有类
     * @param classLoader 类加载器
     * @param packageName 包名
     * @param ext 文件扩展名
     * @return 类的简单名称
     */
    @SuppressWarnings("resource")
	public static List<String> getClassesName(ClassLoader classLoader,String packageName,String ext) {
        List<String> list = new ArrayList<>();
        try {
			// A package can map to several URLs, such as a directory and a jar, and all of them
			// are scanned into one list. An IOException is printed and the names gathered so far
			// are returned.
			Enumeration<URL> enurls =classLoader.getResources(nameToPath(packageName));
			while (enurls.hasMoreElements()) {
				URL url = enurls.nextElement();
				if("file".equals(url.getProtocol())){
					// url.getFile() keeps percent-escapes such as %20, so it is decoded as UTF-8
					// before being used as a path.
					File root=new File(StringUtils.uriDecode(url.getFile(), StandardCharsets.UTF_8));
					findInDirectory(list, root, packageName, ext);
				}else if("jar".equals(url.getProtocol())){
					File jarFile=getJarFile(url);
					findInJar(list, jarFile, packageName, ext);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return list;
    }
     
    /**
     * A jar URL's file part looks like file:/path/lib.jar!/com/pkg; cutting the file: prefix and
     * everything from !/ leaves /path/lib.jar, which is then decoded.
     */
    public static File getJarFile(URL url){
    	String file=url.getFile();
		if(file.startsWith("file:"))
		   file=file.substring(5);
		int end=file.indexOf("!/");
		if(end!=-1)
		   file=file.substring(0, end);
		 return new File(StringUtils.uriDecode(file, StandardCharsets.UTF_8));
    }
	/**
	 * 在目录中遍历文件
	 * @param results 结果集
	 * @param dir 存在的目录
	 * @param packageName 包名，想找到类： "org.springframework.web"
	 * @param ext 文件扩展名
	 */
	private static void findInDirectory(List<String> results,File dir,
			String packageName, String ext) {
		File[] files = dir.listFiles();
		// Subdirectories are searched recursively, and names are added without their directory
		// path.
		for (File file : files) {
			if (file.isFile()) {
				String name = file.getName();
				if (name.endsWith(ext)) {// *.class
					name = name.substring(0, name.length() - ext.length());
					add(results, name);
				}
			} else if (file.isDirectory()) {
				findInDirectory(results, file, packageName, ext);
			}
		}
	}

	private static void findInJar(List<String> results, File file,String packageName,String ext) throws IOException {
		JarFile jar = null;
        String packagePath = nameToPath(packageName) + "/";
        String className;
        // Because the package name and its path have the same length, this skips the package
        // prefix and its slash. For package com.x, entry com/x/A.class gives A; nested entries
        // still contain a slash and are skipped.
        int length = packageName.length() + 1;

        try {
            jar = new JarFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			String name = entry.getName();
			if (name.startsWith(packagePath) && name.endsWith(ext)) {
				 className = name.substring(length, name.length() - ext.length());
				 if(className.indexOf('/')<0)
					 add(results, className);
			}
		}
		jar.close();
	}

	private static String nameToPath(String className) {
		return className.replace('.', '/');
	}

	/**
	 * A linear duplicate check keeps each name once, in first-seen order.
	 */
	private static void add(List<String> results, String name) {
		for (String item : results) {
			if (item.equals(name)) {
				return;
			}
		}
		results.add(name);
	}
}
