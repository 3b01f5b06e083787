package ths.jdp.cloud;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.arronlong.httpclientutil.HttpClientUtil;
import com.arronlong.httpclientutil.common.HttpConfig;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import ths.jdp.cloud.config.nacos.NacosDiscoveryAutoConfiguration;
import ths.jdp.core.context.PropertyConfigure;
import ths.jdp.core.context.SpringContextHelper;

public class ApplicationStartTest {

    @Test
    public void registersWithNacosAndTakesPublishedConfig() throws Exception {
        int port = RunningApplication.start();

        JSONObject service = JSON.parseObject(HttpClientUtil.get(HttpConfig.custom()
                .url(RunningApplication.NACOS + "/v1/ns/instance/list?serviceName=DEFAULT_GROUP@@jdp-cloud")));
        // Only the first host is read, because the test expects the single instance that
        // RunningApplication.start registered, on the port it returned.
        JSONObject instance = service.getJSONArray("hosts").getJSONObject(0);
        assertEquals("127.0.0.1", instance.getString("ip"));
        assertEquals(port, instance.getIntValue("port"));

        // The nanoTime suffix makes this value differ from any earlier publish in the same JVM, so
        // a stale property cannot end the wait.
        String greeting = "hello-" + System.nanoTime();
        RunningApplication.publish("jdp.start.greeting=" + greeting);
        RunningApplication.waitUntil(() -> greeting.equals(PropertyConfigure.getProperty("jdp.start.greeting")));
    }

    @Test
    public void registersWithoutAConnectorMBean() throws Exception {
        RunningApplication.start();
        MBeanServer beanServer = ManagementFactory.getPlatformMBeanServer();
        // Unregisters every MBean of type Connector in the platform MBean server, so
        // registerInstance below runs with no connector to take a port from.
        for (ObjectName name : beanServer.queryNames(new ObjectName("*:type=Connector,*"), null)) {
            beanServer.unregisterMBean(name);
        }
        Instance instance = (Instance) SpringContextHelper.getBean("nacosInstanceProperties");
        int port = instance.getPort();
        String serviceName = instance.getServiceName();
        // Port and service name are changed on the shared instance bean and restored in finally,
        // so later registrations and tests keep the real values.
        try {
            instance.setPort(0);
            instance.setServiceName("jdp-cloud-without-connector");
            SpringContextHelper.getBean(NacosDiscoveryAutoConfiguration.class).registerInstance();
        } finally {
            instance.setPort(port);
            instance.setServiceName(serviceName);
        }
        JSONObject service = JSON.parseObject(HttpClientUtil.get(HttpConfig.custom()
                .url(RunningApplication.NACOS + "/v1/ns/instance/list?serviceName=DEFAULT_GROUP@@jdp-cloud-without-connector")));
        assertEquals(0, service.getJSONArray("hosts").getJSONObject(0).getIntValue("port"));
    }
}
