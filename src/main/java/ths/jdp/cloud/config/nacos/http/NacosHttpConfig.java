/*
 * Swaps each URL given to the HTTP client config for one returned by the nacosService bean's
 * getOneHealthyUrl before the base config stores it.
 */
package ths.jdp.cloud.config.nacos.http;

import com.arronlong.httpclientutil.common.HttpConfig;

import ths.jdp.cloud.service.nacos.NacosService;
import ths.jdp.core.context.SpringContextHelper;

/**
 * @description: nacos 重写httpConfig
 **/
public class NacosHttpConfig extends HttpConfig {

    @Override
    public HttpConfig url(String url) {
        NacosService nacosService =
                (NacosService) SpringContextHelper.getBean("nacosService");
        url = nacosService.getOneHealthyUrl(url);
        return super.url(url);
    }
}
