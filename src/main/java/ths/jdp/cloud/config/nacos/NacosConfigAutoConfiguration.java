package ths.jdp.cloud.config.nacos;

import com.alibaba.nacos.api.annotation.NacosProperties;
import com.alibaba.nacos.spring.context.annotation.config.EnableNacosConfig;

import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

import ths.jdp.cloud.config.nacos.condition.ConditionalOnNacos;

/**
 * @Description 通过自定义注解配置nacos config
 */
@Configuration
@Conditional({ConditionalOnNacos.class})
@EnableNacosConfig(globalProperties = @NacosProperties)
public class NacosConfigAutoConfiguration {
}
