package com.ZalmeLix.UnrealEngine3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * APKダウンロード機能用のAlarmReceiver.
 */
public class UE3JavaAlarmReceiver extends BroadcastReceiver {
    /**
     * Constructor
     */
    public UE3JavaAlarmReceiver() {
    }


    /*==================================================================
     * BroadcastReceiver virtual functions
     *==================================================================*/

    @Override
    public void onReceive(
            final Context context,
            final Intent intent)
    {
		try
		{
			// Starts the expansion download service only if a download is still required. A
			// package lookup failure is printed and the broadcast is otherwise ignored.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(
										context,
										intent,
										UE3JavaDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException nnfe)
		{
			nnfe.printStackTrace();
		}
    }
}
