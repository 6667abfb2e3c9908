/*
 * Stand-in for the Play APK Expansion downloader library's DownloaderClientMarshaller (Google's
 * downloader_library, which no registry serves): only the member the app calls. It looks for the
 * app's main expansion file where the platform keeps them and starts the app's downloader service
 * when it is missing.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;

import java.io.File;

public class DownloaderClientMarshaller {
    private static final int NO_DOWNLOAD_REQUIRED = 0;
    private static final int LVL_CHECK_REQUIRED = 1;

    /**
     * @param notificationClient The intent that the download notification opens.
     * @param serviceClass The app's DownloaderService.
     * @return NO_DOWNLOAD_REQUIRED when main.&lt;versionCode&gt;.&lt;package&gt;.obb is present,
     *         else LVL_CHECK_REQUIRED (the service was started).
     */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
            throws NameNotFoundException {
        String packageName = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + packageName + "/main." + versionCode + "." + packageName + ".obb");
        if (obb.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent service = new Intent(context, serviceClass);
        service.putExtra("EPI", notificationClient);
        context.startService(service);
        return LVL_CHECK_REQUIRED;
    }
}
