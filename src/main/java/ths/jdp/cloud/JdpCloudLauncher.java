/*
 * Starts the web application in an embedded Tomcat under the path /jdp-cloud, where Spring's
 * ContextLoaderListener builds the root context from classpath:applicationContext.xml and
 * RequestContextListener exposes the current request to RequestHelper. main parses the port, calls
 * start, then blocks on the server until it shuts down.
 */
package ths.jdp.cloud;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.request.RequestContextListener;

/**
 * 以内嵌Tomcat启动web应用/jdp-cloud，参数为端口(默认8080)
 */
public class JdpCloudLauncher {

    public static void main(String[] args) throws LifecycleException {
        // A non-numeric first argument makes Integer.parseInt throw before Tomcat is created.
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getServer().await();
    }

    public static Tomcat start(int port) throws LifecycleException {
        // The work directory includes the port, so two launchers on different ports under one temp
        // dir keep separate directories.
        String baseDir = new File(System.getProperty("java.io.tmpdir"), "jdp-cloud-tomcat." + port).getAbsolutePath();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(baseDir);
        tomcat.setPort(port);
        // Calling getConnector creates the default HTTP connector on the set port.
        tomcat.getConnector();
        Context context = tomcat.addContext("/jdp-cloud", baseDir);
        context.setParentClassLoader(JdpCloudLauncher.class.getClassLoader());
        context.addParameter("contextConfigLocation", "classpath:applicationContext.xml");
        context.addApplicationListener(ContextLoaderListener.class.getName());
        context.addApplicationListener(RequestContextListener.class.getName());
        tomcat.start();
        return tomcat;
    }
}
