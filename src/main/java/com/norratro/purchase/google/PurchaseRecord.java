/*
 * Immutable value object for one order. All seven fields are final, set once by the constructor
 * and only read back through getters. Strings are stored exactly as given, so a null argument
 * stays null.
 */
package com.norratro.purchase.google;

/**
 * 署名済み JSON の orders[] の注文 1 件
 */
public class PurchaseRecord {
    private final String notificationId;
    private final String orderId;
    private final String packageName;
    private final String productId;
    private final String developerPayload;
    private final long purchaseTime;
    private final PurchaseState purchaseState;

    /**
     * Arguments are stored without checks, in the same order as the fields. productId and
     * developerPayload are adjacent String parameters, so swapping them would compile without
     * error.
     */
    public PurchaseRecord(String notificationId, String orderId, String packageName,
            String productId, String developerPayload, long purchaseTime,
            PurchaseState purchaseState) {
        this.notificationId = notificationId;
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public PurchaseState getPurchaseState() {
        return purchaseState;
    }
}
