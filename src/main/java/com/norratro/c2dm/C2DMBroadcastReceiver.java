/*
 * Forwards every broadcast it receives, unchanged, to C2DMReceiverService.startIntentService and
 * does no work itself. onReceive is final, so a subclass cannot change this hand-off.
 */
package com.norratro.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives C2DM's REGISTRATION and RECEIVE broadcasts (and RETRY) and hands them to
 * C2DMReceiverService under its wake lock.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		C2DMReceiverService.startIntentService(context, intent);
	}
}
