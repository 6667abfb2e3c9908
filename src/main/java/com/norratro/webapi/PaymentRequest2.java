/*
 * Sends a payment ID and a hash flag through the base request's open, add-parameter and execute
 * steps. Parameters are added only after open() returns RESULT_OK.
 */
package com.norratro.webapi;

import android.content.Context;
import com.norratro.utils.android.Logger;

public class PaymentRequest2 extends WebApiRequestBase { 
    /**
     * Stays false unless setHashEnabled is called before run(), so "hash" is then sent as "false".
     */
    private boolean hashEnabled = false;
    private final String paymentId;

    public PaymentRequest2(Context context, String appId, String userId, String paymentId) { 
        super(context, appId, userId);
        this.paymentId = paymentId;
    }

    public void setHashEnabled(boolean hashEnabled) { 
        this.hashEnabled = hashEnabled;
    }

    @Override 
    protected WebApiResultCode run() { 
        Logger.debug("run()");
        WebApiResultCode   result = WebApiResultCode.PARAMETER_ERROR;
        // A null or empty paymentId skips open() and returns PARAMETER_ERROR.
        if (paymentId != null && paymentId.length() != 0) { 
            result = open();
            if (WebApiResultCode.RESULT_OK == result) {
                addStringParam("paymentId", paymentId);
                addStringParam("hash", Boolean.toString(hashEnabled));
                result = execute();
            }
        }
        return result;
    }
}
