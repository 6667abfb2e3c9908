package com.norratro.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norratro.core.AppConfig;
import com.norratro.utils.android.AppDataCleaner;
import com.norratro.utils.support.DebugFlags;

public class C2DMRegistration {

	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	/** Action of the registration result sent back by C2DM. */
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	/** Action of an incoming C2DM message. */
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";
	public static final String EXTRA_SENDER = "sender";
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";

	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_UNREGISTERED = "unregistered";

	/**
	 * Preference key under which the registration id is stored encrypted.
	 */
	public static final String PREFERENCE_KEY = "registration_dm";

	public static final String CRYPT_KEY = "YOUR_CRYPT_KEY";

	/**
	 * Returns the sender id for register requests; only non-release builds in a test environment
	 * get the fixed test sender.
	 */
	public static String getRegistrationId(final Context context) {
		if(DebugFlags.isReleaseBuild()){
			return AppConfig.getInstance().getC2dmSenderId();
		}else if(AppConfig.isTestEnvironment(context)){
			return "c2dm-test-sender@mail.example";
		}else{
			return AppConfig.getInstance().getC2dmSenderId();
		}
	}

	public static void sendRegisterRequest(final Context context, final String senderId) {
		final Intent intent = new Intent(REQUEST_REGISTRATION_INTENT);
		intent.setPackage("com.google.android.gsf");
		// The broadcast PendingIntent lets C2DM identify the requesting application; request code
		// 0 reuses any matching existing one. Its intent names this package and it is immutable,
		// so no other app can fill it in.
		final PendingIntent app = PendingIntent.getBroadcast(context, 0/*requestCode*/, new Intent().setPackage(context.getPackageName())/*intent*/, PendingIntent.FLAG_IMMUTABLE/*flags*/);
		intent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, app);
		intent.putExtra(EXTRA_SENDER, senderId);

		context.startService(intent);
	}

	public static void clearRegistration(final Context context) {
		// An empty string marks "not registered"; handleRegistration never saves an empty id.
		AppDataCleaner.putEncryptedString(context, PREFERENCE_KEY, "", CRYPT_KEY);
	}

	public static void saveRegistrationId(final Context context, String registrationId) {
		AppDataCleaner.putEncryptedString(context, PREFERENCE_KEY, registrationId, CRYPT_KEY);
	}
}
