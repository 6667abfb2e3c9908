/*
 * Stand-in for Amazon In-App Purchasing v1's Receipt (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

/**
 * Lacks the SDK Receipt's item type and subscription period.
 */
public class Receipt {
    private final String sku;
    private final String purchaseToken;

    public Receipt(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "Receipt(sku=" + sku + ", purchaseToken=" + purchaseToken + ")";
    }
}
