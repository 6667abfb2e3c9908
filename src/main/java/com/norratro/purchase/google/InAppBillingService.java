/*
 * Runs the market billing protocol for the app: clients bind through a Messenger to ask for
 * support checks and purchases, and the receiver starts it with the store's broadcasts. Every
 * BillingRequest goes through executeRequest, which runs it at once when the static billingService
 * is connected and otherwise queues it in the static pendingRequests and binds; onServiceConnected
 * then drains the queue in order. Purchase-state broadcasts are handed to ChargeCoin, whose
 * results return through chargeListener as either a confirmation to the store or an error message
 * to clients. paymentId and lastNotificationId are static, so they outlive a single service
 * instance.
 */
package com.norratro.purchase.google;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.norratro.utils.android.Logger;
import com.norratro.utils.support.DebugFlags;
import com.norratro.webapi.WebApiImpl;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Googleコインのサービス
 */
public class InAppBillingService extends Service implements ServiceConnection {

    /**
     * キューに詰まれたリクエスト
     */
    private static LinkedList<BillingRequest> pendingRequests =
            new LinkedList<BillingRequest>();
    /**
     * マーケットの課金サービス
     */
    private static IMarketBillingService billingService;
    
    /**
     * クライアントからのメッセージを処理するメッセンジャー
     */
    private Messenger messenger;

    /**
     * クライアント管理
     */
    private ArrayList<Messenger> clients = new ArrayList<Messenger>();
    
    /**
     * 決済のID
     */
    private static String paymentId = "";
    
    /**
     * 共通ハンドラー
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            // The handler is created without a Looper, so these messages are processed on the
            // thread that builds the service; messages with any other what value are ignored.
            switch (msg.what) {

            /*
             * UIスレッドからの課金サービスのリクエスト
             */
            case 8193:
                Logger.debug("MSG_CHECK_BILLING_SUPPOTED");
                checkBillingSupported(-1);
                break;
            case 8194:
            	Logger.debug("MSG_REQUEST_PURCHASE");
            	Bundle bundle = msg.getData();
            	String itemId = bundle.getString("itemId");
            	String developerPayload = bundle.getString("developerPayload");
            	// The payment ID of the purchase being made is kept in the static paymentId.
            	// handlePurchaseStateChanged later gives it to ChargeCoin to tell this purchase
            	// apart from others; a missing key stores null.
            	paymentId = bundle.getString("paymentId");

            	Logger.debug("itemId: " + itemId);
            	Logger.debug("developerPayload: " + developerPayload);
            	Logger.debug("paymentId: " + paymentId);

            	requestPurchase(-1, itemId, developerPayload);
            	break;
    
            /*
             * MSG_REGISTER_CLIENT: UIスレッドからのクライアントの登録のリクエスト
             */
            case 4097:
                Logger.debug("MSG_REGISTER_CLIENT");
                // Clients are identified by msg.replyTo; registering the same Messenger twice adds
                // it twice, so it then receives every message twice.
                clients.add(msg.replyTo);
                break;
                
            /*
             * MSG_UNREGISTER_CLIENT: UIスレッドからのクライアントの登録解除のリクエスト
             */
            case 33282:
                Logger.debug("MSG_UNREGISTER_CLIENT");
                clients.remove(msg.replyTo);
                break;
            }
        }
    };
    
    /* (非 Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        Logger.debug("onCreate()");
        super.onCreate();
        DebugFlags.init(this);
        // onBind returns this messenger's binder, and onCreate runs before onBind, so the
        // messenger is created here.
        messenger = new Messenger(messageHandler);
    }

    /* (非 Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(final Intent intent) {
        Logger.debug("onBind()");
        return messenger.getBinder();    }

    /* (非 Javadoc)
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public void onStart(final Intent intent, final int startId) {
        Logger.debug("onStart()");
        String action = intent.getAction();
        Logger.debug("action=" + action);
        
        // The action chooses between fetching notification details, processing a state change and
        // handling a response code; other actions are ignored.
        if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            //決済情報取得
            getPurchaseInformation(startId, intent);
        } else if("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            //購入状態変更
            handlePurchaseStateChanged(intent);
        } else if("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            //レスポンスコード
            checkResponseCode(intent);
        }
    }

    /* (非 Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        Logger.debug("onDestroy()");
        super.onDestroy();
        unbindMarketService();
    }

    /* (非 Javadoc)
     * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
     */
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        Logger.debug("onServiceConnected()");
        // Stored statically, so executeRequest can run requests directly from now on.
        billingService = IMarketBillingService.Stub.asInterface(service);
        int longestRequestId = -1;
        while (true) {
            // peek leaves the request at the head until it has run, so a failed request stays
            // first and is retried after the rebind below.
            BillingRequest request = pendingRequests.peek();
            if (request == null) {
                // The service stops itself only if the queue emptied after at least one executed
                // request had a non-negative request code. For example, a queue holding one
                // request with code -1 keeps the service running, and an empty queue on connect
                // returns without stopping.
                if(0 <= longestRequestId){
                    Logger.debug("stopSelf()");
                    stopSelf();
                }
                return;
            }
            if (!executeRequest(request)) {
                break;
            }
            pendingRequests.remove();
            if(longestRequestId < request.getRequestCode()){
                longestRequestId = request.getRequestCode();
            }
        }

        // 実行に失敗した場合は再バインドする
        bindMarketService();
    }
    
    /**
     * 決済完了通知を受け取るリスナー
     */
    private PurchaseCallback chargeListener = new PurchaseCallback() {
        @Override
        public void onPurchaseResult(
        		final String notificationId, final String itemCode,
        		final String coinBalance, final boolean isCurrentBilling,
        		final PurchaseState purchaseState) {
            Logger.debug("onOkResponseReceived():notificationId=" + notificationId
                    + " itemCode=" + itemCode
                    + " coinBalance=" + coinBalance
                    + " isCurrentBilling=" + isCurrentBilling
                    + " purchaseState=" + purchaseState);
            // These callbacks are invoked from the worker thread that ChargeCoin.doCharge starts,
            // so executeRequest and sendToClients run on that thread too. A successful record is
            // confirmed with the store through ConfirmNotificationsTask carrying the result
            // details; if that cannot run, the market binding is restarted.
            ConfirmNotificationsTask request =
                new ConfirmNotificationsTask(
                        getApplicationContext(), -1, notificationId, itemCode,
                        coinBalance, isCurrentBilling, purchaseState);
            if (!executeRequest(request)) {
                bindMarketService();
            }
        }

        @Override
        public void onErrorResponse(
        		final WebApiImpl.WebApiImplResultCode errorCode,
        		final boolean isCurrentBilling) {
            Logger.debug("onErrorResponseReceived():resultCode=" + errorCode
                    + "isCurrentBilling=" + isCurrentBilling);
            // Clearing the last notification ID lets a redelivered notification with the same ID
            // be fetched again instead of being skipped by getPurchaseInformation.
            clearLastNotificationId();
            // Only errors for the current purchase reach clients, as message 16385 with the result
            // code's ordinal in arg1 and 0 in arg2; errors for other purchases are only logged.
            if(isCurrentBilling){
                Message message =
                        Message.obtain(null, 16385,
                                        errorCode.ordinal(), 0);
                sendToClients(message);
            }
        }

        @Override
        public void onHttpErrorResponse(
        		final WebApiImpl.WebApiImplResultCode errorCode,
        		final int httpStatusCode, final boolean isCurrentBilling) {
            Logger.debug("onErrorResponseReceived():resultCode=" + errorCode
                    + " httpResponseCode=" + httpStatusCode
                    + " isCurrentBilling=" + isCurrentBilling);
            clearLastNotificationId();
            if(isCurrentBilling){
                // Same as onErrorResponse, but the HTTP status travels in arg2.
                Message message =
                        Message.obtain(null, 16385,
                                        errorCode.ordinal(), httpStatusCode);
                sendToClients(message);
            }
        }

        @Override
        public void onJsonErrorResponse(
        		final WebApiImpl.WebApiImplResultCode errorCode,
        		final String errorMessage, final boolean isCurrentBilling) {
            clearLastNotificationId();
            Logger.debug("onErrorResponseReceived():resultCode=" + errorCode
                    + " jsonError=" + errorMessage
                    + " isCurrentBilling=" + isCurrentBilling);
            if(isCurrentBilling){
                // The server's JSON error code travels in the data bundle under
                // "ggeeWebApiJsonError", alongside the result code's ordinal in arg1.
                Message message = Message.obtain(
                        null, 16385, errorCode.ordinal(), 0);
                Bundle bundle = new Bundle();
                bundle.putString(
                		"ggeeWebApiJsonError", errorMessage);
                message.setData(bundle);
                sendToClients(message);
            }
        }

        @Override
        public void onError(final String notificationId) {
            Logger.debug("didNotRun():notificationId=" + notificationId);
            // A record that is not PURCHASED is confirmed through the shorter
            // ConfirmNotificationsTask constructor, with no server call made; a failed run
            // restarts the binding.
            ConfirmNotificationsTask request = new ConfirmNotificationsTask(
                    getApplicationContext(), -1, notificationId);
            if (!executeRequest(request)) {
                bindMarketService();
            }
        }
    };

    /* (非 Javadoc)
     * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
     */
    @Override
    public void onServiceDisconnected(final ComponentName name) {
        Logger.debug("onServiceDisconnected():from the MarketBillingService");
        // Clearing the reference makes the next executeRequest queue its request and bind again;
        // clients are told with message 8320.
        billingService = null;
        sendToClients(Message.obtain(null, 8320));
    }
    
    /** 
     * 前回サービスが起動されたときの通知ID 
     */
    private static String lastNotificationId = "";
    
    /**
     * 前回の通知IDをクリアします。
     */
    public static void clearLastNotificationId(){
        // Called from the error callbacks and from getPurchaseInformation, so that the next
        // notification is fetched even if its ID equals the previous one.
        lastNotificationId = "";
        Logger.debug("clearLastNotificationId():sLastNotificationId=" + lastNotificationId);
    }
    
    /**
     * マーケットへ決済情報の問い合わせを実行します。
     * 
     * @param startId Service start ID
     * @param intent Intent
     * @return true 問い合わせが成功、false 問い合わせが失敗
     */
    private boolean getPurchaseInformation(final int startId, final Intent intent) {

        // takes a collection of notification IDs and fetches the follow-on details
        boolean isOk = true;
        String notificationId = intent.getStringExtra("notification_id");
        Logger.debug("getPurchaseInformation():notificationId=" + notificationId
                + " sLastNotificationId=" + lastNotificationId);
        // A notification ID equal to the previous one is skipped once, and the stored ID is
        // cleared. For example "n1" is fetched, an immediate repeat of "n1" is skipped, and a
        // third "n1" is fetched again.
        if(!notificationId.equals(lastNotificationId)){
            lastNotificationId = notificationId;
            String[] notifyList = new String[] {notificationId};
            GetPurchaseInfoTask request =
                new GetPurchaseInfoTask(getApplicationContext(), startId, notifyList);
            // If the fetch can neither run nor bind, the ID is cleared so a redelivery is not
            // taken for a duplicate.
            isOk = executeRequest(request);
            if(!isOk){
                clearLastNotificationId();
            }
        }else{
            clearLastNotificationId();
        }
        return isOk;
    }
 
    /**
     * 決済サービスがデバイスにサポートされているか否かチェックします。
     * @param startId Service start ID
     * @return true サポートされている、false サポートされていない
     */
    private boolean checkBillingSupported(final int startId) {
    	Logger.debug("checkBillingSupported()");
        CheckBillingSupportedRequest request =
            new CheckBillingSupportedRequest(getApplicationContext());
        return executeRequest(request);
    }
 
    /**
     * 決済リクエストを行います。
     * 
     * @param startId Service start ID
     * @param productId 決済する製品
     * @param developerPayload 開発者が指定した本人認証的なIDなど
     */
    private boolean requestPurchase(final int startId, final String productId,
            final String developerPayload) {
        Logger.debug("requestPurchase():itemId=" + productId
                + " developerPayload=" + developerPayload);
        
        RequestPurchaseTask request = new RequestPurchaseTask(getApplicationContext(),
                productId, developerPayload);
        return executeRequest(request);
    }

    /**
     * レスポンスコードを確認します。
     * 
     * @param intent インテント
     */
    private void checkResponseCode(final Intent intent) {
        // Defaults are a request ID of -1 when absent and RESULT_ERROR's ordinal when no response
        // code is given.
        long requestId = intent.getLongExtra("request_id", -1);
        int response = intent.getIntExtra("response_code",
                InAppBillingResponseCode.RESULT_ERROR.ordinal());
        Logger.debug("checkResponseCode():requestId=" + requestId
                + " responseCode=" + response);
        // Only IDs found in RequestRegistry produce a message for clients; the service stops
        // itself either way.
        Message message = RequestRegistry.completeRequest(requestId, response);
        if (message != null) {
        	sendToClients(message);
        }
        Logger.debug("stopSelf()");
        stopSelf();
    }

    /**
     * リクエストを実行します。
     * @param request 実行する決済リクエスト
     * @return 実行またはバインドに成功した場合は true、失敗した場合は false
     */
    private boolean executeRequest(BillingRequest request) {
        boolean isOk = true;
        // When connected, the request runs synchronously and any message it returns goes to every
        // client. A RemoteException sends message 8224 to clients and returns false without
        // queuing the request.
        if (billingService != null) {
            try {
               Message message = request.executeRequest(billingService);
               if (message != null) {
            	    sendToClients(message);
               }
            } catch (RemoteException e) {
                notifyServiceDisconnected();
                isOk = false;
            }
        } else {
            // When not connected, the request is queued before binding, so onServiceConnected runs
            // it later; it stays queued even if bindService returns false.
            pendingRequests.add(request);
            isOk = bindMarketService();
        }
        return isOk;
    }

    /**
     * マーケットへ決済リクエストするためにサービスとのバインドを開始
     */
    private boolean bindMarketService() {
        // Binds explicitly to the market package with BIND_AUTO_CREATE, with this service as the
        // ServiceConnection; the return value tells whether binding started.
        return bindService(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                    this, Context.BIND_AUTO_CREATE);
    }

    /**
     * マーケットへの決済リクエストを終了するためにサービスとのバインドを解除<br>
     */
    private void unbindMarketService() {
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound, and
            // that exception is ignored here.
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // This might happen if the service was disconnected
        }
    }
   
    /**
     * マーケットのサービスとの通信に失敗したことを、すべてのクライアントに通知します。
     */
    private void notifyServiceDisconnected() {
        Message message = Message.obtain(null, 8224);
        sendToClients(message);
    }
    
    /**
     * 購入状態変更を処理します。
     * @param intent インテント
     */
    private void handlePurchaseStateChanged(Intent intent) {
    	Logger.debug("mClient.size(): " + clients.size());
    	// With no bound clients the stored payment ID is dropped, so ChargeCoin matches only
    	// orders whose payload payment ID is also empty.
    	if(clients.size() <= 0) {
    		paymentId = "";
    	}
        ChargeCoin chargeCoin = new ChargeCoin(getApplicationContext(), intent,
                chargeListener, paymentId);
        // doCharge returns after its synchronous checks; the server calls continue on ChargeCoin's
        // own thread and report through chargeListener.
        ChargeCoin.InAppBillingVerifyResultCode resultCode = chargeCoin.doCharge();
        Logger.debug("chargeCoin.doCharge():resultCode=" + resultCode);
        // Each check failure is sent to clients as message 8208 with that code's ordinal in arg1;
        // RESULT_OK and OTHER_ERROR send nothing here.
        switch(resultCode){
    		case JSON_EMPTY_ERROR:
                sendToClients(Message.obtain(null, 8208, ChargeCoin.InAppBillingVerifyResultCode.JSON_EMPTY_ERROR.ordinal(), 0));
                break;
    		case SIGNATURE_EMPTY_ERROR:
                sendToClients(Message.obtain(null, 8208, ChargeCoin.InAppBillingVerifyResultCode.SIGNATURE_EMPTY_ERROR.ordinal(), 0));
                break;
    		case NONCE_VERIFY_ERROR:
                sendToClients(Message.obtain(null, 8208, ChargeCoin.InAppBillingVerifyResultCode.NONCE_VERIFY_ERROR.ordinal(), 0));
                break;
    		case SIGNATURE_VERIFY_ERROR:
                sendToClients(Message.obtain(null, 8208, ChargeCoin.InAppBillingVerifyResultCode.SIGNATURE_VERIFY_ERROR.ordinal(), 0));
                break;
    		case JSON_PARSE_ERROR:
                sendToClients(Message.obtain(null, 8208, ChargeCoin.InAppBillingVerifyResultCode.JSON_PARSE_ERROR.ordinal(), 0));
                break;
        }
    }
    
    /**
     * クライアントにメッセージを送信
     * @param message メッセージ
     */
    private void sendToClients(Message message) {
        // Iterates from the end, so removing a client whose Messenger throws does not skip the
        // next one; each client gets a fresh copy made by Message.obtain.
        for(int i=clients.size()-1; i>=0; i--) {
            try {
                clients.get(i).send(Message.obtain(message));
            } catch (RemoteException e) {
                clients.remove(i);
            }
        }
    }
}
