/*
 * Implements UIDFace by ignoring both the data-source list and the uid.
 */
package com.syranor.dao.uid;

import com.syranor.dao.UIDFace;

import java.util.List;

import javax.sql.DataSource;

/**
 * 根据UID 获取数据源的默认实现, 始终返回 null.
 *
 */
public class DefaultUidImpl implements UIDFace {

    @Override
    public DataSource getDataSource(List<UIDDataSourceInfo> data, Object uid) {
        // Callers must handle a null DataSource for any list and uid.
        return null;
    }
}
