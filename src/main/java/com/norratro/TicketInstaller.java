/*
 * Shows a spinner while a ticket install is reported, then tells the load-url listener to
 * continue. install starts a thread that posts message 1 to show the dialog and message 50 half a
 * second later. The handler dismisses any open dialog on every message, so message 50 closes the
 * spinner before calling onLoadUrl(1).
 */
package com.norratro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.norratro.ticket.DefaultTicketCallback;
import com.norratro.ticket.GameDataListener.OnLoadUrlListener;
import com.norratro.ticket.GameDataListener.TicketStateListener;
import com.norratro.utils.android.Logger;

public class TicketInstaller extends DefaultTicketCallback {

    private ProgressDialog mProgressDialog = null;
    private OnLoadUrlListener mCallback;

    public TicketInstaller(Context context) {
        super(context);
    }

    @Override
    public void install() {
        showWaitDialog();
    }

    @Override
    public String getAppName() {
        return GgeeSdk.getInstance().getApplicationName();
    }

    @Override
    public String getVersion() {
        String versionName = "";
        try {
            // Returns the package versionCode as text; for example 42 becomes "42". Any lookup
            // failure returns "".
            int verCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).versionCode;
            versionName = Integer.toString(verCode);
        } catch (Exception e) {
        }
        return versionName;
    }

    @Override
    public void setListeners(OnLoadUrlListener callback, TicketStateListener stateListener) {
        // Only the load-url listener is kept; the state listener is not stored.
        mCallback = callback;
    }

    private void showWaitDialog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg;
                    msg = mHandler.obtainMessage(1, null);
                    mHandler.sendMessage(msg);
                    msg = mHandler.obtainMessage(50, null);
                    // Delayed 500 ms after the show message, so the spinner is visible for about
                    // half a second.
                    mHandler.sendMessageDelayed(msg, 500);
                } catch (Exception e) {
                    Logger.error("install error e:" + e.toString());
                }
            }
        }).start();
    }

    private void onInstallFinished() {
        // mCallback is null until setListeners is called. The resulting exception is caught
        // and logged by the handler.
        mCallback.onLoadUrl(1);
    }

    /**
     * Built with the no-argument Handler constructor in a field initializer, so it binds to the
     * looper of the thread that constructs this object. That thread must have a looper, and
     * showing dialogs needs it to be the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.debug("handleMessage what:" + msg.what);

            //-- Processing to cancel the waiting dialog
            try {
                // Runs before the switch so each message closes the previous dialog; this is how
                // message 50 removes the spinner from message 1.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            } catch (Exception e) {
            }

            //-- Message processing
            try {
                switch (msg.what) {

                case 1: //-- Waiting message
                    mProgressDialog = new ProgressDialog(getContext()) {
                        @Override
                        public boolean onSearchRequested() {
                            // Returning false keeps the search key from starting a search over the
                            // dialog.
                            return false;
                        }
                    };
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setMessage(getContext().getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_ticket_wait_message")));
                    // Not cancelable, so only the delayed message 50 removes it.
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                    break;

                case 50: //-- Finished installing
                    onInstallFinished();
                    break;

                }
            } catch (Exception e) {
                Logger.error("handler error e:" + e.toString());
            }
        }
    };
}
