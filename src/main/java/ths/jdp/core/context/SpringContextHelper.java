/*
 * Spring component that keeps the ApplicationContext in a static field when Spring hands it over,
 * so static code anywhere can look up beans by name or type.
 */
package ths.jdp.core.context;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * @description: 持有spring上下文，供静态方法获取bean
 **/
@Component
public class SpringContextHelper implements ApplicationContextAware {
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        // Until Spring calls this, both getBean methods fail with a NullPointerException.
        applicationContext = context;
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }
}
