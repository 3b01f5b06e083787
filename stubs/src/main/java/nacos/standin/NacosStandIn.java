/*
 * Stand-in for a Nacos 1.x server: no registry serves one. It answers, under /nacos, the part of the
 * Nacos 1.x open API that nacos-client 1.x and NacosConfigBackUpService call (instance registration,
 * beats and lists; config publish, get, search and the long-poll listener), on 127.0.0.1 only, keeping
 * every service and config in memory. It runs in an embedded Tomcat, which, like a real Nacos server,
 * takes the //nacos/... paths that nacos-client's config side sends when the context path is /nacos
 * (the JDK's com.sun.net.httpserver refuses them). Start: main(port), default 8848, in a JVM of its own, as a
 * Nacos server runs: the application finds its own port among the Tomcat connectors of its JVM.
 */
package nacos.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

public class NacosStandIn extends HttpServlet {
    private static final String CONTEXT = "/nacos";
    private static final String LINE = "\u0001";
    private static final String WORD = "\u0002";

    /** grouped service name (GROUP@@name) -> instanceId -> instance */
    private final Map<String, Map<String, JSONObject>> services = new ConcurrentHashMap<>();
    /** dataId^2group^2tenant -> config; guarded by itself, which long polls wait on */
    private final Map<String, JSONObject> configs = new LinkedHashMap<>();

    public static void main(String[] args) throws LifecycleException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8848;
        String baseDir = new File(System.getProperty("java.io.tmpdir"), "nacos-stand-in." + port).getAbsolutePath();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(baseDir);
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext(CONTEXT, baseDir);
        Tomcat.addServlet(context, "nacos", new NacosStandIn());
        context.addServletMappingDecoded("/*", "nacos");
        tomcat.start();
        System.out.println("Nacos stand-in listening on http://127.0.0.1:" + port + CONTEXT);
        tomcat.getServer().await();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String path = String.valueOf(request.getPathInfo());
            String method = request.getMethod();
            Map<String, String> params = new LinkedHashMap<>();
            for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
                params.put(entry.getKey(), entry.getValue()[0]);
            }
            if ("/v1/ns/instance".equals(path) && "POST".equals(method)) {
                register(params);
                send(response, 200, "ok");
            } else if ("/v1/ns/instance".equals(path) && "DELETE".equals(method)) {
                Map<String, JSONObject> instances = services.get(params.get("serviceName"));
                if (instances != null) {
                    instances.remove(instanceId(params));
                }
                send(response, 200, "ok");
            } else if ("/v1/ns/instance/beat".equals(path)) {
                send(response, 200, "{\"clientBeatInterval\":5000,\"code\":10200}");
            } else if ("/v1/ns/instance/list".equals(path)) {
                send(response, 200, serviceInfo(params));
            } else if ("/v1/cs/configs".equals(path) && "POST".equals(method)) {
                publish(params);
                send(response, 200, "true");
            } else if ("/v1/cs/configs".equals(path) && "DELETE".equals(method)) {
                synchronized (configs) {
                    configs.remove(configKey(params.get("dataId"), group(params), tenant(params)));
                    configs.notifyAll();
                }
                send(response, 200, "true");
            } else if ("/v1/cs/configs".equals(path) && "accurate".equals(params.get("search"))) {
                send(response, 200, search(params));
            } else if ("/v1/cs/configs".equals(path)) {
                JSONObject config;
                synchronized (configs) {
                    config = configs.get(configKey(params.get("dataId"), group(params), tenant(params)));
                }
                if (config == null) {
                    send(response, 404, "config data not exist");
                } else {
                    send(response, 200, config.getString("content"));
                }
            } else if ("/v1/cs/configs/listener".equals(path)) {
                long timeout = Long.parseLong(valueOr(request.getHeader("Long-Pulling-Timeout"), "30000"));
                send(response, 200, URLEncoder.encode(poll(params.get("Listening-Configs"), timeout), "UTF-8"));
            } else {
                send(response, 404, "no such api: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            send(response, 500, String.valueOf(e));
        }
    }

    private void register(Map<String, String> params) {
        String serviceName = params.get("serviceName");
        JSONObject instance = new JSONObject(true);
        instance.put("instanceId", instanceId(params));
        instance.put("ip", params.get("ip"));
        instance.put("port", Integer.parseInt(params.get("port")));
        instance.put("weight", Double.parseDouble(valueOr(params.get("weight"), "1.0")));
        instance.put("healthy", Boolean.parseBoolean(valueOr(params.get("healthy"), "true")));
        instance.put("enabled", Boolean.parseBoolean(valueOr(params.get("enable"), valueOr(params.get("enabled"), "true"))));
        instance.put("ephemeral", Boolean.parseBoolean(valueOr(params.get("ephemeral"), "true")));
        instance.put("clusterName", clusterName(params));
        instance.put("serviceName", serviceName);
        instance.put("metadata", JSON.parseObject(valueOr(params.get("metadata"), "{}")));
        services.computeIfAbsent(serviceName, name -> new ConcurrentHashMap<>()).put(instance.getString("instanceId"), instance);
    }

    private String serviceInfo(Map<String, String> params) {
        String serviceName = params.get("serviceName");
        Map<String, JSONObject> instances = services.get(serviceName);
        JSONObject info = new JSONObject(true);
        info.put("name", serviceName);
        info.put("groupName", serviceName.contains("@@") ? serviceName.substring(0, serviceName.indexOf("@@")) : "DEFAULT_GROUP");
        info.put("clusters", valueOr(params.get("clusters"), ""));
        info.put("cacheMillis", 10000);
        info.put("lastRefTime", System.currentTimeMillis());
        info.put("hosts", instances == null ? new JSONArray() : new JSONArray(new ArrayList<Object>(instances.values())));
        return info.toJSONString();
    }

    private void publish(Map<String, String> params) {
        JSONObject config = new JSONObject(true);
        config.put("dataId", params.get("dataId"));
        config.put("group", group(params));
        config.put("tenant", tenant(params));
        config.put("content", params.get("content"));
        synchronized (configs) {
            configs.put(configKey(params.get("dataId"), group(params), tenant(params)), config);
            configs.notifyAll();
        }
    }

    private String search(Map<String, String> params) {
        List<JSONObject> matched = new ArrayList<>();
        String dataId = valueOr(params.get("dataId"), "");
        synchronized (configs) {
            for (JSONObject config : configs.values()) {
                if (config.getString("group").equals(group(params)) && config.getString("tenant").equals(tenant(params))
                        && (dataId.isEmpty() || config.getString("dataId").equals(dataId))) {
                    matched.add(config);
                }
            }
        }
        int pageNo = Math.max(1, Integer.parseInt(valueOr(params.get("pageNo"), "1")));
        int pageSize = Math.max(1, Integer.parseInt(valueOr(params.get("pageSize"), "100")));
        int from = Math.min(matched.size(), (pageNo - 1) * pageSize);
        JSONObject page = new JSONObject(true);
        page.put("totalCount", matched.size());
        page.put("pageNumber", pageNo);
        page.put("pagesAvailable", (matched.size() + pageSize - 1) / pageSize);
        page.put("pageItems", matched.subList(from, Math.min(matched.size(), from + pageSize)));
        return page.toJSONString();
    }

    /**
     * Long poll: the keys whose MD5 differs from the client's, at once or as soon as a publish changes one,
     * else empty shortly before the client's timeout.
     */
    private String poll(String listening, long timeout) {
        long deadline = System.currentTimeMillis() + Math.max(0, timeout - 500);
        synchronized (configs) {
            while (true) {
                StringBuilder changed = new StringBuilder();
                for (String line : valueOr(listening, "").split(LINE)) {
                    String[] words = line.split(WORD);
                    if (words.length < 2) {
                        continue;
                    }
                    String tenant = words.length > 3 ? words[3] : "";
                    JSONObject config = configs.get(configKey(words[0], words[1], tenant));
                    String md5 = config == null ? "" : md5(config.getString("content"));
                    if (!md5.equals(words.length > 2 ? words[2] : "")) {
                        changed.append(words[0]).append(WORD).append(words[1]);
                        changed.append(tenant.isEmpty() ? "" : WORD + tenant).append(LINE);
                    }
                }
                long remaining = deadline - System.currentTimeMillis();
                if (changed.length() > 0 || remaining <= 0) {
                    return changed.toString();
                }
                try {
                    configs.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return "";
                }
            }
        }
    }

    private static String instanceId(Map<String, String> params) {
        return params.get("ip") + "#" + params.get("port") + "#" + clusterName(params) + "#" + params.get("serviceName");
    }

    private static String clusterName(Map<String, String> params) {
        return valueOr(params.get("clusterName"), "DEFAULT");
    }

    private static String group(Map<String, String> params) {
        return valueOr(params.get("group"), "DEFAULT_GROUP");
    }

    private static String tenant(Map<String, String> params) {
        return valueOr(params.get("tenant"), "");
    }

    private static String configKey(String dataId, String group, String tenant) {
        return dataId + WORD + group + WORD + tenant;
    }

    private static String valueOr(String value, String orElse) {
        return value == null || value.isEmpty() ? orElse : value;
    }

    private static String md5(String content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpServletResponse response, int code, String body) throws IOException {
        response.setStatus(code);
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(body);
    }
}
