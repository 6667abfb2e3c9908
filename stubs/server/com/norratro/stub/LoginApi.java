/*
 * Stand-in for the platform's login: the ticket login page of the store host, the user-number API
 * and the OAuth access-token API of the game API host.
 */
package com.norratro.stub;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.norratro.stub.PlatformServer.Request;
import com.norratro.stub.PlatformServer.Response;
import com.norratro.stub.PlatformServer.User;

public class LoginApi {

    /** The OAuth consumers the platform knows, key to secret: the application's, as ggee_config.xml names it. */
    public static final Map<String, String> CONSUMERS = new ConcurrentHashMap<>(Map.of("thegods-consumer-key", "thegods-consumer-secret"));

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    public static void register(PlatformServer server) {
        server.route("/view/ticket/gateway.html", request -> login(server, request));
        server.route("/game/1.0.0/api/user.getUserNo", request -> {
            User user = server.sessionUser(request);
            return Response.text(200, "application/json",
                    user == null ? "{\"stat\":\"ng\"}" : "{\"stat\":\"ok\",\"userNo\":\"" + user.userNo + "\"}");
        });
        server.route("/game/1.0.0/api/oAuth.getAccessToken", request -> accessToken(server, request));
    }

    /**
     * The login page: the user whose session the posted sessionId names, else a new one, gets a new
     * session cookie (for the parent domain of the host, which covers the store, SNS and API hosts);
     * the page hands the session to the app as lsik and launches the game.
     */
    private static Response login(PlatformServer server, Request request) {
        User user = server.sessions.get(request.params.getOrDefault("sessionId", ""));
        if (user == null) {
            user = server.createUser();
        }
        String session = server.newId("s");
        server.sessions.put(session, user);
        String cookie = PlatformServer.SESSION_COOKIE + "=" + session + "; Path=/";
        if (request.host != null && request.host.indexOf('.') > 0) {
            cookie += "; Domain=" + request.host.substring(request.host.indexOf('.') + 1).replaceFirst(":.*", "");
        }
        return Response.text(200, "text/html", "<html><body><script>vividruntime.ticket_updateUserInfo(\"2\",\""
                + session + "\");vividruntime.ticket_launchGame();</script></body></html>").header("Set-Cookie", cookie);
    }

    /** Checks the OAuth 1.0 header (consumer key, HMAC-SHA1 signature) and issues a token to the requestor. */
    private static Response accessToken(PlatformServer server, Request request) throws Exception {
        Map<String, String> oauth = new TreeMap<>();
        String header = request.header("Authorization");
        Matcher m = OAUTH_PARAM.matcher(header == null ? "" : header);
        while (m.find()) {
            oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        String signature = oauth.remove("oauth_signature");
        oauth.remove("realm");
        User user = server.users.get(oauth.getOrDefault("xoauth_requestor_id", ""));
        String secret = CONSUMERS.get(oauth.getOrDefault("oauth_consumer_key", ""));
        if (signature == null || user == null || secret == null) {
            return Response.text(401, "text/plain", "unauthorized");
        }
        Map<String, String> params = new TreeMap<>(request.params);
        params.putAll(oauth);
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        String url = (request.secure ? "https://" : "http://") + request.host.toLowerCase() + request.path;
        String base = request.method + "&" + encode(url) + "&" + encode(normalized.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(secret) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
            return Response.text(401, "text/plain", "bad signature");
        }
        String token = server.newId("t");
        server.tokens.put(token, user);
        return Response.text(200, "text/xml",
                "<response><oauth_parameter name=\"oauth_token\">" + token + "</oauth_parameter></response>");
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
