/*
 * The callback that receives each intent NotificationBroadcastReceiver gets, together with its
 * context.
 */
package com.norratro.c2dm;

import android.content.Context;
import android.content.Intent;

public interface C2DMNotificationInterface {
	void onNotification(Context context, Intent intent);
}
