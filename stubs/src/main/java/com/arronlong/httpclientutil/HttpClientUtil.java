/*
 * Stand-in for com.arronlong httpclientutil's HttpClientUtil: only get(HttpConfig), a plain HTTP GET of
 * config.url() with the JDK's HttpURLConnection, answering the response body (also of an error status).
 */
package com.arronlong.httpclientutil;

import com.arronlong.httpclientutil.common.HttpConfig;
import com.arronlong.httpclientutil.exception.HttpProcessException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpClientUtil {

    public static String get(HttpConfig config) throws HttpProcessException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(config.url()).openConnection();
            try {
                InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream stream = in) {
                        byte[] buf = new byte[4096];
                        for (int len; (len = stream.read(buf)) != -1; ) {
                            body.write(buf, 0, len);
                        }
                    }
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new HttpProcessException(e);
        }
    }
}
