/*
 * Wraps HttpURLConnection with 10-second connect and read timeouts for GET and form-encoded POST,
 * and hands back the response body stream. isToString reads such a stream into a UTF-8 string and
 * closes it.
 */
package com.galvevo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls; run them off the main thread.
 */
public class HttpUtils {
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 10 * 1000;

    public static InputStream get(String url) throws IOException {
        HttpURLConnection connection = open(url);
        // For statuses of 400 and above, getInputStream throws IOException, so callers get an
        // exception rather than the error body.
        return connection.getInputStream();
    }

    /**
     * Sends params as a form body.
     */
    public static InputStream post(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Pairs are joined with '&' in the map's iteration order, and a null value is sent as
            // empty. For example, a="x y" and b=null become a=x+y&b=.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        // The body is fully encoded before connecting, so a bad encoding fails before any request
        // is made.
        byte[] data = body.toString().getBytes("UTF-8");
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Closing the output stream finishes the request body, and the response is then read from
        // getInputStream.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data);
        }
        return connection.getInputStream();
    }

    public static String isToString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when reading throws.
            in.close();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }
}
