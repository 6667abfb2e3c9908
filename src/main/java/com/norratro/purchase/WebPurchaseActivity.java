/*
 * Runs a coin purchase inside a WebView. onCreate checks the network and the intent extras, then
 * startWebPurchase POSTs the access token, language, operator code, service and product data to
 * purchaseTopUrl. The loaded page calls back into JsObj under the name vividruntime. A result of
 * "1" starts PurchaseTask, which off the main thread gets a payment id, completes the item
 * purchase and reads the coin balance, then finishes with the payment or an error code. The flags
 * pageLoaded, purchaseSucceeded and backKeyPressed are shared by the key handler, the
 * WebViewClient and JsObj, and they decide whether back shows the quit dialog and whether close
 * ends the screen.
 */
package com.norratro.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.norratro.GgeeSdk;
import com.norratro.core.AppConfig;
import com.norratro.core.ClientInfo;
import com.norratro.utils.android.AsyncTaskBase;
import com.norratro.utils.android.Logger;
import com.norratro.utils.SslErrorWebViewClient;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.support.Analytics;
import com.norratro.utils.support.DebugFlags;
import com.norratro.utils.support.DeviceTokenFetcher;
import com.norratro.utils.support.PhoneInfo;
import com.norratro.webapi.CoinBalanceResponse;
import com.norratro.webapi.PaymentIdResponse;
import com.norratro.webapi.WebApiImpl;

import org.json.JSONException;

/**
 * Web版ゲーム内課金アクティビティ.<br>
 * <br>
 * Web版ゲーム内課金アクティビティです。
 */
public class WebPurchaseActivity extends PurchaseActivityBase {
	/**
	 * Built once when the class loads, from ClientInfo's base URL at that moment.
	 */
	private static final String purchaseTopUrl = ClientInfo.getBaseUrl() + "game/1.0.0/view/coin/purchaseTop.html";

	/**
	 * 内部フラグ:ページのロードが完了したか否か.
	 */
	private boolean pageLoaded = false;
	/**
	 * 内部フラグ:課金が成功したか否か.
	 */
	private boolean purchaseSucceeded = false;
	/**
	 * 内部フラグ:バックキーが押下されたか否か.
	 */
	private boolean backKeyPressed = false;

	/**
	 * Filled by readExtras; -1 means the extra was absent.
	 */
	private int coinId;
	private String settlementType;
	private String itemCode;

	private WebView webView;
	/**
	 * Null until the page reports result "1"; once it is set, onPageFinished no longer re-shows
	 * the WebView during completion.
	 */
	private PurchaseTask purchaseTask;
	/**
	 * Created when the activity is constructed, so its posts run on that thread; JsObj uses it to
	 * move work off the JavaScript bridge thread.
	 */
	private Handler handler = new Handler();

	/**
	 * コンストラクタ.<br>
	 * デフォルトコンストラクタです。
	 */
	public WebPurchaseActivity() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.norratro.utils.ActivityBase#getScreenPath()
	 */
	@Override
	public String getScreenPath() {
		return "purchase/web";
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_web"));
		ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		// The network is checked before the extras, so an offline start shows dialog 1001 even
		// when the extras are bad; neither error path loads the page.
		if (!DebugFlags.isNetworkAvailable(conMgr)) {
			// ネットワークの疎通が無い時
			PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.settlementDetailToCode(PurchaseErrorCode.PurchaseSettlementErrorDetail.NETWORK_CONNECTION));
			showDialog(1001);
		} else if (!readExtras(getIntent())) {
			// 正常に課金処理へ移れない時
			PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.internalDetailToCode(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
			finishWithResult(2);
		} else {
			startWebPurchase();
		}

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean res;

		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			// Only the first ACTION_DOWN sets the flag, and repeats are swallowed, so holding back
			// never triggers twice.
			if (KeyEvent.ACTION_DOWN == event.getAction() && 0 == event.getRepeatCount() ) {
				// 押下時はフラグを立てるのみ
				backKeyPressed = true;
				res = true;

			} else if (KeyEvent.ACTION_UP == event.getAction() && true == backKeyPressed) {
				// 押下後の開放時のみ処理する
				backKeyPressed = false;
				// ページ読み込み完了時、ダイアログの表示を行う
				if (pageLoaded
						|| null != purchaseTask && AsyncTask.Status.RUNNING != purchaseTask.getStatus()) {
					// The quit dialog appears once a page has finished loading, or once a purchase
					// task exists and is not running; otherwise back is consumed silently.
					showDialog(0);
				}
				res = true;
			} else {
				// Every other back event, including an ACTION_UP with no matching down, is
				// consumed, so the system never closes the activity directly.
				res = true;
			}
		} else {
			res = super.dispatchKeyEvent(event);
		}

		return res;
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if(true == isActivityFinished()){
			// Returning null while finishing avoids building a dialog on a closing window.
			dialog = null;
		} else {
			// Ids other than 0 keep whatever the base class returns.
			dialog = super.onCreateDialog(id);
			switch (id) {
				case 0 :
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(GgeeSdk.getInstance().getResourceId("R.string.ggee_billing_finish_message"));

					// Not cancelable, so the dialog closes only through its buttons.
					builder.setCancelable(false);
					//カメラキー・検索キーでダイアログが閉じるのを防いでいる
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							boolean res;
							switch (keyCode) {
								case KeyEvent.KEYCODE_CAMERA:
								case KeyEvent.KEYCODE_SEARCH:
									res = true;
									break;
								default :
								 	res = false;
							}
							return res;
						}
					});

					builder.setPositiveButton(	this.getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_Main_Yes")),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														// Yes calls plain finish(), not finishWithResult.
														finish();
													}
												});
					// No with a null listener only dismisses the dialog.
					builder.setNegativeButton(	this.getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_Main_No")),
												null);
					dialog = builder.create();
					break;
	
				default:
					// nothing
			}
		}
		return dialog;
	}

	/**
	 * Activity Extrasから必要な情報を取り出す.<br>
	 * Activity Extrasから必要な情報を取り出します。
	 * @param intent	遷移元のインテント
	 * @return		true .. 取り出しに成功した場合
	 */
	private boolean readExtras(Intent intent) {
		// intentからcoinId, settlementType, itemCodeを取得
		coinId = intent.getIntExtra("coinId", -1);
		settlementType = intent.getStringExtra("settlementType");
		itemCode = intent.getStringExtra("itemCode");

		// All three extras are required, and an empty string counts as missing; for example coinId
		// 5 with itemCode "" fails.
		return (-1 != coinId)
				&& null != settlementType && 0 != settlementType.length()
				&& null != itemCode && 0 != itemCode.length();
	}

	/**
	 * Web版課金処理の支払フローを開始する.<br>
	 * Web版課金処理の支払フローを開始します。
	 */
	private void startWebPurchase() {
	    // 言語設定モード
	    String language = this.getResources().getConfiguration().locale.toString().substring(0, 2);

		// mnc mcc を取得
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String hni = PhoneInfo.getOperatorCode(telephonyManager);
		// Keeps the first six characters of the operator code as hni.
		hni = hni.substring(0, 6);

		// 携帯電話番号を取得
		String ctn = telephonyManager.getLine1Number();
		// A missing line number becomes an empty string, so the ctn field is never the text null.
		ctn = (null == ctn) ? "" : ctn;

		// POSTするデータを作成
		// 通信用accessTokenをセット
		String postData = "accessToken=" + getAccessToken();
		// 言語設定
		postData += "&lang=" + language;
		// hni
		postData += "&hni=" + hni;
		// serviceId
		postData += "&serviceId=" + getServiceId();
		// coinProductId
		postData += "&coinProductId=" + coinId;
		// paymentタイプ
		postData += "&payment=" + settlementType;
		// ctn
		if ("4".equals(settlementType)) {
			// ctn is added only when settlementType is "4".
			postData += "&ctn=" + ctn;
		}

		webView = (WebView)this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_web_view"));
		WebSettings webSettings = webView.getSettings();

		// JavaScriptを有効にする
		webSettings.setJavaScriptEnabled(true);
		// Exposes JsObj to page scripts under the name vividruntime; JavaScript is enabled just
		// before so the page can reach it.
		webView.addJavascriptInterface(new JsObj(), "vividruntime");

		// WebにHTML、CSS、JavaScriptの読み込み処理を設定
		webView.setWebViewClient(new PurchaseWebViewClient());

		// スクロールバーを内側に表示
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		Logger.log("REQUEST_URL=" + purchaseTopUrl);

		// Sends postData as the body of a POST to purchaseTopUrl.
		webView.postUrl(purchaseTopUrl, postData.getBytes());
	}



	/**
	 * HTML、CSS、JavaScriptの読み込み処理を行うWebViewClientクラス
	 */
	private class PurchaseWebViewClient extends SslErrorWebViewClient {
		/**
		 * Set false by any load error and never reset, so after one failure every later
		 * onPageFinished shows error dialog 1000.
		 */
		boolean pageLoadOk = true;

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Clearing the flag on each navigation keeps back from offering the quit dialog until
			// this page finishes.
			pageLoaded = false;
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.log("MyWebViewClient:onPageFinished():url=" + url);
			// While a purchase task exists, the progress area stays up and the WebView stays
			// hidden.
			if (pageLoadOk) {
				// 課金処理実行中以外の場合は
				if (null == purchaseTask) {
					// 購入画面を表示
					WebPurchaseActivity.this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_area")).setVisibility(View.GONE);
					view.setVisibility(View.VISIBLE);
					view.requestFocus(View.FOCUS_DOWN);
				}

			} else {
				// ページの表示時にエラーがあったとき
				PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.internalDetailToCode(PurchaseErrorCode.PurchaseInternalErrorDetail.NETWORK_COMMUNICATION));
				showDialog(1000);
			}
			// Set even after an error, so back can still show the quit dialog.
			pageLoaded = true;
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			pageLoadOk = false;
		}

		/* (non-Javadoc)
		 * @see com.norratro.utils.SslErrorWebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.log("shouldOverrideUrlLoading:" + url);

			boolean ret = false;

			// Non-web schemes are handed to another app via ACTION_VIEW and never loaded here;
			// returning true stops the WebView from trying.
			if (!url.startsWith("http://")
					&& !url.startsWith("https://")
					&& !url.startsWith("file://")) {
				try {
					// startActivity throws when no app handles the scheme; the exception is
					// ignored and the current page stays.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					// リンク先のアプリがインストールされていない場合は例外になる
					// とりあえず握りつぶしておく
				}
				ret = true;
			} else {
				// http, https and file URLs defer to SslErrorWebViewClient.
				ret = super.shouldOverrideUrlLoading(view, url);
			}
			return ret;
		}
	}


	/**
	 * WEB課金完了用非同期処理.
	 */
	private class PurchaseTask extends AsyncTaskBase {
		/**
		 * Written on the background thread in requestPurchase and read in deliverResult after the
		 * task completes.
		 */
		String purchaseToken;
		/**
		 * Set only when the balance call succeeds, which is also the only case that reaches
		 * finishWithPayment.
		 */
		String coinBalance;
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
		 */
		@Override
		protected Object doInBackground(Object[] args) {
			// Runs off the main thread; the cast relies on executeTask receiving a Void array, as
			// JsObj passes.
			return executePurchase((Void[]) args);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Object result) {
			deliverResult((WebApiImpl.JsonResponse) result);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background work and swaps the WebView for the
			// progress area for the rest of the purchase.
			WebPurchaseActivity.this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_area")).setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}

		/**
		 * 本メソッドは直接呼び出さないでください。本Activity内での非同期処理メソッドです。
		 */
		protected WebApiImpl.JsonResponse executePurchase(Void... dummy) {
			return requestPurchase();
		}

		/**
		 * 本メソッドは直接呼び出さないでください。本Activity内での非同期処理メソッドです。
		 */
		protected void deliverResult(WebApiImpl.JsonResponse response) {
			// A null response means requestPurchase saw the activity finishing and stopped, so
			// nothing is delivered.
			if(false == isActivityFinished() && null != response) {
				switch (response.getResultCode()) {
					// RESULT_OK here means all three calls succeeded, because requestPurchase
					// returns the first response that is not OK.
					case RESULT_OK :
						// WEB-API成功時、activityResultにて完了を通知
						Analytics.trackEvent(	"WebPurchase",
											500,
											purchaseToken);

						Intent intent = new Intent();
						intent.putExtra("coinBalance", coinBalance);
						finishWithPayment(intent, purchaseToken);

						break;

					case HTTP_CLIENT_ERROR:
					case HTTP_SERVER_ERROR:
					case HTTP_OTHER_RESPONSE_CODE :
						// WEB-API失敗時、activityResultにて失敗を通知
						PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.wrapSettlementErrorCode(response.getHttpResponseCode()));
						finishWithResult(203);
						break;

					case JSON_RESULT_ERROR :
						// If reading the code from the JSON body throws, the result falls back to
						// 205 with the generic Web API error; otherwise it is 204 with the body's
						// code.
						try {
							// JSONの返り値がおかしいので、エラーにする
							PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.settlementJsonErrorToCode(response.getJsonData().getCode()));
						} catch (JSONException e) {
							PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.settlementDetailToCode(PurchaseErrorCode.PurchaseSettlementErrorDetail.GGEE_WEB_API_OTHER_ERROR));
							finishWithResult(205);
							break;
						}
						finishWithResult(204);
						break;

					case PARAMETER_ERROR:
					case ACCESS_TOKEN_ERROR:
					case JSON_ERROR_OTHERS :
						PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.settlementDetailToCode(PurchaseErrorCode.PurchaseSettlementErrorDetail.GGEE_WEB_API_OTHER_ERROR));
						finishWithResult(205);
						break;

					case NETWORK_NOT_CONNECTED :
						PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.settlementDetailToCode(PurchaseErrorCode.PurchaseSettlementErrorDetail.NETWORK_CONNECTION));
						finishWithResult(202);
						break;

					default:
						PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.settlementDetailToCode(PurchaseErrorCode.PurchaseSettlementErrorDetail.UNKNOWN_ERROR));
						finishWithResult(205);
						break;
				}
			}
		}




		/**
		 * 支払IDを取得するWEB-APIを呼び出し、課金処理の残りの処理(課金完了のWEB-API呼び出し、残高取得)を行う.<br>
		 * 支払IDを取得するWEB-APIを呼び出し、課金処理の残りの処理(課金完了のWEB-API呼び出し、残高取得)を行います。
		 * @return 最後に呼び出したWEB-APIのレスポンス(Activity終了済みの場合はnull)
		 */
		private WebApiImpl.JsonResponse requestPurchase() {
			Context context = getApplicationContext();

			WebApiImpl.JsonResponse jr;

			// Step one gets a payment id for itemCode; any failure is returned directly.
			jr = WebApiImpl.getItemPaymentId(context, WebPurchaseActivity.this.getAccessToken(), itemCode);
			if (WebApiImpl.WebApiImplResultCode.RESULT_OK == jr.getResultCode()) {

				// The finished check follows each successful call, so quitting mid-flow stops
				// further calls and returns null.
				if (true == isActivityFinished()) {
					// Activity終了済みの場合はここで処理終了させる
					return null;

				} else {
					PaymentIdResponse paymentIdResponse = (PaymentIdResponse)jr.getJsonData();
					purchaseToken = paymentIdResponse.getPaymentId();
					// The id is stored on the activity before completion is attempted, so it is
					// recorded even if completion fails.
					WebPurchaseActivity.this.setPaymentId(purchaseToken);

					startMainFlow();

					// 課金完了
					jr = WebApiImpl.completeItemPurchase(context, WebPurchaseActivity.this.getAccessToken(), itemCode, purchaseToken);
					if (WebApiImpl.WebApiImplResultCode.RESULT_OK == jr.getResultCode()) {
						// The analytics event is sent as soon as completion succeeds, before the
						// balance is fetched.
						Analytics.trackItemEvent(	ItemInfoActivity.lookupString(itemCode),
											itemCode,
											100,
											purchaseToken);

						if (true == isActivityFinished()) {
							// Activity終了済みの場合はここで処理終了させる
							return null;
						}

						// 課金完了
						// ユーザーが持つコインの残高を取得
						jr = WebApiImpl.getUserCoinBalance(context, WebPurchaseActivity.this.getAccessToken());
						if (WebApiImpl.WebApiImplResultCode.RESULT_OK == jr.getResultCode()) {
							// g-balanceを取得する
							CoinBalanceResponse coinResp = (CoinBalanceResponse) jr.getJsonData();
							coinBalance = coinResp.getCoinBalance();
						}
					}
				}
			}

			return jr;
		}
	}


	/**
	 * Javascipで呼び出されるメソッドを定義している内部クラス.<br>
	 */
	class JsObj implements noProguardInterface {
		/**
		 * Called by page script on a WebView background thread: "1" starts completion, "2" only
		 * finishes, and anything else records FAILED and finishes with 201.
		 */
		public void result (String result) {
			Logger.log("JsObj:result()=" + result);
			if ("1".equals(result)) {
				purchaseSucceeded = true;
				Logger.log("mIsPurchaseSucceeded=" + purchaseSucceeded);
				
				new Thread(new Runnable() {
					
					public void run() {
						// The new thread only posts to handler, so PurchaseTask is created and
						// started on the handler's thread, as AsyncTask expects.
						handler.post(new Runnable() {
							
							public void run() {
								purchaseTask = new PurchaseTask();
								purchaseTask.executeTask(new Void[0]);
							}
						});
					};
				}).start();
			} else if ("2".equals(result)) {
				purchaseSucceeded = false;
				Logger.log("mIsPurchaseSucceeded=" + purchaseSucceeded);
				
				finish();

			} else {
				purchaseSucceeded = false;
				Logger.log("mIsPurchaseSucceeded=" + purchaseSucceeded);
				
				PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.settlementDetailToCode(PurchaseErrorCode.PurchaseSettlementErrorDetail.FAILED));
				finishWithResult(201);
			}
		}
		
		public void close() {
			Logger.log("JsObj:close()");
			// After result "1", close is ignored and PurchaseTask finishes the activity.
			if (!purchaseSucceeded) {
				WebPurchaseActivity.this.finish();
			}
		}

		public String getDeviceTokenForPayPal() {
			Logger.log("JsObj:getDeviceTokenForPayPal()");
			String token = "";
			try {
				// Returns an empty string when device tokens are disabled or fetching throws;
				// fetch gets the handler and a wait-message string.
				if (AppConfig.getInstance().isDeviceTokenEnabled()) {
					token = new DeviceTokenFetcher().fetch(handler, WebPurchaseActivity.this.getApplicationContext(), WebPurchaseActivity.this.getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_main_wait_message")));
				}
			} catch (Exception e) {
				Logger.log("getDeviceTokenForPayPal error:" + e.toString());
			}

			return token;
		}
	}

}
