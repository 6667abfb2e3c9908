/*
 * A WebView client with several page-load behaviours. When a starting URL has cookies, it stores a
 * local key resolved from that URL into shared data. Links that are neither http nor file go to
 * other apps through ACTION_VIEW. Form resubmissions are always resent, and history is cleared on
 * file pages. The first load error switches the view to a localized bundled error page, and later
 * errors show a plain-text notice; errorShown records which case applies.
 */
package com.norratro.ticket;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.norratro.core.AppConfig;
import com.norratro.ticket.loader.TicketLoaderUtil;
import com.norratro.utils.SslErrorWebViewClient;
import com.norratro.utils.android.AppDataCleaner;
import com.norratro.utils.android.Logger;
import com.norratro.utils.support.ResourceExtractor;

public class TicketWebViewClient extends SslErrorWebViewClient {
    /**
     * Set by the first onReceivedError and never reset, so each client instance loads the bundled
     * error page at most once.
     */
    private boolean errorShown = false;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.debug("onPageStarted url:" + url);
        String cookie;
        /* ************Cookie**************** */
        CookieManager cookieManager = CookieManager.getInstance();
        cookie = cookieManager.getCookie(url);
        // The local key is resolved and stored only when the URL has cookies. A null key makes
        // localKey.length() throw, which is caught, so it is never stored. An empty key is also
        // skipped.
        if (cookie == null) {
        } else {
            String localKey = ResourceExtractor.resolveLocalKey(
                    AppConfig.getInstance().getAppContext(), url);

            {
                CookieSyncManager.getInstance().sync();
                // The logs hide the cookie and key values and only report whether the key is null.
                Logger.debug("onPageStarted cookie:[hidden]");
                Logger.debug("localKey:" + (localKey == null ? "null" : "[hidden]"));
                try {
                    if (localKey.length() != 0) {
                        AppDataCleaner.setShareData(
                                view.getContext(),
                                "local_lsik", localKey,
                                "nvme0oda4tyu3gjs");
                    }
                } catch (Exception e) {
                    Logger.debug("setShareData error");
                }
            }
            /* ************Cookie**************** */
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // Always resends, so a form resubmission never asks the user for confirmation.
        resend.sendToTarget();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean ret = false;
        // Any URL not starting with http or file, for example a mailto: link, is passed to an
        // external activity. It is reported as handled even if no app can open it. https passes
        // the http prefix test.
        if (!(url.startsWith("http") || url.startsWith("file"))) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(i);
            } catch (Exception e) {
            }
            ret = true;
        } else {
            ret = super.shouldOverrideUrlLoading(view, url);
        }
        return ret;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        // The first error loads error.html with %locale% filled in by localizeUrl. Later errors
        // load plain text, so a failure of the error page itself cannot make it reload again and
        // again.
        if (errorShown == false) {
            view.loadUrl(TicketLoaderUtil.localizeUrl(view.getContext(),
                    "file:///android_asset/ggee/webview/%locale%/view/error.html"));
        } else {
            view.loadData("ERROR: Please back key", "text/plain", "utf8");
        }
        errorShown = true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.debug("onPageFinished url:" + url);
        // Clearing history once a file page such as the error page has loaded leaves no earlier
        // entry for the back key to return to.
        if (url.startsWith("file")) {
            view.clearHistory();
        }
    }

    public boolean getErrorShown() {
        return errorShown;
    }
}
