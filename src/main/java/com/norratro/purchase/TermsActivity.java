/*
 * Shows a purchase terms page in a WebView, but only after a connectivity check; with no network
 * it records a connection error code and shows dialog 1001. The page URL carries the service id,
 * language and operator code as query parameters. TermsWebViewClient tracks load failure:
 * onReceivedError clears pageLoaded, and onPageFinished then either reveals the page or records a
 * communication error and shows dialog 1000. The page can close the activity through the
 * "vividruntime" bridge, and links with other schemes are handed to another app.
 */
package com.norratro.purchase;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import com.norratro.GgeeSdk;
import com.norratro.core.ClientInfo;
import com.norratro.utils.SslErrorWebViewClient;
import com.norratro.utils.android.Logger;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.support.DebugFlags;
import com.norratro.utils.support.PhoneInfo;

/**
 * 課金専用の利用規約表示Activityです。
 */
public class TermsActivity extends PurchaseActivityBase {

    @Override
    public String getScreenPath() {
        return "purchase/terms";
    }
    
	/** 利用規約のURL */
	private static final String termsUrl = ClientInfo.getBaseUrl() + "game/1.0.0/view/coin/redirectToTos.html";

	/**
	 * Exposed to page scripts as "vividruntime"; close() ends this activity.
	 */
	class JsObj implements noProguardInterface {

		/**
		 * 本画面をクローズします。
		 */
		public void close () {
			finish();
		}

	}

	/**
	 * pageLoaded starts true and nothing sets it back to true, so after one load error every later
	 * onPageFinished on this client takes the error branch.
	 */
	private class TermsWebViewClient extends SslErrorWebViewClient {
		/** ページ読み込み結果の状態を保持するフラグ(読み込み成功　:true /読み込み失敗　:false)*/
		boolean pageLoaded = true;

		@Override
		public void onPageFinished (WebView view, String url) {
			if(pageLoaded) {
				findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_area")).setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
				view.requestFocus(View.FOCUS_DOWN);
			} else {
				findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_area")).setVisibility(View.GONE);
				PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.internalDetailToCode(
						PurchaseErrorCode.PurchaseInternalErrorDetail.NETWORK_COMMUNICATION));
				showDialog(1000);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl){
			pageLoaded = false;
		}

		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			Logger.debug("shouldOverrideUrlLoading:" + url);
			boolean isOverrideUrl = false;
			// http/https/file以外のURLは外部アプリで開く
			if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
				// Returning true keeps the web view from loading, for example, a "mailto:" link.
				// If no app handles the Intent, the exception is swallowed and the tap does
				// nothing.
				isOverrideUrl = true;
                try {
                	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
				}
			} else {
				isOverrideUrl = super.shouldOverrideUrlLoading(view, url);
			}
			return isOverrideUrl;
		}
	}

	/**
	 * Activityの作成処理をします。
	 * @param savedInstanceState 前回の状態のデータ。無い場合はnull。
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme changes only while ItemListActivity.isActive is set, and it must be applied
		// before setContentView inflates the layout.
		if (ItemListActivity.isActive)
			setTheme(GgeeSdk.getInstance().getResourceId("R.style.ggee_DialogStyleNoTranslucent"));

		setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_web"));

		ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// The page is loaded only when the network check passes; otherwise no WebView setup
		// happens at all.
		if(DebugFlags.isNetworkAvailable(connectivity)) {
			loadTermsPage();
		} else {
			PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.internalDetailToCode(
					PurchaseErrorCode.PurchaseInternalErrorDetail.NETWORK_CONNECTION));
			showDialog(1001);
		}
	}

	/**
	 * 利用規約のページを読み込み、画面に表示します。
	 */
	@SuppressWarnings("deprecation")
	private void loadTermsPage() {
        WebView webView = (WebView)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_web_view"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsObj(), "vividruntime");
        webView.setWebViewClient(new TermsWebViewClient());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		//set the language
		String language = getResources().getConfiguration().locale
			.toString().substring(0,2);
		//set hni
		TelephonyManager manager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// An operator code shorter than six characters throws StringIndexOutOfBoundsException, as
		// does a locale string shorter than two characters on the line above.
		String hni = PhoneInfo.getOperatorCode(manager).substring(0,6);
		String serviceId = "serviceId=" + getServiceId();
				String param  =
					serviceId + "&" +
					"lang=" + language + "&" +
					"hni=" + hni;
		// The result looks like termsUrl + "?serviceId=<id>&lang=ja&hni=440103"; values are not
		// URL-encoded.
		String url = termsUrl + "?" + param;

		Logger.debug("url=" + url);

        webView.loadUrl(url);
	}
}
