/*
 * Builds c3p0 pooled datasources from a bean element of datasource.xml and swaps them into the
 * shared DynamicDataSource. createC3p0Datasource reads children that carry both name and value
 * attributes and maps a fixed set of names onto the pool's setters. updateC3p0Datasource builds
 * the new pool, closes and removes the old entry under the bean id, stores the new one, and makes
 * it the default when its id matches. DatasourceFactory calls the update for each c3p0 entry and
 * reinitializes the router afterwards.
 */
package ths.jdp.cloud.config.nacos.datasource;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

import ths.jdp.core.context.SpringContextHelper;
import ths.jdp.core.datasource.DynamicDataSource;
import ths.jdp.core.extend.nacos.NacosUtils;

public class C3p0DatasourceFactory {

    /**
     * Only child elements are read; text and comments are skipped. Values pass through
     * NacosUtils.replacePathValue before the blank check, and a blank name or value leaves the
     * pool's default in place. Names outside the listed set are ignored.
     */
    public static ComboPooledDataSource createC3p0Datasource(Element element) throws PropertyVetoException {
        ComboPooledDataSource datasource = new ComboPooledDataSource();
        for (Object obj : element.content()) {
            if (obj instanceof Element) {
                Element contentElement = (Element) obj;
                if (contentElement.attribute("name") != null && contentElement.attribute("value") != null) {
                    String propertyName = contentElement.attribute("name").getValue().trim();
                    String propertyValue = NacosUtils.replacePathValue(contentElement.attribute("value").getValue());
                    if (StringUtils.isNotBlank(propertyName) && StringUtils.isNotBlank(propertyValue)) {
                        if ("driverClass".equals(propertyName)) {
                            datasource.setDriverClass(propertyValue);
                        } else if ("jdbcUrl".equals(propertyName)) {
                            datasource.setJdbcUrl(propertyValue);
                        } else if ("user".equals(propertyName)) {
                            datasource.setUser(propertyValue);
                        } else if ("password".equals(propertyName)) {
                            datasource.setPassword(propertyValue);
                        } else if ("minPoolSize".equals(propertyName)) {
                            // Numeric values go straight to Integer.parseInt. A non-numeric one
                            // throws NumberFormatException out of this method, which
                            // updateC3p0Datasource catches.
                            datasource.setMinPoolSize(Integer.parseInt(propertyValue));
                        } else if ("maxPoolSize".equals(propertyName)) {
                            datasource.setMaxPoolSize(Integer.parseInt(propertyValue));
                        } else if ("initialPoolSize".equals(propertyName)) {
                            datasource.setInitialPoolSize(Integer.parseInt(propertyValue));
                        } else if ("maxIdleTime".equals(propertyName)) {
                            datasource.setMaxIdleTime(Integer.parseInt(propertyValue));
                        } else if ("acquireIncrement".equals(propertyName)) {
                            datasource.setAcquireIncrement(Integer.parseInt(propertyValue));
                        } else if ("maxStatements".equals(propertyName)) {
                            datasource.setMaxStatements(Integer.parseInt(propertyValue));
                        } else if ("idleConnectionTestPeriod".equals(propertyName)) {
                            datasource.setIdleConnectionTestPeriod(Integer.parseInt(propertyValue));
                        } else if ("acquireRetryAttempts".equals(propertyName)) {
                            datasource.setAcquireRetryAttempts(Integer.parseInt(propertyValue));
                        } else if ("breakAfterAcquireFailure".equals(propertyName)) {
                            // Boolean.parseBoolean yields true only for "true" in any case, so
                            // "yes" or "1" becomes false.
                            datasource.setBreakAfterAcquireFailure(Boolean.parseBoolean(propertyValue));
                        } else if ("testConnectionOnCheckout".equals(propertyName)) {
                            datasource.setTestConnectionOnCheckout(Boolean.parseBoolean(propertyValue));
                        }
                    }
                }
            }
        }
        return datasource;
    }

    /**
     * 更新c3p0连接池
     *
     * @return ComboPooledDataSource
     */
    @SuppressWarnings({"unchecked"})
    public static ComboPooledDataSource updateC3p0Datasource(Element dataSourceElement, String defaultDatasourceId) {
        // Stays null when building the pool fails, and that null is returned to the caller.
        ComboPooledDataSource comboPooledDataSource = null;
        try {
            // The new pool is built before the old one is touched, so a bad definition leaves the
            // existing entry in service.
            comboPooledDataSource = createC3p0Datasource(dataSourceElement);
            DynamicDataSource multiDataSource = (DynamicDataSource) SpringContextHelper.getBean("multiDataSource");
            String datasourceId = dataSourceElement.attribute("id").getValue();
            Map<Object, Object> dynamicTargetDataSources = multiDataSource.getDynamicTargetDataSources();
            Object datasource = dynamicTargetDataSources.get(datasourceId);
            if (datasource != null) {
                // Only a c3p0 pool is closed here; an entry of another type is just removed from
                // the map.
                if (datasource instanceof ComboPooledDataSource) {
                    ComboPooledDataSource comboPooledDataSourceOld = (ComboPooledDataSource) datasource;
                    comboPooledDataSourceOld.close();
                }
                dynamicTargetDataSources.remove(datasourceId);
            }
            // The router map is keyed by the bean's id attribute, not by the entry key in
            // datasource.xml.
            dynamicTargetDataSources.put(datasourceId, comboPooledDataSource);
            // The default target changes only for the id named by the router's default reference.
            if (defaultDatasourceId.equals(datasourceId)) {
                multiDataSource.setDefaultTargetDataSource(comboPooledDataSource);
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so DatasourceFactory goes on with the
            // remaining entries.
            e.printStackTrace();
        }
        return comboPooledDataSource;
    }
}
