/*
 * Helpers built on PropertyConfigure. They read the Nacos on/off flags and gather nacos.* and
 * ths.instance.* keys into metadata. They also load Spring XML files from the classpath with XPath
 * prefixes bound, and replace ${key} placeholders with configured values. Other helpers turn
 * strings into int, long or boolean values and find the default data source bean id of
 * DynamicDataSource in such an XML.
 */
package ths.jdp.core.extend.nacos;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import ths.jdp.core.context.PropertyConfigure;

/**
 * @description: nacos 工具类
 **/
public class NacosUtils {
    private static final String NACOS_PREFIX = "nacos.";
    private static final String INSTANCE_PREFIX = "ths.instance.";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    public static boolean isUseNacos() {
        // Boolean.parseBoolean treats a missing key or any text other than "true", in any case, as
        // false.
        return Boolean.parseBoolean(PropertyConfigure.getProperty("nacos.enabled"));
    }

    public static boolean isUseNacosConfigContext() {
        // Needs both nacos.enabled and the config-context flag set to true.
        return isUseNacos() && Boolean.parseBoolean(PropertyConfigure.getProperty("ths.instance.config.context.enabled"));
    }

    /**
     * nacos.*配置(去掉前缀)与ths.instance.*配置(原样)
     */
    public static Map<String, String> getNacosMetadata() {
        Map<String, String> metadata = new HashMap<String, String>(16);
        for (Map.Entry<String, String> entry : PropertyConfigure.getProperties().entrySet()) {
            if (entry.getKey().startsWith(NACOS_PREFIX)) {
                // For example, "nacos.server-addr" is stored as "server-addr". If a stripped key
                // equals a ths.instance.* key, HashMap iteration order decides which value is
                // kept.
                metadata.put(entry.getKey().substring(NACOS_PREFIX.length()), entry.getValue());
            } else if (entry.getKey().startsWith(INSTANCE_PREFIX)) {
                metadata.put(entry.getKey(), entry.getValue());
            }
        }
        return metadata;
    }

    /**
     * 读取classpath下的spring xml，xpath前缀xmlns为beans，xmlnm为mongo
     */
    public static Document getDocumentByFileName(String fileName) throws DocumentException, IOException {
        Map<String, String> namespaces = new HashMap<String, String>(4);
        namespaces.put("xmlns", "http://www.springframework.org/schema/beans");
        namespaces.put("xmlnm", "http://www.springframework.org/schema/data/mongo");
        DocumentFactory documentFactory = new DocumentFactory();
        // The XPath expressions in getDefaultDataSourceRef depend on the xmlns prefix bound here.
        documentFactory.setXPathNamespaceURIs(namespaces);
        try (InputStream in = NacosUtils.class.getClassLoader().getResourceAsStream(fileName)) {
            // A missing resource is reported as DocumentException, so callers handle one exception
            // type.
            if (in == null) {
                throw new DocumentException("classpath下不存在文件：" + fileName);
            }
            return new SAXReader(documentFactory).read(in);
        }
    }

    /**
     * 替换${key}为系统配置的值
     */
    public static String replacePathValue(String value) {
        // "[^}]+" needs at least one character, so "${}" is left as it is.
        Matcher matcher = PLACEHOLDER.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String property = PropertyConfigure.getProperty(matcher.group(1));
            matcher.appendReplacement(sb, Matcher.quoteReplacement(property == null ? matcher.group() : property));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * 字符串转为属性类型的值
     */
    public static Object setTypeValue(Class<?> type, String value) {
        if (type == int.class || type == Integer.class) {
            // Whitespace is trimmed first; text that is not a number throws NumberFormatException.
            return Integer.valueOf(value.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            // Boolean.valueOf gives false for anything other than "true", in any case.
            return Boolean.valueOf(value.trim());
        }
        // Any other target type gets the string unchanged and untrimmed.
        return value;
    }

    /**
     * DynamicDataSource的默认数据源bean id
     */
    public static String getDefaultDataSourceRef(Document document) {
        // Finds the defaultTargetDataSource property of the DynamicDataSource bean; without a
        // match the element is null and the next line throws a NullPointerException.
        Element element = (Element) document.selectSingleNode("/xmlns:beans/xmlns:bean[@class='ths.jdp.core.datasource.DynamicDataSource']"
                + "/xmlns:property[@name='defaultTargetDataSource']");
        return element.attributeValue("ref");
    }
}
