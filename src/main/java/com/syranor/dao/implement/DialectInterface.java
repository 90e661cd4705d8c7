/*
 * Base for database dialects. Subclasses give paging SQL, a type map and a column type definition,
 * and the shared code turns a Column annotation into ALTER TABLE statements that add or change a
 * column.
 */
package com.syranor.dao.implement;

import com.syranor.dao.annotation.Column;

import java.lang.reflect.Field;
import java.util.HashMap;

public abstract class DialectInterface {

    public abstract String pagingsql(String sql, int pageno, int pagesize);

    public abstract HashMap<String, String> getMaps();

    public abstract String getSqlDef(Column column, Class<?> type);

    public String getDefAdd(String tableName, Field f, Column column, String colname) {

        // For example, table user and column age, with getSqlDef giving INT, nullable, and no
        // default or comment, gives "ALTER TABLE user  ADD COLUMN age INT NULL ".
        return "ALTER TABLE " + tableName + "  ADD COLUMN " + colname + getDef(tableName, f, column, colname, true);
    }

    private String getDef(String tableName, Field f, Column column, String colname, boolean addpk) {
        String sql = " " + getSqlDef(column, f.getType());

        // Auto-increment forces NOT NULL whatever nullable says, and with addpk it also appends an
        // ADD PRIMARY KEY clause.
        if (column.isAutoincrement()) {
            sql += " NOT NULL AUTO_INCREMENT";
        } else if (column.nullable()) {
            sql += " NULL ";
        } else {
            sql += " NOT NULL ";
        }

        if (!column.defaultValue().isEmpty()) {
            sql += " DEFAULT '" + column.defaultValue() + "'";
        }

        if (!column.comment().isEmpty()) {
            sql += " COMMENT '" + column.comment() + "'";
        }

        if (column.isAutoincrement() && addpk) {
            sql += ",ADD PRIMARY KEY(" + colname + ")";
        }
        return sql;
    }

    protected boolean eq(String a, String b) {

        // Null and empty count as equal, so eq(null, "") is true while eq("x", null) is false.
        if ((a == null || a.isEmpty()) && (b == null || b.isEmpty())) {
            return true;
        } else if (a != null && a.equals(b)) {
            return true;
        } else {
            return false;
        }
    }

    public String getDefChange(BeanColumn col, Column column, String tableName, Field f, String columnName) {
        // Only auto-increment, length, comment and default are compared, and an annotation length
        // of -1 matches any length; null means no change is needed.
        if (col.isAutoincrement==column.isAutoincrement()
                && (col.length == column.length() || column.length() == -1)
                && eq(col.comment,column.comment())
                && eq(col.defaultValue,column.defaultValue()))
        {
            return null;
        } else {
            // An existing primary key column gets no ADD PRIMARY KEY clause.
            return "ALTER TABLE " + tableName + "  CHANGE " + columnName + " " + columnName + " "
                    + getDef(tableName, f, column, columnName, !col.isPrimary);
        }
    }

}
