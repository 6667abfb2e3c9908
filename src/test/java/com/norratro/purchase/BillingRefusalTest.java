/*
 * Checks that ChargeCoin.doCharge refuses a PURCHASE_STATE_CHANGED Intent, first for missing
 * signed data and then, once ORDER is added, for a missing signature. Neither refusal may reach
 * any PurchaseCallback method. The callback appends one tag per method to calls, so an empty list
 * shows that nothing was reported as an answer or a result.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.norratro.purchase.google.ChargeCoin;
import com.norratro.purchase.google.PurchaseCallback;
import com.norratro.purchase.google.PurchaseState;
import com.norratro.webapi.WebApiImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ChargeCoin's refusals before the signature check (GoogleBillingTest covers the check itself). */
@RunWith(RobolectricTestRunner.class)
public class BillingRefusalTest {

    /**
     * One order in the shape that doCharge reads; its developerPayload ends with the same "p1"
     * handed to each ChargeCoin below.
     */
    private static final String ORDER = "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\","
            + "\"packageName\":\"com.norratro.thegods\",\"productId\":\"gcoin_1\",\"purchaseTime\":1,"
            + "\"purchaseState\":0,\"developerPayload\":\"t,ITEM,8,p1\"}]}";

    @Test
    public void chargeCoinRefusesUnsignedOrEmptyPurchasesWithoutCallingTheServer() throws Exception {
        final List<String> calls = new ArrayList<String>();
        PurchaseCallback callback = new PurchaseCallback() {
            public void onHttpErrorResponse(WebApiImpl.WebApiImplResultCode c, int h, boolean b) { calls.add("code"); }
            public void onJsonErrorResponse(WebApiImpl.WebApiImplResultCode c, String m, boolean b) { calls.add("message"); }
            public void onErrorResponse(WebApiImpl.WebApiImplResultCode c, boolean b) { calls.add("flag"); }
            public void onError(String n) { calls.add("error"); }
            public void onPurchaseResult(String n, String i, String c, boolean b, PurchaseState s) { calls.add("ok"); }
        };
        Application app = RuntimeEnvironment.getApplication();
        // Starts with no extras, so the signed data is missing.
        Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        assertEquals(ChargeCoin.InAppBillingVerifyResultCode.JSON_EMPTY_ERROR,
                new ChargeCoin(app, changed, callback, "p1").doCharge());
        // The same Intent is reused, so the second ChargeCoin has the signed data but still no
        // signature extra.
        changed.putExtra("inapp_signed_data", ORDER);
        assertEquals(ChargeCoin.InAppBillingVerifyResultCode.SIGNATURE_EMPTY_ERROR,
                new ChargeCoin(app, changed, callback, "p1").doCharge());
        assertTrue(calls.isEmpty());
    }
}
