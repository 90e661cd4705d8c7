/*
 * Maps annotated model classes to database tables and runs JDBC insert, update, delete and lookup
 * calls for them. init builds one BeanTable per concrete @Table class and caches it in objectCache
 * under the class's simple name. Each public operation creates a one-shot DaoAction. Its daoExec
 * resolves that BeanTable from the bean class, fetches the object's DomainAOP interceptor, opens a
 * connection, runs the overridden afterExec, and closes statement and connection; faceExec does
 * the same without the table and interceptor lookup. Writes to tables that need indexing are
 * repeated on the Index after the SQL runs, and rows are read back into untracked proxies.
 */
package com.syranor.dao.implement;

import com.syranor.dao.DAO;
import com.syranor.dao.Paging;
import com.syranor.dao.annotation.Table;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DAOBase implements DAO {

    /**
     * Null means writes are not repeated on an index. init passes index != null to each BeanTable,
     * so this must be assigned before init.
     */
    protected Index index;
    protected DialectInterface dialect;
    private static Logger logger = Logger.getLogger(DAOBase.class);
    protected DataSource ds;
    /**
     * Handed to every BeanTable that init builds, so it only has effect when set before init.
     */
    public boolean sync;

    /**
     * Opens one connection for the whole scan and picks the dialect from it. The connection is
     * closed in finally even when a class fails.
     */
    public void init(DataSource ds, List<Class<?>> modelClass) throws Exception {
        this.ds = ds;
        Connection conn = this.ds.getConnection();
        try {
            dialect = LangUtil.getDialect(conn);
            for (Class<?> cls : modelClass) {
                // Interfaces and abstract classes are never cached, so calls that look them up
                // find no table.
                if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
                    continue;
                }
                try {
                    List<String> tables = QueryUtil.getAllTableName(conn);
                    Table table = cls.getAnnotation(Table.class);
                    if (table != null) {
                        BeanTable bt = new BeanTable(index != null, table, dialect, sync, tables, conn, cls);

                        logger.info("cache:" + cls.getName() + "\t" + bt);
                        // Keyed by simple name, so two mapped classes with the same simple name in
                        // different packages leave only the later one cached.
                        this.objectCache.put(cls.getSimpleName(), bt);
                    }
                } catch (Exception e) {
                    // A failure here only drops this class from the cache; the loop carries on
                    // with the remaining classes.
                    e.printStackTrace();
                    logger.warn("not match java object:" + cls.getName());
                }
            }
        } finally {
            conn.close();
        }
    }

    @Override
    public int exec(final Object... objects) throws SQLException {
        // Raw SQL path: faceExec opens the connection without looking up a BeanTable or
        // interceptor, and the objects go straight to QueryUtil.exec.
        return (int) new DaoAction() {

            @Override
            protected Object afterExec(Object[] args) throws Exception {
                return QueryUtil.exec(conn, objects);
            }

        }.faceExec(objects);
    }

	@Override
    public int insert(final Object obj) throws SQLException {
        return (int) new DaoAction() {

            @Override
            protected Object afterExec(Object[] args) throws Exception {
                // With an auto-increment column the statement asks for generated keys, so the new
                // key can be written back into obj through the first primary key's setter.
                if (table.haveAutoColumn) {
                    stmt = conn.prepareStatement(table.getInsertSql(aop, params), PreparedStatement.RETURN_GENERATED_KEYS);
                    // Binds from params when it is non-empty, else from every column, and then
                    // clears the proxy's recorded setters.
                    setParameter(obj);
                    logParameter(LangUtil.LOG_UPDATE, obj);
                    stmt.execute();
                    ResultSetUtil.setAutoincrement(stmt, table.primarys.get(0).set, obj);
                } else {
                    stmt = conn.prepareStatement(table.getInsertSql(aop, params));
                    setParameter(obj);
                    stmt.execute();
                }

                // The index is told only after the statement has executed, so an index failure
                // surfaces as SQLException after the row change was sent.
                if (index != null && table.needIndex) {
                    index.create(obj);
                }

                return stmt.getUpdateCount();
            }

        }.daoExec(obj);
    }

    @Override
    public int update(final Object obj) throws SQLException {
        return (int) new DaoAction() {

            @Override
            protected Object afterExec(Object[] args) throws Exception {
                stmt = conn.prepareStatement(table.getUpdateSql(aop, params));
                setParameter(obj);
                logParameter(LangUtil.LOG_UPDATE, obj);
                stmt.execute();

                int result = stmt.getUpdateCount();

                if (index != null && table.needIndex) {
                    index.update(obj);
                }

                return result;
            }

        }.daoExec(obj);
    }

    @Override
    public int delete(final Object obj) throws SQLException {
        return (int) new DaoAction() {

            @Override
            protected Object afterExec(Object[] args) throws Exception {
                stmt = conn.prepareStatement(table.getDeleteSql());
                // Only the first primary key value is read and bound as parameter 1; other key
                // columns are not used.
                Object val = table.primarys.getFirst().get.invoke(obj, LangUtil.NullArray);
                if (LangUtil.LOG_UPDATE.isInfoEnabled()) {
                    LangUtil.LOG_UPDATE.info("[0=" + val + ";]");
                }
                stmt.setObject(1, val);
                stmt.execute();

                int result = stmt.getUpdateCount();

                if (index != null && table.needIndex) {
                    index.delete(obj);
                }

                return result;
            }

        }.daoExec(obj);

    }

    /**
     * Deletes by key value alone. For an indexed table, the index gets a new cls object that holds
     * only the key.
     */
    @Override
    public int delete(final Class<?> cls, final Object obj) throws SQLException {
        return (int) new DaoAction() {

            @Override
            protected Object afterExec(Object[] args) throws Exception {
                stmt = conn.prepareStatement(table.getDeleteSql());
                if (LangUtil.LOG_UPDATE.isInfoEnabled()) {
                    LangUtil.LOG_UPDATE.info("[0=" + obj + ";]");
                }
                // obj is the raw key value and is bound as parameter 1 without conversion.
                stmt.setObject(1, obj);
                stmt.execute();

                if (index != null && table.needIndex) {
                    Method set = table.primarys.getFirst().set;
                    // The key is set on a plain instance from the no-arg constructor, after
                    // converting obj's string form to the key setter's parameter type.
                    Object key = cls.newInstance();
                    set.invoke(key, LangUtil.stringToObject(obj.toString(), set.getParameterTypes()[0]));
                    index.delete(key);
                }

                return stmt.getUpdateCount();
            }

        }.daoExec(obj, cls);
    }

    @Override
    public <E> List<E> list(final Class<E> cls, final Object obj) throws SQLException {
        return (List<E>) new DaoAction() {

            @Override
            protected Object afterExec(Object[] args) throws Exception {
                stmt = conn.prepareStatement(table.getFindSql(aop, params));
                // A null aop means obj is not a model proxy, so it is bound as the single key
                // value; a proxy has its properties bound instead.
                if (aop == null) {
                    stmt.setObject(1, obj);
                } else {
                    setParameter(obj);
                }

                // Returns null, not an empty list, when no row matches.
                return list(cls);
            }

        }.daoExec(obj, cls);
    }

    @Override
    public <E> E find(final Class<E> cls, final Object obj) throws SQLException {
        return (E) new DaoAction() {

            @Override
            protected Object afterExec(Object[] args) throws Exception {
                stmt = conn.prepareStatement(table.getFindSql(aop, params));

                if (aop == null) {
                    stmt.setObject(1, obj);
                    if (LangUtil.LOG_QUERY.isInfoEnabled()) {
                        LangUtil.LOG_QUERY.info("[0=" + obj + ";]");
                    }
                } else {
                    setParameter(obj);
                    logParameter(LangUtil.LOG_QUERY, obj);
                }
                stmt.execute();
                // Only the first matching row is mapped; null when none match.
                return query(cls);
            }

        }.daoExec(obj, cls);
    }

    @Override
    public <E> E queryObject(final Class<E> cls, final Object... objects) throws SQLException {
        BeanTable tab = getQueryTable(cls);

        List<E> list = QueryUtil.queryList(cls, ds, tab.tableName, tab.columns, objects);
        // Exactly one row gives that row, none or a null list gives null, and more than one
        // throws.
        if (list != null) {
            if (list.size() == 1) {
                return list.get(0);
            } else if (list.size() > 1) {
                throw new SQLException("result too much,but need only one.");
            }
        }

        return null;
    }

    @Override
    public <E> List<E> queryList(final Class<E> cls, final Object... objects) throws SQLException {
        // An unmapped class gets the same empty-table fallback as queryObject.
        BeanTable table = getQueryTable(cls);
        return QueryUtil.queryList(cls, ds, table.tableName, table.columns, objects);
    }

    /**
     * For an unmapped class, an empty BeanTable is cached so later calls find it. Its tableName
     * stays unset, and its columns are filled from the first result.
     */
    private BeanTable getQueryTable(Class<?> cls) {
        String key = cls.getSimpleName();

        BeanTable tab = objectCache.get(key);
        if (tab == null) {
            tab = new BeanTable();
            tab.columns = new LinkedList<BeanColumn>();
            objectCache.put(key, tab);
        }
        return tab;
    }

    @Override
    public <E> void paging(final Class<E> cls, final Paging<E> paging, final Object... objects) throws SQLException {
        try {
            new DaoAction() {

                @Override
                protected Object afterExec(Object[] args) throws Exception {

                    // Paging uses the BeanTable cached under the simple class name, without the
                    // '$' stripping that daoExec applies.
                    QueryUtil.paging(dialect, objectCache.get(cls.getSimpleName()), conn, cls, paging, objects);

                    return null;
                }
            }.faceExec(objects);
        } catch (Exception e) {
            throw new SQLException(e);
        }

    }

    /**
     * One instance per call, so table, connection, statement, params and aop belong to that call
     * only. afterExec must store its statement in stmt so the finally block can close it.
     */
    private abstract class DaoAction {

        BeanTable table;
        Connection conn;
        PreparedStatement stmt;
        /**
         * Passed to the SQL builders. When non-empty it sets which columns setParameter binds and
         * logParameter prints, and in what order.
         */
        LinkedList<BeanColumn> params = new LinkedList<BeanColumn>();
        DomainAOP aop;

        public Object faceExec(Object[] obj) throws SQLException {
            try {
                conn = ds.getConnection();
                return afterExec(obj);
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e);
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }

        }

        public Object daoExec(Object obj) throws SQLException {
            // Uses the runtime class, which for a proxy is the cglib subclass; getTable strips its
            // suffix.
            return daoExec(obj, obj.getClass());
        }

        public Object daoExec(Object obj, Class<?> beanCls) throws SQLException {
            try {
                if (table == null) {
                    // An unmapped class leaves table null; the first use inside afterExec then
                    // fails and is rethrown as SQLException.
                    table = getTable(objectCache, beanCls);
                }
                // Null when obj's class has no public getCallbacks method, that is, when it is not
                // a cglib proxy.
                aop = DomainAOP.getDomainAOP(obj);
                conn = ds.getConnection();
                // afterExec gets null here; overrides use their captured variables instead of
                // args.
                return afterExec(null);
            } catch (Exception e) {
                e.printStackTrace();
                throw new SQLException(e);
            } finally {
                // Statement before connection, and each only if it was opened.
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }

        }

        protected <E> E query(Class<E> cls) throws Exception {
            ResultSet rs = stmt.executeQuery();
            E ele;
            if (rs.next()) {
                ele = query(cls, rs);
                rs.close();
            } else {
                ele = null;
            }

            return ele;
        }

        private <E> E query(Class<E> cls, ResultSet rs) throws Exception {
            // The instance is built untracked so the setter calls below are not recorded as
            // changes. untracked is then cleared so the caller's later setters get tracked.
            E ele = DomainAOP.newInstance(cls, true);

            for (BeanColumn column : table.columns) {
                // Each mapped column is read from the row by column name and converted to its
                // setter's parameter type.
                column.set.invoke(ele, ConvertUtil.getRsObject(rs, column.columnName, column.set.getParameterTypes()[0]));
            }

            DomainAOP.getDomainAOP(ele).untracked = false;
            return ele;
        }

        protected <E> List<E> list(Class<E> cls) throws Exception {
            LinkedList<E> list = new LinkedList<E>();
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                list.addLast(query(cls, rs));
            }
            rs.close();
            if (list.isEmpty()) {
                return null;
            }
            return list;
        }

        abstract protected Object afterExec(Object[] args) throws Exception;

        /**
         * Strips anything from the first '$', so a proxy class named User$$EnhancerByCGLIB$$1a2b
         * maps to the User entry; a name starting with '$' is kept whole.
         */
        private BeanTable getTable(HashMap<String, BeanTable> objectCache, Class<?> cls) {
            String name = cls.getSimpleName();
            int idx = name.indexOf('$');
            if (idx > 0) {
                name = name.substring(0, idx);
            }
            return objectCache.get(name);
        }

        public void setParameter(Object obj) throws Exception {
            // With params empty, every column is bound in table order as parameters 1..n.
            if (params == null || params.isEmpty()) {
                for (int i = 1; i <= table.columns.size(); i++) {
                    stmt.setObject(i, table.columns.get(i - 1).get.invoke(obj, LangUtil.NullArray));
                }
            } else {
                for (int i = 1; i <= params.size(); i++) {
                    stmt.setObject(i, params.get(i - 1).get.invoke(obj, LangUtil.NullArray));
                }
            }
            if (aop != null) {
                // Clearing the recorded setters means the next partial update on this proxy covers
                // only setters called after this write.
                aop.changeMethods.clear();
            }

        }

        /**
         * Prints only the params columns: params name and age with values bob and 3 give
         * [0=bob;1=3;], and with params empty it prints [].
         */
        public void logParameter(Logger logger, Object obj) throws IllegalAccessException, InvocationTargetException {
            if (logger.isInfoEnabled()) {
                StringBuffer sbf = new StringBuffer("[");
                for (int i = 0; i < params.size(); i++) {
                    sbf.append(i).append("=");
                    sbf.append(params.get(i).get.invoke(obj, LangUtil.NullArray));
                    sbf.append(";");
                }
                sbf.append("]");
                logger.info(sbf.toString());
            }
        }

    }

    /**
     * Filled during init and also at run time by getQueryTable for unmapped classes; keys are
     * simple class names.
     */
    protected final HashMap<String, BeanTable> objectCache = new HashMap<String, BeanTable>();

}
