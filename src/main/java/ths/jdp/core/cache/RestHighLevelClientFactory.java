/*
 * Spring component that builds the Elasticsearch RestHighLevelClient from the
 * spring.ths.nacos.es.hosts property after injection and hands it out through a getter.
 */
package ths.jdp.core.cache;

import java.io.IOException;

import javax.annotation.PostConstruct;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @description: es客户端，hosts格式 host:port,host:port
 **/
@Component
public class RestHighLevelClientFactory {
    private static final Logger logger = LoggerFactory.getLogger(RestHighLevelClientFactory.class);

    @Value("${spring.ths.nacos.es.hosts}")
    private String hosts;

    private RestHighLevelClient restHighLevelClient;

    @PostConstruct
    public void initRestHighLevelClient() {
        // Lets a repeat call rebuild the client; a close failure is only logged, and a new client
        // is built anyway.
        if (restHighLevelClient != null) {
            try {
                restHighLevelClient.close();
            } catch (IOException e) {
                logger.warn("RestHighLevelClientFactory 关闭RestHighLevelClient异常：" + e.getMessage(), e);
            }
        }
        String[] hostArray = hosts.split(",");
        HttpHost[] httpHosts = new HttpHost[hostArray.length];
        for (int i = 0; i < hostArray.length; i++) {
            String host = hostArray[i].trim();
            // Splits at the last colon, so "es1:9200, es2:9201" gives hosts es1 and es2 with ports
            // 9200 and 9201. An entry with no colon makes substring(0, -1) throw.
            httpHosts[i] = new HttpHost(host.substring(0, host.lastIndexOf(":")),
                    Integer.parseInt(host.substring(host.lastIndexOf(":") + 1)), "http");
        }
        restHighLevelClient = new RestHighLevelClient(RestClient.builder(httpHosts));
    }

    public RestHighLevelClient getRestHighLevelClient() {
        return restHighLevelClient;
    }
}
