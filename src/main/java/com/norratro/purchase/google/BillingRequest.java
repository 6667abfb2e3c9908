/*
 * Base for billing calls: each subclass builds a request with createRequestBundle, sends it
 * through the billing service in executeRequest, and reads the reply with getResponseCode and
 * getRequestId. The Message it returns, or null, carries the outcome back to the caller.
 */
package com.norratro.purchase.google;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

public abstract class BillingRequest {
	private final int requestCode;
	private final Context context;
	public BillingRequest(Context context, int requestCode) {
		this.context = context;
		this.requestCode = requestCode;
	}
	public int getRequestCode() {
		return requestCode;
	}
	/**
	 * Every request carries the method name, API version 1 and the calling app's package name, and
	 * subclasses add their own keys to the returned bundle.
	 */
	protected Bundle createRequestBundle(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", context.getPackageName());
		return request;
	}

	/**
	 * A reply without RESPONSE_CODE gives -1, which is passed to fromOrdinal unchanged.
	 */
	protected InAppBillingResponseCode getResponseCode(Bundle bundle) {
		return InAppBillingResponseCode.fromOrdinal(bundle.getInt("RESPONSE_CODE", -1));
	}
	/**
	 * Returns -1 when the reply holds no REQUEST_ID.
	 */
	protected long getRequestId(Bundle bundle) {
		return bundle.getLong("REQUEST_ID", -1);
	}
	protected abstract Message executeRequest(IMarketBillingService billingService) throws RemoteException;
}
