/*
 * An IntentService that handles C2DM intents on its worker thread. Callers start it through
 * startIntentService, which takes a shared partial wake lock first, and onHandleIntent releases
 * that lock after each intent, pairing one acquire with one release. handleAction routes by
 * action: registration results, messages and retries are handled here, and any other action goes
 * to the service interface from C2DMManager. Every callback delegates to that interface and
 * swallows its exceptions, except an IOException from onRegistered. If no implementation loads,
 * the resulting null dereference is caught, so the callbacks do nothing.
 */
package com.norratro.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.norratro.utils.android.Logger;

import java.io.IOException;

public class C2DMReceiverService extends IntentService {

	/**
	 * Static and shared by all instances; it is created once in startIntentService and reused, so
	 * acquires and releases count against the same lock.
	 */
	protected static PowerManager.WakeLock wakeLock;

	public C2DMReceiverService() {
		// IntentService uses this string to name its worker thread.
		super("");
		Logger.debug("********** C2DMReceiverService create");
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		try {
			handleAction(getApplicationContext(), intent);
		} finally {
			// Precondition: the intent arrived through startIntentService, which created and
			// acquired the lock; the finally releases it even when handleAction throws.
			wakeLock.release();
		}
	}

	/** Dispatches a C2DM intent by its action.
	 * Returns false when the intent was only passed on to the service interface. */
	public boolean handleAction(Context context, Intent intent) {
		boolean handled = true;

		// A null action throws NullPointerException here, before any branch runs.
		if (intent.getAction().equals(C2DMRegistration.REGISTRATION_CALLBACK_INTENT)) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals(C2DMRegistration.C2DM_INTENT)) {
			onMessage(context, intent);
		} else if (intent.getAction().equals(C2DMRegistration.C2DM_RETRY)) {
			// Retry a registration
			final String senderId = C2DMRegistration.getRegistrationId(context);
			// The value passed on is the configured sender id from getRegistrationId, not a stored
			// token; it becomes the sender of a fresh register request.
			C2DMRegistration.sendRegisterRequest(context, senderId);
		} else {
			try {
				// The interface's boolean result is ignored, and any exception, including one from
				// a null interface, is dropped.
				C2DMManager.getInstance().getServiceInterface().handleIntent(context, intent);
			} catch (Exception ex) {
			}
			// false is returned even when the interface did handle the intent.
			handled = false;
		}

		return handled;
	}

	public void handleRegistration(final Context context, Intent intent) {
        final String registrationId = intent.getStringExtra(C2DMRegistration.EXTRA_REGISTRATION_ID);
        final String error = intent.getStringExtra(C2DMRegistration.EXTRA_ERROR);
        final String removed = intent.getStringExtra(C2DMRegistration.EXTRA_UNREGISTERED);

		Logger.debug("dmControl: registrationId = " + registrationId + ", error = " + error + ", removed = " + removed);

		// The checks run in priority order: unregistered, then error, then a new id. The first two
		// clear the stored registration and return early.
		if (removed != null) {
			// Remember we are unregistered
			C2DMRegistration.clearRegistration(context);
			onUnregistered(context);
			return;
		} else if (error != null) {
			// we are not registered
			C2DMRegistration.clearRegistration(context);
			// Registration failed
			Logger.error("Registration error " + error);
			onRegistrationError(context, error);
			if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				// no retry is scheduled here
			}
			return;
		}

		try {
			// The id is saved before onRegistered, so it stays stored even if onRegistered throws
			// IOException, which is only logged; an empty id is neither saved nor reported.
			if(registrationId.length()!= 0){
				C2DMRegistration.saveRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			}
		} catch (IOException ex) {
			Logger.error("Registration error " + ex.getMessage());
		}
	}

	public static void startIntentService(Context context, Intent intent) {
        Logger.debug("runIntentInService start");
		// The first call creates the lock through PowerManager, and later calls reuse the same
		// lock.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "C2DM_LIB");
		}
		// The lock is acquired before startService so the device stays awake until onHandleIntent
		// releases it.
		wakeLock.acquire();

		String receiver = C2DMReceiverService.class.getName();
		// Retargets the caller's intent at this service while keeping its action and extras, so
		// handleAction sees the original action.
		intent.setClassName(context, receiver);

		context.startService(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			// Lets the interface see each start before IntentService queues the intent; the super
			// call must stay so that onHandleIntent still runs.
			C2DMManager.getInstance().getServiceInterface().onStart(getApplicationContext(), intent, startId);
		} catch (Exception ex) {
		}

		super.onStart(intent, startId);
	}

	/** Called when a registration token has been received. */
	public void onRegistered(Context context, String registrationId) throws IOException {
		try {
			C2DMManager.getInstance().getServiceInterface().onRegistered(context, registrationId);
		} catch (IOException ex) {
			// IOException is rethrown so handleRegistration can log it; every other failure is
			// dropped.
			throw ex;
		} catch (Exception ex) {
		}
	}


	/** Called when the device has been unregistered. */
	public void onUnregistered(Context context) {
		try {
			C2DMManager.getInstance().getServiceInterface().onUnregistered(context);
		} catch (Exception ex) {
		}
	}


	/** Called on registration error. */
	public void onRegistrationError(Context context, String errorId) {
		try {
			C2DMManager.getInstance().getServiceInterface().onRegistrationError(context, errorId);
		} catch (Exception ex) {
		}
	}

	/** Called when a cloud message has been received. */
	public void onMessage(Context context, Intent intent) {
		try {
			C2DMManager.getInstance().getServiceInterface().onMessage(context, intent);
		} catch (Exception ex) {
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Interface failures are ignored so that super.onDestroy always runs.
			C2DMManager.getInstance().getServiceInterface().shutdown();
		} catch (Exception ex) {
		}
		super.onDestroy();
	}
}
