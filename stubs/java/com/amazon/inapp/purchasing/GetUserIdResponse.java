/*
 * Stand-in for Amazon In-App Purchasing v1's GetUserIdResponse (see PurchasingManager).
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
    public enum GetUserIdRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String requestId;
    private final GetUserIdRequestStatus status;
    private final String userId;

    GetUserIdResponse(String requestId, GetUserIdRequestStatus status, String userId) {
        this.requestId = requestId;
        this.status = status;
        this.userId = userId;
    }

    public String getRequestId() {
        return requestId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "GetUserIdResponse(requestId=" + requestId + ", status=" + status + ", userId=" + userId + ")";
    }
}
