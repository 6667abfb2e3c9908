/*
 * Per-request state: the URL, a header list, a parameter buffer, and the response code, headers
 * and body. The required order is open, then the add methods, then connect, then the getters.
 * connect resets only the response, so headers and parameters persist and a second connect sends
 * them again. readChunk peeks at the next slice of the body, and nextChunk advances past it.
 */
package com.norratro.utils.support;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request: open(), then addHeader/addParamName/addParamValue, then connect(). It is a
 * form POST when parameters were added, else a GET. With a context set, the CookieManager's cookies
 * for the URL go out and the Set-Cookie answers come back into it. The body is read whole; it can be
 * taken whole or in chunks.
 */
public class HttpConnection {

    /**
     * Used both as the read buffer size and as the size of the slices readChunk returns.
     */
    private static final int CHUNK_SIZE = 8192;

    private Context context;
    /**
     * Ten seconds each until setTimeouts changes them.
     */
    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    private URL url;
    private final List<String[]> headers = new ArrayList<String[]>();
    private final StringBuilder params = new StringBuilder();
    /**
     * -1 means either no connect yet or the last connect failed.
     */
    private int responseCode = -1;
    private Map<String, List<String>> responseHeaders;
    /**
     * Starts empty rather than null, so available() and getResponseBody() work before connect.
     */
    private byte[] body = new byte[0];
    private int offset;

    /** @param flags always 0; nothing depends on it */
    public HttpConnection(int flags) {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Callers pass -1 (no option). */
    public void setOption(int option) {
    }

    public void setTimeouts(int connectMs, int readMs) {
        connectTimeout = connectMs;
        readTimeout = readMs;
    }

    /**
     * Sets the URL; the three ints (always 0, 2, 0) are not used. Returns 0, or -1 for a URL that
     * is not http(s).
     */
    public int open(String url, int a, int b, int c) {
        try {
            // MalformedURLException is an IOException, so a malformed URL returns -1.
            this.url = new URL(url);
        } catch (IOException e) {
            return -1;
        }
        // startsWith("http") accepts both http and https.
        return this.url.getProtocol().startsWith("http") ? 0 : -1;
    }

    /** "Name:value"; -1 without a colon. */
    public int addHeader(String header) {
        int colon = header.indexOf(':');
        if (colon < 0) {
            return -1;
        }
        // Splits at the first colon, so "Host: a:80" gives the name "Host" and the value "a:80",
        // both trimmed.
        headers.add(new String[] { header.substring(0, colon).trim(), header.substring(colon + 1).trim() });
        return 0;
    }

    public int addParamName(String name) {
        if (params.length() > 0) {
            params.append('&');
        }
        // Names and values are encoded separately and must be added in pairs. addParamName("a b")
        // then addParamValue("1&2") produces "a+b=1%262".
        params.append(encode(name)).append('=');
        return 0;
    }

    public int addParamValue(String value) {
        params.append(encode(value));
        return 0;
    }

    /** Sends the request and reads the answer; the response code is -1 when that fails. */
    public void connect() {
        // Reset first, so a failed connect never leaves the previous answer behind.
        responseCode = -1;
        body = new byte[0];
        offset = 0;
        try {
            // Needs a successful open(): the URL must be set and must open an HttpURLConnection.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setUseCaches(false);
            for (String[] h : headers) {
                conn.addRequestProperty(h[0], h[1]);
            }
            // Cookie handling through the process-wide CookieManager is switched on only by a
            // non-null context.
            CookieManager cookies = context != null ? CookieManager.getInstance() : null;
            if (cookies != null && cookies.getCookie(url.toString()) != null) {
                // setRequestProperty replaces any Cookie header added through addHeader.
                conn.setRequestProperty("Cookie", cookies.getCookie(url.toString()));
            }
            // POST is used only when parameters were added; otherwise HttpURLConnection stays at
            // its default GET.
            if (params.length() > 0) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.getOutputStream().write(params.toString().getBytes("UTF-8"));
            }
            // Sends a GET here, or completes a POST, and waits for the status line.
            int code = conn.getResponseCode();
            responseHeaders = conn.getHeaderFields();
            if (cookies != null) {
                for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
                    // Called on the literal, so the status line's null header key simply fails the
                    // match.
                    if ("Set-Cookie".equalsIgnoreCase(e.getKey())) {
                        for (String value : e.getValue()) {
                            cookies.setCookie(url.toString(), value);
                        }
                    }
                }
            }
            // For 4xx and 5xx the error stream is read, so the server's error body remains
            // available. That stream can be null, which the check below covers.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[CHUNK_SIZE];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                in.close();
            }
            body = out.toByteArray();
            // Set only after the whole body is read, so a read timeout leaves -1 and an empty
            // body.
            responseCode = code;
        } catch (IOException e) {
            responseCode = -1;
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    /** A response header, or null. */
    public String getHeader(String name) {
        if (responseHeaders != null) {
            for (Map.Entry<String, List<String>> e : responseHeaders.entrySet()) {
                if (name.equalsIgnoreCase(e.getKey())) {
                    // Matching ignores case and returns the first value of the first matching
                    // header.
                    return e.getValue().get(0);
                }
            }
        }
        return null;
    }

    public byte[] getResponseBody() {
        return body;
    }

    /** Bytes of the body not yet taken by readChunk/nextChunk. */
    public int available() {
        return body.length - offset;
    }

    public byte[] readChunk() throws IOException {
        // Does not advance. A 20000-byte body yields 8192, 8192 and then 3616 bytes with nextChunk
        // between calls, and an empty array once available() is 0.
        return Arrays.copyOfRange(body, offset, offset + Math.min(CHUNK_SIZE, available()));
    }

    public void nextChunk() {
        offset += Math.min(CHUNK_SIZE, available());
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }
}
