/*
 * Rewrites each outgoing RestTemplate request so its URI points at the address returned by
 * NacosService.getOneHealthyUrl, then continues the chain with the same body. The NacosService
 * bean is fetched through SpringContextHelper on every call, because instances are created with
 * new rather than by Spring.
 */
package ths.jdp.cloud.resttemplate;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;

import ths.jdp.cloud.service.nacos.NacosService;
import ths.jdp.core.context.SpringContextHelper;

public class RestTemplateInterceptor implements ClientHttpRequestInterceptor {

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        URI originalUri = request.getURI();
        NacosService nacosService = SpringContextHelper.getBean(NacosService.class);
        URI realUrl = URI.create(nacosService.getOneHealthyUrl(originalUri.toString()));

        if (!originalUri.toString().equals(realUrl.toString())) {
            // 以真实地址发送请求，不修改调用方的uri
            request = new HttpRequestWrapper(request) {
                @Override
                public URI getURI() {
                    return realUrl;
                }
            };
        }
        return execution.execute(request, body);
    }

}
