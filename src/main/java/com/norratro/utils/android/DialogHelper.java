/*
 * Builds the SDK's alert dialogs with a shared icon and title: an OK-only message that can finish
 * an activity, and an OK/Cancel confirmation posted through a Handler.
 */
package com.norratro.utils.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Simple message and confirmation dialogs.
 */
public class DialogHelper {

    /**
     * Shows msg with an OK button. With finish set, OK also finishes act (when not null).
     * onOk, when not null, is called on OK first.
     */
    public static void showDialog(final Activity act, Context context, String msg, final boolean finish,
            final DialogInterface.OnClickListener onOk) {
        prepareBuilder(new AlertDialog.Builder(context))
                .setMessage(msg)
                .setCancelable(!finish)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onOk != null) {
                            onOk.onClick(dialog, which);
                        }
                        if (finish && act != null) {
                            act.finish();
                        }
                    }
                }).show();
    }

    /**
     * Posts a confirmation (OK / Cancel) of the string msgId to the handler's thread. ok is called
     * on OK, cancel (when not null) on Cancel.
     */
    public static void showDialog(Handler handler, final Context context, final int msgId,
            final DialogInterface.OnClickListener ok, final DialogInterface.OnClickListener cancel) {
        // The dialog is built inside the posted Runnable, so it is shown on the Handler's thread
        // even when this is called from another thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                prepareBuilder(new AlertDialog.Builder(context))
                        .setMessage(msgId)
                        .setPositiveButton(android.R.string.ok, ok)
                        .setNegativeButton(android.R.string.cancel, cancel)
                        .show();
            }
        });
    }

    /** The common look of the SDK's dialogs: the application icon and name as the title. */
    public static AlertDialog.Builder prepareBuilder(AlertDialog.Builder builder) {
        Context context = builder.getContext();
        // Both icon and label come from the builder's context's application info, so every dialog
        // shows the same application icon and name.
        return builder.setIcon(context.getApplicationInfo().icon)
                .setTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
