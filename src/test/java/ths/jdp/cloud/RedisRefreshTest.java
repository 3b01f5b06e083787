/*
 * Starts real redis-server processes on free ports and publishes Redis settings. It checks,
 * through the connection of cacheManagerFactory, which server the application now reaches. Methods
 * run in name order, so the standalone test comes before the sentinel one. The sentinel test
 * copies a sentinel spring-cache-redis.xml into the classpath root and deletes the copy
 * afterwards. Every process started is kept in servers and destroyed after the class.
 */
package ths.jdp.cloud;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import ths.jdp.core.context.SpringContextHelper;

/**
 * RedisFactory against Debian's redis-server, standalone first, then under a sentinel (which stays set).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RedisRefreshTest {
    private static final List<Process> servers = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        RunningApplication.start();
    }

    @AfterClass
    public static void stopServers() {
        servers.forEach(Process::destroy);
    }

    @Test
    public void standaloneRedisMovesToTheNewPort() throws Exception {
        int port = redisServer();
        RunningApplication.publish("spring.ths.nacos.redis.port=" + port);
        // tcp_port from INFO server names the server that answers, and -1 means none answers, so
        // the wait ends only on the new port.
        RunningApplication.waitUntil(() -> tcpPortOfConnection() == port);
        // This server requires a password, so reaching it shows the published password was applied
        // along with the port.
        int secured = redisServer("--requirepass", "secret");
        RunningApplication.publish("spring.ths.nacos.redis.port=" + secured + "\nspring.ths.nacos.redis.password=secret");
        RunningApplication.waitUntil(() -> tcpPortOfConnection() == secured);
    }

    @Test
    public void thenSentinelRedisFollowsTheMaster() throws Exception {
        int plain = redisServer();
        int master = redisServer("--requirepass", "secret");
        int sentinel = RunningApplication.freePort();
        File conf = new File("target/sentinel-" + sentinel + ".conf");
        // One sentinel monitors two masters: plain without a password and mymaster with auth-pass
        // secret. A quorum of 1 lets this single sentinel decide alone.
        Files.write(conf.toPath(), ("bind 127.0.0.1\nport " + sentinel + "\nsentinel monitor plain 127.0.0.1 " + plain + " 1\n"
                + "sentinel monitor mymaster 127.0.0.1 " + master + " 1\nsentinel auth-pass mymaster secret\n").getBytes(StandardCharsets.UTF_8));
        startAndWait(sentinel, conf.getPath(), "--sentinel");
        // Overwrites spring-cache-redis.xml in the classpath root with the sentinel variant from
        // the test resources; the copy is deleted in finally.
        File sentinelXml = new File(RedisRefreshTest.class.getResource("/").toURI().getPath(), "spring-cache-redis.xml");
        Files.copy(RedisRefreshTest.class.getResourceAsStream("/sentinel/spring-cache-redis.xml"), sentinelXml.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            // no password and no database: the master's own
            RunningApplication.publish("spring.ths.nacos.redis.sentinel.master.name=plain\nspring.ths.nacos.redis.sentinel.nodes=127.0.0.1:" + sentinel);
            // The sentinel reports the address of the monitored master, so reaching plain's port
            // shows that the master name and nodes were used.
            RunningApplication.waitUntil(() -> tcpPortOfConnection() == plain);
            RunningApplication.publish("spring.ths.nacos.redis.sentinel.master.name=mymaster\nspring.ths.nacos.redis.sentinel.nodes=127.0.0.1:" + sentinel
                    + "\nspring.ths.nacos.redis.sentinel.password=secret\nspring.ths.nacos.redis.sentinel.database=1");
            // Only mymaster needs the password, so reaching its port shows that the sentinel
            // password and database settings were applied.
            RunningApplication.waitUntil(() -> tcpPortOfConnection() == master);
        } finally {
            Files.delete(sentinelXml.toPath());
        }
    }

    private static int redisServer(String... args) throws Exception {
        int port = RunningApplication.freePort();
        // --save with an empty value turns off RDB snapshots, so these short-lived servers write
        // no dump files.
        List<String> command = new ArrayList<>(Arrays.asList("--bind", "127.0.0.1", "--port", String.valueOf(port), "--save", ""));
        command.addAll(Arrays.asList(args));
        startAndWait(port, command.toArray(new String[0]));
        return port;
    }

    private static void startAndWait(int port, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("redis-server"));
        command.addAll(Arrays.asList(args));
        // Output and errors go to a log per port under target. The process is recorded before the
        // wait, so stopServers destroys it even if its port never opens.
        servers.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/redis-" + port + ".log")).start());
        RunningApplication.waitForPort(port);
    }

    /** the port of the Redis that cacheManagerFactory's connection reaches, -1 while none answers */
    private static int tcpPortOfConnection() {
        // Each call takes a fresh connection from the bean, so it sees the factory as currently
        // configured, and closes it again.
        JedisConnectionFactory factory = (JedisConnectionFactory) SpringContextHelper.getBean("cacheManagerFactory");
        try {
            RedisConnection connection = factory.getConnection();
            try {
                return Integer.parseInt(connection.info("server").getProperty("tcp_port"));
            } finally {
                connection.close();
            }
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
