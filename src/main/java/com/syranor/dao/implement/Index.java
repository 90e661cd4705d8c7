/*
 * Receives each model object that DAOBase inserts, updates or deletes in an indexed table, after
 * its SQL runs.
 */
package com.syranor.dao.implement;

/**
 *
 * <p stype="font-weigth:blod;">索引接口</p>
 */
public interface Index {

    public void create(Object obj) throws Exception;

    public void update(Object obj) throws Exception;

    public void delete(Object obj) throws Exception;
}
