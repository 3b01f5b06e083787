package ths.jdp.cloud;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import nacos.standin.NacosStandIn;

import ths.jdp.cloud.service.nacos.NacosService;
import ths.jdp.core.context.SpringContextHelper;

/**
 * The application as a user starts it, shared by all tests: the Nacos stand-in in a JVM of its own on
 * 127.0.0.1:8848 (config.properties), then JdpCloudLauncher on a free port.
 */
public final class RunningApplication {
    public static final String NACOS = "http://127.0.0.1:8848/nacos";
    private static int tomcatPort;

    public static synchronized int start() throws Exception {
        if (tomcatPort == 0) {
            Process nacos = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), NacosStandIn.class.getName(), "8848")
                    .redirectErrorStream(true).redirectOutput(new File("target/nacos-stand-in.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(nacos::destroy));
            // The application is launched only once 8848 accepts connections.
            waitForPort(8848);
            tomcatPort = freePort();
            JdpCloudLauncher.start(tomcatPort);
        }
        return tomcatPort;
    }

    /** publishes the application's config jdp-cloud_context to the stand-in */
    public static void publish(String content) throws Exception {
        if (!SpringContextHelper.getBean(NacosService.class).getConfigService().publishConfig("jdp-cloud_context", "DEFAULT_GROUP", content)) {
            throw new AssertionError("publish refused: " + content);
        }
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 30 s. An exception from the condition propagates at once,
        // so conditions that may fail must catch it themselves, as the tests' lambdas do.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 30 s");
            }
            Thread.sleep(100);
        }
    }

    /** waits until a server listens on 127.0.0.1:port */
    public static void waitForPort(int port) throws Exception {
        waitUntil(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /**
     * Port 0 makes the OS choose a port; the socket is closed on return, so the caller can bind
     * that port.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
