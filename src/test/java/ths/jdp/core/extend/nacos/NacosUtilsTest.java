/*
 * Checks the NacosUtils helpers against the test configuration. Covered are placeholder
 * replacement in paths, conversion of strings to field types, the metadata map and the XML
 * documents with their namespace prefixes.
 */
package ths.jdp.core.extend.nacos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.dom4j.Document;
import org.junit.Test;

public class NacosUtilsTest {

    @Test
    public void replacesKnownPlaceholdersAndKeepsTheRest() {
        assertEquals("http://127.0.0.1:8848/nacos/${no.such.key}",
                NacosUtils.replacePathValue("http://${nacos.server-addr}${nacos.context-path}/${no.such.key}"));
    }

    @Test
    public void convertsStringsToFieldTypes() {
        // Boxed results are compared, so int must give Integer 42 and long must give Long 42L.
        assertEquals(42, NacosUtils.setTypeValue(int.class, "42"));
        assertEquals(42L, NacosUtils.setTypeValue(long.class, "42"));
        assertEquals(true, NacosUtils.setTypeValue(boolean.class, "true"));
        assertEquals("42", NacosUtils.setTypeValue(String.class, "42"));
    }

    @Test
    public void metadataDropsTheNacosPrefixAndKeepsInstanceKeys() {
        // Keys lose the nacos. prefix and instance keys such as ths.instance.config.group.name
        // stay whole, while spring.ths.nacos. settings are left out.
        Map<String, String> metadata = NacosUtils.getNacosMetadata();
        assertEquals("127.0.0.1:8848", metadata.get("server-addr"));
        assertEquals("/nacos", metadata.get("context-path"));
        assertEquals("DEFAULT_GROUP", metadata.get("ths.instance.config.group.name"));
        assertFalse(metadata.containsKey("nacos.server-addr"));
        assertFalse(metadata.containsKey("spring.ths.nacos.redis.host"));
    }

    @Test
    public void xpathPrefixesSelectBeansAndMongoElements() throws Exception {
        Document datasource = NacosUtils.getDocumentByFileName("datasource.xml");
        assertEquals("c3p0DataSource", NacosUtils.getDefaultDataSourceRef(datasource));
        // The prefix xmlns selects Spring beans elements and xmlnm selects the Mongo namespace
        // elements.
        assertNotNull(NacosUtils.getDocumentByFileName("spring-mongodb.xml")
                .selectSingleNode("/xmlns:beans/xmlnm:mongo-client/xmlnm:client-options"));
    }
}
