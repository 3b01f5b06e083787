/*
 * Builds Druid pools from a datasource.xml bean element and swaps them into the shared
 * DynamicDataSource, mirroring the c3p0 factory. createDruidDatasource copies every non-blank
 * name/value child into a Properties object and lets DruidDataSourceFactory interpret the names.
 * updateDruidDataSource creates the new pool first, closes an existing Druid pool under the same
 * id, replaces the map entry, and sets the default target when the id matches.
 */
package ths.jdp.cloud.config.nacos.datasource;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

import ths.jdp.core.context.SpringContextHelper;
import ths.jdp.core.datasource.DynamicDataSource;
import ths.jdp.core.extend.nacos.NacosUtils;

public class DruidDatasourceFactory {

    /**
     * druid连接池创建
     *
     * @return DruidDataSource
     */
    public static DruidDataSource createDruidDatasource(Element element) throws Exception {
        // Names are not filtered here; every pair goes to DruidDataSourceFactory, which decides
        // what each name means.
        Properties properties = new Properties();
        for (Object obj : element.content()) {
            if (obj instanceof Element) {
                Element contentElement = (Element) obj;
                if (contentElement.attribute("name") != null && contentElement.attribute("value") != null) {
                    String propertyName = contentElement.attribute("name").getValue().trim();
                    String propertyValue = NacosUtils.replacePathValue(contentElement.attribute("value").getValue());
                    if (StringUtils.isNotBlank(propertyName) && StringUtils.isNotBlank(propertyValue)) {
                        // If two children share a name, the later one overwrites the earlier, so
                        // the last value wins.
                        properties.put(propertyName, propertyValue);
                    }
                }
            }
        }
        return (DruidDataSource) DruidDataSourceFactory.createDataSource(properties);
    }

    /**
     * 更新druid连接池
     *
     * @return DruidDataSource
     */
    @SuppressWarnings({"unchecked"})
    public static DruidDataSource updateDruidDataSource(Element dataSourceElement, String defaultDatasourceId) {
        DruidDataSource druidDataSource = null;
        try {
            // Building first means a failed definition leaves the old entry in the map and still
            // open.
            druidDataSource = createDruidDatasource(dataSourceElement);

            DynamicDataSource multiDataSource = (DynamicDataSource) SpringContextHelper.getBean("multiDataSource");
            String datasourceId = dataSourceElement.attribute("id").getValue();
            Map<Object, Object> dynamicTargetDataSources = multiDataSource.getDynamicTargetDataSources();
            Object datasource = dynamicTargetDataSources.get(datasourceId);
            if (datasource != null) {
                // Only a Druid pool is closed; an entry of another type is just removed.
                if (datasource instanceof DruidDataSource) {
                    DruidDataSource druidDataSourceOld = (DruidDataSource) datasource;
                    druidDataSourceOld.close();
                }
                dynamicTargetDataSources.remove(datasourceId);
            }
            dynamicTargetDataSources.put(datasourceId, druidDataSource);
            // The default target changes only when this bean's id equals the router's default
            // reference.
            if (defaultDatasourceId.equals(datasourceId)) {
                multiDataSource.setDefaultTargetDataSource(druidDataSource);
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, and null or the unregistered pool is returned,
            // so the refresh loop carries on.
            e.printStackTrace();
        }
        return druidDataSource;
    }

}
