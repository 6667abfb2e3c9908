/*
 * Runs a single coin purchase through an in-app billing service. The activity reads the coin id,
 * item code and settlement type from its launching intent, and fetches a payment id from the web
 * API in PaymentIdTask. On success it binds InAppBillingService and talks to it only through
 * Messenger messages: it registers a reply messenger, asks whether billing is supported, sends a
 * purchase request carrying a developer payload, and launches the returned PendingIntent.
 * messageHandler then waits for outcome messages. Each failure records a PurchaseErrorCode last
 * error before finishing with a result code; success ends in finishWithPayment. A scheduled
 * timeout can end the activity, and the finish overrides cancel that timer.
 */
package com.norratro.purchase;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.norratro.GgeeSdk;
import com.norratro.purchase.google.ChargeCoin;
import com.norratro.purchase.google.InAppBillingResponseCode;
import com.norratro.purchase.google.InAppBillingService;
import com.norratro.utils.android.AsyncTaskBase;
import com.norratro.utils.android.Logger;
import com.norratro.utils.support.Analytics;
import com.norratro.webapi.PaymentIdResponse;
import com.norratro.webapi.WebApiImpl;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * In App Billing購入処理の最上位アクティビティ
 */
public class InAppBillingActivity extends PurchaseActivityBase implements ServiceConnection {

    /** In App Billing処理のタイムアウト秒数 */
    private static final int INAPP_ACTIVITY_TIMEOUT_SECONDS = 60;

    /** BillingService用メッセンジャー */
    private Messenger serviceMessenger;

    /** InAppBillingServiceからのリプライ用メッセンジャー */
    private Messenger replyMessenger;

    /** In App Billingサービスにバインドしたか否かのフラグ */
    private boolean serviceBound;

    /** 購入するGgeeコインサイズ */
    private int coinId;

    /** 購入アイテムコード */
    private String itemCode;

    /** 決済区分 */
    private String settlementType;

    /** タイムアウト用スケジューラ */
    private ScheduledExecutorService scheduler;

    @Override
    public String getScreenPath() {
        return "purchase/in_app_billing";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("onCreate()");
        super.onCreate(savedInstanceState);

        // The layout is looked up by its resource name string through getResourceId rather than
        // through a compiled R constant.
        this.setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));

        // アクティビティ生成パラメータ取得
        if (!this.parseIntent(this.getIntent())) {
            // The error code is recorded before finishing, the same order every failure path in
            // this class follows.
            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.internalDetailToCode(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
            // runPurchase is skipped here, so no payment id is requested and nothing is bound; the
            // later unbind in onDestroy then returns early because serviceBound is still false.
            this.finishWithResult(111);
        } else {
            // 購入処理の開始
            this.runPurchase();
        }
    }

    @Override
    public void onResume() {
        Logger.debug("onResume()");
        super.onResume();
    }

    @Override
    public void onRestart() {
        Logger.debug("onRestart()");
        super.onRestart();

        // onRestart runs only when a stopped activity comes back to the foreground, so the timer
        // starts at that point and not in onCreate. Each call creates a new scheduler and replaces
        // the reference that cancelTimer shuts down.
        Logger.debug("Start request timer.");
        // タイムアウトハンドリング
        // 一定時間後で購入と検証が返ってこない場合のためのタイマー
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(new FinishTimeoutTask(), INAPP_ACTIVITY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /** Stops the timeout timer, if one was started. */
    private void cancelTimer() {
        // scheduler stays null until onRestart has run once; shutdownNow stops the pending
        // FinishTimeoutTask. The reference is not cleared, so later calls shut down an already
        // stopped executor.
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug("onDestroy()");
        super.onDestroy();

        // Safe to reach after an earlier unbind, such as the one in FinishTimeoutTask, because
        // unbindBillingService returns at once when serviceBound is false.
        unbindBillingService();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Runs once the bind from bindBillingService succeeds. The flag is set first so that any
        // later unbind releases this connection; the messenger must exist before
        // checkBillingSupported sends through it.
        Logger.debug("onServiceConnected()");
        // バインド済みフラグセット
        this.serviceBound = true;
        // In App Billingサービスメッセンジャー生成
        this.initServiceMessenger(service);
        // サービスAPIのチェック
        this.checkBillingSupported();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing serviceMessenger makes unbindBillingService skip its unregister message, but
        // serviceBound stays true, so unbindService is still called from onDestroy.
        Logger.debug("onServiceDisconnected():from the InAppBillingService");

        // 一応、サービス利用不可とする
        this.serviceMessenger = null;

        // タイムアウトタイマ終了
        cancelTimer();

        // The error is derived from the fixed value 8448 passed to billingResponseToCode, and the
        // activity finishes with 114.
        PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.billingResponseToCode(8448));
        // アクティビティ終了
        this.finishWithResult(114);
    }

    /**
     * Returning true consumes every key event, Back included. The user therefore cannot leave the
     * wait screen by key, and the activity ends only through one of the finish paths.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // キーイベントはすべて無効化する
        return true;
    }

    /**
     * Both finish overrides cancel the timer first, so a finish from any path stops a pending
     * timeout from firing afterwards.
     */
    @Override
    public void finishWithResult(int retCode) {
        // タイムアウトタイマ終了
        cancelTimer();

        super.finishWithResult(retCode);
    }

    @Override
    public void finishWithResultIntent(int retCode, Intent resultIntent) {
        // タイムアウトタイマ終了
        cancelTimer();

        super.finishWithResultIntent(retCode, resultIntent);
    }

    /**
     * 購入するGgeeコインサイズのセット。 
     * @param coinId 購入するGgeeコインサイズ値
     */
    public void setCoinId(final int coinId) {
        // Overwrites the value taken from the intent. It is read only when requestPurchase builds
        // the item id, so a change must happen before the support check reply arrives.
        this.coinId = coinId;
    }

    /**
     * 購入処理の開始。
     */
    protected void runPurchase() {
        // First step of the chain: payment id, then bind, then support check, then purchase
        // request, then the purchase screen, then outcome messages.
        Logger.debug("runPurchase()");

        // PAYMENT_IDを取得
        new PaymentIdTask().executeTask(new Void[0]);
    }

    /**
     * 購入フローで利用するパラメータを生成。
     * @param intent Activityのintent
     * @return パラメータチェック結果。エラーのときはfalse。
     */
    protected boolean parseIntent(final Intent intent) {
        // パラメータの不正チェック&セット
        int intentCoinId = intent.getIntExtra("coinId", -1);
        // -1 is the default for a missing extra, so a real coin id of -1 is rejected too. For
        // example, an intent with coinId 3 sets coinId to 3 and moves on to the item code.
        if (-1 != intentCoinId) {
            coinId = intentCoinId;
        } else {
            return false;
        }
        String intentItemCode = intent.getStringExtra("itemCode");
        // A null or empty item code both count as missing. Fields are assigned as each check
        // passes, so a later failure leaves earlier fields already set.
        if (null == intentItemCode || 0 == intentItemCode.length()) {
            return false;
        } else {
            itemCode = intentItemCode;
        }
        String intentSettlementType = intent.getStringExtra("settlementType");
        // The settlement type follows the same rule as the item code and later becomes the third
        // field of the developer payload.
        if (null == intentSettlementType || 0 == intentSettlementType.length()) {
            return false;
        } else {
            this.settlementType = intentSettlementType;
        }
        return true;
    }

    /**
     * Bundleに含まれるレスポンスコードを取得する。
     * @param bundle Bundle
     * @return 取得した{@link InAppBillingResponseCode}
     */
    private InAppBillingResponseCode getResponseCode(final Bundle bundle) {
        // A bundle without RESPONSE_CODE yields -1 before conversion; the handler's default
        // branches catch any code that their switch does not list.
        int responseCode = bundle.getInt("RESPONSE_CODE", -1);
        return InAppBillingResponseCode.fromOrdinal(responseCode);
    }

    /**
     * In App Billingサービスをバインドする。
     * @return バインドに成功したらtrue, 失敗したらfalse.
     */
    protected boolean bindBillingService() {
        // In App Billingサービスのレスポンス・ハンドラを生成
        this.replyMessenger = new Messenger(this.messageHandler);

        // In App Billingサービスをバインドする
        Intent serviceIntent = new Intent(this.getApplicationContext(), InAppBillingService.class);
        // replyMessenger is created before binding so that it already exists when
        // onServiceConnected registers it with the service. BIND_AUTO_CREATE creates the service
        // if it is not running.
        return this.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Developer payloadにこめるstringを作って返す。
     */
    protected String buildDeveloperPayload() {
        // The payload is four comma-separated fields in a fixed order: access token, item code,
        // settlement type, payment id. For example, item code A1, settlement type S and payment id
        // P give "<access token>,A1,S,P". Anything that splits the payload depends on this order.
        StringBuilder builder = new StringBuilder();
        // アクセストークンのセット
        builder.append(this.getAccessToken());
        // The comma is the only separator, so none of the four fields may itself contain a comma
        // without shifting the fields after it.
        builder.append(",");
        // アイテムコードをセット
        builder.append(this.itemCode);
        builder.append(",");
        // SettlementTypeをセット
        builder.append(this.settlementType);
        builder.append(",");
        // PAYMENT_IDのセット
        builder.append(this.getPaymentId());

        // The payment id read here is the one PaymentIdTask stored. Binding, and so this call,
        // only happens after that task saw RESULT_OK.
        return builder.toString();
    }

    //****************************************************************************************************
    // In App Billingフロー関連
    //****************************************************************************************************
    /**
     * バインドされたサービスの解除。未バインドの場合は何もしない。
     */
    private void unbindBillingService() {
        // サービスアンバインド済みの場合は処理終了
        if (!this.serviceBound) {
            // The early return lets both the timeout task and onDestroy call this method: only the
            // first call does any work.
            return;
        }
        // サービスMessengerがある場合は登録解除を通知
        if (null != this.serviceMessenger) {
            // The unregister message carries the same replyMessenger used at registration, and it
            // is sent while the binding is still held, before unbindService below.
            try {
                // サービス切断のメッセージをハンドラに送信
                Message msg = Message.obtain(null, 33282);
                msg.replyTo = this.replyMessenger;
                this.serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // リモートサービス切断エラーハンドリング
                PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.internalDetailToCode(PurchaseErrorCode.PurchaseInternalErrorDetail.SERVICE_ERROR));
                // After a send failure the activity finishes, but execution still falls through to
                // unbindService and clears the flag.
                this.finishWithResult(111);
            }
        }
        // In App Billingサービスバインド解除
        this.unbindService(this);
        // バインド済みフラグを落とす
        this.serviceBound = false;
    }

    /**
     * In App Billingサービスを利用するMessenger生成とregisterの2点。
     * @param service Messengerを生成するIBinderサービス
     */
    private void initServiceMessenger(final IBinder service) {
        // The registration message carries replyMessenger as replyTo. The 8193 and 8194 messages
        // sent later have no replyTo, so the service can answer them only through this
        // registration. That means it must be sent before checkBillingSupported runs.
        this.serviceMessenger = new Messenger(service);
        // サービスのハンドラにレスポンス・ハンドラを登録
        Message msg = Message.obtain(null, 4097);
        // replyTo is what lets the service send replies back into messageHandler.
        msg.replyTo = this.replyMessenger;
        try {
            this.serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // リモートサービス登録エラーハンドリング
            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.internalDetailToCode(PurchaseErrorCode.PurchaseInternalErrorDetail.SERVICE_ERROR));
            // After a failed registration the activity finishes, but onServiceConnected still goes
            // on to call checkBillingSupported.
            this.finishWithResult(111);
        }
    }

    /**
     * 端末のGoogle Playアプリが In App Billingをサポートしているかを確認する。 サポート可否の応答を期待。
     */
    private void checkBillingSupported() {
        Logger.debug("checkBillingSupported()");

        try {
            // The message carries no data. The reply comes back to messageHandler as message 8193
            // with a RESPONSE_CODE bundle.
            this.serviceMessenger.send(Message.obtain(null, 8193));
        } catch (RemoteException e) {
            // リモートサービス使用エラーハンドリング
            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.internalDetailToCode(PurchaseErrorCode.PurchaseInternalErrorDetail.SERVICE_ERROR));
            this.finishWithResult(111);
        }
    }

    /**
     * 購入リクエストをサービスに送信する。
     */
    private void requestPurchase() {
        // Runs only from the RESULT_OK branch of the support check reply, so the service is bound
        // and registered by this point.
        Logger.debug("requestPurchase()");

        // 購入アイテムコードの生成
        String itemId = "gcoin_" + Integer.toString(this.coinId);

        // リクエスト情報の格納
        Bundle bundle = new Bundle();
        // The item id is the coin id appended to a fixed prefix: coinId 5 gives "gcoin_5".
        bundle.putString("itemId", itemId);
        // ペイロードセット
        bundle.putString("developerPayload", buildDeveloperPayload());
        // PAYMENT_IDセット
        bundle.putString("paymentId", this.getPaymentId());
        // MSG_REQUEST_PURCHASEで購入フローを開始
        Message msg = Message.obtain(null, 8194);
        // The payment id travels twice, inside the payload and as its own entry; the reply arrives
        // to messageHandler as message 8194.
        msg.setData(bundle);
        try {
            this.serviceMessenger.send(msg);
        } catch (RemoteException e) {
            // リモートサービス使用エラーハンドリング
            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.internalDetailToCode(PurchaseErrorCode.PurchaseInternalErrorDetail.SERVICE_ERROR));
            this.finishWithResult(111);
        }
    }

    /**
     * In App Billing購入処理intentを実行する。 {@link IntentSender}を起動する処理。
     * @param pendingIntent {@link PendingIntent}
     * @return 起動に成功したらtrue
     */
    private boolean startPurchaseIntent(final PendingIntent pendingIntent) {
        try {
            // Uses an empty fill-in intent and zero flags and values. If the launched screen
            // covers this activity and it is stopped, returning from it triggers onRestart, which
            // starts the timeout timer.
            startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
            return true;
        } catch (IntentSender.SendIntentException e) {
            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.internalDetailToCode(PurchaseErrorCode.PurchaseInternalErrorDetail.SERVICE_ERROR));
            this.finishWithResult(111);
            // The return value is unused by the handler, which depends on the finish already done
            // here.
            return false;
        }
    }

    /** In App Billingサービスからの処理リクエストに対してのレスポンスをハンドリングするハンドラ */
    private Handler messageHandler = new Handler() {

        /** 対象ハンドラのリクエストコード */
        private InAppBillingResponseCode responseCode;

        @Override
        public void handleMessage(final Message msg) {
            // Constructed without an explicit Looper, this handler processes messages on the
            // Looper of the thread that creates the activity. The responseCode field is
            // overwritten by each message and only read within the same case.
            Logger.debug("InAppBillingResponseHandler: message.what=" + msg.what);
            switch (msg.what) {
                case 8193:
                    Logger.debug("MSG_CHECK_BILLING_SUPPOTED");

                    // レスポンスBundle取り出し
                    this.responseCode = getResponseCode(msg.getData());
                    // 購入リクエストの発行可否のチェック
                    boolean isSupported = (InAppBillingResponseCode.RESULT_OK == this.responseCode);
                    // isSupported is only logged; the switch below decides what happens next.
                    Logger.debug("isSupported=" + isSupported);

                    switch (this.responseCode) {
                        case RESULT_OK:
                            //購入リクエストへ
                            Logger.debug("responseCode=RESULT_OK");
                            requestPurchase();
                            break;
                        case RESULT_BILLING_UNAVAILABLE:
                            Logger.debug("responseCode=RESULT_BILLING_UNAVAILABLE");
                            // 課金不可エラーハンドリング
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
                                    .billingResponseToCode(InAppBillingResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal()));
                            finishWithResult(102);
                            break;
                        case RESULT_ERROR:
                            Logger.debug("responseCode=RESULT_ERROR");
                            // レスポンスエラーハンドリング
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.billingResponseToCode(InAppBillingResponseCode.RESULT_ERROR.ordinal()));
                            finishWithResult(104);
                            break;
                        case RESULT_DEVELOPER_ERROR:
                            Logger.debug("responseCode=RESULT_DEVELOPER_ERROR");
                            // ディベロッパーエラーハンドリング
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.billingResponseToCode(InAppBillingResponseCode.RESULT_DEVELOPER_ERROR
                                    .ordinal()));
                            finishWithResult(105);
                            break;
                        // Covers every other code, including cancel or item errors arriving at
                        // this stage, and maps them all to billingResponseToCode(-1) and result
                        // 115.
                        default:
                            Logger.debug("responseCode=default");
                            // 不明エラーハンドリング
                            PurchaseErrorCode
                                    .setLastErrorCode(PurchaseErrorCode.billingResponseToCode(-1));
                            finishWithResult(115);
                            break;
                    }
                    break;

                case 8194:
                    Logger.debug("MSG_REQUEST_PURCHASE");

                    // レスポンス格納Bundle取り出し
                    Bundle data = msg.getData();
                    // レスポンスコード取り出し
                    this.responseCode = getResponseCode(data);
                    switch (this.responseCode) {
                        // The PendingIntent is read from the PURCHASE_INTENT entry of the same
                        // bundle; startPurchaseIntent finishes the activity itself if launching
                        // fails.
                        case RESULT_OK:
                            Logger.debug("responseCode=RESULT_OK");
                            // Purchase Intent取り出し
                            PendingIntent pendingIntent = (PendingIntent) data.getParcelable("PURCHASE_INTENT");
                            // 購入処理Intentの実行
                            startPurchaseIntent(pendingIntent);
                            break;
                        case RESULT_ERROR:
                            Logger.debug("responseCode=RESULT_ERROR");
                            // レスポンスエラーハンドリング
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.billingResponseToCode(InAppBillingResponseCode.RESULT_ERROR.ordinal()));
                            finishWithResult(104);
                            break;
                        case RESULT_DEVELOPER_ERROR:
                            Logger.debug("responseCode=RESULT_DEVELOPER_ERROR");
                            // ディベロッパーエラーハンドリング
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.billingResponseToCode(InAppBillingResponseCode.RESULT_DEVELOPER_ERROR
                                    .ordinal()));
                            finishWithResult(105);
                            break;
                        // This switch has no BILLING_UNAVAILABLE case, so that code also lands
                        // here with result 115.
                        default:
                            Logger.debug("responseCode=default");
                            // 不明エラーハンドリング
                            PurchaseErrorCode
                                    .setLastErrorCode(PurchaseErrorCode.billingResponseToCode(-1));
                            finishWithResult(115);
                            break;
                    }
                    break;

                case 8200:
                    Logger.debug("MSG_RESPONSE_CODE_RECEIVED");

                    // レスポンスコードを取得
                    this.responseCode = InAppBillingResponseCode.fromOrdinal(msg.arg1);
                    Logger.debug("responseCode=" + this.responseCode);

                    // レスポンスコードに応じて処理
                    switch (this.responseCode) {
                        // RESULT_OK only means the request was accepted. The activity stays open
                        // until message 8196 brings success or one of the error messages ends it.
                        case RESULT_OK:
                            Logger.debug("responseCode=RESULT_OK");
                            // NOP: 応答待ち
                            break;
                        case RESULT_BILLING_UNAVAILABLE:
                            Logger.debug("responseCode=RESULT_BILLING_UNAVAILABLE");
                            // 課金不可エラーハンドリング
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
                                    .billingResponseToCode(InAppBillingResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal()));
                            finishWithResult(102);
                            break;
                        case RESULT_ERROR:
                            Logger.debug("responseCode=RESULT_ERROR");
                            // レスポンスエラーハンドリング
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.billingResponseToCode(InAppBillingResponseCode.RESULT_ERROR.ordinal()));
                            finishWithResult(104);
                            break;
                        case RESULT_DEVELOPER_ERROR:
                            Logger.debug("responseCode=RESULT_DEVELOPER_ERROR");
                            // ディベロッパーエラーハンドリング
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.billingResponseToCode(InAppBillingResponseCode.RESULT_DEVELOPER_ERROR
                                    .ordinal()));
                            finishWithResult(105);
                            break;
                        // endMainFlow pairs with the startMainFlow call in PaymentIdTask; in this
                        // class only this cancel path calls it, and RESULT_CANCELED is the
                        // Activity constant, not a billing code.
                        case RESULT_USER_CANCELED:
                            Logger.debug("responseCode=RESULT_USER_CANCELED");
                            // キャンセル処理
                            endMainFlow();
                            finishWithResult(RESULT_CANCELED);
                            break;
                        case RESULT_SERVICE_UNAVAILABLE:
                            Logger.debug("responseCode=RESULT_SERVICE_UNAVAILABLE");
                            // サービス利用不可ハンドリング
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
                                    .billingResponseToCode(InAppBillingResponseCode.RESULT_SERVICE_UNAVAILABLE.ordinal()));
                            finishWithResult(101);
                            break;
                        case RESULT_ITEM_UNAVAILABLE:
                            Logger.debug("responseCode=RESULT_ITEM_UNAVAILABLE");
                            // 商品リストエラーハンドリング
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
                                    .billingResponseToCode(InAppBillingResponseCode.RESULT_ITEM_UNAVAILABLE.ordinal()));
                            finishWithResult(103);
                            break;
                        default:
                            Logger.debug("responseCode=default");
                            // 不明エラーハンドリング
                            PurchaseErrorCode
                                    .setLastErrorCode(PurchaseErrorCode.billingResponseToCode(-1));
                            finishWithResult(115);
                            break;
                    }
                    break;

                case 8196:
                    // Success path: two analytics events tagged with the payment id, then the coin
                    // balance is returned to the caller.
                    Logger.debug("MSG_BILLING_SUCCEED");

                    //購入成功したのでGgee解析通知
                    Analytics.trackEvent("InAppBilling", 500, getPaymentId());
                    Analytics.trackItemEvent(ItemInfoActivity.lookupString(InAppBillingActivity.this.itemCode), InAppBillingActivity.this.itemCode,
                            100, getPaymentId());

                    // コインバランスを取得
                    String coinBalance = msg.getData().getString("coinBalance");
                    Intent result = new Intent();
                    result.putExtra("coinBalance", coinBalance);
                    //購入処理終了で正常フロー。タイムアウトタイマ終了
                    cancelTimer();
                    // finishWithPayment is not one of the overridden finish methods, so the
                    // timeout timer has to be cancelled explicitly just before it. Without this,
                    // the timeout task could still fire after a successful purchase.
                    finishWithPayment(result, getPaymentId());
                    break;

                case 8208:
                    Logger.debug("MSG_BILLING_VERIFY_ERROR");
                    // arg1 carries the verify result, converted through
                    // ChargeCoin.InAppBillingVerifyResultCode.fromOrdinal before it becomes the
                    // error code.
                    PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.verifyResultToCode(ChargeCoin.InAppBillingVerifyResultCode.fromOrdinal(msg.arg1)));
                    finishWithResult(107);
                    break;

                case 8224:
                    Logger.debug("MSG_REMOTE_EXCEPTION");
                    // For this and the next two messages, the message code itself is the argument
                    // to billingResponseToCode.
                    PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.billingResponseToCode(8224));
                    finishWithResult(111);
                    break;
                case 8256:
                    Logger.debug("MSG_BILLING_REQUEST_ERROR");
                    PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.billingResponseToCode(8256));
                    finishWithResult(111);
                    break;
                case 8320:
                    Logger.debug("MSG_SERVICE_DISCONNECTED");
                    PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.billingResponseToCode(8320));
                    finishWithResult(113);
                    break;
                case 16385:
                    Logger.debug("MSG_GGEE_WEB_API_ERROR");
                    // 購入検証処理WebAPI利用エラーハンドリング
                    WebApiImpl.WebApiImplResultCode webApiResultCode = WebApiImpl.WebApiImplResultCode.fromCode(msg.arg1);
                    Logger.debug("WebApiImplResultCode=" + webApiResultCode);
                    switch (webApiResultCode) {
                        case HTTP_CLIENT_ERROR:
                        case HTTP_SERVER_ERROR:
                        case HTTP_OTHER_RESPONSE_CODE:
                            // These three cases match the ones in handlePaymentIdResult, which
                            // wraps the HTTP response code; here the value comes from arg2.
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.wrapBillingErrorCode(msg.arg2));
                            finishWithResult(108);
                            break;
                        case JSON_RESULT_ERROR:
                            // JSONエラーコードを取得
                            String jsonErrorCode = msg.getData().getString("ggeeWebApiJsonError");

                            // The JSON error code string comes from the ggeeWebApiJsonError bundle
                            // entry and may be null if the entry is missing.
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.billingJsonErrorToCode(jsonErrorCode));
                            finishWithResult(109);
                            break;
                        default:
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.billingResponseToCode(16385));
                            finishWithResult(110);
                            break;
                    }
                    break;

                // Unknown message codes are ignored and do not finish the activity, so the timeout
                // stays the only way out in that case.
                default:
                    break;
            }
        }
    };

    /**
     * タイムアウト時にサービスを解除してアクティビティを終了するタスク。
     */
    private class FinishTimeoutTask extends Thread {

        /**
         * Although it extends Thread, this is only handed to the scheduler as a Runnable, so run
         * executes on the scheduler's own thread. It unbinds first and then finishes with 112 and
         * the code from verifyFailureCode.
         */
        @Override
        public void run() {
            Logger.debug("ActivityFinishTask: Time out. ");

            // サービスのアンバインド
            unbindBillingService();
            // タイムアウトエラーハンドリング
            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.verifyFailureCode());
            finishWithResult(112);

        }
    }

    /**
     * Fetches the payment id in doInBackground and reacts to the result in onPostExecute;
     * onPostExecute's cast relies on doInBackground returning a WebApiImpl.JsonResponse.
     */
    private class PaymentIdTask extends AsyncTaskBase {

        protected WebApiImpl.JsonResponse requestPaymentId(final Void... params) {
            // 購入時に必要なパラメータpaymentIdを取得
            InAppBillingActivity.this.setPaymentId("");
            WebApiImpl.JsonResponse webApiResult = WebApiImpl.getItemPaymentId(InAppBillingActivity.this.getApplicationContext(),
                    PurchaseActivityBase.getAccessToken(), InAppBillingActivity.this.itemCode);
            // Only a RESULT_OK response stores the new id and calls startMainFlow; in every other
            // case the id stays as the empty string.
            if (WebApiImpl.WebApiImplResultCode.RESULT_OK == webApiResult.getResultCode()) {
                String paymentId = ((PaymentIdResponse) webApiResult.getJsonData()).getPaymentId();
                InAppBillingActivity.this.setPaymentId(paymentId);
                startMainFlow();
            }

            // The whole response is returned, including failures, so handlePaymentIdResult can
            // choose between a dialog and a finish.
            return webApiResult;
        }

        @Override
        protected Object doInBackground(final Object... params) {

            return requestPaymentId((Void[]) params);
        }

        protected void handlePaymentIdResult(final WebApiImpl.JsonResponse result) {
            // キャンセルでActivityが終了している場合はここまで
            if (InAppBillingActivity.this.isActivityFinished() || null == result) {
                return;
            }

            Logger.debug("GetPaymentIdTask: result.getResultCode()=" + result.getResultCode());

            // 結果に応じた処理
            switch (result.getResultCode()) {
                // Starts the service side of the flow; the next step happens in
                // onServiceConnected.
                case RESULT_OK:
                    // In App Billingサービスをバインド
                    InAppBillingActivity.this.bindBillingService();
                    break;
                // HTTP failures record the wrapped response code and show dialog 1000 instead of
                // finishing directly.
                case HTTP_CLIENT_ERROR:
                case HTTP_SERVER_ERROR:
                case HTTP_OTHER_RESPONSE_CODE:
                    // HTTPレスポンスコードエラー
                    PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.wrapBillingErrorCode(result.getHttpResponseCode()));
                    // エラーダイアログの表示
                    InAppBillingActivity.this.showDialog(1000);
                    break;
                case JSON_RESULT_ERROR:
                    // WebAPIからのJSONエラー
                    try {
                        // JSONエラーコードを取得
                        PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.billingJsonErrorToCode(result.getJsonData().getCode()));
                    } catch (JSONException e) {
                        PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.billingResponseToCode(16385));
                    }
                    // エラーダイアログの表示
                    InAppBillingActivity.this.showDialog(1205);
                    break;
                // Any other result finishes at once with 110 and no dialog.
                default:
                    // 想定外のエラー
                    PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.billingResponseToCode(16385));
                    InAppBillingActivity.this.finishWithResult(110);
                    break;
            }
        }

        @Override
        protected void onPostExecute(final Object result) {
            // This is the only place the fetched response reaches the activity's flow.
            handlePaymentIdResult((WebApiImpl.JsonResponse) result);
        }
    }

}
