/*
 * Stand-in for the platform's game web API of the coin shop (game/1.0.0/api/item.*, user.*,
 * purchase.*, coin.getList) and its two web pages (purchaseTop, redirectToTos), on the item
 * catalogue in items.properties beside this file. Balances are PlatformServer.User.coins; orders
 * and payment ids live in memory.
 */
package com.norratro.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.norratro.stub.PlatformServer.Request;
import com.norratro.stub.PlatformServer.Response;
import com.norratro.stub.PlatformServer.User;

public class ShopApi {

    public static final String CATALOGUE = "stubs/server/com/norratro/stub/items.properties";
    private static final String API = "/game/1.0.0/api/";
    private static final String VIEW = "/game/1.0.0/view/coin/";

    /** An item of the catalogue. */
    static class Item {
        int id;
        String code, name, summary, detail, option5;
        int price;
    }

    /** An order of a user: pending until itemPurchaseComplete marks it purchased. */
    static class Order {
        String paymentId, itemCode, orderDate;
        boolean purchased;
    }

    private final PlatformServer server;
    private int appId;
    private final Map<String, Item> items = new TreeMap<>();
    private final Map<String, String> options = new TreeMap<>();
    private final Map<Integer, String> coins = new TreeMap<>();
    /** coin set id -> the payment types that sell it */
    private final Map<Integer, List<String>> coinTypes = new TreeMap<>();
    /** payment id -> order */
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Map<Order, User> owners = new ConcurrentHashMap<>();
    /** The running shop, for BillingApi (a store's coin charge completes an order of the shop). */
    static ShopApi current;

    /** The order that item.getPaymentId recorded for the user under this payment id, or null. */
    Order order(User user, String paymentId) {
        Order order = orders.get(paymentId == null ? "" : paymentId);
        return order != null && owners.get(order) == user ? order : null;
    }

    int price(String itemCode) {
        return items.get(itemCode).price;
    }

    /** coin set id -> coin quantity */
    Map<Integer, String> coinSets() {
        return coins;
    }

    private ShopApi(PlatformServer server) throws Exception {
        this.server = server;
        Properties p = new Properties();
        // relative to the project root (surefire sets basedir), whatever the working directory
        try (InputStream in = new FileInputStream(new File(System.getProperty("basedir", "."), CATALOGUE))) {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        appId = Integer.parseInt(p.getProperty("appId"));
        for (String key : p.stringPropertyNames()) {
            String value = p.getProperty(key);
            if (key.startsWith("item.")) {
                String[] f = value.split("\\|", -1);
                Item item = new Item();
                item.id = Integer.parseInt(key.substring(5));
                item.code = f[0];
                item.name = f[1];
                item.summary = f[2];
                item.detail = f[3];
                item.price = Integer.parseInt(f[4]);
                item.option5 = f[5];
                items.put(item.code, item);
            } else if (key.startsWith("option.")) {
                options.put(key.substring(7), value);
            } else if (key.startsWith("coin.")) {
                String[] f = value.split("\\|", -1);
                coins.put(Integer.valueOf(key.substring(5)), f[0]);
                coinTypes.put(Integer.valueOf(key.substring(5)), List.of(f[1].split(" ")));
            }
        }
    }

    public static void register(PlatformServer server) {
        ShopApi shop;
        try {
            shop = new ShopApi(server);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + CATALOGUE, e);
        }
        current = shop;
        server.route(API + "item.getList", r -> shop.api(r, (u, json) -> {
            json.append("\"coinBalance\":\"").append(u.coins).append("\",\"items\":[");
            String sep = "";
            for (Item item : shop.items.values()) {
                json.append(sep).append("{\"id\":").append(item.id).append(",\"code\":").append(q(item.code))
                        .append(",\"name\":").append(q(item.name)).append(",\"summary\":").append(q(item.summary))
                        .append(",\"coinQuantity\":\"").append(item.price).append('"');
                shop.appendOptions(json, item);
                json.append('}');
                sep = ",";
            }
            json.append(']');
            return null;
        }));
        server.route(API + "item.getInfo", r -> shop.api(r, (u, json) -> {
            Item item = shop.items.get(r.params.get("itemCode"));
            if (item == null) {
                return "P63";
            }
            json.append("\"item\":{\"itemId\":").append(item.id).append(",\"appId\":").append(shop.appId)
                    .append(",\"code\":").append(q(item.code)).append(",\"name\":").append(q(item.name))
                    .append(",\"summary\":").append(q(item.summary)).append(",\"detail\":").append(q(item.detail))
                    .append(",\"coinQuantity\":\"").append(item.price).append('"');
            shop.appendOptions(json, item);
            json.append('}');
            return null;
        }));
        server.route(API + "user.getCoinBalance", r -> shop.api(r, (u, json) -> {
            json.append("\"coinBalance\":\"").append(u.coins).append('"');
            return null;
        }));
        server.route(API + "purchase.coinPurchaseStart", r -> shop.api(r, (u, json) -> {
            Item item = shop.items.get(r.params.get("itemCode"));
            if (item == null) {
                return "P63";
            }
            json.append("\"coinStatus\":").append(u.coins >= item.price ? 1 : 2);
            return null;
        }));
        server.route(API + "item.getPaymentId", r -> shop.api(r, (u, json) -> {
            Item item = shop.items.get(r.params.get("itemCode"));
            if (item == null) {
                return "P63";
            }
            Order order = new Order();
            order.paymentId = server.newId("p");
            order.itemCode = item.code;
            order.orderDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            shop.orders.put(order.paymentId, order);
            shop.owners.put(order, u);
            json.append("\"paymentId\":").append(q(order.paymentId));
            return null;
        }));
        server.route(API + "purchase.itemPurchaseComplete", r -> shop.api(r, (u, json) -> {
            Order order = shop.orders.get(r.params.getOrDefault("paymentId", ""));
            if (order == null || shop.owners.get(order) != u || order.purchased
                    || !order.itemCode.equals(r.params.get("itemCode"))) {
                return "P64";
            }
            synchronized (u) {
                int price = shop.items.get(order.itemCode).price;
                if (u.coins < price) {
                    return "P65";
                }
                u.coins -= price;
                order.purchased = true;
            }
            return null;
        }));
        server.route(API + "purchase.getOptions", r -> shop.api(r, (u, json) -> {
            json.append("\"options\":[");
            String sep = "";
            for (Map.Entry<String, String> e : shop.options.entrySet()) {
                json.append(sep).append("{\"type\":").append(q(e.getKey())).append(",\"name\":").append(q(e.getValue())).append('}');
                sep = ",";
            }
            json.append(']');
            return null;
        }));
        server.route(API + "coin.getList", r -> shop.api(r, (u, json) -> {
            if (!shop.items.containsKey(r.params.get("itemCode")) || !shop.options.containsKey(r.params.get("type"))) {
                return "P66";
            }
            json.append("\"coins\":[");
            String sep = "";
            for (Map.Entry<Integer, String> e : shop.coins.entrySet()) {
                if (shop.coinTypes.get(e.getKey()).contains(r.params.get("type"))) {
                    json.append(sep).append("{\"id\":").append(e.getKey()).append(",\"quantity\":").append(q(e.getValue())).append('}');
                    sep = ",";
                }
            }
            json.append(']');
            return null;
        }));
        server.route(API + "item.isPurchased", r -> shop.xml(r, u -> {
            Order order = shop.orders.get(r.params.getOrDefault("paymentId", ""));
            boolean mine = order != null && shop.owners.get(order) == u;
            return "<response><purchased>" + (mine && order.purchased) + "</purchased><orderDate>"
                    + (mine ? order.orderDate : "") + "</orderDate><itemCode>" + (mine ? order.itemCode : "")
                    + "</itemCode></response>";
        }));
        server.route(API + "item.getItemPaymentHistory", r -> shop.xml(r, u -> {
            String from = r.params.get("orderDateFrom");
            boolean onlyPurchased = "true".equals(r.params.get("onlyPurchasedItem"));
            List<Order> list = new ArrayList<>();
            for (Order order : shop.orders.values()) {
                if (shop.owners.get(order) == u && order.itemCode.equals(r.params.get("itemCode"))
                        && (order.purchased || !onlyPurchased) && (from == null || order.orderDate.compareTo(from) >= 0)) {
                    list.add(order);
                }
            }
            list.sort((a, b) -> a.paymentId.compareTo(b.paymentId));
            StringBuilder xml = new StringBuilder("<response><itemOrdersCount>" + list.size() + "</itemOrdersCount><ItemOrders>");
            for (Order order : list) {
                xml.append("<ItemOrder><orderNo>").append(order.paymentId).append("</orderNo><orderDate>").append(order.orderDate)
                        .append("</orderDate><orderQuantity>1</orderQuantity><purchased>").append(order.purchased)
                        .append("</purchased></ItemOrder>");
            }
            return xml.append("</ItemOrders></response>").toString();
        }));
        server.route(VIEW + "purchaseTop.html", shop::purchaseTop);
        server.route(VIEW + "redirectToTos.html", r -> Response.text(200, "text/html",
                "<html><body><h1>Terms of purchase (service " + esc(r.params.get("serviceId")) + ")</h1>"
                        + "<p>Coins are not refundable.</p><a href=\"javascript:vividruntime.close()\">Close</a></body></html>"));
    }

    interface JsonBody {
        /** Appends the fields after "stat"; returns null, or an error code for stat "ng". */
        String fill(User user, StringBuilder json) throws Exception;
    }

    interface XmlBody {
        String build(User user) throws Exception;
    }

    /** A JSON call: 401 without a known access token, else stat ok with the fields, or stat ng and a code. */
    private Response api(Request request, JsonBody body) throws Exception {
        User user = server.tokenUser(request.params.get("accessToken"));
        if (user == null) {
            return Response.text(401, "text/plain", "unauthorized");
        }
        StringBuilder json = new StringBuilder();
        String code = body.fill(user, json);
        return Response.text(200, "application/json", code != null ? "{\"stat\":\"ng\",\"code\":\"" + code + "\"}"
                : "{\"stat\":\"ok\"" + (json.length() > 0 ? "," : "") + json + "}");
    }

    private Response xml(Request request, XmlBody body) throws Exception {
        User user = server.tokenUser(request.params.get("accessToken"));
        if (user == null) {
            return Response.text(401, "text/plain", "unauthorized");
        }
        return Response.text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body.build(user));
    }

    private void appendOptions(StringBuilder json, Item item) {
        for (int i = 1; i <= 4; i++) {
            json.append(",\"option").append(i).append("\":\"\"");
        }
        json.append(",\"option5\":").append(q(item.option5));
    }

    /**
     * The web payment page for one coin set. Its form posts back with pay=1, which credits the coin
     * set to the token's user and tells the app result("1"); Cancel tells it result("2").
     */
    private Response purchaseTop(Request r) {
        User user = server.tokenUser(r.params.get("accessToken"));
        String coins = this.coins.get(parseInt(r.params.get("coinProductId")));
        String payment = options.get(r.params.getOrDefault("payment", ""));
        if (user == null || coins == null || payment == null) {
            return Response.text(200, "text/html", "<html><body><p>This payment cannot be made.</p>"
                    + "<a href=\"javascript:vividruntime.result('3')\">Back</a></body></html>");
        }
        if ("1".equals(r.params.get("pay"))) {
            synchronized (user) {
                user.coins += Integer.parseInt(coins);
            }
            return Response.text(200, "text/html", "<html><body><script>vividruntime.result('1')</script></body></html>");
        }
        StringBuilder form = new StringBuilder("<html><body><h1>" + esc(coins) + " coins by " + esc(payment)
                + "</h1><form method=\"post\" action=\"purchaseTop.html\">");
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            form.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\">");
        }
        return Response.text(200, "text/html", form.append("<input type=\"hidden\" name=\"pay\" value=\"1\">"
                + "<input type=\"submit\" value=\"Pay\"></form>"
                + "<a href=\"javascript:vividruntime.result('2')\">Cancel</a></body></html>").toString());
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
