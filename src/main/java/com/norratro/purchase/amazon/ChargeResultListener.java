/*
 * Declares the callbacks through which a charge attempt reports its one outcome, each carrying
 * whether the charge matched the payment being billed now.
 */
package com.norratro.purchase.amazon;

import com.norratro.webapi.WebApiImpl;

public interface ChargeResultListener {
	public void onOkResponse(String itemCode, String coinBalance, boolean isCurrentBilling);
	public void onErrorResponse(WebApiImpl.WebApiImplResultCode resultCode, boolean isCurrentBilling);
	public void onHttpErrorResponse(WebApiImpl.WebApiImplResultCode resultCode, int httpResponseCode, boolean isCurrentBilling);
	public void onJsonErrorResponse(WebApiImpl.WebApiImplResultCode resultCode, String jsonError, boolean isCurrentBilling);
}
