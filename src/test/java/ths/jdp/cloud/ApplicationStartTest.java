package ths.jdp.cloud;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.arronlong.httpclientutil.HttpClientUtil;
import com.arronlong.httpclientutil.common.HttpConfig;

import org.junit.Test;

import ths.jdp.core.context.PropertyConfigure;

public class ApplicationStartTest {

    @Test
    public void registersWithNacosAndTakesPublishedConfig() throws Exception {
        int port = RunningApplication.start();

        JSONObject service = JSON.parseObject(HttpClientUtil.get(HttpConfig.custom()
                .url(RunningApplication.NACOS + "/v1/ns/instance/list?serviceName=DEFAULT_GROUP@@jdp-cloud")));
        JSONObject instance = service.getJSONArray("hosts").getJSONObject(0);
        assertEquals("127.0.0.1", instance.getString("ip"));
        assertEquals(port, instance.getIntValue("port"));

        String greeting = "hello-" + System.nanoTime();
        RunningApplication.publish("jdp.start.greeting=" + greeting);
        RunningApplication.waitUntil(() -> greeting.equals(PropertyConfigure.getProperty("jdp.start.greeting")));
    }
}
