/*
 * Supplies the settings that the APK expansion DownloaderService base class asks for: the licence
 * public key read from the ggee_config XML resource, a fixed salt, and the class name of the alarm
 * receiver the downloader uses. Each override only returns a value and keeps no state of its own.
 */
package com.ZalmeLix.UnrealEngine3;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.norratro.thegods.R;
import com.norratro.utils.SdkUtils;

/**
 * The app's APK expansion file downloader service.
 */
public class UE3JavaDownloaderService extends DownloaderService {
	/**
	 * getSALT returns this array itself, not a copy, so every call sees the same bytes.
	 */
	private static final byte[] SALT = new byte[] {
		7, -23, 51, 12, -88, 3, 64, -5, 19, 77, -102, 36, 8, -61, 90, 14, -37, 45, 2, -119
	};

	/** The licence key of ggee_config (absent in this build). */
	@Override
	public String getPublicKey() {
		return SdkUtils.getLicenseKey(this, R.xml.ggee_config);
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return UE3JavaAlarmReceiver.class.getName();
	}
}
