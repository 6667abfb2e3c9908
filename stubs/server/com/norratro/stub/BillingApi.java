/*
 * Stand-in for the platform's store-billing endpoints: the coin charges that follow a Google Play
 * or Amazon purchase (purchase.itemCoinPurchaseComplete for an order of the shop, which it then
 * completes with the coins; coin.purchaseComplete for the user of the session cookie), and the
 * social purchase pages (paymentInfoInput, coinPurchaseComplete). A store order (type and
 * settlementNo) is credited once.
 */
package com.norratro.stub;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.norratro.stub.PlatformServer.Request;
import com.norratro.stub.PlatformServer.Response;
import com.norratro.stub.PlatformServer.User;

public class BillingApi {

    private static final String API = "/game/1.0.0/api/";
    private static final String SOCIAL = "/game/1.0.0/view/coin/social/";
    /** type:settlementNo of the store orders already credited */
    private static final Set<String> settled = ConcurrentHashMap.newKeySet();

    public static void register(PlatformServer server) {
        server.route(API + "purchase.itemCoinPurchaseComplete", request -> itemCoinPurchaseComplete(server, request));
        server.route(API + "coin.purchaseComplete", request -> coinPurchaseComplete(server, request));
        server.route(SOCIAL + "paymentInfoInput.html", request -> page(server, request, true));
        server.route(SOCIAL + "coinPurchaseComplete.html", request -> page(server, request, false));
    }

    /** Credits the coin set to the owner of the payment's order, then buys the order's item with coins. */
    private static Response itemCoinPurchaseComplete(PlatformServer server, Request request) {
        User user = server.tokenUser(request.params.get("accessToken"));
        if (user == null) {
            return Response.text(401, "text/plain", "unauthorized");
        }
        ShopApi shop = ShopApi.current;
        ShopApi.Order order = shop.order(user, request.params.get("paymentId"));
        if (order == null || order.purchased || !order.itemCode.equals(request.params.get("itemCode"))) {
            return ng("P64");
        }
        String code = credit(user, request);
        if (code == null) {
            synchronized (user) {
                int price = shop.price(order.itemCode);
                if (user.coins >= price) {
                    user.coins -= price;
                    order.purchased = true;
                }
            }
        }
        return code == null ? json("{\"stat\":\"ok\"}") : ng(code);
    }

    /** Credits the coin set to the user of the session cookie (social purchase: coins only). */
    private static Response coinPurchaseComplete(PlatformServer server, Request request) {
        User user = server.sessionUser(request);
        if (user == null) {
            return Response.text(401, "text/plain", "unauthorized");
        }
        String code = credit(user, request);
        return code == null ? json("{\"stat\":\"ok\"}") : ng(code);
    }

    /** Adds the coin set of a store order not seen before; returns null, or the error code. */
    private static String credit(User user, Request request) {
        String coinId = request.params.getOrDefault("coinId", "");
        String quantity = coinId.matches("\\d+") ? ShopApi.current.coinSets().get(Integer.valueOf(coinId)) : null;
        String settlementNo = request.params.getOrDefault("settlementNo", "");
        if (quantity == null || settlementNo.isEmpty() || request.params.get("settlementResult") == null) {
            return "P66";
        }
        if (!settled.add(request.params.get("type") + ":" + settlementNo)) {
            return "P67";
        }
        synchronized (user) {
            user.coins += Integer.parseInt(quantity);
        }
        return null;
    }

    /**
     * The social purchase pages of the session's user: the input page offers the coin sets (each
     * starts the store purchase), the completion page shows the balance; both lead back to the
     * social game page with the payment id.
     */
    private static Response page(PlatformServer server, Request request, boolean input) {
        User user = server.sessionUser(request);
        String paymentId = request.params.getOrDefault("paymentId", "");
        if (user == null || paymentId.isEmpty()) {
            return Response.text(401, "text/html", "<html><body><p>Please log in.</p></body></html>");
        }
        StringBuilder page = new StringBuilder("<html><body><p>Balance: " + user.coins + " coins</p>");
        if (input) {
            for (Map.Entry<Integer, String> coin : ShopApi.current.coinSets().entrySet()) {
                page.append("<a href=\"javascript:vividruntime.purchaseStart(").append(coin.getKey()).append(")\">")
                        .append(coin.getValue()).append(" coins</a>");
            }
        }
        String back = "https://" + request.host + "/socialgame/?appId=" + request.params.get("appId") + "&paymentId=" + paymentId;
        return Response.text(200, "text/html", page.append("<a href=\"javascript:vividruntime.closePurchaseView('")
                .append(back).append("')\">Back to the game</a></body></html>").toString());
    }

    private static Response ng(String code) {
        return json("{\"stat\":\"ng\",\"code\":\"" + code + "\"}");
    }

    private static Response json(String body) {
        return Response.text(200, "application/json", body);
    }
}
