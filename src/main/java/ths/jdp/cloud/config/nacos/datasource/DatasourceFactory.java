/*
 * Reloads every pooled datasource listed in datasource.xml into the running DynamicDataSource. It
 * resolves the default datasource id, walks each entry of the router bean's targetDataSources map,
 * and finds the referenced bean element. Each element goes to the c3p0 or Druid factory by class
 * name. The router bean is then reinitialized and all caches cleared; any failure is logged and
 * rethrown as a RuntimeException.
 */
package ths.jdp.cloud.config.nacos.datasource;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ths.jdp.core.cache.JdpCache;
import ths.jdp.core.context.SpringContextHelper;
import ths.jdp.core.datasource.DynamicDataSource;
import ths.jdp.core.extend.nacos.NacosUtils;

public class DatasourceFactory {
    private static final Logger log = LoggerFactory.getLogger(DatasourceFactory.class);
    private static final String C3P0_DATASOURCE_CLASS = "com.mchange.v2.c3p0.ComboPooledDataSource";
    private static final String DRUID_DATASOURCE_CLASS = "com.alibaba.druid.pool.DruidDataSource";

    /**
     * 动态刷新datasource
     */
    public static void coverDatasource() {
        try {
            Document document = NacosUtils.getDocumentByFileName("datasource.xml");

            // 获取默认数据源id
            String defaultDatasourceId = NacosUtils.replacePathValue(NacosUtils.getDefaultDataSourceRef(document));

            // Every step uses the xmlns prefix. Under XPath rules that prefix must be bound to the
            // beans namespace in the document's context, or the query matches nothing and no pool
            // is refreshed.
            String targetDataSourcesXpath = "/xmlns:beans/xmlns:bean[@class='ths.jdp.core.datasource.DynamicDataSource']/xmlns:property[@name='targetDataSources']/xmlns:map/xmlns:entry";

            List targetDataSourcesElement = document.selectNodes(targetDataSourcesXpath);

            for (Object obj : targetDataSourcesElement) {
                if (obj instanceof Element) {
                    Element element = (Element) obj;

                    // value-ref names the pool bean to load. The factories key the router map by
                    // that bean's id.
                    String valueRef = element.attribute("value-ref").getValue();
                    element.attribute("key").getValue();

                    String dataSourceXpath = "/xmlns:beans/xmlns:bean[@id='" + valueRef + "']";

                    // If no bean has that id, the null element fails below and the whole refresh
                    // ends in the catch block.
                    Element dataSourceElement = (Element) document.selectSingleNode(dataSourceXpath);

                    String className = dataSourceElement.attribute("class").getValue();

                    // The class attribute is compared case-insensitively; beans of any other class
                    // are left as they are.
                    if (C3P0_DATASOURCE_CLASS.equalsIgnoreCase(className)) {
                        //C3P0创建
                        C3p0DatasourceFactory.updateC3p0Datasource(dataSourceElement, defaultDatasourceId);
                    } else if (DRUID_DATASOURCE_CLASS.equalsIgnoreCase(className)) {
                        //Druid创建
                        DruidDatasourceFactory.updateDruidDataSource(dataSourceElement, defaultDatasourceId);
                    }
                }
            }

            // 初始化动态数据源
            DynamicDataSource multiDataSource = (DynamicDataSource) SpringContextHelper.getBean("multiDataSource");
            // Called once, after all entries are swapped, so the router picks up the new map and
            // default together.
            multiDataSource.afterPropertiesSet();

            // 清除所有缓存
            JdpCache.clearAllCacheNames();
        } catch (Exception e) {
            log.error("DatasourceFactory.coverDatasource() 动态刷新数据源异常：" + e.getMessage());
            // Because the exception is rethrown, CoverPropertyConfigure's IOException handler does
            // not catch it, and later factories in that push do not run.
            throw new RuntimeException("DatasourceFactory.coverDatasource() 动态刷新数据源异常：" + e.getMessage(), e);
        }
    }
}
