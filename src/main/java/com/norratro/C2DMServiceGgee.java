/*
 * Implements the C2DM callbacks. Registration outcomes are only logged, the lifecycle hooks do
 * nothing, and handleIntent returns false for every intent. Each incoming message becomes a
 * notification titled with the app's name and carrying the message text. Tapping it sends a
 * broadcast to NotificationBroadcastReceiver that carries all of the original message's extras, so
 * the receiver sees the same data the message delivered.
 */
package com.norratro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norratro.c2dm.C2DMServiceInterface;
import com.norratro.c2dm.NotificationBroadcastReceiver;
import com.norratro.utils.android.Logger;

/**
 * C2DM callbacks of this SDK, loaded by name by C2DMManager. C2DMReceiverService itself saves or
 * clears the registration id; a message becomes a notification whose tap is broadcast to
 * NotificationBroadcastReceiver.
 */
public class C2DMServiceGgee implements C2DMServiceInterface {
    /** The message text of a C2DM message (its "data.message" field). */
    private static final String EXTRA_MESSAGE = "message";
    /**
     * Every message posts under this one id, so a new message replaces the previous notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    public void shutdown() {
    }

    public boolean handleIntent(Context context, Intent intent) {
        return false;
    }

    public void onStart(Context context, Intent intent, int startId) {
    }

    public void onRegistered(Context context, String registrationId) {
        Logger.debug("C2DM registered: " + registrationId);
    }

    public void onUnregistered(Context context) {
        Logger.debug("C2DM unregistered");
    }

    public void onRegistrationError(Context context, String errorId) {
        Logger.error("C2DM registration error: " + errorId);
    }

    public void onMessage(Context context, Intent intent) {
        Intent tap = new Intent(context, NotificationBroadcastReceiver.class);
        tap.putExtras(intent);
        // Request code 0 and FLAG_UPDATE_CURRENT make every message reuse one PendingIntent and
        // overwrite its extras with the newest message's. This matches the single notification id,
        // so the tap always delivers the message that is shown.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, tap, PendingIntent.FLAG_UPDATE_CURRENT);
        GgeeSdk sdk = GgeeSdk.getInstance();
        // setAutoCancel removes the notification once it is tapped. The content text is null when
        // the message has no "message" extra.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(sdk.getApplicationIcon())
                .setContentTitle(sdk.getApplicationName())
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }
}
