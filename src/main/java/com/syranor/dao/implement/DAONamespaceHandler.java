/*
 * Handles the scan element of a Spring XML namespace by registering bean definitions straight on
 * the parser context. Classes from the model-package list feed one DAOImpl bean named with the id
 * prefix plus DAO. Each interface carrying DBDAO in the face-package list becomes an InterfaceImpl
 * bean named with the prefix plus its simple name. Both kinds share the element's dataSource
 * attribute, and parse returns null because the definitions are already registered.
 */
package com.syranor.dao.implement;

import com.syranor.dao.annotation.DBDAO;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.parsing.BeanComponentDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class DAONamespaceHandler extends NamespaceHandlerSupport implements BeanDefinitionParser {

    private static Logger logger = Logger.getLogger(DAONamespaceHandler.class);

    public void init() {
        registerBeanDefinitionParser("scan", this);
    }

    public BeanDefinition parse(Element element, ParserContext parserContext) {
        String dataSource = element.getAttribute("dataSource");
        // DOM getAttribute gives an empty string for a missing attribute, so sync is false unless
        // the value is true in any letter case.
        boolean sync = element.getAttribute("sync").toLowerCase().equals("true");
        String idPrefix = element.getAttribute("id-prefix");
        if (idPrefix == null || idPrefix.isEmpty()) {
            idPrefix = "";
        }

        String modelPackages = element.getAttribute("model-package");
        if (modelPackages != null && !modelPackages.isEmpty()) {
            String indexRef = element.getAttribute("index-ref");

            // Packages may be separated by commas or semicolons, so a.model;b.model gives two
            // packages.
            String[] packageArray = modelPackages.split("[,;]");
            LinkedList<Class<?>> modelClass = new LinkedList<Class<?>>();
            for (String pak : packageArray) {
                ClassUtil.addClasses(modelClass, pak);
            }

            RootBeanDefinition daoDef = new RootBeanDefinition();
            daoDef.setBeanClass(DAOImpl.class);
            daoDef.getPropertyValues().add("sync", sync);
            daoDef.getPropertyValues().add("modelClass", modelClass);
            // An empty name here makes DAOImpl fall back to looking up the DataSource by type.
            daoDef.getPropertyValues().add("dataSource", dataSource);
            // A missing index-ref yields an empty string, not null, so this property is always
            // set; DAOImpl ignores an empty name.
            if (indexRef != null) {
                daoDef.getPropertyValues().add("index", indexRef);
            }

            String beanName = idPrefix + "DAO";
            logger.info("regist bean:" + beanName + ":" + DAOImpl.class.getName());

            BeanDefinitionHolder daoHolder = new BeanDefinitionHolder(daoDef, beanName);
            parserContext.registerBeanComponent(new BeanComponentDefinition(daoHolder));

        }

        String facePackages = element.getAttribute("face-package");
        if (facePackages != null && !facePackages.isEmpty()) {
            String[] packageArray = facePackages.split("[,;]");
            for (String packageName : packageArray) {
                List<Class<?>> list = ClassUtil.getClasses(packageName);
                for (Class<?> cls : list) {
                    DBDAO dao = cls.getAnnotation(DBDAO.class);
                    // Annotated classes that are not interfaces are skipped.
                    if (dao != null && cls.isInterface()) {
                        RootBeanDefinition def = new RootBeanDefinition();
                        def.setBeanClass(InterfaceImpl.class);
                        def.getPropertyValues().add("dao", cls);
                        def.getPropertyValues().add("dataSource", dataSource);
                        // Two annotated interfaces with the same simple name get the same bean
                        // name.
                        String beanName = idPrefix + cls.getSimpleName();
                        logger.info("regist bean:" + beanName + ":" + cls.getName());
                        BeanDefinitionHolder faceHolder = new BeanDefinitionHolder(def, beanName);
                        parserContext.registerBeanComponent(new BeanComponentDefinition(faceHolder));
                    }
                }
            }
        }
        
        return null;
    }
}
