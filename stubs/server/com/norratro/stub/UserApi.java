/*
 * Stand-in for the platform's user and leaderboard API of the game API host: profiles of the users
 * the login created, their friends lists, generated profile images, and scores kept per board and
 * user. Calls other than the image carry the access token (Authorization header or accessToken).
 */
package com.norratro.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.norratro.stub.PlatformServer.Request;
import com.norratro.stub.PlatformServer.Response;
import com.norratro.stub.PlatformServer.Route;
import com.norratro.stub.PlatformServer.User;

public class UserApi {

    private static final String API = "/game/1.0.0/api/";
    private static final Map<String, Integer> IMAGE_SIZES = Map.of("small", 32, "smalllong", 48, "medium", 64, "large", 128);
    private static final Set<String> IMAGE_TYPES = Set.of("profile", "emoDefault", "emoJoy", "emoSad", "emoAnger", "emoSurprise");

    /** userNo -> friends' userNos, in the order they became friends */
    private static final Map<String, Set<String>> friends = new ConcurrentHashMap<>();
    /** leaderboardId -> userNo -> score */
    private static final Map<String, Map<String, Long>> scores = new ConcurrentHashMap<>();

    public static void register(PlatformServer server) {
        server.route(API + "user.getProfile", withToken(server, (user, request) -> {
            User target = request.params.containsKey("userNo") ? server.users.get(request.params.get("userNo")) : user;
            return target == null ? "{\"stat\":\"ng\",\"code\":\"404\"}" : "{\"stat\":\"ok\"," + profile(target) + "}";
        }));
        server.route(API + "user.getFriends", withToken(server, (user, request) -> {
            List<String> all = new ArrayList<>(friends.getOrDefault(user.userNo, Set.of()));
            int offset = Integer.parseInt(request.params.getOrDefault("offset", "0"));
            int count = Integer.parseInt(request.params.getOrDefault("count", "10"));
            StringBuilder json = new StringBuilder("{\"stat\":\"ok\",\"friends\":[");
            for (int i = offset; i < Math.min(all.size(), offset + count); i++) {
                json.append(i == offset ? "" : ",").append('{').append(profile(server.users.get(all.get(i)))).append('}');
            }
            return json.append("]}").toString();
        }));
        server.route(API + "user.getImage", request -> image(server, request));
        server.route(API + "leaderboard.storeScore", withToken(server, (user, request) -> {
            long score = Long.parseLong(request.params.get("score"));
            scores.computeIfAbsent(request.params.get("leaderboardId"), k -> new ConcurrentHashMap<>()).put(user.userNo, score);
            return "{\"stat\":\"ok\"}";
        }));
        server.route(API + "leaderboard.getScore", withToken(server, (user, request) -> {
            String board = request.params.get("leaderboardId");
            Long score = scores.getOrDefault(board, Map.of()).get(user.userNo);
            return "{\"stat\":\"ok\",\"leaderboardId\":" + quote(board) + (score == null ? "" : ",\"score\":" + score) + "}";
        }));
    }

    /** Makes two users friends of each other (what the SNS does when a request is accepted). */
    public static void befriend(User a, User b) {
        friends.computeIfAbsent(a.userNo, k -> new LinkedHashSet<>()).add(b.userNo);
        friends.computeIfAbsent(b.userNo, k -> new LinkedHashSet<>()).add(a.userNo);
    }

    private interface TokenRoute {
        String handle(User user, Request request) throws Exception;
    }

    /** A JSON route for the token's user; 401 for a token the server did not issue. */
    private static Route withToken(PlatformServer server, TokenRoute route) {
        return request -> {
            String token = request.params.containsKey("accessToken") ? request.params.get("accessToken") : request.header("Authorization");
            User user = server.tokenUser(token);
            return user == null ? Response.text(401, "text/plain", "unauthorized")
                    : Response.text(200, "application/json", route.handle(user, request));
        };
    }

    private static String profile(User user) {
        return "\"userNo\":" + quote(user.userNo) + ",\"nickname\":" + quote(user.nickname);
    }

    /** A square of one colour that the user number and image type choose, in the size and format asked for. */
    private static Response image(PlatformServer server, Request request) throws Exception {
        Integer size = IMAGE_SIZES.get(request.params.get("size"));
        String format = request.params.getOrDefault("format", "png");
        User user = server.users.get(request.params.getOrDefault("userNo", ""));
        if (size == null || user == null || !IMAGE_TYPES.contains(request.params.get("type"))) {
            return Response.text(404, "text/plain", "no such image");
        }
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = (user.userNo + request.params.get("type")).hashCode() & 0xFFFFFF;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return new Response(200, "image/" + format, out.toByteArray());
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
