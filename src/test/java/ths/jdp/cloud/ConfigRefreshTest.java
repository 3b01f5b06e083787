package ths.jdp.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import brave.Tracing;

import com.alibaba.csp.sentinel.heartbeat.HeartbeatSenderProvider;
import com.alibaba.csp.sentinel.transport.endpoint.Endpoint;
import com.alibaba.csp.sentinel.transport.heartbeat.SimpleHttpHeartbeatSender;
import com.alibaba.druid.pool.DruidDataSource;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpHost;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoClientFactoryBean;

import ths.jdp.core.cache.RestHighLevelClientFactory;
import ths.jdp.core.cache.ThsMongoManager;
import ths.jdp.core.context.SpringContextHelper;
import ths.jdp.core.datasource.DynamicDataSource;

/**
 * Each factory's job, started by a config published to the Nacos stand-in while the application runs.
 */
public class ConfigRefreshTest {

    /**
     * Every test class calls start first; it returns the existing port at once if another class
     * already started the application.
     */
    @BeforeClass
    public static void start() throws Exception {
        RunningApplication.start();
    }

    @Test
    public void datasourceChangeRebuildsBothPoolsOnTheNewDatabases() throws Exception {
        DynamicDataSource multiDataSource = (DynamicDataSource) SpringContextHelper.getBean("multiDataSource");
        // Kept so the end of the test can check that the replaced Druid pool was closed and not
        // just dropped from the map.
        DruidDataSource oldDruid = (DruidDataSource) multiDataSource.getDynamicTargetDataSources().get("druidDataSource");
        RunningApplication.publish("spring.ths.nacos.datasource.c3p0.url=jdbc:h2:mem:jdp_c3p0_changed;DB_CLOSE_DELAY=-1\n"
                + "spring.ths.nacos.datasource.druid.url=jdbc:h2:mem:jdp_druid_changed;DB_CLOSE_DELAY=-1");
        // The test expects the routing datasource's default connection to come from the c3p0 pool.
        // The prefix check ignores anything H2 appends to the URL.
        RunningApplication.waitUntil(() -> {
            try (Connection connection = multiDataSource.getConnection()) {
                return connection.getMetaData().getURL().startsWith("jdbc:h2:mem:jdp_c3p0_changed");
            } catch (SQLException | RuntimeException e) {
                return false; // the old pool closes while it is replaced
            }
        });
        // Read from the map again, since the entry now holds the rebuilt Druid pool and not
        // oldDruid.
        DruidDataSource druid = (DruidDataSource) multiDataSource.getDynamicTargetDataSources().get("druidDataSource");
        try (Connection connection = druid.getConnection()) {
            assertTrue(connection.getMetaData().getURL().startsWith("jdbc:h2:mem:jdp_druid_changed"));
        }
        assertTrue(oldDruid.isClosed());
    }

    @Test
    public void esHostsChangeGivesANewClient() throws Exception {
        RestHighLevelClientFactory factory = SpringContextHelper.getBean(RestHighLevelClientFactory.class);
        RunningApplication.publish("spring.ths.nacos.es.hosts=127.0.0.1:9201,localhost:9202");
        // Two hosts were published, so a node count of 2 shows the client was replaced. The second
        // node, localhost:9202, must carry the http scheme, which the published value did not
        // name.
        RunningApplication.waitUntil(() -> factory.getRestHighLevelClient().getLowLevelClient().getNodes().size() == 2);
        assertEquals(new HttpHost("localhost", 9202, "http"), factory.getRestHighLevelClient().getLowLevelClient().getNodes().get(1).getHost());
    }

    @Test
    public void mongoChangeGivesNewClientAndTemplate() throws Exception {
        RunningApplication.publish("spring.ths.nacos.mongo.host=localhost\nspring.ths.nacos.mongo.port=27018\n"
                + "spring.ths.nacos.mongo.dbname=jdp_changed\nspring.ths.nacos.mongo.connect-timeout=2500");
        // The null check keeps the poll from throwing while no template is set.
        RunningApplication.waitUntil(() -> ThsMongoManager.getMongoTemplate() != null
                && "jdp_changed".equals(ThsMongoManager.getMongoTemplate().getDb().getName()));
        // The client of the factory bean is read to confirm that host localhost, port 27018 and
        // the 2500 ms connect timeout all reached it.
        MongoClient client = (MongoClient) SpringContextHelper.getBean(MongoClientFactoryBean.class).getObject();
        assertEquals(new ServerAddress("localhost", 27018), client.getAllAddress().get(0));
        assertEquals(2500, client.getMongoClientOptions().getConnectTimeout());
    }

    @Test
    public void zipkinUrlChangeSendsSpansThere() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS pick a free port. The handler records each span body, gunzipping it
        // when Content-Encoding is gzip, and answers 202 with no body (length -1).
        HttpServer zipkin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        zipkin.createContext("/api/v2/spans", exchange -> {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            // The \A delimiter makes Scanner return the whole body as one token.
            received.add(new Scanner(body, "UTF-8").useDelimiter("\\A").next());
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        zipkin.start();
        try {
            RunningApplication.publish("spring.ths.nacos.zipkin.url=http://127.0.0.1:" + zipkin.getAddress().getPort() + "/api/v2/spans");
            // Waits for a Tracing instance, then starts and finishes one span so that the sender
            // has something to report to the new URL.
            RunningApplication.waitUntil(() -> Tracing.current() != null);
            Tracing.currentTracer().newTrace().name("refresh").start().finish();
            // Passes as soon as any received batch names the service jdp-cloud.
            RunningApplication.waitUntil(() -> received.stream().anyMatch(spans -> spans.contains("\"serviceName\":\"jdp-cloud\"")));
        } finally {
            zipkin.stop(0);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sentinelDashboardChangeReachesTheHeartbeatSender() throws Exception {
        // addressList is a private field of Sentinel's SimpleHttpHeartbeatSender, so it is read by
        // reflection from the sender that HeartbeatSenderProvider returns.
        Field addressList = SimpleHttpHeartbeatSender.class.getDeclaredField("addressList");
        addressList.setAccessible(true);
        RunningApplication.publish("csp.sentinel.dashboard.server=127.0.0.1:18080");
        RunningApplication.waitUntil(() -> {
            List<Endpoint> endpoints = (List<Endpoint>) addressList.get(HeartbeatSenderProvider.getHeartbeatSender());
            return endpoints.size() == 1 && endpoints.get(0).getPort() == 18080 && "127.0.0.1".equals(endpoints.get(0).getHost());
        });
    }
}
