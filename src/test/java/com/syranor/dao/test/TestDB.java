/*
 * Builds a MySQL DataSource for the local dao_test database; nullCatalogMeansCurrent makes
 * metadata lookups with a null catalog use that database.
 */
package com.syranor.dao.test;

import com.mysql.cj.jdbc.MysqlDataSource;

/** The MariaDB of scripts/mariadb.sh. */
public class TestDB {

	public static MysqlDataSource mysql() {
		MysqlDataSource ds = new MysqlDataSource();
		ds.setUrl("jdbc:mysql://localhost:3306/dao_test?nullCatalogMeansCurrent=true");
		ds.setUser("dao");
		ds.setPassword("dao");
		return ds;
	}
}
