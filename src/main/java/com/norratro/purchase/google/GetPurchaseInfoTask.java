/*
 * Asks the billing service for purchase information on the given notification ids, and attaches a
 * new nonce that BillingSecurity adds to its shared set. A Message is built only when the call
 * fails. On success the method returns null, and the request is still registered under the reply's
 * REQUEST_ID.
 */
package com.norratro.purchase.google;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.norratro.utils.android.Logger;
import com.android.vending.billing.IMarketBillingService;

public class GetPurchaseInfoTask extends BillingRequest {
    private final String[] notifyIds;

    public GetPurchaseInfoTask(Context context, int requestCode, String[] notifyIds) {
        super(context, requestCode);
        this.notifyIds = notifyIds;
    }
    @Override
    protected Message executeRequest(IMarketBillingService billingService)
            throws RemoteException {
    	Message msg = null;
        Logger.debug("run()");
        long nonce = BillingSecurity.generateNonce();
        Bundle request = createRequestBundle("GET_PURCHASE_INFORMATION");
        request.putLong("NONCE", nonce);
        request.putStringArray("NOTIFY_IDS", notifyIds);

        Bundle response = billingService.sendBillingRequest(request);
        InAppBillingResponseCode responseCode = getResponseCode(response);
        // On failure the last notification id is cleared and the raw reply is sent in a message
        // with what 8256, the same as the failure path of ConfirmNotificationsTask.
        if(InAppBillingResponseCode.RESULT_OK != responseCode) {
			InAppBillingService.clearLastNotificationId();
			msg = Message.obtain(null, 8256);
			msg.setData(response);
        }
        RequestRegistry.register(getRequestId(response), this);
        return msg;
    }
}
