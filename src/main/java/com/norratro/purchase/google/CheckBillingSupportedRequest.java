/*
 * Asks the market billing service whether in-app billing is supported and hands its reply back as
 * a Message. InAppBillingService creates it when a client sends message 8193, runs it through
 * executeRequest once connected, and forwards the returned message, also with what 8193, to every
 * registered client.
 */
package com.norratro.purchase.google;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.norratro.utils.android.Logger;

/**
 * 決済サービスがサポートされているかをチェックするリクエスト
 */
public class CheckBillingSupportedRequest extends BillingRequest{
    /**
     * コンストラクタ
     * 
     * @param context コンテキスト
     */
    public CheckBillingSupportedRequest(final Context context) {
        super(context, -1);
    }

    /* (非 Javadoc)
     * @see com.norratro.purchase.google.BillingRequest#executeRequest(com.android.vending.billing.IMarketBillingService)
     */
    @Override
    protected Message executeRequest(IMarketBillingService service) throws RemoteException {
        Logger.debug("run()");
        Bundle request = createRequestBundle("CHECK_BILLING_SUPPORTED");
        // The call is synchronous; a RemoteException propagates to
        // InAppBillingService.executeRequest, which reports the disconnection to clients.
        Bundle response = service.sendBillingRequest(request);
        Message message = Message.obtain(null, 8193);
        message.setData(response);
        return message;
    }
}
