/*
 * A WebView for a social game screen that hands certain URLs to the Handler given to set() instead
 * of loading them. Direct loads go through loadUrlAddData, and page navigations go through
 * shouldOverrideUrlLoading; both pass through checkLoadingUrl. There, SNS-prefixed addresses
 * request a view switch, and social-game addresses naming another appId request a launch parameter
 * and then a game launch. The first time the view is shown, it loads the start address from
 * ClientInfo, and the back key and reload fall back to history or that address. set() must run
 * first, because mHandler and mAppId stay null until then.
 */
package com.norratro.sns;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.core.ClientInfo;
import com.norratro.config.ConfigManager;
import com.norratro.utils.android.Logger;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.support.DebugFlags;

/**
 * ソーシャルゲーム
 */
public class SocialGameWebView extends JacketView implements
noProguardInterface {

	/**
	 * Read once, when the class is initialised. Each pair is always tested together, so a URL
	 * matches if it begins with either form.
	 */
	private static final String URL_SNS_HTTP = ConfigManager.getInstance().getSnsUrl(1);
	private static final String URL_SNS_HTTPS = ConfigManager.getInstance().getSnsUrl(2);

	private static final String URL_SOCIAL_GAME_HTTP = ConfigManager.getInstance()
			.getSocialGameUrl(1);
	private static final String URL_SOCIAL_GAME_HTTPS = ConfigManager.getInstance()
			.getSocialGameUrl(2);

	/**
	 * %locale% is a placeholder; onReceivedError passes this path through
	 * DebugFlags.resolveLocalePath before loading it.
	 */
	private static final String URL_ERROR_NOJACKET = "file:///android_asset/ggee/jacket/%locale%/view/error_nojacket.html";
	private static final String URL_NETWORK_OFF_MENU = "file:///android_asset/ggee/jacket/%locale%/view/error_social.html";
	private static final String URL_INVALID_URL = "file:///android_asset/ggee/jacket/%locale%/view/error_social2.html";

	/**
	 * Receives every request this view makes: view switch, launch parameter, game launch and
	 * purchase view.
	 */
	private Handler mHandler;

	/**
	 * Compared with the appId cut from a social-game URL to decide whether the URL names a
	 * different game.
	 */
	private String mAppId;

	// 初回表示フラグ
	private boolean mIsFirst = true;

	public SocialGameWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public SocialGameWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

    public SocialGameWebView(Context context) {
        super(context);

    }

	public void set(Handler handler, String appId, String configPath,
			String userAgent, ProgressBar progressBar, String url) {

		// デフォルトのUAを予め取得しておき、親クラスの設定後に戻す
		String defaultUa = getSettings().getUserAgentString();
		Logger.debug("set() defaultUa:" + defaultUa);

		super.set(handler, appId, configPath, userAgent, progressBar);

		setProgressbarVisibleThreshold(100);

		// This overwrites whatever user agent super.set applied, so the userAgent argument does
		// not stay in effect.
		getSettings().setUserAgentString(defaultUa);

		mHandler = handler;
		mAppId = appId;

		// Installed after super.set, so page errors and navigations reach SocialGameWebViewClient
		// below.
		setWebViewClient(new SocialGameWebViewClient(getContext()));

		// Page scripts reach SocialGameJI under the name "vividruntime".
		addJavascriptInterface(new SocialGameJI(), "vividruntime");

	}

    /*
     * (非 Javadoc)
     *
     * @see android.webkit.WebView#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Stays true only for a tracked back-key release; every other event takes its result from
        // the superclass.
        boolean result = true;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (KeyEvent.ACTION_DOWN == event.getAction()) {
                    // Tracking starts only on the first down event, so auto-repeats of a held key
                    // do not restart it.
                    if (0 == event.getRepeatCount()) {
                        mBackKeyTracking = true;
                    }

                }
                // Back-key down events, and releases with no tracked press, have no break and fall
                // into default, so the superclass still receives them.
                if (KeyEvent.ACTION_UP == event.getAction() && mBackKeyTracking) {
                    mBackKeyTracking = false;

                    // 戻るボタンの動作
                    if (canGoBack()) {
                        Logger.debug("dispatchKeyEvent() goBack()");
                        goBack();
                    } else {
                        Logger.debug("dispatchKeyEvent() HANDLER_TYPE_VIEW_SWITCH");
                        // With no history left, the Handler is asked to switch views; unlike the
                        // SNS case, the message carries no URL.
                        mHandler.sendMessage(mHandler.obtainMessage(SnsGameMenu.HANDLER_TYPE_VIEW_SWITCH));

                    }
                    Logger.debug("dispatchKeyEvent() return true");
                    break;
                }

            default:
                result = super.dispatchKeyEvent(event);
                break;
        }
        return result;
    }

	/*
	 * (非 Javadoc)
	 *
	 * @see android.view.View#onVisibilityChanged(android.view.View, int)
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		Logger.debug("onVisibilityChanged() visibility:" + visibility
				+ " isShown():" + isShown());

		if (true == mIsFirst && true == isShown()) {
			// Cleared before loading, so later visibility changes keep the current page instead of
			// reloading the start address.
			mIsFirst = false;

			String url = ClientInfo.getSocialGameAddress();
			Logger.debug("onVisibilityChanged() url:" + url);

			loadUrlAddData(url);

		}
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see JacketView#loadUrlAddData(java.lang.String)
	 */
	@Override
	public void loadUrlAddData(String url) {

        // 特殊な遷移用のチェック
        if (false == checkLoadingUrl(url)) {
            // Only URLs that checkLoadingUrl did not consume reach the superclass; for the rest,
            // the check has already sent its messages.
            super.loadUrlAddData(url);

        }
	}

	/**
	 * リロード時の処理 現在のURLがアセット以外の場合、通常のリロードを行う それ以外の場合は戻れれば戻り、戻れなければゲームの初期画面から始める
	 *
	 */
	@Override
	public void reload() {
		String currentUrl = getUrl();

		Logger.debug("reload() currentUrl:" + currentUrl);

		// Network pages reload normally. A null, empty or asset URL, such as a local error page,
		// is left by going back or by loading the start address.
		if ((currentUrl != null) && (currentUrl.length() != 0)
				&& (currentUrl.startsWith("file:///android_asset/") == false)) {
			super.reload();

			Logger.debug("super.reload()");
		} else {

			if (canGoBack()) {
				goBack();

				Logger.debug("goBack()");

			} else {
				loadUrlAddData(ClientInfo.getSocialGameAddress());

				Logger.debug("loadUrlAddData(URLInfo.getSocialGameAddress())");
			}
		}

	}

	/**
	 * 特殊な遷移のチェック
	 *
	 * @param url
	 *            URL
	 * @return true:特殊なURL false:その他のURL
	 */
	private boolean checkLoadingUrl(String url) {
		// url must not be null, since startsWith is called on it. The SNS test runs first, so a
		// URL matching both kinds of prefix counts as SNS.
		boolean result = false;

		// SNSへの移動
		if ((url.startsWith(URL_SNS_HTTP)) || (url.startsWith(URL_SNS_HTTPS))) {
			result = true;

			// SNS URLs always count as handled, and the URL travels as the message obj.
			mHandler.sendMessage(mHandler.obtainMessage(
					SnsGameMenu.HANDLER_TYPE_VIEW_SWITCH, url));

		} else if ((url.startsWith(URL_SOCIAL_GAME_HTTP))
				|| (url.startsWith(URL_SOCIAL_GAME_HTTPS))) { // ソーシャルゲームへの移動
			// A social-game URL counts as handled only if messages were sent; one naming the
			// current appId returns false and loads normally.
			result = launchOtherSocialGame(url);

		} else if (url.startsWith("file:///android_asset/")) {

		}
		return result;
	}

	/**
	 * 異なるソーシャルゲームへのタブ移動
	 *
	 * @param url
	 *            URL
	 * @return true:移動した false:移動しなかった
	 */
	private boolean launchOtherSocialGame(String url) {
		boolean result = false;

		String appId = "";

		if (url.startsWith(URL_SOCIAL_GAME_HTTP)) {
			// appId is whatever follows the prefix, up to the first "?". For prefix + "abc?x=1",
			// the substring is "abc?x=1", index is 3 and appId becomes "abc"; a path such as
			// "abc/def" stays whole.
			appId = url.substring(URL_SOCIAL_GAME_HTTP.length());

		} else if (url.startsWith(URL_SOCIAL_GAME_HTTPS)) {
			appId = url.substring(URL_SOCIAL_GAME_HTTPS.length());

		}

		int index = appId.indexOf("?");

		// ?が取得できた場合、以降の文字列を取り除く
		if (-1 != index) {
			appId = appId.substring(0, index);

		}

		Logger.debug("launchOtherSocialGame() appId:" + appId);

		// 対象のアプリのappIdが、現状のアプリと異なる場合
		if (false == mAppId.equals(appId)) {

			try {
				// The parameter message is sent first, so it is queued ahead of the launch request
				// for the same Handler.
				Message parameterMsg = mHandler.obtainMessage(
						GameMenuBase.HANDLER_TYPE_SET_LAUNCH_PARAMETER, url);
				mHandler.sendMessage(parameterMsg);

				Message launchMsg = mHandler
						.obtainMessage(GameMenuBase.HANDLER_TYPE_LAUNCH_GAME, appId);
				mHandler.sendMessage(launchMsg);

				result = true;

			} catch (Exception e) {
				// On failure, result stays false and the caller loads the URL normally.
				Logger.error("launchOtherSocialGame() Exception");

			}
		}

		return result;
	}

	/**
	 * JavaScriptインターフェース
	 *
	 */
	public class SocialGameJI extends JacketView.JI {
		/**
		 * 購入画面の表示
		 *
		 * @param paymentId
		 *            支払いID
		 * @param stProductCode
		 *            アプリID
		 */
		public void openPurchaseView(String paymentId, String stProductCode) {
			// Page scripts call this on a WebView background thread; sending through mHandler
			// moves the work to the Handler's thread, with the array ordered paymentId,
			// stProductCode.
			Logger.debug("JIEx openPurchaseView() paymentId:" + paymentId
					+ " appId:" + stProductCode);

			String[] strArray = { paymentId, stProductCode };

			mHandler.sendMessage(mHandler.obtainMessage(
					SnsGameMenu.HANDLER_TYPE_OPEN_PURCHASE_VIEW,
					strArray));
		}

	}

	/**
	 * ソーシャルゲーム用のWebViewClient
	 *
	 */
	private class SocialGameWebViewClient extends JacketWebViewClient {

		public SocialGameWebViewClient(Context context) {
			super(context);

		}

		/*
		 * (非 Javadoc)
		 *
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
		 * java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// This callback and the next two only log and never call super, so
			// JacketWebViewClient's handling of these events does not run here.
			Logger.debug("onPageStarted() url:" + url);

		}

		/*
		 * (非 Javadoc)
		 *
		 * @see
		 * android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
		 * java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {

			Logger.debug("onPageFinished() url:" + url);
		}

		/*
		 * (非 Javadoc)
		 *
		 * @see
		 * android.webkit.WebViewClient#doUpdateVisitedHistory(android.webkit.WebView
		 * , java.lang.String, boolean)
		 */
		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {

			Logger.debug("doUpdateVisitedHistory() url:" + url + " isReload:"
					+ isReload);

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// The error flag is set before the local error page replaces the failed one, and
			// failingUrl is passed along with that page.
			setReceivedError(true);

			String url = DebugFlags.resolveLocalePath(getContext(), URL_ERROR_NOJACKET);

			loadAssetsErrorPage(url, failingUrl);

		}

		/*
		 * (非 Javadoc)
		 *
		 * @see
		 * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.
		 * WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading a URL already handed to the Handler;
			// otherwise the superclass decides.
			boolean result = false;

			Logger.debug("shouldOverrideUrlLoading() url:" + url);

			// 特殊なURLチェック
			if (checkLoadingUrl(url)) {
				result = true;

			} else {
				result = super.shouldOverrideUrlLoading(view, url);

			}

			return result;
		}
	}

}
