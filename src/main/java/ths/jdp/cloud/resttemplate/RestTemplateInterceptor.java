package ths.jdp.cloud.resttemplate;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

import ths.jdp.cloud.service.nacos.NacosService;
import ths.jdp.core.context.SpringContextHelper;

public class RestTemplateInterceptor implements ClientHttpRequestInterceptor {

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        URI originalUri = request.getURI();
        NacosService nacosService = SpringContextHelper.getBean(NacosService.class);
        URI realUrl = URI.create(nacosService.getOneHealthyUrl(originalUri.toString()));

        if (!originalUri.toString().equals(realUrl.toString())) {
            try {
                Field[] fields = URI.class.getDeclaredFields();
                for (Field field : fields) {
                    field.setAccessible(true);
                    if ("host".equals(field.getName())) {// 更新uri的host
                        field.set(originalUri, realUrl.getHost());
                    } else if ("port".equals(field.getName())) {// 更新uri的port
                        field.set(originalUri, realUrl.getPort());
                    } else if ("schemeSpecificPart".equals(field.getName())) {
                        field.set(originalUri, realUrl.getSchemeSpecificPart());
                    } else if ("string".equals(field.getName())) {
                        field.set(originalUri, realUrl.toString());
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return execution.execute(request, body);
    }

}
