/*
 * Shows an alert dialog in the SDK's common style with the given info and version text and one OK
 * button.
 */
package com.norratro.utils.android;

import android.app.AlertDialog;
import android.content.Context;

import com.norratro.thegods.R;

/**
 * The "about / version" dialog: the application's information and the SDK version.
 */
public class AboutDialog {

    private final Context context;

    public AboutDialog(Context context) {
        this.context = context;
    }

    public void show(String info, String sdkVersion) {
        // The message is info, a newline, the localized version label, a space and the SDK
        // version. The OK button has no listener, so it only dismisses the dialog.
        DialogHelper.prepareBuilder(new AlertDialog.Builder(context))
                .setMessage(info + "\n" + context.getString(R.string.ggee_Main_about_version) + " " + sdkVersion)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
