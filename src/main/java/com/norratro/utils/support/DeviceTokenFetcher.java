/*
 * Posts a wait toast through the given handler, then reads ANDROID_ID on the calling thread and
 * returns its SHA-1 hex from DebugFlags.hash. It does not wait for the toast to show.
 */
package com.norratro.utils.support;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;


/**
 * The device token a payment page asks for: a SHA-1 hex of the device's ANDROID_ID. Called on a
 * JavaScript-bridge thread; the wait message is shown through the UI-thread handler.
 */
public class DeviceTokenFetcher {

    public String fetch(Handler handler, final Context context, final String waitMessage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, waitMessage, Toast.LENGTH_SHORT).show();
            }
        });
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID yields "" through hash.
        return DebugFlags.hash(id);
    }
}
