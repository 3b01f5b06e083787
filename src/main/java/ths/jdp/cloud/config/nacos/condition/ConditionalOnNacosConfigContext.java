/*
 * Spring condition, used on CoverPropertyConfigure, that matches only when
 * NacosUtils.isUseNacosConfigContext() is true, whatever the context or metadata.
 */
package ths.jdp.cloud.config.nacos.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

import ths.jdp.core.extend.nacos.NacosUtils;

public class ConditionalOnNacosConfigContext implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return NacosUtils.isUseNacosConfigContext();

    }
}
