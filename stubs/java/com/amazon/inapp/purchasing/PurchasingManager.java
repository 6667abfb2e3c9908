/*
 * Stand-in for Amazon In-App Purchasing v1's PurchasingManager (the Amazon Appstore client is not
 * here). Every answer is posted to the main looper, as the real SDK delivers it. The user-id request
 * answers SUCCESSFUL with a fixed stand-in user; every purchase answers FAILED unless a test's own
 * call to answerNextPurchase sets another status for the next one.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

public final class PurchasingManager {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static BasePurchasingObserver observer;
    private static PurchaseResponse.PurchaseRequestStatus nextPurchase;
    private static int nextRequestId = 1;

    private PurchasingManager() {
    }

    /** A test's own call: the status of the next purchase (FAILED when never called). */
    public static void answerNextPurchase(PurchaseResponse.PurchaseRequestStatus status) {
        nextPurchase = status;
    }

    public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        main.post(new Runnable() {
            @Override
            public void run() {
                purchasingObserver.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = newRequestId();
        final BasePurchasingObserver target = observer;
        main.post(new Runnable() {
            @Override
            public void run() {
                target.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, "standin-user"));
            }
        });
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
