package com.norratro;

/**
 * Receives the outcome of Purchase.startPurchaseActivityForResult.
 */
public interface PurchaseOnResultListener {
    /**
     * @param purchase the request that finished.
     * @param result 0 on success, else one of the GgeeSdk.RESULT_ERROR_* codes.
     * @param signature the purchased item code.
     * @param data the payment id.
     */
    void onResult(Purchase purchase, int result, String signature, String data);
}
