/*
 * Keeps a Lucene full-text index for objects whose fields carry @Column, with one index folder per
 * class under the root that setIndexDirectory sets; that method must run before any other, because
 * getDirectory resolves every folder against it. create and update turn an object into a Document
 * through obj2Document, and update first removes the old document whose key term getIdName finds.
 * queryOccur parses one key against several fields, query pages the hits, and getObject rebuilds
 * each hit through the @Column setters. Each operation opens and closes its own Directory, and
 * every write method is synchronized on this instance.
 */
package com.syranor.dao.implement;

import com.syranor.dao.Paging;
import com.syranor.dao.annotation.Column;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.wltea.analyzer.lucene.IKAnalyzer;
import org.wltea.analyzer.lucene.IKSimilarity;

public class LuceneImpl implements Index {
	private static Logger LOG = Logger.getLogger(LuceneImpl.class);

	/**
	 * Root index folder; it stays null until setIndexDirectory runs.
	 */
	private File dir;

	public void setIndexDirectory(String indexDirectory) {
		dir  =new File(indexDirectory);
		if(!dir.exists()){
			dir.mkdirs();
		}
	}

	
	/**
	 * Every listed field must match the parsed key.
	 */
	public <E> void queryOccurAllMust(String key, Paging<E> paging,
			Class<E> cls, String... fields) throws Exception {
		queryOccur(BooleanClause.Occur.MUST, key, paging, cls, fields);
	}

	/**
	 * A hit may match the key in any one of the listed fields.
	 */
	public <E> void queryOccurAllShould(String key, Paging<E> paging,
			Class<E> cls, String... fields) throws Exception {
		queryOccur(BooleanClause.Occur.SHOULD, key, paging, cls, fields);		
	}
	
	public <E> void queryOccur(BooleanClause.Occur occur,String key, Paging<E> paging,
			Class<E> cls, String... fields) throws Exception {
		
		// The parser needs one Occur per field, so every field gets the same one.
		BooleanClause.Occur[] all = new BooleanClause.Occur[fields.length];
		for(int i=0;i<all.length;i++){
			all[i] = occur;
		}
		
		// The names in fields are Lucene field names, meaning column names as obj2Document writes
		// them, and the key is tokenized with the shared IK analyzer.
		Query query = MultiFieldQueryParser.parse(Version.LUCENE_35, key, fields, all,analyzer);

		query(paging, cls, query);
	}

	@SuppressWarnings("deprecation")
	public <E> void query(Paging<E> paging, Class<E> cls, Query query) throws Exception {
		Directory directory = getDirectory(cls);
		if (!IndexReader.indexExists(directory)) {
			// Nothing of cls has been indexed yet: an empty page.
			paging.setCount(0);
			directory.close();
			return;
		}
		IndexReader reader = IndexReader.open(directory, true);
		IndexSearcher isearcher = new IndexSearcher(reader);
		// Scores hits with the IK similarity instead of the default one.
		isearcher.setSimilarity(new IKSimilarity());
		
		// Collects every hit and then slices one page; pageno is 1-based, so pageno 3 with
		// pageSize 10 gives start 20, and with 25 hits max is 25, which reads hits 20 to 24.
		TopDocs topDocs = isearcher.search(query, Integer.MAX_VALUE);
		int start = (paging.getPageno() - 1) * paging.getPageSize();
		int max = Math.min(topDocs.totalHits, start + paging.getPageSize());
		ScoreDoc[] scoreDocs = topDocs.scoreDocs;
		
		LinkedList<E> list = new LinkedList<E>();
		for (int i = start; i < max; i++) {
			Document doc = isearcher.doc(scoreDocs[i].doc);
			list.addLast(getObject(cls, doc));
		}
		
		// When start is at or past totalHits the loop does not run, and setList is not called at
		// all.
		if (!list.isEmpty()) {
			paging.setList(list);
			
		}
		paging.setCount(topDocs.totalHits);
		isearcher.close();
		reader.close();
		directory.close();
	}

	/**
	 * cls needs a no-argument constructor, which newInstance calls.
	 */
	public <E> E getObject(Class<E> cls, Document doc) throws Exception {
		E ele = cls.newInstance();
		objectSetVal(cls, doc, ele);
		return ele;
	}

	private <E> void objectSetVal(Class<E> cls, Document doc, E ele)
			throws Exception {
		Field[] declaredFields = cls.getDeclaredFields();
		Method[] methods = cls.getMethods();
		
		for (Field field : declaredFields) { 
			
			Column col = field.getAnnotation(Column.class);
			if (col == null) {// 非表字段不做操作
				continue;
			}
			String fieldName = null;
			// The Lucene field name is the column name when one is given, otherwise the Java field
			// name; obj2Document and getIdName use the same rule.
			if (col.name().isEmpty()) {
				fieldName = field.getName();
			} else {
				fieldName = col.name();
			}

			if (col == null
					|| (!col.isAutoincrement() && !col.primary() && col
							.index() == Column.Index.NULL)) {
				continue;
			}
			
			for (Method mth : methods) {
				if (mth.getName().equalsIgnoreCase("set"+field.getName()) && mth.getParameterTypes().length ==1) {
					String val = doc.get(fieldName);
					if(val !=null){
						mth.invoke(ele, LangUtil.stringToObject(val, mth.getParameterTypes()[0]));
					}
					
					// The search stops at the first matching setter, even when the document holds
					// no value for it.
					break;
				}
			}

		}

		// Recurses up the hierarchy until Object, so inherited fields are filled as well.
		if (cls.getSuperclass() != Object.class) {
			objectSetVal(cls.getSuperclass(), doc, ele);
		}

	}

	/**
	 * Key fields (primary or auto-increment) are stored and not analyzed, so that the exact Term
	 * built in delete matches them. Other fields get Store.YES when the Index constant's name
	 * contains "STORE" and Index.ANALYZED when it contains "ANALYZED". Only getters named "get"
	 * plus the field name, with no arguments, are used, and a null value adds no field.
	 */
	private void obj2Document(Document doc,Class<?> cls, Object obj) throws Exception{
		Field[] declaredFields = cls.getDeclaredFields();
		Method[] methods = cls.getMethods();
		
		for (Field field : declaredFields) { 
			
			Column col = field.getAnnotation(Column.class);
			if (col == null
					|| (!col.isAutoincrement() && !col.primary() && col
							.index() == Column.Index.NULL)) {
				continue;
			}
			
			for(Method m:methods){
				if(m.getName().equalsIgnoreCase("get"+field.getName()) && m.getParameterTypes().length==0){
					Object objval = m.invoke(obj, LangUtil.NullArray);
					if(objval!=null){
						String val = objval.toString();
						String fieldName;
						if(col.name().isEmpty()){
							fieldName= field.getName();
						}else{
							fieldName = col.name();
						}
						if(col.isAutoincrement() || col.primary()){
							doc.add(new org.apache.lucene.document.Field(fieldName, val,
									org.apache.lucene.document.Field.Store.YES,
									org.apache.lucene.document.Field.Index.NOT_ANALYZED));
						}else{
							doc.add(new org.apache.lucene.document.Field(
									fieldName,
									val,
									col.index().name().indexOf("STORE")>=0?org.apache.lucene.document.Field.Store.YES:org.apache.lucene.document.Field.Store.NO,
									col.index().name()
											.indexOf("ANALYZED") >= 0 ? org.apache.lucene.document.Field.Index.ANALYZED
											: org.apache.lucene.document.Field.Index.NOT_ANALYZED));
						}
						// Both breaks end the getter search at the first match, whether or not it
						// gave a value.
						break;
					}
					break;					
				}
			}
		}
		if(cls.getSuperclass() != Object.class){
			obj2Document(doc, cls.getSuperclass(), obj);
		}
		
	}
	
	/**
	 * Returns {field name, value} for the first key field found, searching the class before its
	 * superclasses. The value stays null when the getter returns null or none matches, and the
	 * method returns null when the hierarchy has no key field.
	 */
	private String[] getIdName(Class<?> cls,Object obj) throws Exception{
		Field[] declaredFields = cls.getDeclaredFields();
		
		for (Field field : declaredFields) { 
			Column col = field.getAnnotation(Column.class);
			
			if(col !=null &&(col.primary() || col.isAutoincrement())){
				String[] val = new String[2];
				if(col.name().isEmpty()){
					val[0] = field.getName();
				}else{
					val[0] = col.name();
				}				
			
				Method[] methods = cls.getMethods();
				for(Method m:methods){
					if(m.getName().equalsIgnoreCase("get"+field.getName()) && m.getParameterTypes().length==0){
						Object objval = m.invoke(obj, LangUtil.NullArray);
						if(objval!=null){
							val[1] = objval.toString();
						}
					}
				}
				return val;
			}
		}
		if(cls.getSuperclass() != Object.class){
			return getIdName(cls.getSuperclass(), obj);
		}
		return null;
	}

	
	/**
	 * One analyzer serves both query parsing and the index writers, so query and index tokens
	 * agree.
	 */
	private Analyzer analyzer = new IKAnalyzer();

	@Override
	public synchronized void update(Object obj)throws Exception {
		Class<?> cls = obj.getClass();
		Directory directory = getDirectory(cls);
		String[] vals = getIdName(cls,obj);
		if(vals == null){
			LOG.warn("delete index fail,");
		}else{
			delete(directory, cls,vals[0], vals[1]);
			Document doc = new Document();		
			obj2Document(doc,cls, obj);
			saveDoc(directory, doc);
		}
		directory.close();

	}

	@Override
	public synchronized void delete(Object obj) throws Exception {
		Class<?> cls = obj.getClass();
		String[] vals = getIdName(cls,obj);
		delete(cls, vals[0], vals[1]);
	}
	
	/**
	 * Opens the reader with readOnly false so it may delete, and closing it commits the deletions.
	 * Returns how many documents held that exact term, or 0 when the class has no index yet.
	 */
	public synchronized int delete(Class<?> cls,String idname, String id) throws IOException {
		Directory  directory = getDirectory(cls);
		if (!IndexReader.indexExists(directory)) {
			directory.close();
			return 0;
		}
		IndexReader reader = IndexReader.open(directory, false);
		
		Term term = new Term(idname, id);
		int delete = reader.deleteDocuments(term);
		
		reader.close();
		directory.close();
		return delete;
		
	}

	/**
	 * This overload only works when the key field's Lucene name is "id".
	 */
	public synchronized int delete(Class<?> cls,String id) throws IOException {
		return delete(cls, "id", id );
	}

	@Override
	public synchronized void create(Object obj) throws Exception {
		Class<?> cls = obj.getClass();
		Directory directory = getDirectory(cls);
		Document doc = new Document();		
		obj2Document(doc,cls, obj);
		saveDoc(directory, doc);
		directory.close();	
		
	}

	/**
	 * Unlike the public overload, this one leaves the directory open, because update still writes
	 * to it afterwards and closes it itself. An empty folder returns 0 before any reader is
	 * opened.
	 */
	private synchronized int delete(Directory directory, Class<?> cls,String idname,
			String id) throws IOException {
		if(id == null){
			LOG.warn("delete index warn.id value is null");
			return 0;
		}else if(directory.listAll().length==0){
			return 0;
		}

		IndexReader reader = IndexReader.open(directory, false);

		Term term = new Term(idname, id);
		int delete = reader.deleteDocuments(term);

		reader.close();
		return delete;

	}

	/**
	 * Takes the part before the first '$', when it is not at position 0, as the folder name, so a
	 * simple name like "Foo$Bar" uses the folder "Foo". The folder is created on demand, and a
	 * lock named with the full class name is cleared before the directory is returned.
	 */
	private Directory getDirectory(String clsName) throws IOException {
		int idx = clsName.indexOf('$');
		String name ;
		if(idx>0){
			name = clsName.substring(0,idx);
		}else{
			name = clsName;
		}
		File dir = new File(this.dir, name);
		if(!dir.exists()){
			dir.mkdirs();
		}
		Directory directory = FSDirectory.open(dir);
		directory.clearLock(clsName);
		return directory;
	}

	private Directory getDirectory(Class<?> cls) throws IOException {
		return getDirectory(cls.getSimpleName());
	}

	private void saveDoc(Directory directory, Document doc) throws IOException {
		IndexWriterConfig conf = new IndexWriterConfig(Version.LUCENE_35,
				analyzer);
		// CREATE_OR_APPEND creates the index on the first write and appends to it afterwards;
		// closing the writer commits the document.
		conf.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

		IndexWriter iwriter = new IndexWriter(directory, conf);

		iwriter.addDocument(doc);
		iwriter.close();
	}

}
