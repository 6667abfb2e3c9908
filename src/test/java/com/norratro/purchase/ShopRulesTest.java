/*
 * Checks the WebApiImpl rules that the shop's screens depend on, against a started PlatformServer.
 * The first test covers how result codes report HTTP and token failures, how an unpaid order
 * appears in the purchase history and status queries, and that result codes survive a round trip
 * through their ordinals. The second feeds the XML answer classes text with line breaks and
 * indentation between tags, and then checks the parsed values.
 */
package com.norratro.purchase;

import static com.norratro.webapi.WebApiImpl.WebApiImplResultCode.ACCESS_TOKEN_ERROR;
import static com.norratro.webapi.WebApiImpl.WebApiImplResultCode.HTTP_CLIENT_ERROR;
import static com.norratro.webapi.WebApiImpl.WebApiImplResultCode.OTHER_ERROR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.norratro.stub.PlatformServer;
import com.norratro.webapi.ItemOrderListXmlResponse;
import com.norratro.webapi.PaymentIdResponse;
import com.norratro.webapi.PurchaseStatusXmlResponse;
import com.norratro.webapi.PurchasedItem;
import com.norratro.webapi.WebApiImpl;
import com.norratro.webapi.WebApiImpl.WebApiImplResultCode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web API rules the shop rests on: result codes, JSON and XML answers, the purchase history. */
@RunWith(RobolectricTestRunner.class)
public class ShopRulesTest {

    @Test
    public void resultCodesAndAnswers() throws Exception {
        PlatformServer server = PlatformServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The token is mapped to a new user directly in the server's table, without a login.
        String token = server.newId("t");
        server.tokens.put(token, server.createUser());

        // a 401 is told apart from other client errors (PurchaseMain: no membership)
        WebApiImpl.JsonResponse balance = WebApiImpl.getUserCoinBalance(context, "unknown-token");
        assertEquals(HTTP_CLIENT_ERROR, balance.getResultCode());
        assertEquals(401, balance.getHttpResponseCode());
        // An empty token yields ACCESS_TOKEN_ERROR, not an HTTP client error.
        assertEquals(ACCESS_TOKEN_ERROR, WebApiImpl.getUserCoinBalance(context, "").getResultCode());

        // an unpaid order (a payment id never completed) is in the history, but not among the
        // purchased ones that the limit counts
        String paymentId = ((PaymentIdResponse) WebApiImpl.getItemPaymentId(context, token, "sword01").getJsonData()).getPaymentId();
        // Passing true asks for purchased orders only.
        WebApiImpl.XmlResponse purchased = WebApiImpl.getItemPaymentHistory(context, token, "sword01", null, true);
        // With no purchased order, the list is null rather than empty.
        assertNull(((ItemOrderListXmlResponse) purchased.getXmlData()).getItemOrders());
        // Passing false includes the order that was only given a payment id.
        List<PurchasedItem> all = ((ItemOrderListXmlResponse) WebApiImpl.getItemPaymentHistory(context, token, "sword01", null, false)
                .getXmlData()).getItemOrders();
        assertEquals(1, all.size());
        assertFalse(all.get(0).isValid());
        // A status query by payment id reports the unpaid order as not purchased, yet it still
        // names its item.
        PurchaseStatusXmlResponse status = (PurchaseStatusXmlResponse) WebApiImpl.isItemPurchased(context, token, paymentId).getXmlData();
        assertFalse(status.isPurchased());
        assertEquals("sword01", status.getItemCode());

        // the billing screens pass result codes through messages as ordinals
        for (WebApiImplResultCode code : WebApiImplResultCode.values()) {
            // fromCode must be the inverse of ordinal for every value.
            assertSame(code, WebApiImplResultCode.fromCode(code.ordinal()));
        }
        // A code outside the range maps to OTHER_ERROR.
        assertSame(OTHER_ERROR, WebApiImplResultCode.fromCode(-1));
    }

    @Test
    public void xmlAnswersWithLineBreaksBetweenTags() throws Exception {
        ItemOrderListXmlResponse orders = new ItemOrderListXmlResponse("<response>\n  <itemOrdersCount>1</itemOrdersCount>\n  <ItemOrders>\n"
                + "    <ItemOrder>\n      <orderNo>p7</orderNo>\n      <orderDate>2026-12-01</orderDate>\n"
                + "      <orderQuantity>1</orderQuantity>\n      <purchased>true</purchased>\n    </ItemOrder>\n  </ItemOrders>\n</response>\n");
        // The getters are read after parse.
        orders.parse();
        PurchasedItem order = orders.getItemOrders().get(0);
        assertTrue(order.isValid());
        // The parsed quantity comes from the orderQuantity element.
        assertEquals(1, order.getQuantity());

        PurchaseStatusXmlResponse status = new PurchaseStatusXmlResponse("<response>\n  <purchased>true</purchased>\n"
                + "  <orderDate>2026-12-01</orderDate>\n  <itemCode>sword01</itemCode>\n</response>\n");
        status.parse();
        assertTrue(status.isPurchased());
        assertEquals("2026-12-01", status.getOrderDate());
        assertEquals("sword01", status.getItemCode());
    }
}
