/*
 * Pushes new Elasticsearch settings from a key/value map into the Spring-managed
 * RestHighLevelClientFactory and then has it rebuild its client. Each declared field is matched by
 * the key spring.ths.nacos.es plus the field name and written by reflection, and the client is
 * re-initialised only after every field has been visited.
 */
package ths.jdp.cloud.config.nacos.es;

import java.lang.reflect.Field;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ths.jdp.core.cache.RestHighLevelClientFactory;
import ths.jdp.core.context.SpringContextHelper;

/**
 * @description: es更新配置
 **/
public class EsFactory {
    private static final Logger logger = LoggerFactory.getLogger(EsFactory.class);


    public static void covertEs(Map<String,String> esMap) {
        RestHighLevelClientFactory restHighLevelClientFactory = SpringContextHelper.getBean(RestHighLevelClientFactory.class);
        for (Field field : RestHighLevelClientFactory.class.getDeclaredFields()) {
            try {
                // A field is written only when the map holds its exact prefixed key; the String
                // value is stored unchanged, so the matching field must accept a String.
                if (esMap.containsKey("spring.ths.nacos.es." + field.getName())) {
                    field.setAccessible(true);
                    field.set(restHighLevelClientFactory, esMap.get("spring.ths.nacos.es." + field.getName()));
                    field.setAccessible(false);
                }
            } catch (IllegalAccessException e) {
                //不影响系统工作，只打印日志
                logger.error("EsFactory.covertEs() nacos配置中心改变es配置，重新实例化RestHighLevelClient异常：" + e.getMessage(), e);
            }
        }
        // Runs even if no key matched or a write failed, so the client is rebuilt from whatever
        // the fields now hold.
        restHighLevelClientFactory.initRestHighLevelClient();
    }
}
