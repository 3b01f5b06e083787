/*
 * Re-reads spring-mongodb.xml and rebuilds the MongoDB connection from it. Host and port come from
 * the mongo-client element, and each client-options attribute is turned to camelCase and written
 * into the matching field of a MongoClientOptions.Builder. The factory bean is then
 * re-initialised, and a second client plus MongoTemplate for the db-factory database is stored in
 * ThsMongoManager. Any exception ends the refresh and is only logged, so callers never see it.
 */
package ths.jdp.cloud.config.nacos.mongo;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ServerAddress;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoClientFactoryBean;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;

import ths.jdp.core.cache.ThsMongoManager;
import ths.jdp.core.context.SpringContextHelper;
import ths.jdp.core.extend.nacos.NacosUtils;

/**
 * @description: mongo重新配置
 **/
public class MongoFactory {
    private static final Logger logger = LoggerFactory.getLogger(MongoFactory.class);
    /**
     * Matches a hyphen followed by one word character, capturing that character so lineToHump can
     * upper-case it.
     */
    private static Pattern linePattern = Pattern.compile("-(\\w)");

    public static void convert() {
        //mongo
        try {
            Document document = NacosUtils.getDocumentByFileName("spring-mongodb.xml");
            String targetMongoClient = "/xmlns:beans/xmlnm:mongo-client";
            String targetMongoClientOptions = "/xmlns:beans/xmlnm:mongo-client/xmlnm:client-options";
            //解析host、port
            Element mongoClientElement = (Element) document.selectSingleNode(targetMongoClient);
            Element mongoClientOptionsElement = (Element) document.selectSingleNode(targetMongoClientOptions);
            String host = NacosUtils.replacePathValue(mongoClientElement.attribute("host").getValue());
            // A non-numeric port makes Integer.valueOf throw NumberFormatException, which ends the
            // whole refresh in the catch below.
            int port = Integer.valueOf(NacosUtils.replacePathValue(mongoClientElement.attribute("port").getValue()));
            //mongoClientOptions
            MongoClientOptions.Builder builder = MongoClientOptions.builder();
            //MongoClientFactoryBean
            MongoClientFactoryBean mongoClientFactoryBean = SpringContextHelper.getBean(MongoClientFactoryBean.class);
            // Host and port are set on the bean before the options are parsed, so a later failure
            // leaves them set but the bean not re-initialised.
            mongoClientFactoryBean.setHost(host);
            mongoClientFactoryBean.setPort(port);
            //创建mongoClientOptions
            for (Object obj : mongoClientOptionsElement.attributes()) {
                if (obj instanceof Attribute) {
                    Attribute attribute = (Attribute) obj;
                    String name = lineToHump(attribute.getName());
                    String value = NacosUtils.replacePathValue(attribute.getValue());
                    //设置值
                    Field field = builder.getClass().getDeclaredField(name);
                    field.setAccessible(true);
                    //转化类型
                    field.set(builder, NacosUtils.setTypeValue(field.getType(), value));
                    //内存中直接修改，每次调用默认设置false
                    field.setAccessible(false);
                }
            }
            //设置mongoClientOptions
            mongoClientFactoryBean.setMongoClientOptions(builder.build());
            // Rebuilds the bean's client from the new host, port and options.
            mongoClientFactoryBean.afterPropertiesSet();

            //mongoTemplate
            String targetMongoDb = "/xmlns:beans/xmlnm:db-factory";
            Element mongoDbElement = (Element) document.selectSingleNode(targetMongoDb);
            String dbName = NacosUtils.replacePathValue(mongoDbElement.attribute("dbname").getValue());
            ServerAddress serverAddress = new ServerAddress(host, port);
            // This client is separate from the one held by the factory bean, though both use the
            // same host, port and options.
            MongoClient mongoClient = new MongoClient(serverAddress, builder.build());
            MongoTemplate mongoTemplate = new MongoTemplate(new SimpleMongoDbFactory(mongoClient, dbName));
            // Code that takes the template from ThsMongoManager after this point works on the new
            // client and database.
            ThsMongoManager.setMongoTemplate(mongoTemplate);
        } catch (Exception e) {
            //不影响系统工作，只打印日志
            logger.error("MongoFactory.convert() nacos配置中心修改mongo配置，动态刷新MongoClientFactoryBean异常：" + e.getMessage(), e);
        }
    }


    /**
     * Lower-cases the name first, then replaces each hyphen and the letter after it with that
     * letter in upper case, e.g. Connect-Timeout becomes connect-timeout and then connectTimeout.
     */
    private static String lineToHump(String lineStr) {
        lineStr = lineStr.toLowerCase();
        StringBuffer sb = new StringBuffer();
        Matcher m = linePattern.matcher(lineStr);
        while (m.find()) {
            m.appendReplacement(sb, m.group(1).toUpperCase());
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
