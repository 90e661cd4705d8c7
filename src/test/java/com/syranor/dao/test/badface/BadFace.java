/*
 * An @DBDAO interface whose only method has no @Sql.
 */
package com.syranor.dao.test.badface;

import com.syranor.dao.annotation.DBDAO;

@DBDAO
public interface BadFace {

	int count();
}
