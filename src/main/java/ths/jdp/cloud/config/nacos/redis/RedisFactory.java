/*
 * Refreshes the Spring JedisConnectionFactory from spring-cache-redis.xml. coverRedis loads the
 * document and setRedisBeanDefinition finds the JedisConnectionFactory bean in it. If that bean
 * has a sentinelConfig property, sentinel settings are read from PropertyConfigure. Otherwise each
 * name/value property of the XML bean is copied onto the live factory. In both cases the factory
 * is re-initialised last, and any failure is logged and rethrown as a RuntimeException.
 */
package ths.jdp.cloud.config.nacos.redis;

import java.lang.reflect.Field;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import redis.clients.jedis.JedisShardInfo;

import ths.jdp.core.context.PropertyConfigure;
import ths.jdp.core.context.SpringContextHelper;
import ths.jdp.core.extend.nacos.NacosUtils;

/**
 * @description: nacos 重新设置redis
 **/
public class RedisFactory {
    private static final Logger logger = LoggerFactory.getLogger(RedisFactory.class);
    /**
     * Bean id looked up in the Spring context and cast to JedisConnectionFactory.
     */
    private static final String REDIS_CONTEXT_BEAN_ID = "cacheManagerFactory";

    public static void coverRedis() {
        try {
            Document document = NacosUtils.getDocumentByFileName("spring-cache-redis.xml");
            setRedisBeanDefinition(document);
        } catch (Exception e) {
            // Only the message is logged here; the rethrow keeps the cause so callers see the full
            // failure.
            logger.error("RedisFactory.coverRedis() 动态刷新redis异常：" + e.getMessage());
            throw new RuntimeException("RedisFactory.coverRedis() 动态刷新redis异常：" + e.getMessage(), e);
        }
    }

    private static void setRedisBeanDefinition(Document document) throws NoSuchFieldException, IllegalAccessException {
        JedisConnectionFactory jedisConnectionFactory = (JedisConnectionFactory) SpringContextHelper.getBean(REDIS_CONTEXT_BEAN_ID);
        String targetBeanNode = "/xmlns:beans/xmlns:bean[@class='org.springframework.data.redis.connection.jedis.JedisConnectionFactory']";
        Element element = (Element) document.selectSingleNode(targetBeanNode);
        // Without such a bean in the XML nothing is changed, but the factory is still
        // re-initialised below.
        if (element != null) {
            boolean isSentinel = false;
            for (Object obj : element.content()) {
                if (obj instanceof Element) {
                    Element contentElement = (Element) obj;
                    // Any child whose name is sentinelConfig selects sentinel mode; its content is
                    // never read.
                    if (contentElement.attribute("name") != null && "sentinelConfig".equals(contentElement.attribute("name").getValue())) {
                        isSentinel = true;
                        break;
                    }
                }
            }
            // 哨兵模式
            if (isSentinel) {
                updateRedisSentinelFactory(jedisConnectionFactory);
            } else {
                updateRedisFactory(element, jedisConnectionFactory);
            }
        }
        // Runs after either path so the factory picks up the fields just changed.
        jedisConnectionFactory.afterPropertiesSet();
    }

    /**
     * 升级JedisConnectionFactory哨兵模式
     */
    private static void updateRedisSentinelFactory(JedisConnectionFactory jedisConnectionFactory) throws NoSuchFieldException, IllegalAccessException {
        RedisSentinelConfiguration redisSentinelConfiguration = new RedisSentinelConfiguration();
        // 设置JedisConnectionFactory参数
        jedisConnectionFactory.getShardInfo().setPassword(StringUtils.defaultIfEmpty(PropertyConfigure.getProperty("spring.ths.nacos.redis.sentinel.password"), null));
        String database = PropertyConfigure.getProperty("spring.ths.nacos.redis.sentinel.database");
        // The database index stays unchanged when the property is blank.
        if (StringUtils.isNotBlank(database)) {
            jedisConnectionFactory.setDatabase(Integer.parseInt(database));
        }
        //修改JedisConnectionFactory.sentinelConfig哨兵模式
        Field sentinelConfigField = jedisConnectionFactory.getClass().getDeclaredField("sentinelConfig");
        sentinelConfigField.setAccessible(true);
        // 设置哨兵主服务器名称
        redisSentinelConfiguration.master(String.valueOf(PropertyConfigure.getProperty("spring.ths.nacos.redis.sentinel.master.name")));
        // 设置哨兵节点集合
        String sentinelNodes = String.valueOf(PropertyConfigure.getProperty("spring.ths.nacos.redis.sentinel.nodes"));
        if (StringUtils.isNotBlank(sentinelNodes)) {
            // Nodes are comma separated and split at the last colon, e.g. hostA:26379,hostB:26380
            // gives RedisNode(hostA, 26379) and RedisNode(hostB, 26380).
            String[] sentinelList = sentinelNodes.split(",");
            for (String sentinelIpPort : sentinelList) {
                String host = sentinelIpPort.substring(0, sentinelIpPort.lastIndexOf(":"));
                int port = Integer.parseInt(sentinelIpPort.substring(sentinelIpPort.lastIndexOf(":") + 1));
                RedisNode redisNode = new RedisNode(host, port);
                redisSentinelConfiguration.addSentinel(redisNode);
            }
        }
        // The new configuration takes effect when the caller runs afterPropertiesSet.
        sentinelConfigField.set(jedisConnectionFactory, redisSentinelConfiguration);
    }

    /**
     * 升级JedisConnectionFactory单一模式
     */
    private static void updateRedisFactory(Element element, JedisConnectionFactory jedisConnectionFactory) throws IllegalAccessException, NoSuchFieldException {
        for (Object obj : element.content()) {
            if (obj instanceof Element) {
                Element contentElement = (Element) obj;
                // Only children with both a name and a value attribute are applied, and only when
                // neither is blank after replacePathValue.
                if (contentElement.attribute("name") != null && contentElement.attribute("value") != null) {
                    String propertyName = contentElement.attribute("name").getValue();
                    String propertyValue = NacosUtils.replacePathValue(contentElement.attribute("value").getValue());
                    if (StringUtils.isNotBlank(propertyName) && StringUtils.isNotBlank(propertyValue)) {
                        //修改JedisConnectionFactory值
                        if ("database".equals(propertyName)) {
                            // database goes through the setter, so it needs no matching field.
                            jedisConnectionFactory.setDatabase(Integer.parseInt(propertyValue));
                            continue;
                        }
                        // Other names must match a field declared on the factory's own class; an
                        // unknown name throws NoSuchFieldException, aborting the refresh while
                        // keeping the fields already written.
                        Field field = jedisConnectionFactory.getClass().getDeclaredField(propertyName);
                        field.setAccessible(true);
                        field.set(jedisConnectionFactory, NacosUtils.setTypeValue(field.getType(), propertyValue));
                    }
                }
            }
        }
        // Shard info is rebuilt from the updated host, port and timeout so connections use them;
        // an empty password becomes null.
        JedisShardInfo jedisShardInfo = new JedisShardInfo(jedisConnectionFactory.getHostName(), jedisConnectionFactory.getPort(), jedisConnectionFactory.getTimeout());
        jedisShardInfo.setPassword(StringUtils.defaultIfEmpty(jedisConnectionFactory.getPassword(), null));
        jedisConnectionFactory.setShardInfo(jedisShardInfo);
    }
}
