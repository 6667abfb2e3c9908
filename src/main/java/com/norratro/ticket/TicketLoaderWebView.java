/*
 * WebView that hosts the ticket login and game menu pages and links them to a TicketCallback and a
 * GameLauncher. setup must run before any load: it sets the user agent, enables JavaScript, builds
 * the POST parameters and registers this view's listeners with the callback. Pages load through
 * postToUrl, which POSTs device and launch parameters. Pages call back through the vividruntime
 * object, and the callback reports load requests through loadUrlListener. Work arriving from the
 * script thread or listeners is posted to handler, and the back key walks history or finishes the
 * Activity.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.GgeeSdk;
import com.norratro.core.AppConfig;
import com.norratro.core.SdkConstants;
import com.norratro.ticket.GameDataListener.OnLoadUrlListener;
import com.norratro.ticket.GameDataListener.TicketEventListener;
import com.norratro.ticket.GameDataListener.TicketStateListener;
import com.norratro.ticket.loader.TicketLoaderUtil;
import com.norratro.utils.android.DialogHelper;
import com.norratro.utils.android.Logger;
import com.norratro.utils.support.DebugFlags;
import com.norratro.utils.support.DeviceTokenFetcher;
import com.norratro.utils.support.PhoneInfo;
import com.norratro.utils.support.QueryBuilder;
import com.norratro.utils.noProguardInterface;

import org.apache.http.util.EncodingUtils;

public class TicketLoaderWebView extends WebView {
    /**
     * Read once when the class loads, so AppConfig must be ready before this view is first used.
     */
    private static final String baseUrl = AppConfig.getInstance().getWebBaseUrl();
    private static final String loginUrl = AppConfig.getInstance().getLoginUrl();
    private static final String trialOvertimeUrl = baseUrl + "view/ticket/trialOvertime.html";
    private TicketCallback callback;
    private GameLauncher launcher;

    private String postParams;
    private String extraParams = "";

    /**
     * Returned to pages by ticket_getDownloadApplicationGetLastErrorCode.
     */
    private int lastErrorCode = 0;

    private String applicationId;

    private TicketWebViewClient webViewClient = null;

    /**
     * Set only on the first DOWN of the back key, so an UP without a matching DOWN in this view is
     * ignored.
     */
    protected boolean backKeyPressed = false;

    public TicketLoaderWebView(Context context) {
        super(context);

        initWebView();
    }

    /**
     * Called from the constructor; keeps the client in webViewClient so isBackBlocked can query
     * it.
     */
    public void initWebView() {
        webViewClient = new TicketWebViewClient();
        setWebViewClient(webViewClient);

        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        requestFocus();
        setFocusable(true);
        setClickable(true);
    }

    public void setup(final Intent i, String appId, final ProgressBar prog,
            TicketCallback callback, GameLauncher launcher) {
        this.applicationId = appId;
        this.callback = callback;
        this.launcher = launcher;

        // Each placeholder in the template is replaced with the matching hash.
        String uaString = SdkConstants.USER_AGENT_TEMPLATE;
        uaString = uaString.replaceAll("%HASH_IMEI%", DebugFlags.getImeiHash());
        uaString = uaString.replaceAll("%HASH_IMSI%", DebugFlags.getImsiHash());
        Logger.verbose("userAgent :" + uaString);

        WebSettings ws = this.getSettings();
        ws.setJavaScriptEnabled(true);
        // Pages are always fetched from the network, never served from the WebView cache.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setUserAgentString(uaString);
        this.setWebChromeClient(new ProgressChromeClient(prog));
        // Pages reach VIVIDRuntimeJsObj under the JavaScript name vividruntime.
        this.addJavascriptInterface(new VIVIDRuntimeJsObj(),
                "vividruntime");

        TelephonyManager tm = (TelephonyManager) this.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Starts every POST body; for example, with appId A1 the tail is
        // &imei=<imei>&applicationId=A1&imsi=<imsi>.
        postParams = DebugFlags.getPostParams()
                + "&imei=" + PhoneInfo.getImei(this.getContext())
                + "&applicationId=" + appId + "&imsi="
                + PhoneInfo.getImsi(tm);

        String dataDirPath = TicketLoaderUtil.getRuntimeAppsPath() + "/data";
        // Launch parameters taken from the Intent, together with the runtime data directory;
        // postToUrl appends them when non-empty.
        extraParams = DebugFlags.encodeParams(AppConfig.getInstance()
                .getLaunchParams(i, dataDirPath));

        // The listener fields are initialised before the constructor body runs, so they are
        // non-null here.
        this.callback.setListeners(loadUrlListener, dataListener);
        this.callback.setEventListener(eventListener);
    }

    public void loadLogin() {
        Logger.debug("loadLogin");
        postToUrl(loginUrl);
    }

    public void showMenu() {
        loadMenu(true);
    }

    public void loadMenu(boolean checkGame) {
        Logger.debug("loadMenu");

        // With the launcher menu, the menu is left to launcher.openMenu; otherwise the menu page
        // is loaded here.
        if (!AppConfig.getInstance().useLauncherMenu()) {
            if (AppConfig.getInstance().isAutoDownloadEnabled() && callback.isPlayingTrial()) {
                callback.downloadRpk();
            }
            TicketLoaderUtil.confirmShortcut(this.getContext(), handler);
            callback.setMenuVisible(true);
            // Loads directly, so loadMenu must run on the thread that owns this view; for that
            // reason the listener's type 1 posts showMenu through handler.
            postToUrl(TicketLoaderUtil
                    .localizeUrl(this.getContext(),
                            "file:///android_asset/ggee/webview/%locale%/view/menu.html"));
        } else {
            launcher.openMenu(checkGame);
        }
    }

    /**
     * Created with the view, so it uses the constructing thread's looper; runnables posted from
     * the script thread run there.
     */
    private Handler handler = new Handler();

    private OnLoadUrlListener loadUrlListener = new OnLoadUrlListener() {
        @Override
        public void onLoadUrl(int type) {
            try {
                Logger.debug("GameDataListener.OnloadUrlListener type:"
                        + type);
                // Unknown types are ignored, and any exception is logged, not thrown.
                switch (type) {
                case 0:
                    // Called on the listener's thread; AbstractGameLauncher's launchGame moves to
                    // the main thread itself.
                    launcher.launchGame();
                    break;
                case 1:
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            showMenu();
                        }
                    });

                    break;

                case 2:
                case 3:

                    // When the callback wants the error shown, types 2 and 3 show the same update
                    // error dialog; otherwise 2 loads the error page and 3 the download cancel
                    // page.
                    if (TicketLoaderWebView.this.callback
                            .shouldShowUpdateError()) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                DialogHelper.showDialog(
                                        null,
                                        TicketLoaderWebView.this
                                                .getContext(),
                                        TicketLoaderWebView.this
                                                .getContext()
                                                .getString(
                                                        GgeeSdk.getInstance()
                                                                .getResourceId(
                                                                        "R.string.ggee_ticket_rpk_update_error")),
                                        false, null);
                            }
                        });
                    } else {
                        if (type == 2) {
                            loadAssetPage("file:///android_asset/ggee/webview/%locale%/view/error.html");
                        } else if (type == 3) {
                            loadAssetPage("file:///android_asset/ggee/webview/%locale%/view/download_cancel.html");
                        }

                    }
                    break;
                }
            } catch (Exception e) {
                Logger.error("load error type:" + type + " e:"
                        + e.toString());
            }

        }
    };

    /**
     * Empty implementations: every method falls back to the interfaces' no-op defaults.
     */
    private TicketStateListener dataListener = new TicketStateListener() {
    };

    private TicketEventListener eventListener = new TicketEventListener() {

    };

    class VIVIDRuntimeJsObj implements noProguardInterface {
        public VIVIDRuntimeJsObj() {
        }

        public void ticket_downloadRpk() {
            Logger.debug("ticket_downloadRpk");
            TicketLoaderWebView.this.callback.downloadRpk();
        }

        public void ticket_updateUserInfo(String type, String data) {
            Logger.debug("ticket_updateUserInfo type:" + type
                    + " value:" + data);
            // A non-numeric type leaves infoType at 0, which matches no case, so nothing is
            // stored; for example, "2" stores lsik with the default key.
            int infoType = 0;
            try {
                infoType = Integer.parseInt(type);
            } catch (Exception e) {
            }

            // Values are written under the same runtime data directory that setup passes to the
            // launch parameters.
            QueryBuilder qb = new QueryBuilder(TicketLoaderUtil.getRuntimeAppsPath() + "/data");
            switch (infoType) {

            case 0x01: {
                qb.put("email", data, "REPLACE_WITH_KEY");
                break;
            }

            case 0x02: {
                qb.put("lsik", data, qb.getDefaultKey());
                break;

            }
            case 0x03: {
                qb.put("member_code", data, "REPLACE_WITH_KEY");
                break;
            }
            }
        }

        public int ticket_getDownloadApplicationGetLastErrorCode() {
            Logger.debug("ticket_getDownloadApplicationGetLastErrorCode");
            return lastErrorCode;
        }

        public void ticket_launchGame() {
            try {
                Logger.debug("ticket_launchGame");
                launcher.launchGame();
            } catch (Exception e) {
                Logger.error("playGame error");
            }
        }

        public void ticket_deleteGame() {
            Logger.debug("ticket_deleteGame");

            // deleteGame runs only if the dialog invokes this listener.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.deleteGame();
                }
            };

            DialogHelper.showDialog(
                    handler,
                    getContext(),
                    GgeeSdk.getInstance().getResourceId(
                            "R.string.ggee_ticket_rpk_delete_confirm"),
                    listener, null);
        }

        public void ticket_versionCheck() {
            Logger.debug("ticket_versionCheck");
            callback.checkVersion();
        }

        public void ticket_showGamecenterWeb() {
            Logger.debug("ticket_showGamecenterWeb");
            try {
                Logger.debug("ticket_showGamecenterWeb");
                try {
                    // Expects "package activity" separated by one space, for example "pkg.app
                    // pkg.app.Main"; a missing value, a value without a space or an unknown
                    // activity throws and falls through to the web URL.
                    String activityMenu = AppConfig.getInstance()
                            .getGamecenterActivity();
                    String[] param = activityMenu.split(" ");

                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.setClassName(param[0], param[1]);
                    getContext().startActivity(i);
                } catch (Exception e) {
                    String url = AppConfig
                            .getInstance()
                            .getGamecenterUrl(
                                    getContext()
                                            .getPackageName(),
                                    applicationId);
                    // If this also fails, the outer catch drops the error and nothing opens.
                    getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            } catch (Exception e) {
            }

        }

        public void ticket_accountSetting() {
            Logger.debug("ticket_accountSetting");

            // loadAssetPage posts the load to handler, because this method is called from the
            // script thread.
            loadAssetPage(AppConfig.getInstance()
                    .getAccountSettingUrl());
        }

        public void ticket_showGameMenu() {
            Logger.debug("ticket_showGameMenu");

            loadAssetPage("file:///android_asset/ggee/webview/%locale%/view/menu.html");
        }

        public void ticket_launchBrowser(String url) {
            Logger.debug("ticket_launchBrowser");

            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);

            } catch (Exception e) {
            }
        }

        public void ticket_finish() {
            Logger.debug("ticket_finish");

            // Needs an Activity context; any other context is ignored silently.
            try {
                ((Activity) TicketLoaderWebView.this.getContext()).finish();
            } catch (Exception e) {
            }
        }

        public String ticket_getDeviceTokenForPayPal() {
            Logger.debug("ticket_getDeviceTokenForPayPal");
            try {
                // Returns the fetched token, or the empty string when the feature is off or
                // fetching throws.
                if (AppConfig.getInstance().isDeviceTokenEnabled()) {
                    DeviceTokenFetcher fetcher = new DeviceTokenFetcher();
                    return fetcher.fetch(
                            handler,
                            getContext(),
                            getContext().getString(
                                    GgeeSdk.getInstance().getResourceId(
                                            "R.string.ggee_main_wait_message")));
                }
            } catch (Exception e) {
                Logger.error("getDeviceTokenForPayPal error:" + e.toString());
            }
            return "";
        }

        public void ticket_playTrialApp(int count, int rank) {
            Logger.verbose("ticket_playTrialApp limitTime:" + count
                    + " limitCount:" + rank);

            // Both trial entry points only resume the callback; count and rank are logged and not
            // otherwise used.
            callback.onResume();
        }

        public void ticket_reTrialApp() {
            Logger.verbose("ticket_reTrialApp");
            callback.onResume();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is always reported as handled, on both DOWN and UP; other keys go to
        // WebView.
        boolean handle = true;
        Logger.debug("TicketLoaderWebView dispatchKeyEvent:"
                + event.getKeyCode() + " " + event);
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0) {
                backKeyPressed = true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (backKeyPressed) {
                    backKeyPressed = false;
                    // With history and no error blocking, go back; otherwise close the Activity,
                    // for example on the first page.
                    if (canGoBack() && !isBackBlocked()) {
                        Logger.debug("goBack");
                        goBack();
                    } else {
                        try {
                            ((Activity) getContext()).finish();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            break;
        default:
            handle = super.dispatchKeyEvent(event);
            break;
        }
        return handle;
    }

    private boolean isBackBlocked() {
        boolean blocked = false;
        try {
            // Any exception counts as not blocked, so back navigation still works.
            blocked = webViewClient.getErrorShown();
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        return blocked;
    }

    private void postToUrl(String url) {
        Logger.verbose("loadUrl url:" + url);
        try {
            String params = postParams;
            try {
                // A null extraParams throws here and is caught, so only postParams are sent.
                if (extraParams.length() > 0) {
                    params += "&" + extraParams;
                }
            } catch (Exception e) {
            }
            Logger.verbose("post data:" + params);
            // The parameters are sent as the POST body, not as a query string.
            super.postUrl(url, EncodingUtils.getBytes(params, "BASE64"));
        } catch (Exception e) {
            Logger.debug("wrong url: " + e.getMessage());
        }
    }

    private void loadAssetPage(String url) {
        // The URL is localized now on the caller's thread and loaded later on handler's thread, so
        // this can be called from the script thread.
        final String u = TicketLoaderUtil.localizeUrl(this.getContext(),
                url);
        handler.post(new Runnable() {
            @Override
            public void run() {
                postToUrl(u);
            }
        });
    }
}
