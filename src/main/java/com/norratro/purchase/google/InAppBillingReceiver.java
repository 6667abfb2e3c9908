/*
 * Accepts the three market billing broadcasts and hands each one, with its action and all extras,
 * to InAppBillingService as a started-service command; any other action is only logged.
 */
package com.norratro.purchase.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.Logger;

/**
 * Googleコインの受け取り用レシーバです。<br><br>
 */
public class InAppBillingReceiver extends BroadcastReceiver {

	/* (非 Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	    Logger.debug("onReceive()");
	    String action = intent.getAction();
	    Logger.debug("action=" + action);
	    if("com.android.vending.billing.IN_APP_NOTIFY".equals(action)
	            || "com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)
	            || "com.android.vending.billing.RESPONSE_CODE".equals(action)) {

	        // An explicit component intent built on the application context, so the broadcast
	        // reaches the service's onStart, where the copied action selects the handler.
	        final Intent serviceIntent = new Intent(context.getApplicationContext(), InAppBillingService.class);
	        serviceIntent.setAction(action);
	        serviceIntent.putExtras(intent);
	        context.startService(serviceIntent);
	    } else {
	        Logger.debug("Unexpected action.");
	    }
	}

}
