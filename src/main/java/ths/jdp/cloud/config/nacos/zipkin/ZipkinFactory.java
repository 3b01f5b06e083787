/*
 * Rebuilds Zipkin tracing when the configuration map carries a new collector URL. The old Tracing
 * and the span handler kept in the static field are closed first. A new URLConnection-based async
 * handler is then created, and a new Tracing is built, named after the nacosInstanceProperties
 * bean's service name. Brave makes this new Tracing the one Tracing.current() returns.
 */
package ths.jdp.cloud.config.nacos.zipkin;

import brave.Tracing;

import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ths.jdp.core.context.SpringContextHelper;
import zipkin2.reporter.brave.AsyncZipkinSpanHandler;
import zipkin2.reporter.urlconnection.URLConnectionSender;

/**
 * @description: zipkin 配置刷新
 **/
public class ZipkinFactory {
    private static final Logger logger = LoggerFactory.getLogger(ZipkinFactory.class);
    /**
     * Shared across calls so the next convert can close it; guarded by the synchronized convert.
     */
    private static AsyncZipkinSpanHandler spanHandler;

    public static synchronized void convert(Map<String, String> zipkinMap) {
        // Maps without this key leave tracing unchanged.
        if (zipkinMap.containsKey("spring.ths.nacos.zipkin.url")) {
            //关闭当前Tracing与上报器
            Tracing current = Tracing.current();
            if (current != null) {
                current.close();
            }
            if (spanHandler != null) {
                spanHandler.close();
            }
            // Read from the Spring context, so convert needs SpringContextHelper to hold the
            // context already.
            Instance nacosInstanceProperties = (Instance) SpringContextHelper.getBean("nacosInstanceProperties");
            spanHandler = AsyncZipkinSpanHandler.create(URLConnectionSender.create(zipkinMap.get("spring.ths.nacos.zipkin.url")));
            // The built instance is not stored; later calls reach it through Tracing.current().
            Tracing.newBuilder()
                    .localServiceName(nacosInstanceProperties.getServiceName())
                    .addSpanHandler(spanHandler)
                    .build();
            logger.info("ZipkinFactory.convert() zipkin地址改为：" + zipkinMap.get("spring.ths.nacos.zipkin.url"));
        }
    }
}
