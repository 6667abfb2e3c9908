package com.norratro.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.Logger;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		Logger.debug("********** NotificationBroadcastReceiver onReceive:" + intent);
		Logger.logIntent(intent);

		// If no notification class loads, the call throws and the broadcast is dropped; the
		// failure is logged.
		try {
			C2DMManager.getInstance().getNotificationInterface().onNotification(context, intent);
		} catch (Exception ex) {
			Logger.error("NotificationBroadcastReceiver onNotification", ex);
		}
	}
}
