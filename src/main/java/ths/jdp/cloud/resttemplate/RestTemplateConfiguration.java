/*
 * Adds a RestTemplateInterceptor to every RestTemplate bean in the context, but only when
 * NacosUtils.isUseNacos() is true, so calls made through those templates go through the
 * interceptor's address rewriting. It runs when Spring calls setApplicationContext on this
 * component.
 */
package ths.jdp.cloud.resttemplate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import ths.jdp.core.extend.nacos.NacosUtils;

@Component
public class RestTemplateConfiguration implements ApplicationContextAware {

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        if (NacosUtils.isUseNacos()) {
            for (RestTemplate restTemplate : applicationContext.getBeansOfType(RestTemplate.class).values()) {
                if (restTemplate != null) {
                    // Copies the existing interceptors into a new list so they keep running first,
                    // with the Nacos interceptor appended last.
                    List<ClientHttpRequestInterceptor> list = new ArrayList<>(restTemplate.getInterceptors());
                    list.add(new RestTemplateInterceptor());
                    restTemplate.setInterceptors(list);
                }
            }
        }
    }

}
