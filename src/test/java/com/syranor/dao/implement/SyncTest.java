/*
 * Tests the table sync that DBUtil.getDAO runs when its third argument is true, on the MySQL
 * database of TestDB, and the Oracle type of a Long column. columns lists each dao_sync column as
 * name, size, nullable, default and comment, so a whole table compares as one string. The sync
 * test drops the table and syncs sync1.Item to create it. It then syncs sync2.Item to widen name
 * and add note, and checks that a hand-made change to note survives a later sync.
 */
package com.syranor.dao.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.syranor.dao.DAO;
import com.syranor.dao.DBUtil;
import com.syranor.dao.annotation.Column;
import com.syranor.dao.test.TestDB;
import com.syranor.dao.test.sync2.Item;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.junit.Test;

public class SyncTest {

	private final DataSource ds = TestDB.mysql();

	private String columns() throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection conn = ds.getConnection()) {
			ResultSet rs = conn.getMetaData().getColumns(null, null, "dao_sync", null);
			while (rs.next()) {
				sb.append(rs.getString("COLUMN_NAME")).append(' ').append(rs.getInt("COLUMN_SIZE"))
						.append(' ').append(rs.getString("IS_NULLABLE")).append(' ').append(rs.getString("COLUMN_DEF"))
						.append(' ').append(rs.getString("REMARKS")).append(';');
			}
		}
		return sb.toString();
	}

	@Test
	public void syncCreatesAddsAndChangesColumns() throws Exception {
		try (Connection conn = ds.getConnection()) {
			conn.createStatement().execute("drop table if exists dao_sync");
		}
		DBUtil.getDAO(ds, "com.syranor.dao.test.sync1", true);
		// id has the size 19 of a BIGINT and is NOT NULL as the key; name has length 20.
		assertEquals("id 19 NO null ;name 20 YES null ;", columns());

		DAO dao = DBUtil.getDAO(ds, "com.syranor.dao.test.sync2", true);
		// name grows from 20 to 40, and note is added with the default and comment from its
		// @Column. The id declared in the generic base Keyed is still found and filled on insert.
		assertEquals("id 19 NO null ;name 40 YES null ;note 10 YES new added;", columns());
		Item item = DBUtil.newInstance(Item.class);
		item.setName("keyed");
		assertEquals(1, dao.insert(item));
		assertNotNull(item.getId());

		// a column left as the model has it is not altered again, so a hand-made NOT NULL stays
		try (Connection conn = ds.getConnection()) {
			conn.createStatement().execute("alter table dao_sync modify note varchar(10) not null default 'new' comment 'added'");
		}
		DBUtil.getDAO(ds, "com.syranor.dao.test.sync2", true);
		assertEquals("id 19 NO null ;name 40 YES null ;note 10 NO new added;", columns());
	}

	@Test
	public void oracleTypeOfALong() throws Exception {
		Column id = com.syranor.dao.test.sync1.Item.class.getDeclaredField("id").getAnnotation(Column.class);
		// A Long column is given the Oracle type NUMBER.
		assertEquals("NUMBER", new OracleDialect().getSqlDef(id, Long.class));
	}
}
