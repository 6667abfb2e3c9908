package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.norratro.LauncherTest;
import com.norratro.purchase.amazon.AmazonPurchaseResponseCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 8, job 2: Amazon in-app purchasing from the shop's ChargeCoinActivity (payment type "D"). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.PostingWebView.class)
public class AmazonPurchaseTest {

    @Test
    public void failedPurchaseEndsWithItsErrorCodeAndDialog() throws Exception {
        BillingFlow flow = new BillingFlow();
        ChargeCoinActivity charge = flow.chargeCoins(flow.login(), "potion01", "Amazon Appstore");
        AmazonPurchaseActivity amazon = flow.next(charge, AmazonPurchaseActivity.class);
        flow.await(amazon::isFinishing);
        assertEquals(304, shadowOf(amazon).getResultCode());
        assertEquals(PurchaseErrorCode.amazonResponseToCode(AmazonPurchaseResponseCode.RESULT_ERROR.ordinal()),
                PurchaseErrorCode.getLastErrorCode());
        flow.returnResult(charge, amazon);
        BillingFlow.errorCode();
        flow.closeShop(charge);
    }

    @Test
    public void successfulPurchaseCreditsTheCoinSetAndBuysTheItem() throws Exception {
        BillingFlow flow = new BillingFlow();
        String token = flow.login();
        ChargeCoinActivity charge = flow.chargeCoins(token, "potion01", "Amazon Appstore");
        PurchasingManager.answerNextPurchase(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL);
        AmazonPurchaseActivity amazon = flow.next(charge, AmazonPurchaseActivity.class);
        flow.await(amazon::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(amazon).getResultCode());
        // the first coin set (100) is credited and the item (30) bought with it
        assertEquals("70", shadowOf(amazon).getResultIntent().getStringExtra("coinBalance"));
        assertEquals(70, flow.server.tokenUser(token).coins);
        flow.returnResult(charge, amazon);
        flow.returnResult(flow.info, charge);
        flow.view(flow.info, "ggee_button_succeeded").performClick();
        flow.returnResult(flow.game, flow.info);
        flow.await(() -> flow.game.lastResult != BillingFlow.NONE);
        assertEquals(0, flow.game.lastResult);
    }
}
