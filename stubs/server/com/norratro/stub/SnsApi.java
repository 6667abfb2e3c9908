/*
 * Stand-in for the platform's SNS (jacket) pages, the social game pages and the footer zip.
 * Pages answer the POST that the jacket web views send and need the session cookie;
 * the footer zip is the app's own asset, served with an ETag (its MD5) and an Expires date.
 */
package com.norratro.stub;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class SnsApi {

    /** Seconds until a served footer zip expires; a test may shorten it, or serve a past date (negative). */
    public static volatile int footerMaxAge = 3600;

    /** The footer zip served; null serves the app's asset. */
    public static volatile byte[] footerZip;

    /** If-None-Match of each footer request ("" when absent), oldest first. */
    public static final List<String> footerRequests = new CopyOnWriteArrayList<>();

    public static void register(PlatformServer server) {
        server.route("/client/android/footer", SnsApi::footer);
        server.route("/sns/", request -> page(server, request));
        server.route("/socialgame/", request -> page(server, request));
    }

    private static PlatformServer.Response footer(PlatformServer.Request request) throws Exception {
        String ifNoneMatch = request.header("If-None-Match");
        footerRequests.add(ifNoneMatch == null ? "" : ifNoneMatch);
        byte[] zip = footerZip != null ? footerZip : Files.readAllBytes(Paths.get("src/main/assets/ggee/footer/footer.zip"));
        StringBuilder etag = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(zip)) {
            etag.append(String.format("%02x", b));
        }
        etag.append('"');
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String expires = format.format(new Date(System.currentTimeMillis() + footerMaxAge * 1000L));
        PlatformServer.Response response = etag.toString().equals(ifNoneMatch)
                ? new PlatformServer.Response(304, null, new byte[0])
                : new PlatformServer.Response(200, "application/zip", zip);
        return response.header("ETag", etag.toString()).header("Expires", expires);
    }

    /** A jacket or social game page for the session's user; its links call the vividruntime bridge. */
    private static PlatformServer.Response page(PlatformServer server, PlatformServer.Request request) {
        PlatformServer.User user = server.sessionUser(request);
        if (user == null) {
            return PlatformServer.Response.text(401, "text/html", "<html><body><p>Please log in.</p></body></html>");
        }
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        String appId = request.params.getOrDefault("applicationId", "");
        String heading = request.path.startsWith("/socialgame/") ? "Social game " + name
                : "USERPAGE".equals(request.params.get("targetPageCode")) ? "User " + request.params.get("userNo")
                : name.equals("start") || name.equals("mypage") ? "My page of " + user.nickname
                : name.equals("circle") ? "Circle of " + user.nickname : name;
        String tutorial = (request.secure ? "https://" : "http://") + request.host + "/sns/tutorial";
        String html = "<html><body><h1>" + heading + "</h1><p>user " + user.userNo + ", app " + appId + "</p>"
                + button("Play", "jacket_launchGameByID(\"" + appId + "\")")
                + button("Tutorial", "openTransparentView(\"" + tutorial + "\")")
                + button("Close tutorial", "closeTransparentView()")
                + button("Close", "jacket_viewRemove(\"" + name + "\")") + "</body></html>";
        return PlatformServer.Response.text(200, "text/html", html);
    }

    private static String button(String label, String call) {
        return "<button onclick='vividruntime." + call + "'>" + label + "</button>";
    }
}
