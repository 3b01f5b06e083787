/*
 * Registers this application as a Nacos service instance once the bean is initialized, first
 * filling gaps in the injected Instance. A missing IP comes from NetworkUtils, a zero port from a
 * servlet connector MBean, and a missing service name from the application name. Registration uses
 * the group from the instance metadata. Afterwards, the HTTP client utility is given a
 * Nacos-specific config class by name.
 */
package ths.jdp.cloud.config.nacos;

import com.alibaba.nacos.api.annotation.NacosInjected;
import com.alibaba.nacos.api.annotation.NacosProperties;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.spring.context.annotation.discovery.EnableNacosDiscovery;
import com.arronlong.httpclientutil.common.HttpConfig;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

import ths.jdp.cloud.config.nacos.condition.ConditionalOnNacos;
import ths.jdp.util.NetworkUtils;

/**
 * @Description 通过自定义注解配置nacos服务注册与发现
 */
@Configuration
@EnableNacosDiscovery(globalProperties = @NacosProperties)
@Conditional({ConditionalOnNacos.class})
public class NacosDiscoveryAutoConfiguration {
    private static final Logger logger = LoggerFactory.getLogger(NacosDiscoveryAutoConfiguration.class);

    @NacosInjected
    private NamingService namingService;

    @Autowired
    Instance nacosInstance;

    @Autowired
    private ApplicationContext applicationContext;

    @PostConstruct
    public void registerInstance() throws Exception {
        if (StringUtils.isEmpty(nacosInstance.getIp())) {
            nacosInstance.setIp(NetworkUtils.getLocalIp());
        }
        // The platform MBean server is searched for Connector objects whose protocol attribute
        // matches *http*. Query.match is case-sensitive, so the uppercase pattern is tried if
        // nothing matched; a protocol such as "HTTP/1.1" only matches the second query.
        if (nacosInstance.getPort() == 0) {
            //获取端口
            MBeanServer beanServer = ManagementFactory.getPlatformMBeanServer();
            Set<ObjectName> objectNames = beanServer.queryNames(new ObjectName("*:type=Connector,*"),
                    Query.match(Query.attr("protocol"), Query.value("*http*")));
            if (objectNames.size() == 0) {
                objectNames = beanServer.queryNames(new ObjectName("*:type=Connector,*"),
                        Query.match(Query.attr("protocol"), Query.value("*HTTP*")));
            }
            // With several matching connectors, whichever the set iterator yields first supplies
            // the port. With none, the port stays 0.
            String port = objectNames.isEmpty() ? null : objectNames.iterator().next().getKeyProperty("port");
            if (!StringUtils.isEmpty(port)) {
                nacosInstance.setPort(Integer.parseInt(port));
            }
        }
        //获取服务名 若未配置则自动获取
        if (StringUtils.isEmpty(nacosInstance.getServiceName())) {
            String applicationName = applicationContext.getApplicationName().replace("/", "");
            nacosInstance.setServiceName(applicationName);
        }
        // The registration group uses a different metadata key from the configuration group read
        // by CoverPropertyConfigure.
        String groupName = nacosInstance.getMetadata().get("ths.instance.server.group.name");
        // Registration happens only after IP, port and service name have been filled in, so the
        // registered instance carries the derived values.
        namingService.registerInstance(nacosInstance.getServiceName(), groupName, nacosInstance);

        proxyhandler();

    }



    private void proxyhandler() {
        // NacosHttpConfig is referenced only by this string, so moving or renaming that class
        // needs this literal changed too.
        HttpConfig.setHttpConfigProxyClassPath("ths.jdp.cloud.config.nacos.http.NacosHttpConfig");
    }

}
