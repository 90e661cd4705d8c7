/*
 * Spring bean form of DAOBase. The setters take bean names, setApplicationContext resolves them
 * into the DataSource and Index, and afterPropertiesSet then calls init with the scanned model
 * classes.
 */
package com.syranor.dao.implement;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DAOImpl extends DAOBase implements InitializingBean, ApplicationContextAware {

    protected String dataSource;
    protected String indexRef;
    protected List<Class<?>> modelClass;
 
    public void setIndex(String index) {
        this.indexRef = index;
    }

    public void setModelClass(List<Class<?>> modelClass) {
        this.modelClass = modelClass;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void setApplicationContext(ApplicationContext ac) throws BeansException {
        // A named DataSource is looked up first; with no name, the context's only bean of type
        // DataSource is used.
        if (ds == null && dataSource != null && !dataSource.isEmpty()) {
            ds = (DataSource) ac.getBean(dataSource);
        }

        if (ds == null) {
            ds = ac.getBean(DataSource.class);
        }

        if (indexRef != null && !indexRef.isEmpty()) {
            index = (Index) ac.getBean(indexRef);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls setApplicationContext before this, so ds and index are already resolved
        // when init reads them.
        init(ds, modelClass);
    }

  
    public void setSync(boolean syncval) {
        this.sync = syncval;
    }
}
