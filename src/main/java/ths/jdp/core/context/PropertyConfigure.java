/*
 * Loads config.properties from the classpath once, when the class is first used, into a static
 * map. The map then serves single lookups, runtime overrides through put, and copies of the whole
 * set.
 */
package ths.jdp.core.context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 系统配置，启动时从classpath:config.properties加载一次
 **/
public class PropertyConfigure {
    private static final Logger logger = LoggerFactory.getLogger(PropertyConfigure.class);
    private static final String CONFIG_FILE = "config.properties";
    /**
     * Edited in place by put, so overrides are seen by every later getProperty and getProperties
     * call.
     */
    private static final Map<String, String> properties = new HashMap<String, String>(64);

    static {
        Properties fileProperties = new Properties();
        try (InputStream in = PropertyConfigure.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            // A missing file is not an error; the map just starts empty.
            if (in != null) {
                fileProperties.load(in);
            }
        } catch (IOException e) {
            logger.error("PropertyConfigure 加载" + CONFIG_FILE + "异常：" + e.getMessage(), e);
        }
        for (String key : fileProperties.stringPropertyNames()) {
            properties.put(key, fileProperties.getProperty(key));
        }
    }

    public static String getProperty(String key) {
        // Returns null for keys that are neither in the file nor put later.
        return properties.get(key);
    }

    public static void put(String key, String value) {
        properties.put(key, value);
    }

    /**
     * 所有配置的副本
     */
    public static Map<String, String> getProperties() {
        // Changes to the returned map do not reach the shared configuration.
        return new HashMap<String, String>(properties);
    }
}
