package ths.jdp.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.arronlong.httpclientutil.HttpClientUtil;
import com.arronlong.httpclientutil.common.HttpConfig;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import ths.jdp.cas.client.filter.CustomAuthenticationFilter;
import ths.jdp.cloud.config.nacos.cas.CasFactory;
import ths.jdp.cloud.config.nacos.http.NacosHttpConfig;
import ths.jdp.cloud.resttemplate.RestTemplateConfiguration;
import ths.jdp.cloud.resttemplate.RestTemplateInterceptor;
import ths.jdp.cloud.service.nacos.NacosConfigBackUpService;
import ths.jdp.cloud.service.nacos.NacosService;
import ths.jdp.core.context.PropertyConfigure;
import ths.jdp.core.context.SpringContextHelper;

/**
 * The calls that the hosting application makes, in the running application, against the Nacos stand-in.
 */
public class HostCallsTest {
    /**
     * The Tomcat port of the shared application, set once before the tests; every URL resolved for
     * jdp-cloud is expected to point at it.
     */
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        port = RunningApplication.start();
    }

    @Test
    public void serviceUrlsGoToTheRegisteredInstance() {
        NacosService nacosService = SpringContextHelper.getBean(NacosService.class);
        assertEquals("http://127.0.0.1:" + port + "/some/path", nacosService.getOneHealthyUrl("http://jdp-cloud/some/path"));
        assertEquals("http://127.0.0.1:" + port + "/jdp-cloud/path",
                nacosService.getOneHealthyUrl("http://jdp-cloud/jdp-cloud/path", "DEFAULT_GROUP"));
        assertEquals("127.0.0.1:" + port, nacosService.getIpAndPort("jdp-cloud"));
    }

    @Test
    public void ipAndResolvableHostUrlsStayAsTheyAre() {
        NacosService nacosService = SpringContextHelper.getBean(NacosService.class);
        // URLs whose host is an IP or resolves, like localhost, come back unchanged, and null
        // gives null.
        assertEquals("http://127.0.0.1:8848/nacos/v1", nacosService.getOneHealthyUrl("http://127.0.0.1:8848/nacos/v1"));
        assertEquals("http://localhost:8848/nacos/v1", nacosService.getOneHealthyUrl("http://localhost:8848/nacos/v1"));
        assertNull(nacosService.getOneHealthyUrl(null));
    }

    @Test
    public void httpClientUtilReachesTheRegisteredInstance() throws Exception {
        HttpConfig config = HttpConfig.custom();
        // In the HttpConfig stub, custom() returns a NacosHttpConfig only after
        // setHttpConfigProxyClassPath named that class, which the application must have done.
        assertTrue(config instanceof NacosHttpConfig);
        // A missing page gets Tomcat's error page. The stub's HttpClientUtil returns error bodies
        // as well, so finding Apache Tomcat shows that the request reached the application's
        // Tomcat.
        assertTrue(HttpClientUtil.get(config.url("http://jdp-cloud/jdp-cloud/no-such-page")).contains("Apache Tomcat"));
    }

    @Test
    public void restTemplateReachesTheRegisteredInstance() {
        RestTemplate restTemplate = SpringContextHelper.getBean(RestTemplate.class);
        // Index 0 is checked because the test expects the routing interceptor to come first.
        assertTrue(restTemplate.getInterceptors().get(0) instanceof RestTemplateInterceptor);
        URI uri = URI.create("http://jdp-cloud/jdp-cloud/no-such-page");
        try {
            restTemplate.getForObject(uri, String.class);
            // Reached only if the request did not end in a client error, which would mean it
            // missed Tomcat's 404.
            fail("Tomcat has no such page");
        } catch (HttpClientErrorException e) {
            assertEquals(404, e.getRawStatusCode());
            assertTrue(e.getResponseBodyAsString().contains("Apache Tomcat"));
        }
        // Resolution applies only to the outgoing request; the URI passed in still names the
        // service.
        assertEquals("the caller's URI keeps the service name", "jdp-cloud", uri.getHost());
    }

    @Test
    public void everyRestTemplateIsRoutedAndNoneIsNeeded() {
        StaticApplicationContext context = new StaticApplicationContext();
        context.registerSingleton("first", RestTemplate.class);
        context.registerSingleton("second", RestTemplate.class);
        // setApplicationContext is expected to add the interceptor to every RestTemplate bean. The
        // call with an empty context checks that having none is not an error.
        new RestTemplateConfiguration().setApplicationContext(context);
        for (RestTemplate restTemplate : context.getBeansOfType(RestTemplate.class).values()) {
            assertTrue(restTemplate.getInterceptors().get(0) instanceof RestTemplateInterceptor);
        }
        new RestTemplateConfiguration().setApplicationContext(new StaticApplicationContext());
    }

    @Test
    public void backUpZipsTheGroupsConfigsAndNeedsItsPath() throws Exception {
        String content = "jdp.backup.marker=" + System.nanoTime();
        RunningApplication.publish(content);
        // Waits until the marker shows in PropertyConfigure, so the published content is in place
        // before the backup runs.
        RunningApplication.waitUntil(() -> content.endsWith("=" + PropertyConfigure.getProperty("jdp.backup.marker")));
        // A fresh directory for each run, so listFiles sees only the zip that this backup writes.
        File dir = new File("target/backup-" + System.nanoTime());
        String path = PropertyConfigure.getProperty("ths.nacs.config.backup.path");
        NacosConfigBackUpService backUpService = SpringContextHelper.getBean(NacosConfigBackUpService.class);
        try {
            // The trailing slash is part of the path value; the original value is put back in
            // finally.
            PropertyConfigure.put("ths.nacs.config.backup.path", dir.getPath() + "/");
            backUpService.backUp();
            File[] files = dir.listFiles();
            assertEquals(1, files.length);
            // Expects the file name nacos_config_export_ plus 14 digits. The zip must hold one
            // entry, group/dataId, whose text is the published content.
            assertTrue(files[0].getName().matches("nacos_config_export_\\d{14}\\.zip"));
            try (ZipFile zip = new ZipFile(files[0])) {
                assertArrayEquals(new Object[]{"DEFAULT_GROUP/jdp-cloud_context"}, Collections.list(zip.entries()).stream().map(Object::toString).toArray());
                assertEquals(content, new Scanner(zip.getInputStream(zip.getEntry("DEFAULT_GROUP/jdp-cloud_context")), "UTF-8").useDelimiter("\\A").next());
            }

            // With the path unset, backUp must throw a RuntimeException carrying the message
            // asserted below.
            PropertyConfigure.put("ths.nacs.config.backup.path", null);
            try {
                backUpService.backUp();
                fail("no backup path");
            } catch (RuntimeException e) {
                assertEquals("请先配置文件备份位置", e.getMessage());
            }
        } finally {
            PropertyConfigure.put("ths.nacs.config.backup.path", path);
        }
    }

    @Test
    public void casChangeDropsTheAssertionAndHandsOnTheUrls() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Puts an assertion under the session key that covertCas should clear.
        // RequestContextHolder exposes the request to it and is reset in finally, so later code
        // sees no request.
        request.getSession().setAttribute("_const_cas_assertion_", "assertion");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        Map<String, String> casMap = new HashMap<>();
        casMap.put("spring.ths.nacos.cas.casServerUrlPrefix", "https://sso.example/cas");
        casMap.put("spring.ths.nacos.cas.casServerLoginUrl", "https://sso.example/cas/login");
        try {
            CasFactory.covertCas(casMap);
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
        // covertCas must have removed the assertion from the current session and passed both URLs
        // to the CustomAuthenticationFilter bean.
        assertNull(request.getSession().getAttribute("_const_cas_assertion_"));
        CustomAuthenticationFilter filter = SpringContextHelper.getBean(CustomAuthenticationFilter.class);
        assertEquals("https://sso.example/cas/login", filter.getCasServerLoginUrl());
        assertEquals("https://sso.example/cas", filter.getCasServerUrlPrefix());
    }
}
