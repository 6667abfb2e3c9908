/*
 * AsyncTask subclass whose executeTask picks the executor by API level.
 */
package com.norratro.utils.android;

import android.os.AsyncTask;
import android.os.Build;

/**
 * AsyncTask for the SDK's background work. executeTask runs it on the thread pool (API 11+), so it
 * does not queue behind a task that blocks on the serial executor; the given array reaches
 * doInBackground as it is.
 */
public abstract class AsyncTaskBase extends AsyncTask<Object, Object, Object> {

    public final AsyncTask<Object, Object, Object> executeTask(Object... params) {
        // API 10 and below use plain execute; from API 11 the pool executor is named explicitly.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            return execute(params);
        }
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
