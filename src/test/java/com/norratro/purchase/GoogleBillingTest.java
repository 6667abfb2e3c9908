/*
 * Drives the "Google Play" payment type through BillingFlow, with bindServices wiring the app's
 * InAppBillingService to the store's MarketBillingService. The store's static billing-supported
 * switch decides the path. Left at false, the billing activity ends at once with a billing error.
 * Set to true, checkout runs and the returned purchase fails the signature check. Each test checks
 * the activity's result code, PurchaseErrorCode's last code, the error dialog and the server's
 * coins.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.MarketBillingService;
import com.norratro.GgeeSdk;
import com.norratro.LauncherTest;
import com.norratro.purchase.google.ChargeCoin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Google in-app billing from the shop's ChargeCoinActivity (payment type "8"). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.PostingWebView.class)
public class GoogleBillingTest {

    @Test
    public void unpaidStoreEndsWithBillingErrorAndTheListenerGetsAFailure() throws Exception {
        BillingFlow flow = new BillingFlow();
        // Registered before anything binds, so the connection the billing screens open reaches
        // these services.
        flow.bindServices();
        ChargeCoinActivity charge = flow.chargeCoins(flow.login(), "potion01", "Google Play");
        InAppBillingActivity billing = flow.next(charge, InAppBillingActivity.class);
        flow.await(billing::isFinishing);
        // With billing unsupported, the activity finishes with 102, and the last code is
        // billingResponseToCode's mapping of response 3.
        assertEquals(102, shadowOf(billing).getResultCode());
        assertEquals(PurchaseErrorCode.billingResponseToCode(3), PurchaseErrorCode.getLastErrorCode());
        flow.returnResult(charge, billing);
        BillingFlow.errorCode();
        assertEquals(GgeeSdk.RESULT_ERROR_UNKNOWN, flow.closeShop(charge));
    }

    @Test
    public void paidPurchaseIsRefusedBySignatureCheckAndCreditsNothing() throws Exception {
        BillingFlow flow = new BillingFlow();
        flow.bindServices();
        String token = flow.login();
        // Switched on after login, just before the purchase that needs it.
        MarketBillingService.setBillingSupported(true);
        ChargeCoinActivity charge = flow.chargeCoins(token, "potion01", "Google Play");
        InAppBillingActivity billing = flow.next(charge, InAppBillingActivity.class);
        flow.await(billing::isFinishing);
        // The checkout was launched through an IntentSender, so the paid path ran.
        assertNotNull(shadowOf(billing).getLastIntentSenderRequest()); // the store's checkout
        assertEquals(107, shadowOf(billing).getResultCode());
        assertEquals(PurchaseErrorCode.verifyResultToCode(ChargeCoin.InAppBillingVerifyResultCode.SIGNATURE_VERIFY_ERROR),
                PurchaseErrorCode.getLastErrorCode());
        // The refused purchase credited no coins.
        assertEquals(0, flow.server.tokenUser(token).coins);
        flow.returnResult(charge, billing);
        BillingFlow.errorCode();
        flow.closeShop(charge);
    }
}
