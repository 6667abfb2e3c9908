/*
 * Starts the purchase of one item through the billing service. It always returns a Message with
 * what 8194 whose data is the raw reply.
 */
package com.norratro.purchase.google;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.norratro.utils.android.Logger;
import com.android.vending.billing.IMarketBillingService;

public class RequestPurchaseTask extends BillingRequest {
    private final String itemId;
    private String developerPayload;

	public RequestPurchaseTask(Context context, String itemId, String developerPayload) {
		// The request code is always -1, because no constructor argument supplies one.
		super(context, -1);
		this.itemId = itemId;
		this.developerPayload = developerPayload;
	}

	@Override
	protected Message executeRequest(IMarketBillingService billingService)
            throws RemoteException {
        Logger.debug("run()");
        Bundle request = createRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID", itemId);
        // The payload key is added only for a non-null, non-empty string, so an empty payload is
        // sent the same as a missing one.
        if(null != developerPayload && 0 != developerPayload.length()) {
        	request.putString("DEVELOPER_PAYLOAD", developerPayload);
        }
        // Request the purchase.
        Bundle response = billingService.sendBillingRequest(request);

        // Registered under the reply's REQUEST_ID, or under -1 when the reply has none, before the
        // message is built.
        RequestRegistry.register(getRequestId(response), this);
        Message msg = Message.obtain(null, 8194);
        msg.setData(response);
        return msg;
    }
}
