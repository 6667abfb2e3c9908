/*
 * Stand-in for the Google Play store's billing service (in-app billing v2), the service an app binds
 * with the action com.android.vending.billing.MarketBillingService.BIND. By default billing is
 * unavailable (RESPONSE_CODE 3) and nothing is ever bought. After a test's own call to
 * setBillingSupported(true) it acts as if the user completed checkout: it answers OK, broadcasts
 * RESPONSE_CODE and IN_APP_NOTIFY, and on GET_PURCHASE_INFORMATION broadcasts
 * PURCHASE_STATE_CHANGED with the order signed by a key of its own, which no app holds.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketBillingService extends Service {

    private static boolean billingSupported;
    private long nextId = 1;
    /** notification id -> order (JSON) */
    private final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private PrivateKey storeKey;

    private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            return handle(request);
        }
    };

    /** A test's own call: act as a store where billing works and the user pays. */
    public static void setBillingSupported(boolean supported) {
        billingSupported = supported;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private synchronized Bundle handle(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        Bundle response = new Bundle();
        response.putLong("REQUEST_ID", -1);
        if (!billingSupported) {
            response.putInt("RESPONSE_CODE", 3);
            return response;
        }
        response.putInt("RESPONSE_CODE", 0);
        try {
            // Any method not matched below, RESTORE_TRANSACTIONS among them, just gets
            // RESPONSE_CODE 0 and REQUEST_ID -1; the real store answers RESTORE_TRANSACTIONS with
            // a request id and a later PURCHASE_STATE_CHANGED broadcast listing the owned items.
            if ("REQUEST_PURCHASE".equals(method)) {
                long requestId = nextId++;
                String notificationId = "notify" + requestId;
                JSONObject order = new JSONObject();
                order.put("notificationId", notificationId);
                order.put("orderId", "order" + requestId);
                order.put("packageName", packageName);
                order.put("productId", request.getString("ITEM_ID"));
                order.put("purchaseTime", System.currentTimeMillis());
                order.put("purchaseState", 0);
                order.put("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
                orders.put(notificationId, order);
                response.putLong("REQUEST_ID", requestId);
                response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(this, 0,
                        new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
                broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                        .putExtra("request_id", requestId).putExtra("response_code", 0), packageName);
                broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
                        .putExtra("notification_id", notificationId), packageName);
            } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
                JSONArray list = new JSONArray();
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    if (orders.containsKey(id)) {
                        list.put(orders.get(id));
                    }
                }
                JSONObject signed = new JSONObject();
                signed.put("nonce", request.getLong("NONCE"));
                signed.put("orders", list);
                String data = signed.toString();
                response.putLong("REQUEST_ID", nextId++);
                broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                        .putExtra("inapp_signed_data", data).putExtra("inapp_signature", sign(data)),
                        packageName);
            } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    orders.remove(id);
                }
                response.putLong("REQUEST_ID", nextId++);
            }
        } catch (Exception e) {
            response.putInt("RESPONSE_CODE", 6);
        }
        return response;
    }

    /** Signs with the stand-in's own RSA key; apps hold only the real store's public key. */
    private String sign(String data) throws Exception {
        if (storeKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            storeKey = generator.generateKeyPair().getPrivate();
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(storeKey);
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /** The store's broadcasts reach the app after the current call returns, on the main thread. */
    private void broadcast(final Intent intent, String packageName) {
        intent.setPackage(packageName);
        main.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(intent);
            }
        });
    }
}
