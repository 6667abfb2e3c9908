/*
 * Drives the Amazon Appstore payment type through BillingFlow's walk. Each test logs in, opens
 * potion01's ChargeCoinActivity, picks "Amazon Appstore" and starts the AmazonPurchaseActivity
 * that it launches. The purchasing answer is arranged beforehand through static hooks
 * (PurchasingManager.answerNextPurchase and delayUserId, AmazonPurchaseObserver.pendingPurchase,
 * AmazonPurchaseActivity.retryPending), so that state outlives a test unless it is reset. Outcomes
 * are read from the child's result code and result Intent and from the server user's coin count,
 * and are then handed back up the activity chain with returnResult.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.norratro.LauncherTest;
import com.norratro.purchase.amazon.AmazonPurchaseObserver;
import com.norratro.purchase.amazon.AmazonPurchaseResponseCode;
import com.norratro.purchase.amazon.PurchaseData;
import com.norratro.webapi.PaymentIdResponse;
import com.norratro.webapi.WebApiImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Amazon in-app purchasing from the shop's ChargeCoinActivity (payment type "D"). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.PostingWebView.class)
public class AmazonPurchaseTest {

    @Test
    public void failedPurchaseEndsWithItsErrorCodeAndDialog() throws Exception {
        BillingFlow flow = new BillingFlow();
        ChargeCoinActivity charge = flow.chargeCoins(flow.login(), "potion01", "Amazon Appstore");
        AmazonPurchaseActivity amazon = flow.next(charge, AmazonPurchaseActivity.class);
        // No answer is set here, so the reset in BillingFlow's constructor leaves the default
        // answer and the purchase ends with result code 304.
        flow.await(amazon::isFinishing);
        assertEquals(304, shadowOf(amazon).getResultCode());
        // The ordinal of RESULT_ERROR is passed as an int, so the expected code is whatever
        // amazonResponseToCode maps that ordinal to.
        assertEquals(PurchaseErrorCode.amazonResponseToCode(AmazonPurchaseResponseCode.RESULT_ERROR.ordinal()),
                PurchaseErrorCode.getLastErrorCode());
        flow.returnResult(charge, amazon);
        // Fails unless the error dialog now showing carries that same last code in hex.
        BillingFlow.errorCode();
        flow.closeShop(charge);
    }

    @Test
    public void earlierPurchaseIsSentAgainAndTheNewOneGoesOn() throws Exception {
        BillingFlow flow = new BillingFlow();
        String token = flow.login();
        ChargeCoinActivity charge = flow.chargeCoins(token, "potion01", "Amazon Appstore");
        // an earlier purchase of coin set 1 whose charge did not reach the server yet
        String paymentId = ((PaymentIdResponse) WebApiImpl.getItemPaymentId(charge, token, "potion01").getJsonData()).getPaymentId();
        // The extras of the purchase Intent for the earlier order: token, item, settlement type
        // "D" and app id.
        Intent earlier = new Intent().putExtra("accessToken", token).putExtra("itemCode", "potion01")
                .putExtra("settlementType", "D").putExtra("appId", "12345");
        // The receipt's sku begins with the same app id as the Intent and names coin set 1, which
        // matches the earlier purchase described above.
        AmazonPurchaseObserver.pendingPurchase = new PurchaseData(new PurchaseResponse("amzn-earlier", "standin-user",
                PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt("12345_gcoin_1", "token-earlier")), paymentId, earlier);
        // Static flag; with it set, the activity also sends the pending purchase, alongside the
        // new one.
        AmazonPurchaseActivity.retryPending = true;

        // the new purchase starts before the user id arrives
        PurchasingManager.delayUserId(5000);
        // Declared outside the try so the assertions after finally can use it.
        AmazonPurchaseActivity amazon;
        try {
            amazon = flow.next(charge, AmazonPurchaseActivity.class);
            flow.await(amazon::isFinishing);
        } finally {
            // Reset in finally so a timed-out await cannot leave the delay in place for later
            // tests.
            PurchasingManager.delayUserId(0);
        }
        assertEquals(304, shadowOf(amazon).getResultCode()); // the new purchase was sent (and failed)
        // The pending purchase is cleared only after it has been sent, which can finish after the
        // new purchase's activity has ended.
        flow.await(() -> AmazonPurchaseObserver.pendingPurchase == null);
        // Coin set 1 credits 100 and the potion costs 30: 100 - 30 = 70.
        assertEquals(70, flow.server.tokenUser(token).coins); // the earlier one: 100 coins, less the potion
        flow.returnResult(charge, amazon);
        flow.closeShop(charge);
    }

    @Test
    public void successfulPurchaseCreditsTheCoinSetAndBuysTheItem() throws Exception {
        BillingFlow flow = new BillingFlow();
        String token = flow.login();
        ChargeCoinActivity charge = flow.chargeCoins(token, "potion01", "Amazon Appstore");
        // Applies only to the next purchase request.
        PurchasingManager.answerNextPurchase(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL);
        AmazonPurchaseActivity amazon = flow.next(charge, AmazonPurchaseActivity.class);
        flow.await(amazon::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(amazon).getResultCode());
        // the first coin set (100) is credited and the item (30) bought with it
        assertEquals("70", shadowOf(amazon).getResultIntent().getStringExtra("coinBalance"));
        assertEquals(70, flow.server.tokenUser(token).coins);
        flow.returnResult(charge, amazon);
        // Returns the charge screen's result to the item screen, whose succeeded button then
        // closes it toward the game.
        flow.returnResult(flow.info, charge);
        flow.view(flow.info, "ggee_button_succeeded").performClick();
        flow.returnResult(flow.game, flow.info);
        // The listener's result arrives asynchronously, so the test waits until it differs from
        // NONE.
        flow.await(() -> flow.game.lastResult != BillingFlow.NONE);
        assertEquals(0, flow.game.lastResult);
    }
}
