/*
 * Receives purchase outcomes. Three error methods pass a WebApiImpl result code with an HTTP
 * status, a JSON error text or nothing extra, along with the current-billing flag. onError takes
 * only a notification id, and onPurchaseResult delivers the item code, coin balance and state.
 */
package com.norratro.purchase.google;

import com.norratro.webapi.WebApiImpl;

public interface PurchaseCallback {
    public void onHttpErrorResponse(WebApiImpl.WebApiImplResultCode resultCode, int httpStatusCode, boolean isCurrentBilling);
    public void onJsonErrorResponse(WebApiImpl.WebApiImplResultCode resultCode, String jsonError, boolean isCurrentBilling);
    public void onErrorResponse(WebApiImpl.WebApiImplResultCode resultCode, boolean isCurrentBilling);
    public void onError(String notificationId);
	public void onPurchaseResult(String notificationId, String itemCode, String coinBalance, boolean isCurrentBilling, PurchaseState purchaseState);
}
