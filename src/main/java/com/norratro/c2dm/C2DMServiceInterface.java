/*
 * The callbacks C2DMReceiverService forwards to: start and shutdown, registration outcomes,
 * incoming messages, and via handleIntent any action the service doesn't handle itself.
 */
package com.norratro.c2dm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public interface C2DMServiceInterface {
	void shutdown();

	boolean handleIntent(Context context, Intent intent);

	void onStart(Context context, Intent intent, int startId);

	/**
	 * An IOException thrown here reaches handleRegistration and is logged there; by then the id is
	 * already saved.
	 */
	void onRegistered(Context context, String registrationId) throws IOException;
	void onUnregistered(Context context);
	void onRegistrationError(Context context, String errorId);
	void onMessage(Context context, Intent intent);
}
