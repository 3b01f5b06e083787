/*
 * Routing data source that keeps its own reference to the target map it was given. The map can be
 * changed and afterPropertiesSet() run again.
 */
package ths.jdp.core.datasource;

import java.util.Map;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * @description: 动态数据源，目标数据源可在运行时替换后重新afterPropertiesSet()
 **/
public class DynamicDataSource extends AbstractRoutingDataSource {
    private Map<Object, Object> dynamicTargetDataSources;

    @Override
    public void setTargetDataSources(Map<Object, Object> targetDataSources) {
        super.setTargetDataSources(targetDataSources);
        // Keeps the same map instance that was passed to the parent, so callers can edit it.
        this.dynamicTargetDataSources = targetDataSources;
    }

    public Map<Object, Object> getDynamicTargetDataSources() {
        return dynamicTargetDataSources;
    }

    @Override
    protected Object determineCurrentLookupKey() {
        // A null key makes AbstractRoutingDataSource use the default target data source for every
        // connection.
        return null;
    }
}
