/*
 * Stand-in for the platform's servers (login, game API, SNS pages, shop, footer), which can't be had
 * here. One JDK HttpServer on 127.0.0.1:80 and an HttpsServer on 127.0.0.1:443 (the certificate of
 * the keystore that the build makes, for the host names in stubs/hosts). State lives in memory;
 * every answer is computed from the request and that state. Each area registers its routes in
 * the constructor below.
 */
package com.norratro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PlatformServer {

    /** One request as the handlers see it. */
    public static class Request {
        public String method;
        public boolean secure;
        public String host;
        public String path;
        public Map<String, String> params = new LinkedHashMap<>();
        public Map<String, String> cookies = new LinkedHashMap<>();
        public Map<String, List<String>> headers;
        public byte[] body;

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** An answer: status, headers and body. */
    public static class Response {
        public int status = 200;
        public Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }

        public static Response text(int status, String contentType, String body) {
            return new Response(status, contentType + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Route {
        Response handle(Request request) throws Exception;
    }

    /** A user of the platform. */
    public static class User {
        public final String userNo;
        public String nickname;
        public int coins;

        User(String userNo) {
            this.userNo = userNo;
            this.nickname = "user" + userNo;
        }
    }

    public static final String SESSION_COOKIE = "ryoma_app_store_session_key";

    private static PlatformServer instance;

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** session cookie value -> user */
    public final Map<String, User> sessions = new ConcurrentHashMap<>();
    /** OAuth access token -> user */
    public final Map<String, User> tokens = new ConcurrentHashMap<>();
    private int nextUserNo = 100001;
    private int nextId = 1;

    private HttpServer http;
    private HttpsServer https;

    private PlatformServer() {
        // areas register their routes here
        LoginApi.register(this);
        ShopApi.register(this);
        UserApi.register(this);
        SnsApi.register(this);
        BillingApi.register(this);
    }

    /** Starts the server once per JVM (tests and the start command). */
    public static synchronized PlatformServer start() throws Exception {
        if (instance == null) {
            PlatformServer server = new PlatformServer();
            server.listen();
            instance = server;
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("platform stand-in listening on 127.0.0.1:80 and :443");
    }

    public void route(String pathPrefix, Route route) {
        routes.put(pathPrefix, route);
    }

    public synchronized User createUser() {
        User user = new User(Integer.toString(nextUserNo++));
        users.put(user.userNo, user);
        return user;
    }

    public synchronized String newId(String prefix) {
        return prefix + (nextId++) + Long.toHexString(System.nanoTime());
    }

    /** The user whose session cookie the request carries, or null. */
    public User sessionUser(Request request) {
        String session = request.cookies.get(SESSION_COOKIE);
        return session == null ? null : sessions.get(session);
    }

    /** The user an access token was issued to, or null. */
    public User tokenUser(String token) {
        return token == null ? null : tokens.get(token);
    }

    private void listen() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", this::dispatch);
        http.start();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::dispatch);
        https.start();
    }

    private void dispatch(HttpExchange exchange) {
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.secure = exchange instanceof HttpsExchange;
            request.host = exchange.getRequestHeaders().getFirst("Host");
            request.path = exchange.getRequestURI().getPath();
            request.headers = exchange.getRequestHeaders();
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                request.body = out.toByteArray();
            }
            parseForm(exchange.getRequestURI().getRawQuery(), request.params);
            String contentType = request.header("Content-Type");
            if (contentType == null || contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(request.body, StandardCharsets.UTF_8), request.params);
            }
            String cookieHeader = request.header("Cookie");
            if (cookieHeader != null) {
                for (String pair : cookieHeader.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        request.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
            Route route = null;
            int best = -1;
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                if (request.path.startsWith(e.getKey()) && e.getKey().length() > best) {
                    route = e.getValue();
                    best = e.getKey().length();
                }
            }
            Response response = route == null ? Response.text(404, "text/plain", "not found: " + request.path)
                    : route.handle(request);
            for (Map.Entry<String, String> h : response.headers.entrySet()) {
                exchange.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            boolean noBody = response.status == 304 || response.status == 204 || "HEAD".equals(request.method);
            exchange.sendResponseHeaders(response.status, noBody ? -1 : response.body.length);
            if (!noBody) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(response.body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // connection gone
            }
        } finally {
            exchange.close();
        }
    }

    private static void parseForm(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
