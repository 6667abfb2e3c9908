/*
 * Stand-in for the Play APK Expansion downloader library's DownloaderService (Google's
 * downloader_library, which no registry serves): the members the app overrides. It downloads
 * nothing: the library's licence check needs the public key, which this app does not carry.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service {
    /** The app's licensing (LVL) public key. */
    public abstract String getPublicKey();

    /** Salt of the licence policy's obfuscator. */
    public abstract byte[] getSALT();

    /** The receiver that the library's retry alarm targets. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
