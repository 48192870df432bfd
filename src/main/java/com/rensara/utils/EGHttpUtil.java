package com.rensara.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP for the SDK's server requests. A request whose connection fails answers
 * DISCONNECT, which the parsers report as a network error.
 * The system property "eg.api.url" (for example "http://127.0.0.1:8099") sends the requests for
 * API_HOST to that address instead.
 */
public class EGHttpUtil {
    private static final String TAG = "EGHttpUtil";
    private static final String DISCONNECT = "Disconnet";
    private static final String API_HOST = "https://api.gamesdk.example";
    private static final String API_URL_PROPERTY = "eg.api.url";
    /**
     * Applies to the connect and to each read on its own, so a slow body can take more than 10 s
     * in total.
     */
    private static final int TIMEOUT_MS = 10000;

    public enum Method {
        GET, POST
    }

    public static String doGet(String url) {
        return request(url, null);
    }

    /**
     * Posts the params as a UTF-8 form body.
     */
    public static String doPost(String url, Map<String, String> params) {
        // params must not be null. An empty map gives form "", which is still a POST with an empty
        // body; only null makes a GET.
        return request(url, encodeParams(params));
    }

    /**
     * A GET when form is null, else a POST of the form; DISCONNECT when the connection fails.
     */
    private static String request(String url, String form) {
        try {
            HttpURLConnection conn = open(url);
            try {
                if (form != null) {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                }
                // The body is read in full before the finally disconnects the connection.
                return readBody(conn);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            EGUtil.log(TAG, (form == null ? "GET " : "POST ") + url + " failed: " + e);
            // Covers timeouts, refused connections and unknown hosts. An HTTP error status is no
            // IOException and returns its error body instead.
            return DISCONNECT;
        }
    }

    /**
     * The url with the params added as its query; the url as it is when there are none.
     */
    public static String pingGetUrl(String url, Map<String, String> params) {
        String query = encodeParams(params);
        if (query.length() == 0) {
            return url;
        }
        // "a?x=1" with y=2 gives "a?x=1&y=2"; "a" gives "a?y=2".
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(targetUrl(url)).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    private static String targetUrl(String url) {
        String apiUrl = System.getProperty(API_URL_PROPERTY);
        if (apiUrl != null && apiUrl.length() > 0 && url.startsWith(API_HOST)) {
            return apiUrl + url.substring(API_HOST.length());
        }
        return url;
    }

    /**
     * The answer's body; for an HTTP error status the error body, or null when it has none.
     */
    private static String readBody(HttpURLConnection conn) throws IOException {
        // A status of 400 or more reads the error stream, so the server's error text reaches the
        // parser instead of an exception.
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            // Decoding after every byte is collected keeps a multi-byte character that is split
            // across two reads whole.
            return body.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * "k=v&k=v" with keys and values URL-encoded; null values are left out, as in the sign.
     */
    private static String encodeParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // Keeps the map's own order; getMd5Sign sorts on its own, so the two orders need not
        // match.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    /**
     * Spaces become "+". Every Java platform has UTF-8, so the catch does not run.
     */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
