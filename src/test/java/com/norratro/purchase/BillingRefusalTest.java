package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.norratro.purchase.amazon.AmazonPurchaseResponseCode;
import com.norratro.purchase.google.BillingSecurity;
import com.norratro.purchase.google.ChargeCoin;
import com.norratro.purchase.google.PurchaseCallback;
import com.norratro.purchase.google.PurchaseState;
import com.norratro.utils.SdkUtils;
import com.norratro.webapi.WebApiImpl;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingRefusalTest {

    private static final String ORDER = "{\"nonce\":1,\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\","
            + "\"packageName\":\"com.norratro.thegods\",\"productId\":\"gcoin_1\",\"purchaseTime\":1,"
            + "\"purchaseState\":0,\"developerPayload\":\"t,ITEM,8,p1\"}]}";

    /** A well-formed signature by a key the app was never given. */
    private static String sign(String data) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(ORDER.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    @Test
    public void withoutLicenceKeyEverySignatureIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ggee_config.xml carries no licence key, so GgeeManager never calls setPublicKey
        assertTrue(TextUtils.isEmpty(SdkUtils.getLicenseKey(app, com.norratro.thegods.R.xml.ggee_config)));
        assertFalse(BillingSecurity.verifySignature(ORDER, sign(ORDER)));
        assertFalse(BillingSecurity.verifySignature(ORDER, ""));
    }

    @Test
    public void chargeCoinRefusesUnsignedOrEmptyPurchasesWithoutCallingTheServer() throws Exception {
        final List<String> calls = new ArrayList<String>();
        PurchaseCallback callback = new PurchaseCallback() {
            public void onResultWithCode(WebApiImpl.WebApiImplResultCode c, int h, boolean b) { calls.add("code"); }
            public void onResultWithMessage(WebApiImpl.WebApiImplResultCode c, String m, boolean b) { calls.add("message"); }
            public void onResultWithFlag(WebApiImpl.WebApiImplResultCode c, boolean b) { calls.add("flag"); }
            public void onError(String n) { calls.add("error"); }
            public void onPurchaseResult(String n, String i, String c, boolean b, PurchaseState s) { calls.add("ok"); }
        };
        Application app = RuntimeEnvironment.getApplication();
        Intent changed = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        assertEquals(ChargeCoin.InAppBillingVerifyResultCode.JSON_EMPTY_ERROR,
                new ChargeCoin(app, changed, callback, "p1").doCharge());
        changed.putExtra("inapp_signed_data", ORDER);
        assertEquals(ChargeCoin.InAppBillingVerifyResultCode.SIGNATURE_EMPTY_ERROR,
                new ChargeCoin(app, changed, callback, "p1").doCharge());
        changed.putExtra("inapp_signature", sign(ORDER));
        assertEquals(ChargeCoin.InAppBillingVerifyResultCode.SIGNATURE_VERIFY_ERROR,
                new ChargeCoin(app, changed, callback, "p1").doCharge());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void amazonResponseCodeFromIntInvertsOrdinal() {
        for (AmazonPurchaseResponseCode code : AmazonPurchaseResponseCode.values()) {
            assertEquals(code, AmazonPurchaseResponseCode.fromInt(code.ordinal()));
        }
        assertEquals(AmazonPurchaseResponseCode.RESULT_ERROR, AmazonPurchaseResponseCode.fromInt(-1));
        assertEquals(AmazonPurchaseResponseCode.RESULT_ERROR,
                AmazonPurchaseResponseCode.fromInt(AmazonPurchaseResponseCode.values().length));
    }
}
