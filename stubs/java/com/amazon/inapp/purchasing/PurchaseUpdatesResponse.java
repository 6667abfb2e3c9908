/*
 * Stand-in for Amazon In-App Purchasing v1's PurchaseUpdatesResponse (see PurchasingManager; the
 * stand-in never sends one).
 */
package com.amazon.inapp.purchasing;

/**
 * Unlike the SDK's class, holds no receipts, revoked SKUs or offset.
 */
public class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String requestId;
    private final PurchaseUpdatesRequestStatus status;

    PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status) {
        this.requestId = requestId;
        this.status = status;
    }

    public String getRequestId() {
        return requestId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }
}
