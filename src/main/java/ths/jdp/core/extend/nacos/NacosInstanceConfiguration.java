/*
 * Spring configuration that defines the Nacos Instance bean used for registration. The bean takes
 * an optional IP from config.properties and metadata limited to ths.instance.* keys.
 */
package ths.jdp.core.extend.nacos;

import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.util.StringUtils;

import ths.jdp.core.context.PropertyConfigure;

/**
 * @description: 注册到nacos的实例，端口与服务名由NacosDiscoveryAutoConfiguration补全；
 * config.properties同时放入Environment，供@NacosProperties的${nacos.*}解析
 **/
@Configuration
@PropertySource("classpath:config.properties")
public class NacosInstanceConfiguration {

    @Bean(name = "nacosInstanceProperties")
    public Instance nacosInstanceProperties() {
        Instance instance = new Instance();
        String ip = PropertyConfigure.getProperty("nacos.instance.ip");
        // Without nacos.instance.ip, the instance IP stays unset.
        if (!StringUtils.isEmpty(ip)) {
            instance.setIp(ip);
        }
        Map<String, String> metadata = new HashMap<String, String>(16);
        for (Map.Entry<String, String> entry : NacosUtils.getNacosMetadata().entrySet()) {
            // getNacosMetadata strips the nacos. prefix, so "nacos.ths.instance.zone" also lands
            // here as "ths.instance.zone", while plain nacos.* keys such as "nacos.server-addr"
            // become "server-addr" and are dropped.
            if (entry.getKey().startsWith("ths.instance.")) {
                metadata.put(entry.getKey(), entry.getValue());
            }
        }
        instance.setMetadata(metadata);
        return instance;
    }
}
