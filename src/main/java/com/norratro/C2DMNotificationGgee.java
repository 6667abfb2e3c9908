/*
 * When a C2DM notification is tapped, builds the package's launch intent from the PackageManager
 * and starts it in a new task.
 */
package com.norratro;

import android.content.Context;
import android.content.Intent;

import com.norratro.c2dm.C2DMNotificationInterface;

/**
 * Tap on a C2DM notification, loaded by name by C2DMManager: opens the app's launcher activity.
 */
public class C2DMNotificationGgee implements C2DMNotificationInterface {
    public void onNotification(Context context, Intent intent) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The Context passed in need not be an Activity, and starting an activity from a
        // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }
}
