/*
 * Stand-in for Amazon In-App Purchasing v1's PurchasingManager (the Amazon Appstore client is not
 * here). Every answer is posted to the main looper, as the real SDK delivers it. The user-id request
 * answers SUCCESSFUL with a fixed stand-in user (after the delay that a test's own call to
 * delayUserId sets, none otherwise); every purchase answers FAILED unless a test's own call to
 * answerNextPurchase sets another status for the next one.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

/**
 * Unlike the SDK's PurchasingManager, offers no item-data or purchase-updates requests.
 */
public final class PurchasingManager {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static BasePurchasingObserver observer;
    private static PurchaseResponse.PurchaseRequestStatus nextPurchase;
    private static int nextRequestId = 1;
    private static long userIdDelayMillis;

    private PurchasingManager() {
    }

    /** A test's own call: the status of the next purchase (FAILED when never called). */
    public static void answerNextPurchase(PurchaseResponse.PurchaseRequestStatus status) {
        nextPurchase = status;
    }

    /** A test's own call: how long the user-id answers take (main looper time). */
    public static void delayUserId(long millis) {
        userIdDelayMillis = millis;
    }

    public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        main.post(new Runnable() {
            @Override
            public void run() {
                // Always reports sandbox mode true, whereas the real SDK reports whether it is
                // actually running in sandbox.
                purchasingObserver.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = newRequestId();
        final BasePurchasingObserver target = observer;
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                target.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, "standin-user"));
            }
        }, userIdDelayMillis);
        return requestId;
    }

    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = newRequestId();
        final BasePurchasingObserver target = observer;
        final PurchaseResponse.PurchaseRequestStatus status =
                nextPurchase == null ? PurchaseResponse.PurchaseRequestStatus.FAILED : nextPurchase;
        nextPurchase = null;
        main.post(new Runnable() {
            @Override
            public void run() {
                Receipt receipt = status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
                        ? new Receipt(sku, "token-" + requestId) : null;
                target.onPurchaseResponse(new PurchaseResponse(requestId, "standin-user", status, receipt));
            }
        });
        return requestId;
    }

    private static synchronized String newRequestId() {
        return "amzn-req-" + (nextRequestId++);
    }
}
