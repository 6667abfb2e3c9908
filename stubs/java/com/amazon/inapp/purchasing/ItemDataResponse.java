/*
 * Stand-in for Amazon In-App Purchasing v1's ItemDataResponse (see PurchasingManager; the stand-in
 * never sends one).
 */
package com.amazon.inapp.purchasing;

/**
 * Unlike the SDK's class, carries no item data or unavailable SKUs.
 */
public class ItemDataResponse {
    public enum ItemDataRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String requestId;
    private final ItemDataRequestStatus status;

    ItemDataResponse(String requestId, ItemDataRequestStatus status) {
        this.requestId = requestId;
        this.status = status;
    }

    public String getRequestId() {
        return requestId;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return status;
    }
}
