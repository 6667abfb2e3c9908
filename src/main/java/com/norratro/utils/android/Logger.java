/*
 * Static wrappers that write to android.util.Log under one fixed tag and keep no other state. The
 * overloads differ in log level, in whether a Throwable's stack trace is attached, and in whether
 * an object's simple class name prefixes the message. debug, d and log all end in Log.d. logIntent
 * builds a single debug line.
 */
package com.norratro.utils.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * SDK log output (android.util.Log under one tag).
 */
public class Logger {

    private static final String TAG = "GgeeSdk";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String msg) {
        debug(msg);
    }

    public static void log(String msg) {
        debug(msg);
    }

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Only the runtime class's simple name of tag is used, as a prefix. A null tag throws
     * NullPointerException.
     */
    public static void info(Object tag, String msg) {
        Log.i(TAG, tag.getClass().getSimpleName() + ": " + msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(Throwable e) {
        // String.valueOf gives the throwable's toString as the message, and passing the throwable
        // adds its stack trace.
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void error(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    public static void error(Object tag, String msg) {
        Log.e(TAG, tag.getClass().getSimpleName() + ": " + msg);
    }

    public static void exception(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, "exception", e);
    }

    /** Logs an intent's action and extras. */
    public static void logIntent(Intent intent) {
        // A null action prints as "null".
        StringBuilder sb = new StringBuilder("intent action=" + intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Each extra is appended as " key=value" via its toString. For example, action
                // VIEW with extras a=1 and b=x logs "intent action=VIEW a=1 b=x".
                sb.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        debug(sb.toString());
    }
}
