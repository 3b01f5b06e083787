/*
 * Stand-in for com.arronlong httpclientutil's HttpConfig, in the variant that jdp uses (a subclassable
 * HttpConfig whose custom() can be redirected with setHttpConfigProxyClassPath). No registry serves that
 * variant; only the members that jdp-cloud calls are here.
 */
package com.arronlong.httpclientutil.common;

public class HttpConfig {
    private static volatile String httpConfigProxyClassPath;

    private String url;

    protected HttpConfig() {
    }

    /**
     * A new config: an instance of the class set by setHttpConfigProxyClassPath once it is set, else a plain HttpConfig.
     */
    public static HttpConfig custom() {
        if (httpConfigProxyClassPath == null) {
            return new HttpConfig();
        }
        try {
            return (HttpConfig) Class.forName(httpConfigProxyClassPath).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + httpConfigProxyClassPath, e);
        }
    }

    public static void setHttpConfigProxyClassPath(String classPath) {
        httpConfigProxyClassPath = classPath;
    }

    public HttpConfig url(String url) {
        this.url = url;
        return this;
    }

    public String url() {
        return url;
    }
}
