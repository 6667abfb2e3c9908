/*
 * Compares the installed package's versionCode with the number a VerifyCountProvider supplies, on
 * a fresh worker thread, and delivers 0 or 1 to the listener through a Handler on the main looper.
 * start() creates that Handler before spawning the thread. The worker reads the package info,
 * calls the provider and posts exactly one callback. The provider therefore runs off the UI thread
 * and the listener runs on it. Every start() call spawns its own thread and produces its own
 * callback.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Checks that the installed game is at least the version the game data requires. The check runs
 * on a worker thread; the result (0: correct, 1: older than required, so reinstall) reaches the
 * listener on the UI thread.
 */
public class GameDataVerifier {

    public interface VerifyResultListener {
        void onVerifyResult(GameDataVerifier verifier, int result);
    }

    public interface VerifyCountProvider {
        int getVerifyCount();
    }

    private final Context context;
    private final VerifyResultListener listener;
    private final VerifyCountProvider provider;

    public GameDataVerifier(Context context, VerifyResultListener listener, VerifyCountProvider provider) {
        this.context = context;
        this.listener = listener;
        this.provider = provider;
    }

    public void start() {
        // Bound to the main looper rather than the caller's, so start() may be called from any
        // thread and the result still reaches the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result;
                try {
                    int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    // For example, installed 12 with provider 12 gives 0, while provider 13 gives
                    // 1.
                    result = (installed >= provider.getVerifyCount()) ? 0 : 1;
                } catch (Exception e) {
                    // Any failure counts as outdated, whether the package lookup fails or the
                    // provider throws.
                    result = 1;
                }
                // Copied into a final local so the anonymous Runnable can capture it.
                final int verifyResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVerifyResult(GameDataVerifier.this, verifyResult);
                    }
                });
            }
        }).start();
    }
}
