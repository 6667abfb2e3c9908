/*
 * Stand-in for Amazon In-App Purchasing v1's ResponseReceiver, the receiver the manifest declares
 * for the Amazon Appstore's NOTIFY broadcasts. The stand-in PurchasingManager answers directly, so
 * no such broadcast is ever sent and this receiver has nothing to do.
 */
package com.amazon.inapp.purchasing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ResponseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
