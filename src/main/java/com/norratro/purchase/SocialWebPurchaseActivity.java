/*
 * Shows a server-hosted coin purchase form in a SocialPurchaseWebView by posting form data built
 * from locale, operator code, and the paymentId and appId extras of the launching intent. The
 * page's bridge calls reach the handler field as messages. A start message stores the coin id and
 * begins Google in-app billing through PurchaseMain, and the close messages finish the activity,
 * in two cases returning a returnUrl extra. The billing outcome returns through onActivityResult:
 * success posts the completion page with the stored coin id, and error codes become dialog ids. In
 * onCreate the extras must be read before initWebView passes appId on, and the session cookie must
 * be set before the first post.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norratro.core.AppConfig;
import com.norratro.core.ClientInfo;
import com.norratro.utils.android.Logger;
import com.norratro.utils.support.PhoneInfo;
import com.norratro.utils.support.ResourceExtractor;

import org.apache.http.util.EncodingUtils;

/**
 * Social課金画面を起動するActivity
 */
public class SocialWebPurchaseActivity extends PurchaseActivityBase {

    /**
     * Both URLs are built once from the base URL when the class loads.
     */
    private static final String paymentInfoInputUrl = ClientInfo.getBaseUrl() + "game/1.0.0/view/coin/social/paymentInfoInput.html";
    private static final String purchaseCompleteUrl = ClientInfo.getBaseUrl() + "game/1.0.0/view/coin/social/coinPurchaseComplete.html";

    private String paymentId;
    private String appId;
    /**
     * Set only in startPurchase. A RESULT_OK arriving before any purchase start would post
     * coinId=0, the int default.
     */
    private int coinId;
    private PurchaseMain purchaseMain;
    private SocialPurchaseWebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("onCreate()");

        // パラメタの取得
        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, which then appears as the text "null"
        // in the posted form data.
        paymentId = intent.getStringExtra("paymentId");
        appId = intent.getStringExtra("appId");
        Logger.debug("mPaymentId:" + paymentId + " mAppId:" + appId);

        // The webView field stays null until this runs, and appId must already be set because
        // webView.set() receives it.
        initWebView();

        // 購入画面用のセッションキーをCookieに設定
        ResourceExtractor.setCookie(ClientInfo.getBaseUrl() + "game/", getSessionKey());

        // コイン購入入力画面の表示
        loadPaymentInfoInput();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("onStart()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is examined, so requestCode does not matter. RESULT_OK loads the
        // completion page, and RESULT_CANCELED and 1 only log. Codes 106 and 108 show dialog 1100,
        // 101 and 202 show 1101, 203 and 205 show 1105, and 112 shows 1203. Every other listed
        // code, and any unlisted one, shows 1205.
        switch(resultCode) {
            case Activity.RESULT_OK:
                Logger.debug("onActivityResult() resultCode:RESULT_OK");
                loadCoinPurchaseComplete();
                break;
            case Activity.RESULT_CANCELED:
                Logger.debug("onActivityResult() resultCode:RESULT_CANCELED");
                break;
            case 1:
                Logger.debug("onActivityResult() resultCode:CommonActivityResultCode.FINISH_ALL");
                break;

                // 1xx:InAppBilling関連のエラーコード。エラーメッセージ表示処理
            case 101:
                Logger.debug("onActivityResult() resultCode:InAppBillingResultCode.RESULT_SERVICE_UNAVAILABLE"); // 101
                showDialog(1101);
                break;
            case 102:
                Logger.debug("onActivityResult() resultCode:InAppBillingResultCode.RESULT_BILLING_UNAVAILABLE"); // 102
                showDialog(1205);
                break;
            case 103:
                Logger.debug("onActivityResult() resultCode:InAppBillingResultCode.RESULT_ITEM_UNAVAILABLE"); // 103
                showDialog(1205);
                break;
            case 104:
                showDialog(1205);
                Logger.debug("onActivityResult() resultCode:InAppBillingResultCode.RESULT_ERROR"); // 104
                break;
            case 105:
                Logger.debug("onActivityResult() resultCode:InAppBillingResultCode.RESULT_DEVELOPER_ERROR"); // 105
                showDialog(1205);
                break;
            // ネットワークエラー
            case 106:
                Logger.debug("onActivityResult() resultCode:InAppBillingResultCode.NETWORK_ERROR"); // 106
                showDialog(1100);
                break;
            case 107:
                Logger.debug("onActivityResult() resultCode:InAppBillingResultCode.VERIFY_ERROR"); // 107
                showDialog(1205);
                break;
            case 108:
                Logger.debug("onActivityResult() resultCode:InAppBillingResultCode.GGEE_WEB_API_HTTP_ERROR"); // 108
                showDialog(1100);
                break;
            case 109:
                Logger.debug("onActivityResult() resultCode:InAppBillingResultCode.GGEE_WEB_API_JSON_ERROR"); // 109
                showDialog(1205);
                break;
            case 111:
                Logger.debug("onActivityResult() resultCode:InAppBillingResultCode.INTERNAL_ERROR"); // 111
                showDialog(1205);
                break;
            case 112:
                Logger.debug("onActivityResult() resultCode:InAppBillingResultCode.REQUEST_TIME_OUT"); // 112
                showDialog(1203);
                break;
            case 113: // 113
                Logger.debug("onActivityResult() resultCode:InAppBillingResultCode.MARKET_BILLING_SERVICE_DISCONNECTED");
                showDialog(1205);
                break;
            case 114: // 114
                Logger.debug("onActivityResult() resultCode:InAppBillingResultCode.INNER_BILLING_SERVICE_DISCONNECTED");
                showDialog(1205);
                break;
            case 115: // 115
                Logger.debug("onActivityResult() resultCode:InAppBillingResultCode.UNKNOWN_ERROR");
                showDialog(1205);
                break;

                // 2xx:課金結果通知のエラーコード
            case 201:
                Logger.debug("onActivityResult() resultCode:SettlementResultCode.FAILED"); // 201
                showDialog(1205);
                break;
            case 202:
                Logger.debug("onActivityResult() resultCode:SettlementResultCode.NETWORK_NOT_CONNECTED"); // 202
                showDialog(1101);
                break;
            case 203:
                Logger.debug("onActivityResult() resultCode:SettlementResultCode.GGEE_WEB_API_HTTP_ERROR"); // 203
                showDialog(1105);
                break;
            case 204:
                Logger.debug("onActivityResult() resultCode:SettlementResultCode.GGEE_WEB_API_JSON_ERROR"); // 204
                showDialog(1205);
                break;
            case 205:
                Logger.debug("onActivityResult() resultCode:SettlementResultCode.GGEE_WEB_API_OTHER_ERROR"); // 205
                showDialog(1105);
                break;
            case 206:
                Logger.debug("onActivityResult() resultCode:SettlementResultCode.UNKNOWN_ERROR"); // 206
                showDialog(1205);
                break;
            // Catches codes not listed above, such as 110 or 207.
            default:
                Logger.debug("onActivityResult() resultCode:default");
                showDialog(1205);
                break;
        }
    }

    /**
     * The progress bar is added after the web view, so it is drawn centered on top of it and then
     * handed to the web view through set(). The handler field is already built by its field
     * initializer, so it is non-null here.
     */
    protected void initWebView() {
        RelativeLayout layout = new RelativeLayout(this);
        webView = new SocialPurchaseWebView(this);
        layout.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        ProgressBar progressBar = new ProgressBar(this, null,android.R.attr.progressBarStyleLargeInverse);
        RelativeLayout.LayoutParams progressLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressBar, progressLayoutParam);
        setContentView(layout);

        // The stored user token is passed as the userId argument.
        webView.set(handler, appId, "portrait", AppConfig.getInstance().getUserToken(), progressBar);
    }

    private void loadPaymentInfoInput() {
        String postData = buildPostData();
        // serviceId=6 is added only for the input page; the completion page sends coinId instead.
        postData += "&serviceId=6";

        Logger.debug("loadPaymentInfoInput() postData:" + postData);
        // postUrl sends these bytes as the POST body of the request to the input page.
        webView.postUrl(paymentInfoInputUrl, EncodingUtils.getBytes(postData, "BASE64"));
    }

    private void loadCoinPurchaseComplete() {
        String postData = buildPostData();
        postData += "&coinId=" + coinId;

        Logger.debug("loadCoinPurchaseComplete() postData:" + postData);
        webView.postUrl(purchaseCompleteUrl, EncodingUtils.getBytes(postData, "BASE64"));
    }

    /**
     * Produces "lang=..&hni=..&appId=..&paymentId=.." with values not URL-encoded. For example,
     * locale "en_US" gives lang=en, and operator code "4401039" gives hni=440103. A locale string
     * shorter than 2 characters or an operator code shorter than 6 throws
     * StringIndexOutOfBoundsException.
     */
    private String buildPostData() {
        //set the language
        String language = this.getResources().getConfiguration().locale
                .toString().substring(0, 2);
        //set hni
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String hni = PhoneInfo.getOperatorCode(manager).substring(0, 6);

        String postData = "lang=" + language;
        postData += "&hni=" + hni;
        postData += "&appId=" + appId;
        postData += "&paymentId=" + paymentId;

        return postData;
    }

    private void startPurchase(String paymentId, int coinId) {
        // Saved before billing starts so that loadCoinPurchaseComplete can post it once RESULT_OK
        // comes back.
        this.coinId = coinId;

        // A new PurchaseMain is created on every purchase start.
        purchaseMain = new PurchaseMain(this.getApplicationContext(), this, null, null);

        purchaseMain.startPurchaseGoogleInAppBillingDirect(paymentId, coinId, "8", appId);
    }

    private String getSessionKey() {
        // Takes the text after the first "=" of the local key. "k=abc" yields "abc", and "k=ab=c"
        // yields only "ab". A key with no "=" throws ArrayIndexOutOfBoundsException.
        String loginSessionKey = ResourceExtractor.resolveLocalKey(getApplicationContext(), AppConfig.getInstance().getUserToken(), true, true);

        Logger.debug("getSessionKey() loginSessionKey obtained");
		String purchaseSessionKey = "ryoma_app_store_session_key=" + loginSessionKey.split("=")[1];
		Logger.debug("getSessionKey() purchaseSessionKey created");
		return purchaseSessionKey;
	}

    /**
     * Created during field initialization with no Looper argument, so it is bound to the thread
     * that builds the activity. 458754 starts billing with msg.arg1 as the coin id. 458756
     * finishes with no result set, which the caller sees as RESULT_CANCELED with no data. 458755
     * and 458757 return msg.obj as the returnUrl extra, with RESULT_OK and RESULT_CANCELED
     * respectively. Any other code is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch(msg.what){
                case 458754:
                    Logger.debug("mHandler() HANDLER_TYPE_PURCHASE_START coinid:" + msg.arg1);
                    startPurchase(paymentId, msg.arg1);
                    break;
                case 458756:
                    Logger.debug("mHandler() HANDLER_TYPE_CLOSE");
                    finish();
                    break;
                case 458755:
                    Logger.debug("mHandler() HANDLER_TYPE_PURCHASE_CLOSE url:" + msg.obj);
                    Intent intent = new Intent();
                    intent.putExtra("returnUrl", (String)msg.obj);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case 458757:
                    Logger.debug("mHandler() HANDLER_TYPE_RETURN");
                    Intent cancelIntent = new Intent();
                    cancelIntent.putExtra("returnUrl", (String)msg.obj);
                    setResult(RESULT_CANCELED, cancelIntent);
                    finish();

                    break;
            }
        }
    };
}
