/*
 * Drives a purchase screen for a native caller: a start method validates its arguments, resets
 * shared state, posts a message to the Handler created in the constructor, then blocks until the
 * screen reports back. The Handler runs startPurchaseActivity on the thread that built this
 * object, which fills an Intent and calls startActivityForResult. Later, onActivityResult recycles
 * the background, and onPurchaseResult turns the static purchaseResult and purchaseErrorCode, set
 * by the screens through the static setters, into one RESULT_GGEE value and signals startWaiter.
 * Because the blocking start methods wait on that signal, they must run on a different thread from
 * the Handler's. requestWebApi and loadUserInfo call the web API directly and map its result codes
 * the same way.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.norratro.core.AppConfig;
import com.norratro.utils.android.Logger;
import com.norratro.utils.android.WaitSignal;
import com.norratro.webapi.PurchaseStatusXmlResponse;
import com.norratro.webapi.WebApiImpl;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 決済インターフェースのメインクラス.
 */
public class PurchaseMain {
    /**
     * Values returned to the caller; -1 is also returned for unmapped web API results and by start
     * methods whose screen failed to launch.
     */
    private static final int RESULT_GGEE_OK = 0;
    private static final int RESULT_GGEE_ARGUMENT_ERROR = -5;
    private static final int RESULT_GGEE_NETWORK_ERROR = -6;
    private static final int RESULT_GGEE_NO_MEMBERSHIP = -7;
    private static final int RESULT_GGEE_PURCHASE_CANCEL = -9;
    private static final int RESULT_GGEE_UNKNOWN_ERROR = -32768;

    /**
     * Static, so it applies to every instance; only the value "portrait" sends
     * isOrientationPortrait true, while null or anything else sends false.
     */
    private static String orientation;

    private int resultCode = -1;
    private String accessToken;
    private String iconDir;
    private String itemList;
    private boolean viewDisplayed = false;

    // 購入処理が成功したか否か.
    public enum PurchaseResult {
        RESULT_OK,
        RESULT_CANCELED,
        UNKNOWN,
    }

    // 購入画面側で設定される購入処理の結果.
    private static PurchaseMain.PurchaseResult purchaseResult = PurchaseMain.PurchaseResult.RESULT_CANCELED;
    /**
     * Static so the purchase screens can set it through setItemCode; onPurchaseResult treats an
     * empty value as a cancel even when the result is RESULT_OK.
     */
    private static String itemCode = "";

    /**
     * 購入画面側で設定されるエラーコード. 未設定時は0.
     */
    private static int purchaseErrorCode = 0;

    public String getItemCode() {
        return itemCode;
    }

    /**
     * PaymentIdを格納する.
     */
    private static String paymentId = "";

    /**
     * Shared with the purchase screens through getBackgroundDrawable; it may still point at a
     * recycled bitmap after recycleBackground, which that getter checks.
     */
    private static BitmapDrawable backgroundImage = null;

    // GgeeWeb代理処理 ここから
    private UserInfo userInfo;
    private String responseBody = "";

    public String getPaymentId() {
        return paymentId;
    }

    public String getResponseBody() {
        // Null and empty bodies both come back as "", so callers never receive null.
        return (responseBody == null) || (0 == responseBody.length()) ? "" : responseBody;
    }

    /**
     * getItemPaymentHistoryを呼び出す.
     */
    public int requestWebApi(String accessToken, String itemId, String paymentId, int callType) {
        // callType 0 or 1 is accepted, and 1 passes true as the last argument of
        // getItemPaymentHistory. The body is cleared before the call so that any failure leaves
        // getResponseBody returning "".
        int result = RESULT_GGEE_OK;
        if ((accessToken == null) || (accessToken.length() == 0) || (itemId == null) || (itemId.length() == 0)
                || ((callType != 0) && (callType != 1))) {
            result = RESULT_GGEE_ARGUMENT_ERROR;

        } else {
            this.responseBody = "";

            WebApiImpl.XmlResponse webApiResErr = WebApiImpl.getItemPaymentHistory(getContext(), accessToken, itemId, paymentId,
                                                                (callType == 1));

            switch (webApiResErr.getResultCode()) {
            case RESULT_OK:
                // 成功時保持しているレスポンスをコピーする。
                this.responseBody = webApiResErr.getBody();
                result = RESULT_GGEE_OK;
                break;
            case PARAMETER_ERROR:
                result = RESULT_GGEE_ARGUMENT_ERROR;
                break;
            case ACCESS_TOKEN_ERROR:
                result = RESULT_GGEE_NO_MEMBERSHIP;
                break;

            // Only a 401 status is an authentication failure; other client errors continue into
            // the network-error group below because the break sits inside the if.
            case HTTP_CLIENT_ERROR:
                // 401の場合は認証エラーとして扱う
                if (401 == webApiResErr.getHttpResponseCode()) {
                    result = RESULT_GGEE_NO_MEMBERSHIP;
                    break;
                }
                // fall through

            case HTTP_SERVER_ERROR:
                // fall through

            case HTTP_OTHER_RESPONSE_CODE:
                // fall through

            case NETWORK_NOT_CONNECTED:
                result = RESULT_GGEE_NETWORK_ERROR;
                break;

            // Any other result code, such as JSON_ERROR_OTHERS, XML_PARSE_ERROR or OTHER_ERROR,
            // returns -1 rather than a named constant.
            default:
                // その他のエラー
                result = -1;
                break;
            }
        }
        return result;
    }

    /**
     * ユーザ情報とアイテム購入情報を取得する。
     * @param accessToken OAuth2のアクセストークン
     * @param itemId アプリ毎のコンテンツを識別するID
     */
    public int loadUserInfo(String accessToken, String itemId) {
        // The NO_MEMBERSHIP start value is always replaced by the argument check or the switch.
        // userInfo is replaced only on RESULT_OK, so after a failure getUserId and isLoggedIn
        // still report the previous successful load.
        int result = RESULT_GGEE_NO_MEMBERSHIP;
        if ((accessToken == null) || (accessToken.length() == 0) || (itemId == null) || (itemId.length() == 0)) {
            result = RESULT_GGEE_ARGUMENT_ERROR;

        } else {
            WebApiImpl.XmlResponse webApiRes = WebApiImpl.isItemPurchased(getContext(), accessToken, itemId);
            switch (webApiRes.getResultCode()) {
            case RESULT_OK:
                // Assumes the XML payload for this call is a PurchaseStatusXmlResponse; any other
                // type would throw ClassCastException here.
                PurchaseStatusXmlResponse xmlResponse = (PurchaseStatusXmlResponse) webApiRes.getXmlData();
                this.userInfo = new UserInfo();

                // 購入済フラグを受け取る。
                this.userInfo.loggedIn = xmlResponse.isPurchased();
                // 購入日時を受け取る。
                this.userInfo.userId = xmlResponse.getOrderDate();
                // 商品コードを受け取る。
                this.userInfo.sessionToken = xmlResponse.getItemCode();
                result = RESULT_GGEE_OK;
                break;
            case PARAMETER_ERROR:
                result = RESULT_GGEE_ARGUMENT_ERROR;
                break;
            case ACCESS_TOKEN_ERROR:
                result = RESULT_GGEE_NO_MEMBERSHIP;
                break;

            case HTTP_CLIENT_ERROR:
                // 401の場合は認証エラーとして扱う
                if (401 == webApiRes.getHttpResponseCode()) {
                    result = RESULT_GGEE_NO_MEMBERSHIP;
                    break;
                }
                // fall through

            case HTTP_SERVER_ERROR:
                // fall through

            case HTTP_OTHER_RESPONSE_CODE:
                // fall through

            case NETWORK_NOT_CONNECTED:
                result = RESULT_GGEE_NETWORK_ERROR;
                break;

            default:
                // その他のエラー
                result = -1;
                break;
            }
        }
        return result;
    }

    public String getUserId() {
        // Returns the order date that loadUserInfo stored in userId, or "" before any successful
        // load.
        return null != this.userInfo ? this.userInfo.userId : "";
    }

    public boolean isLoggedIn() {
        // Reports the purchased flag from the last successful loadUserInfo, and false before one.
        return null != this.userInfo ? this.userInfo.loggedIn : false;
    }

    /**
     * Holds the last isItemPurchased result; the field comments give what each field actually
     * stores.
     */
    private class UserInfo {
        // 購入済フラグ
        boolean loggedIn = false;
        // 購入日時
        String userId = "";
        // 商品コード
        String sessionToken = "";
    }

    // GgeeWeb代理処理 ここまで

    /**
     * 背景画像を設定する。
     *
     * @param iconData
     *            画像ファイルのデータ
     * @param length
     *            画像ファイルのバイト数
     * @param repeatMode
     *            背景を繰り返すか否か 0: 繰り返さない、 1: 繰り返す.
     */
    public int setBackgroundImage(byte[] iconData, long length, int repeatMode) {
        // Always returns OK, even when decoding fails; in that case the old bitmap has already
        // been recycled, so getBackgroundDrawable returns null.
        Logger.debug("ggeePurchaseSetBackgroundImage: length=" + length + "mode=" + repeatMode);

        // Recycling comes first, which frees the previous bitmap before decoding and is why a
        // failed decode leaves no usable background.
        recycleBackground();

        decodeBackground(iconData, repeatMode);

        return RESULT_GGEE_OK;
    }

    /**
     * Zero until setRequestCode is called; passed to startActivityForResult.
     */
    private int requestCode;
    private int coinId;
    private String settlementType;
    private String appId;
    private String rootDir;
    private Handler handler;

    /**
     * startWaiter is released when the screen returns or fails to launch; displayWaiter is
     * released only by the 500 ms timer in waitActivityResult.
     */
    private WaitSignal displayWaiter = null;
    private WaitSignal startWaiter = null;

    private final String defaultOrientation = "portrait";

    private Context context;
    private Activity activity;
    private View view;

    /**
     * コンストラクタ.
     */
    public PurchaseMain(Context context, Activity activity, View view, String rootDir) {

        // コンテキスト設定

        this.context = context;
        this.activity = activity;
        this.view = view;
        this.rootDir = rootDir;
        Logger.debug("view:" + view + " rootDir:" + rootDir);
        // Handler() binds to the looper of the constructing thread, so startPurchaseActivity
        // always runs there, and that thread must have a looper.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Logger.debug("mStartActivityHandler handleMessage()");
                startPurchaseActivity(msg.what);
            }
        };
    }

    /**
     * 購入画面を起動し、終了を待ち合わせる.
     *
     * @param accessToken
     * @param iconDir
     * @return
     */
    public int startPurchase(String accessToken, String iconDir) {

        Logger.info("purchaseStart()");

        // Null or empty arguments return -5 before any state is reset, leaving the previous run's
        // statics in place.
        if ((accessToken == null) || (accessToken.length() == 0)) {

            Logger.info("accessToken is empty.");

            return RESULT_GGEE_ARGUMENT_ERROR;
        } else if ((iconDir == null) || (iconDir.length() == 0)) {

            Logger.info("iconDir is empty.");

            return RESULT_GGEE_ARGUMENT_ERROR;

        }

        // 一部変数を初期化
        resetState();

        // Assigned after resetState because resetState blanks these fields; the handler reads them
        // when it builds the Intent.
        this.accessToken = accessToken;
        this.iconDir = iconDir;
        Logger.info("mIconDir=" + this.iconDir);

        // Intent生成
        this.handler.sendEmptyMessage(HANDLER_MSG_GGEE_PURCHASE_START);

        // インテント起動待ち
        waitActivityResult();

        // Set by onPurchaseResult before it signals; stays -1 if the launch failed.
        return this.resultCode;
    }

    public int startPurchaseSetItemCode(String accessToken, String itemCode, String iconDir) {

        Logger.info("purchaseStartSetItemCode()");

        if ((accessToken == null) || (accessToken.length() == 0)) {

            Logger.debug("accessToken is empty.");

            return RESULT_GGEE_ARGUMENT_ERROR;
        } else if ((itemCode == null) || (itemCode.length() == 0)) {

            Logger.debug("itemList is empty.");

            return RESULT_GGEE_ARGUMENT_ERROR;
        } else if ((iconDir == null) || (iconDir.length() == 0)) {

            Logger.debug("iconDir is empty.");

            return RESULT_GGEE_ARGUMENT_ERROR;

        }

        // 一部変数を初期化
        resetState();

        this.accessToken = accessToken;
        // Written to the static so that ItemInfoActivity receives it as the itemCode extra and
        // onPurchaseResult can later test it.
        PurchaseMain.itemCode = itemCode;
        this.iconDir = iconDir;

        // Intent生成
        this.handler.sendEmptyMessage(HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_CODE);

        // インテント起動待ち
        waitActivityResult();

        return this.resultCode;
    }

    public int startPurchaseSetItemList(String accessToken, String itemList, String iconDir) {

        Logger.info("purchaseStartSetItemList()");

        if ((accessToken == null) || (accessToken.length() == 0)) {

            Logger.debug("accessToken is empty.");

            return RESULT_GGEE_ARGUMENT_ERROR;
        } else if ((itemList == null) || (itemList.length() == 0)) {

            Logger.debug("itemList is empty.");

            return RESULT_GGEE_ARGUMENT_ERROR;
        } else if ((iconDir == null) || (iconDir.length() == 0)) {

            Logger.debug("iconDir is empty.");

            return RESULT_GGEE_ARGUMENT_ERROR;

        }

        // 一部変数を初期化
        resetState();

        this.accessToken = accessToken;
        // Passed unchanged to ItemListActivity as the itemListJson extra.
        this.itemList = itemList;
        this.iconDir = iconDir;

        // Intent生成
        this.handler.sendEmptyMessage(HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_LIST);

        // インテント起動待ち
        waitActivityResult();

        return this.resultCode;
    }

    /**
     * 購入画面の終了は待ち合わせない.
     *
     * @param coinId
     * @return
     */
    public int startPurchaseGoogleInAppBillingDirect(String paymentId,
                                                     int coinId,
                                                     String settlementType,
                                                     String appId) {

        Logger.info("startPurchaseGoogleInAppBillingDirect()");

        // 一部変数を初期化
        resetState();

        // No argument checks here; SocialInAppBillingActivity.parseIntent rejects a coinId of -1
        // or empty strings instead.
        PurchaseMain.paymentId = paymentId;
        this.coinId = coinId;
        this.settlementType = settlementType;
        this.appId = appId;

        // Intent生成
        this.handler.sendEmptyMessage(HANDLER_MSG_GGEE_PURCHASE_START_IN_APP_BILLING_DIRECT);

        // Returns without waiting, so this is normally the -1 that resetState set; the real
        // outcome reaches onActivityResult later.
        return this.resultCode;
    }

    /**
     * Passed as Message.what and dispatched in startPurchaseActivity, so the values only need to
     * be distinct.
     */
    static final private int HANDLER_MSG_GGEE_PURCHASE_START = 0;
    static final private int HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_CODE = 2;
    static final private int HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_LIST = 1;
    static final private int HANDLER_MSG_GGEE_PURCHASE_START_IN_APP_BILLING_DIRECT = 3;

    /**
     * With rootDir set, "icons" becomes rootDir + "/" + appId + "/icons/", and "/icons/" becomes
     * the same, because a leading slash is not doubled and a trailing one is added only when
     * missing. Without rootDir, the path is returned unchanged.
     */
    private String buildIconPath(String path) {
        if (getRootDir() != null) {
            String fullPath = getRootDir() + "/" + AppConfig.getInstance().getAppId() + ((path.startsWith("/"))? path : "/" + path );
            path = fullPath + (path.endsWith("/")? "" : "/");

        }
        return path;
    }

    /**
     * Called by every start method, so values from a previous purchase, including the static
     * result and error code, never carry into the next one.
     */
    private void resetState() {
        this.accessToken = "";
        this.iconDir = "";
        this.itemList = "";
        PurchaseMain.itemCode = "";
        PurchaseMain.paymentId = "";

        PurchaseMain.purchaseResult = PurchaseMain.PurchaseResult.RESULT_CANCELED;

        PurchaseMain.purchaseErrorCode = 0;

        this.resultCode = -1;
        // Created before the start message is sent, so a launch failure signals it even before
        // the caller waits.
        this.startWaiter = new WaitSignal();

        this.coinId = -1;
        this.settlementType = "";
        this.appId = "";
    }

    /**
     * Runs on the Handler's thread. The common extras go on every Intent, and the switch adds the
     * target class and the flow-specific extras; an unknown message type leaves the Intent without
     * a class.
     */
    private void startPurchaseActivity(int messageType) {
        Logger.debug("startPurchaseActivity() type:" + messageType);

        Intent intent = new Intent();

        intent.putExtra("accessToken", this.accessToken);
        intent.putExtra("serviceId", AppConfig.getInstance().getServiceId());

        intent.putExtra("iconDir", buildIconPath(this.iconDir));
        intent.putExtra("appId", AppConfig.getInstance().getAppId());

        if (defaultOrientation.equals(orientation)) {
            intent.putExtra("isOrientationPortrait", true);
        } else {
            intent.putExtra("isOrientationPortrait", false);
        }

        try {
            switch (messageType) {
                case HANDLER_MSG_GGEE_PURCHASE_START:
                    Logger.info("HANDLER_MSG_GGEE_PURCHASE_START");
                    intent.setClassName(getContext(), "com.norratro.purchase.ItemListActivity");

                    break;
                case HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_LIST:
                    Logger.info("HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_LIST");
                    intent.setClassName(getContext(), "com.norratro.purchase.ItemListActivity");

                    // itemListJsonをそのまま渡す
                    intent.putExtra("itemListJson", this.itemList);
                    break;
                case HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_CODE:
                    Logger.info("HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_CODE");
                    intent.setClassName(getContext(), "com.norratro.purchase.ItemInfoActivity");

                    intent.putExtra("itemCode", PurchaseMain.itemCode);
                    break;
                case HANDLER_MSG_GGEE_PURCHASE_START_IN_APP_BILLING_DIRECT:
                    Logger.info("HANDLER_MSG_GGEE_PURCHASE_START_IN_APP_BILLING_DIRECT");
                    intent.setClassName(getContext(), "com.norratro.purchase.SocialInAppBillingActivity");

                    intent.putExtra("paymentId", PurchaseMain.paymentId);
                    intent.putExtra("coinId", this.coinId);
                    intent.putExtra("settlementType", this.settlementType);
                    intent.putExtra("appId", this.appId);

                    break;
                default:
                    break;
            }
            getActivity().startActivityForResult(intent, this.requestCode);
            Logger.info("startActivityForResult");

        } catch (Exception e) {
            Logger.error("startPurchaseActivity e:" + e.toString());

            // A failed launch wakes the blocked start method with resultCode still -1, since
            // onPurchaseResult never runs.
            if (this.startWaiter != null) {
                this.startWaiter.signal(false);
            }
        }
    }

    /**
     * Decides in this order. RESULT_OK with an item code is success, and without one it is a
     * cancel. UNKNOWN with no error code is an unknown error, and any other state with no error
     * code is a cancel. Otherwise the error code decides: 0x7fb00002 masks to 0x7fb00000 and gives
     * -7, 0x7ff00004 gives -6, cancelCode's 0x7fe00006 gives -9, and 0x7fc00005 gives -32768. The
     * mask keeps bit 16, so a wrapped code such as 0x7fb10002 falls to unknown.
     */
    public void onPurchaseResult(int resultCode, Intent data) {

        Logger.debug("mPurchaseResult=" + PurchaseMain.purchaseResult);
        Logger.debug(String.format("mPurchaseErrorCode=0x%1$x", PurchaseMain.purchaseErrorCode));

        if (PurchaseResult.RESULT_OK == PurchaseMain.purchaseResult) {
            // 商品コードが返されていなければキャンセルとして扱う
            if (0 != this.itemCode.length()) {
                this.resultCode = RESULT_GGEE_OK;
            } else {
                this.resultCode = RESULT_GGEE_PURCHASE_CANCEL;
            }

        }
        // 原因不明エラーであることが表明されているもの
        else if (PurchaseResult.UNKNOWN == PurchaseMain.purchaseResult && 0 == PurchaseMain.purchaseErrorCode) {
            this.resultCode = RESULT_GGEE_UNKNOWN_ERROR;

        } else if (0 == PurchaseMain.purchaseErrorCode) {
            Logger.debug("mError=GGEE_ERROR_CANCEL");
            this.resultCode = RESULT_GGEE_PURCHASE_CANCEL;

        } else if (0x7fb00000 == (PurchaseMain.purchaseErrorCode & ~0xffff)) {
            // RPK呼び出し引数エラー
            Logger.info("mError=GGEE_ERROR_NO_MEMBERSHIP");
            this.resultCode = RESULT_GGEE_NO_MEMBERSHIP;
        } else if (0x7ff00000 == (PurchaseMain.purchaseErrorCode & ~0xffff)) {
            // 内部エラー
            Logger.info("mError=GGEE_ERROR_NETWORK");

            this.resultCode = RESULT_GGEE_NETWORK_ERROR;
        } else if (PurchaseErrorCode.cancelCode() == PurchaseMain.purchaseErrorCode) {

            this.resultCode = RESULT_GGEE_PURCHASE_CANCEL;
        } else {
            Logger.info("mError=GGEE_ERROR_UNKWON");
            this.resultCode = RESULT_GGEE_UNKNOWN_ERROR;
        }
        if (null != this.startWaiter) {
            // Wakes startPurchase and its variants. Nobody waits in the direct flow.
            this.startWaiter.signal(true);
        }
    }

    /**
     * Unlike setPaymentId, a null argument is stored too.
     */
    public static void setResultOk(String paymentId) {
        // 購入した際にセットされる
        PurchaseMain.purchaseResult = PurchaseResult.RESULT_OK;
        // The payment ID given here replaces the one passed to
        // startPurchaseGoogleInAppBillingDirect.
        PurchaseMain.paymentId = paymentId;
    }

    /**
     * 購入処理の結果を不明とする。
     */
    public static void setResultUnknown() {
        // Same effect as onActivityResultProgress: with no error code set, the caller gets
        // RESULT_GGEE_UNKNOWN_ERROR.
        PurchaseMain.purchaseResult = PurchaseResult.UNKNOWN;
    }

    /**
     * 決済処理中とする。ここから先で中断した場合は結果不明として扱う。
     */
    public static void onActivityResultProgress() {
        PurchaseMain.purchaseResult = PurchaseResult.UNKNOWN;
    }

    public static void setResultCanceled() {
        PurchaseMain.purchaseResult = PurchaseResult.RESULT_CANCELED;
    }

    /*
     * 商品コードをセットする。
     */
    public static void setItemCode(String itemCode) {
        // A null is ignored, so the previous value, normally the "" from resetState, stays.
        if (null != itemCode) {
            PurchaseMain.itemCode = itemCode;
        }
    }

    public static void setPaymentId(String paymentId) {
        if (null != paymentId) {
            PurchaseMain.paymentId = paymentId;
        }
    }

    public static void setPurchaseErrorCode(int errorCode) {
        // Also reached through PurchaseErrorCode.setLastErrorCode.
        PurchaseMain.purchaseErrorCode = errorCode;

    }

    /**
     * 背景drawableを取得する.
     * リサイクルしているかどうかを確認する。
     *
     * @return 設定した背景イメージ
     */
    public static BitmapDrawable getBackgroundDrawable() {
        // Returns null both when nothing was decoded and when the bitmap has been recycled.
        if ((backgroundImage != null) && !backgroundImage.getBitmap().isRecycled()) {
            return backgroundImage;
        } else {
            return null;
        }
    }

    /**
     * 背景イメージをデコードする。 デコード後はbackgroundImageメンバに設定したイメージがセットされる。<br>
     *
     * @param iconData
     *            イメージ
     */
    private void decodeBackground(byte[] iconData, int repeatMode) {

        // Null iconData throws NullPointerException here. decodeByteArray returns null for
        // undecodable data, which leaves backgroundImage unchanged.
        Bitmap decodeBitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
        if (null != decodeBitmap) {
            backgroundImage = new BitmapDrawable(decodeBitmap);
            // 背景を繰り返す設定の場合
            if (1 == repeatMode) {
                // Any repeatMode other than 1 keeps the default non-tiled drawing.
                backgroundImage.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }

    /**
     * 背景イメージを開放する。
     */
    private void recycleBackground() {
        // The drawable reference is kept after recycling; getBackgroundDrawable filters it out
        // through isRecycled.
        if (backgroundImage != null) {
            Bitmap backImageBitmap = backgroundImage.getBitmap();
            if (!backImageBitmap.isRecycled()) {
                backImageBitmap.recycle();
            }
        }

    }

    /**
     * 購入画面の終了を待ち合わせる。<br>
     * その後、Viewが表示されていなければ最大500ms待つ。
     */
    private void waitActivityResult() {
        // Blocks the calling thread through two waits in sequence, the second only when the view
        // is not yet shown.
        Logger.debug("waitActivityResult()");

        // resetState created it before the start message was sent. onPurchaseResult and the
        // launch-failure path signal it only while it is set.
        Logger.info("ret:" + this.startWaiter.waitSignal());

        this.startWaiter = null;

        // Any exception while checking or waiting, such as a null view, is swallowed so the caller
        // still gets resultCode.
        try {
            Logger.info("mView.isShown:" + getView().isShown());
            if (!this.viewDisplayed) {
                if (!getView().isShown()) {
                    Logger.info("Activicy is displayed wait");
                    // Only the timer releases this wait. It is set before the timer starts, so
                    // the timer always finds it.
                    this.displayWaiter = new WaitSignal();
                    // タイマーで待ちを解除する
                    new Timer(true).schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Logger.info("Timer start");
                            if (null != PurchaseMain.this.displayWaiter) {
                                Logger.info("timer mArgView.signal");
                                PurchaseMain.this.displayWaiter.signal(false);
                            }
                        }
                    }, 500);

                    Logger.info("mArgView argument");
                    // Returns after about 500 ms, when the daemon timer signals; being a daemon,
                    // the timer thread does not keep the process alive.
                    this.displayWaiter.waitSignal();
                    Logger.info("mArgView wait end");
                    this.displayWaiter = null;
                }
            }
        } catch (Exception e) {
            // 待ち合わせの失敗は無視する
        }
    }

    /**
     * Frees the background bitmap, then classifies the static result fields and releases the
     * waiting caller.
     */
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        // リソースを開放する。
        recycleBackground();
        onPurchaseResult(aResultCode, aData);
    }

    private View getView() {
        return this.view;
    }

    private Context getContext() {
        return this.context;
    }

    /**
     * 購入画面の向きを設定する.
     * 
     * @param str
     *            向きを決めるString
     */
    public static void setOrientation(String str) {
        // Read in startPurchaseActivity, so it must be set before the start call to affect the
        // next screen.
        PurchaseMain.orientation = str;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must be set before a start call; the value is passed to startActivityForResult.
     */
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    private Activity getActivity() {
        return this.activity;
    }

    private String getRootDir() {
        return this.rootDir;
    }
}
