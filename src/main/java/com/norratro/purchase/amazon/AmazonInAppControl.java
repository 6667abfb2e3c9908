package com.norratro.purchase.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.norratro.purchase.AmazonPurchaseActivity;
import com.norratro.utils.android.Logger;
import com.norratro.webapi.WebApiImpl;

/**
 * Init InApp, call purchase API. 
 */
public class AmazonInAppControl
{
	/**
	 * Amazon In App purchase state
	 */
    private int purchaseState = 0;
    
	/**
	 * Only the Activity constructor sets observer and intent; startPurchase and
	 * handlePurchaseResponse use both.
	 */
	private AmazonPurchaseObserver observer;
	String productSku;
	private String paymentId = "";
	private Intent intent;
	private Handler resultHandler = null;
	private Context context;

	/**
	 * create and initialize
	 * @param activity activity
	 */
	public AmazonInAppControl(Activity activity, Intent intent) {
		Logger.info(this, "AmazonInAppControl create.");
		observer = new AmazonPurchaseObserver(activity, this);
		this.intent = intent;
		this.context = activity;
	}
	
	/**
	 * Leaves observer and intent null, so a control built this way cannot start a purchase.
	 */
	public AmazonInAppControl(Context context) {
		this.context = context;
	}

    /**
     *  Start buying an item. Requests the user ID first when it is not known yet.
     */
    public void startPurchase(Context context, Handler handler, String paymentId)
    {
		// Any exception, including a null intent or observer, is only logged, and the handler
		// receives no message.
		try {
			Logger.info(this, "Amazon InApp start. paymentId:" + paymentId);
			
	        // Value 1 tells onGetUserIdResponse to issue the purchase once the user ID arrives, or
	        // to report RESULT_SERVICE_UNAVAILABLE if it fails. This class never sets it back to
	        // 0.
	        this.purchaseState = 1;
	        this.context = context;
	        this.resultHandler = handler;

	        // productSku(item code) = appId + "_gcoin_" + coinId
	        productSku = intent.getStringExtra("appId") + "_gcoin_" + intent.getIntExtra("coinId", -1);
	        // CoinCharger compares this paymentId with the one stored in PurchaseData to tell the
	        // current billing from a retry.
	        this.paymentId = paymentId;

	        // With no user ID yet, the observer issues the purchase request when the ID arrives.
	        // If an ID request is already in flight, requestUserId does nothing and that pending
	        // response continues the purchase.
	        if (observer.userId == null)
	        {
	            // the purchase request is sent once the user ID has been received
	        	observer.requestUserId();
	        }
	        else
	        {
	            String requestId = PurchasingManager.initiatePurchaseRequest(productSku);
	            observer.setPurchaseRequestId(requestId);
	        }
		} catch (Exception e) {
			Logger.error(this, "Amazon InApp initialize error." + e.toString());
		}
    }
    
	/**
	 * When buy success,call this method.
	 * @param response 
	 */
	public void handlePurchaseResponse(PurchaseResponse response) {
		Logger.info(this, "Amazon in app send response to Ggee server.");
		
		// The purchase is stored as pending before charging. This keeps it for a retry after a
		// later user ID response if sending fails with a communication error.
		AmazonPurchaseObserver.pendingPurchase = new PurchaseData( response, paymentId, intent);
		AmazonPurchaseActivity.retryPending = true;
		// True makes CoinCharger run on a new thread, so the listener callbacks run there too, not
		// on the caller's thread.
		runChargeCoin(AmazonPurchaseObserver.pendingPurchase, true);
	}
	
	/**
	 * Run charge coin. Judge Ggee api processing.
	 * 
	 * @param purchaseData purchase data from amazon.
	 * @param runOnNewThread true: charge on a new thread, false: charge on the calling thread.
	 */
	public void runChargeCoin(PurchaseData purchaseData, boolean runOnNewThread)
	{
		Logger.info(this, "Amazon in app runChargeCoin.");
		// With no handler to report to, an empty paymentId never equals the stored one.
		// CoinCharger then treats the purchase as a retry, takes the purchase-only path and sends
		// no message.
		if( this.resultHandler == null ) {
			paymentId = "";
		}
		CoinCharger coinCharger = new CoinCharger(context.getApplicationContext(), chargeCoinResultListener, paymentId, purchaseData);
		// charge always returns RESULT_OK; the real outcome arrives only through
		// chargeCoinResultListener.
		AmazonPurchaseResponseCode resultCode = coinCharger.charge(runOnNewThread);
		Logger.debug("chargeCoin.doCharge():resultCode=" + resultCode);

		switch(resultCode) {
		case RESULT_OK:
			break;
		default:
			break;
		}
	}
	
	/**
	 * send state 
	 */
    public void sendResultCode(int purchaseCode)
    {
    	// Callers pass AmazonPurchaseResponseCode ordinals in arg1, so reordering that enum
    	// changes what receivers see.
    	sendResultMessage(Message.obtain(null, 8256, purchaseCode, 0));
    }
    
    /**
     *  send result message.
     */
	private void sendResultMessage(Message message) {
		try {
			// Without a handler the result is dropped; send failures are only logged.
			if (resultHandler != null) {
				resultHandler.sendMessage(message);
			}
		} catch(Exception e) {
			Logger.debug("Amazon IAP sendResultMessage Error:" + e.toString());
		}
	}

    /**
     * result of charging coin to Ggee.
     */
	private ChargeResultListener chargeCoinResultListener = new ChargeResultListener() {
		// Runs on the thread CoinCharger used, a worker thread when charge was called with true.
		@Override
		// receiving response
		public void onOkResponse(String itemCode, String coinBalance, boolean isCurrentBilling) {
			Logger.debug("onOkResponseReceived(): itemCode=" + itemCode + " coinBalance=" + coinBalance + " isCurrentBilling=" + isCurrentBilling);
			
			// Cleared for retries as well as current billings, so a confirmed purchase is never
			// sent again.
			AmazonPurchaseObserver.pendingPurchase = null;
			AmazonPurchaseActivity.retryPending = false;

			// from Ggee Amazon IAP plugin
			if( isCurrentBilling ) {
				Bundle data = new Bundle();
				data.putString("coinBalance", coinBalance);
	
				// coinBalance is "" when the balance lookup after a completed purchase failed.
				Message message = Message.obtain(null, 8196, AmazonPurchaseResponseCode.RESULT_OK.ordinal(), 0);
				message.setData(data);
	
				sendResultMessage(message);
			}

		}
	
		@Override
		public void onErrorResponse( WebApiImpl.WebApiImplResultCode resultCode, boolean isCurrentBilling) {
			Logger.debug("onErrorResponseReceived():resultCode=" + resultCode + "isCurrentBilling=" + isCurrentBilling);
			// Communication-type errors keep the pending purchase for a later retry. Every other
			// code, such as PARAMETER_ERROR or OTHER_ERROR, discards it.
			switch (resultCode) {
			case HTTP_CLIENT_ERROR:
			case HTTP_SERVER_ERROR:
			case HTTP_OTHER_RESPONSE_CODE:
			case NETWORK_NOT_CONNECTED:
			case ACCESS_TOKEN_ERROR:
				// when communication error, maintained charge infomation.
				// next time, sending proccessing is executed.
				break;
			default:
				// when the other error, removed charge information.

				AmazonPurchaseObserver.pendingPurchase = null;
				AmazonPurchaseActivity.retryPending = false;

				break;
			}

			// from Ggee Amazon IAP plugin
			if( isCurrentBilling ) {
				// arg1 carries the WebApiImplResultCode ordinal.
				Message message = Message.obtain(null, 16385, resultCode.ordinal(), 0);
	
				sendResultMessage(message);
			}
		}
	
		@Override
		public void onHttpErrorResponse(WebApiImpl.WebApiImplResultCode resultCode, int httpResponseCode, boolean isCurrentBilling) {
			Logger.debug("onErrorResponseReceived():resultCode=" + resultCode + " httpResponseCode=" + httpResponseCode + " isCurrentBilling=" + isCurrentBilling);
			// Same keep-or-discard rule as onErrorResponse.
			switch (resultCode) {
			case HTTP_CLIENT_ERROR:
			case HTTP_SERVER_ERROR:
			case HTTP_OTHER_RESPONSE_CODE:
			case NETWORK_NOT_CONNECTED:
			case ACCESS_TOKEN_ERROR:
				// when communication error, maintained charge information.
				// next time, sending proccessing is executed.
				break;
			default:
				// when the other error, removed charge information.

				AmazonPurchaseObserver.pendingPurchase = null;
				AmazonPurchaseActivity.retryPending = false;

				break;
			}

			// from Ggee Amazon IAP plugin
			if( isCurrentBilling ) {
				// arg2 carries the HTTP status code.
				Message message = Message.obtain(null, 16385, resultCode.ordinal(), httpResponseCode);
	
				sendResultMessage(message);
			}		
		}
	
		@Override
		public void onJsonErrorResponse(WebApiImpl.WebApiImplResultCode resultCode, String jsonError, boolean isCurrentBilling) {
			Logger.debug("onErrorResponseReceived():resultCode=" + resultCode + " jsonError=" + jsonError + " isCurrentBilling=" + isCurrentBilling);
			// Same keep-or-discard rule as onErrorResponse.
			switch (resultCode) {
			case HTTP_CLIENT_ERROR:
			case HTTP_SERVER_ERROR:
			case HTTP_OTHER_RESPONSE_CODE:
			case NETWORK_NOT_CONNECTED:
			case ACCESS_TOKEN_ERROR:
				// when communication error, maintained charge information.
				// next time, sending proccessing is executed.
				break;
			default:
				// when the other error, removed charge information.

				AmazonPurchaseObserver.pendingPurchase = null;
				AmazonPurchaseActivity.retryPending = false;

				break;
			}

			// from Ggee Amazon IAP plugin
			if( isCurrentBilling ) {
				Message message = Message.obtain(null, 16385, resultCode.ordinal(), 0);

				Bundle data = new Bundle();
				// jsonError is the code from the JSON data, or "" when there was none.
				data.putString("ggeeWebApiJsonError", jsonError);
				message.setData(data);

				sendResultMessage(message);
			}		
		}
	};

	/**
	 * get PurchaseState
	 * @return 0: no purchase started, 1: purchase started
	 */
	public int getPurchaseState() {
		return this.purchaseState;
	}
}
