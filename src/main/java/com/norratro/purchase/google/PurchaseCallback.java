package com.norratro.purchase.google;

import com.norratro.webapi.WebApiImpl;

public interface PurchaseCallback {
    public void onResultWithCode(WebApiImpl.WebApiImplResultCode resultCode, int coinam, boolean premium);
    public void onResultWithMessage(WebApiImpl.WebApiImplResultCode resultCode, String message, boolean premium);
    public void onResultWithFlag(WebApiImpl.WebApiImplResultCode resultCode, boolean premium);
    public void onError(String message);
	public void onPurchaseResult(String itemCode, String coinBalance, String orderId, boolean cancel, PurchaseState ticket);
}
