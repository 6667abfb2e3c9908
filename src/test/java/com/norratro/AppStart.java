/*
 * Runs the app start under Robolectric and prints what the screen shows instead of asserting. It
 * starts the PlatformServer, brings up the first activity, and prints its class and visible texts.
 * If the login WebView is present, it plays the login and prints again. print walks the window's
 * view tree, then the latest dialog's tree if that dialog is still showing.
 */
package com.norratro;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.norratro.stub.PlatformServer;
import com.norratro.thegods.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * README's start command: starts the stand-in server and the app through its Application, plays
 * the login page when it shows, and prints the activity and the visible texts of its screen and of
 * a dialog that is up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.PostingWebView.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        PlatformServer.start();
        Activity a = LauncherTest.start();
        print(a);
        // The ticket WebView's presence is how the login screen is detected.
        if (a.findViewById(R.id.ggee_ticket_webview) != null) {
            LauncherTest.play(LauncherTest.loginView(a), LauncherTest.fetch(LauncherTest.loginView(a)));
            print(a);
        }
    }

    private static void print(Activity a) {
        System.out.println("== " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
        texts(a.getWindow().getDecorView());
        // getLatestDialog can return a dialog that is already dismissed, hence the isShowing
        // check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  Dialog:");
            texts(dialog.getWindow().getDecorView());
        }
    }

    private static void texts(View v) {
        // Returning before the recursion skips whole invisible or gone subtrees.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // The shadow registered by @Config records the URL posted to the WebView. Only WebViews
        // that received a post are printed.
        if (v instanceof WebView && ((LauncherTest.PostingWebView) Shadow.extract(v)).postedUrl != null) {
            System.out.println("  WebView: " + ((LauncherTest.PostingWebView) Shadow.extract(v)).postedUrl);
        }
        // Empty texts are skipped. Buttons and EditTexts are TextViews too, so they print under
        // their own class names.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            // Depth-first, in child order, so the output follows the layout's order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
