/*
 * Subscribes to a Nacos configuration. Whenever new content is pushed, it merges the properties
 * into the global PropertyConfigure store and refreshes the resources they touch. cover() runs
 * once after injection, takes the data id and group from the shared Instance metadata, and
 * registers a listener. Each push goes to coverProperties, which parses the text, sorts changed
 * keys into per-resource maps by substring, and stores every key. Only after that does it call the
 * datasource, Redis, Elasticsearch, Mongo, Zipkin and Sentinel factories whose map is non-empty.
 */
package ths.jdp.cloud.config.nacos;

import com.alibaba.nacos.api.annotation.NacosInjected;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

import ths.jdp.cloud.config.nacos.condition.ConditionalOnNacosConfigContext;
import ths.jdp.cloud.config.nacos.datasource.DatasourceFactory;
import ths.jdp.cloud.config.nacos.es.EsFactory;
import ths.jdp.cloud.config.nacos.mongo.MongoFactory;
import ths.jdp.cloud.config.nacos.redis.RedisFactory;
import ths.jdp.cloud.config.nacos.sentinel.SentinelFactory;
import ths.jdp.cloud.config.nacos.zipkin.ZipkinFactory;
import ths.jdp.core.context.PropertyConfigure;

/**
 * Spring creates this class only when ConditionalOnNacosConfigContext matches.
 */
@Configuration
@Conditional(ConditionalOnNacosConfigContext.class)
public class CoverPropertyConfigure {
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Nacos client injected by the Nacos Spring integration; used only to subscribe to the context
     * configuration.
     */
    @NacosInjected
    private ConfigService configService;

    /**
     * Instance bean whose metadata supplies the data id and group; cover() may fill in its service
     * name.
     */
    @Autowired
    Instance nacosInstance;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 动态刷新context
     */
    @PostConstruct
    public void cover() throws NacosException {
        // The group may be absent from the metadata, in which case null is passed as the group to
        // addListener.
        String groupName = nacosInstance.getMetadata().get("ths.instance.config.group.name");
        String contextName = nacosInstance.getMetadata().get("ths.instance.config.context");
        // Without an explicit context key, the data id falls back to "<serviceName>_context". An
        // unset service name comes from the application name with every "/" removed, so "/demo"
        // gives service "demo" and data id "demo_context".
        if (StringUtils.isEmpty(contextName)) {
            if (StringUtils.isEmpty(nacosInstance.getServiceName())) {
                String applicationName = applicationContext.getApplicationName().replace("/", "");
                nacosInstance.setServiceName(applicationName);
            }
            contextName = nacosInstance.getServiceName() + "_" + "context";
        }
        configService.addListener(contextName, groupName, new Listener() {
            @Override
            public Executor getExecutor() {
                // Returning null gives the Nacos client no executor, so it runs receiveConfigInfo
                // on its own notification thread.
                return null;
            }

            @Override
            public void receiveConfigInfo(String contextContent) {
                coverProperties(contextContent);
            }
        });
    }


    private void coverProperties(String context) {
        Properties properties = new Properties();
        try {
            // Parsing happens before anything is stored, so a parse failure leaves
            // PropertyConfigure and every resource untouched.
            properties.load(new StringReader(context));
            // One bucket per resource. Matching uses contains, so the marker may appear anywhere
            // in the key, not only as a prefix.
            Map<String, String> datasourceMap = new HashMap<String, String>(16);
            Map<String, String> redisMap = new HashMap<String, String>(16);
            Map<String, String> casMap = new HashMap<String, String>(16);
            Map<String, String> esMap = new HashMap<String, String>(16);
            Map<String, String> mongoMap = new HashMap<String, String>(16);
            Map<String, String> zipkinMap = new HashMap<String, String>(16);
            Map<String, String> sentinelMap = new HashMap<String, String>(16);
            for (Object key : properties.keySet()) {
                String keyStr = key.toString();
                String value = properties.getProperty(keyStr);
                // A key counts as changed when PropertyConfigure has no non-empty value for it or
                // holds a different one. Example: stored "a" and pushed "a" is skipped; pushed "b"
                // is bucketed.
                if (StringUtils.isEmpty(PropertyConfigure.getProperty(keyStr)) || !PropertyConfigure.getProperty(keyStr).equals(value)) {
                    if (keyStr.contains("spring.ths.nacos.datasource"))
                        datasourceMap.put(keyStr, value);
                    if (keyStr.contains("spring.ths.nacos.redis"))
                        redisMap.put(keyStr, value);
                    if (keyStr.contains("spring.ths.nacos.cas"))
                        casMap.put(keyStr, value);
                    if (keyStr.contains("spring.ths.nacos.es"))
                        esMap.put(keyStr, value);
                    if (keyStr.contains("spring.ths.nacos.mongo"))
                        mongoMap.put(keyStr, value);
                    if (keyStr.contains("spring.ths.nacos.zipkin"))
                        zipkinMap.put(keyStr,value);
                    if (keyStr.contains("csp.sentinel"))
                        sentinelMap.put(keyStr,value);
                }
                // Every key is stored whether or not it changed. This must come after the
                // comparison above, or no key would ever look changed.
                PropertyConfigure.put(keyStr, value);

            }
            // Factories run only after the loop, so every pushed key is already in
            // PropertyConfigure. The datasource, Redis and Mongo refreshes receive no map, while
            // Elasticsearch, Zipkin and Sentinel get only their changed keys.
            if (!datasourceMap.isEmpty())
                DatasourceFactory.coverDatasource();
            if (!redisMap.isEmpty())
                RedisFactory.coverRedis();
            if (!esMap.isEmpty())
                EsFactory.covertEs(esMap);
            if (!mongoMap.isEmpty())
                MongoFactory.convert();
            if (!zipkinMap.isEmpty())
                ZipkinFactory.convert(zipkinMap);
            if (!sentinelMap.isEmpty())
                SentinelFactory.convert(sentinelMap);
        } catch (IOException e) {
            // Only IOException is caught here; a RuntimeException from a factory, such as from
            // DatasourceFactory, skips the factories after it.
            log.warn("注册中心返回context.properties解析异常");
            e.printStackTrace();
        }
    }

}
