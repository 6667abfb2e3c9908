/*
 * Bound service that holds the process in the foreground with an ongoing notification. onBind
 * builds the notification from the intent's extras and starts the foreground state. onUnbind
 * removes it. From Android 8.0 a notification channel is created first, because a notification
 * needs one there.
 */
package com.norratro.utils.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the process in the foreground while a purchase runs: while bound it shows a notification
 * titled with the intent's "title" extra that opens the activity named by "class_name".
 */
public class ForegroundService extends Service {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "ggee_foreground";

    @Override
    public IBinder onBind(Intent intent) {
        Intent open = new Intent();
        // The class name is resolved in this application's package; tapping the notification opens
        // that activity.
        open.setClassName(this, intent.getStringExtra("class_name"));
        // NEW_TASK is needed because a Service is not an Activity; SINGLE_TOP reuses the activity
        // if it is already on top.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is named after the same title extra and uses low importance. Creating a
            // channel with an existing id again does not make a second channel.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, intent.getStringExtra("title"),
                    NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL_ID);
        }
        startForeground(NOTIFICATION_ID, builder.getNotification());
        // The returned Binder carries no methods; binding only keeps the service, and its
        // foreground state, alive.
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopForeground(true);
        // Returning false means a later bind goes through onBind again instead of onRebind, so the
        // notification is built again.
        return false;
    }
}
