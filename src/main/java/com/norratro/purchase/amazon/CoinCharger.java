/*
 * Sends a stored purchase to the web API to credit coins, then reports the outcome to a
 * ChargeResultListener. charge picks the thread, runGgeeWebApi validates the intent extras and the
 * purchase, calls the API and ends in exactly one of sendOkResponse or sendErrorResponse, and
 * sendErrorResponse picks the listener callback from the result code. When run on a new thread,
 * the listener is also called on that thread.
 */
package com.norratro.purchase.amazon;

import android.content.Context;
import android.content.Intent;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.norratro.utils.android.Logger;
import com.norratro.webapi.CoinBalanceResponse;
import com.norratro.webapi.WebApiImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the Ggee web API to complete the coin purchase.
 * Runs on a separate thread when requested.
 */
public class CoinCharger {
	private final Context context;
	private final ChargeResultListener listener;
	/**
	 * The payment now being billed; runGgeeWebApi compares it with the payment stored in
	 * purchaseData to set isCurrentBilling.
	 */
	private final String paymentId;
	private final PurchaseData purchaseData;

	/**
	 * The constructor method.
	 * @param context run application context
	 * @param listener listener method argument
	 * @param paymentId argument paymentId
	 * @param purchaseData purchase data
	 */
	public CoinCharger(Context context, ChargeResultListener listener, String paymentId, PurchaseData purchaseData) {
		this.context = context;
		this.listener = listener;
		this.paymentId = paymentId;
		this.purchaseData = purchaseData;
	}

	/**
	 * Entry method.
	 * @param runOnNewThread true: run on a new thread, false: run on the calling thread.
	 * @return always RESULT_OK.
	 */
	public AmazonPurchaseResponseCode charge(boolean runOnNewThread) {

		// With a new thread the web calls stay off the caller's thread; otherwise the caller
		// blocks until the listener has been called.
		if (runOnNewThread == true) {
			Thread ggeeWebApiThread = new Thread() {
				@Override
				public void run() {
					Logger.debug("threadId:" + getId());
					runGgeeWebApi(purchaseData.intent);
				}
			};
			ggeeWebApiThread.start();
		} else {
			runGgeeWebApi(purchaseData.intent);
		}

		// The result is fixed before any outcome is known, so callers must wait for the listener
		// to learn whether the charge worked.
		return AmazonPurchaseResponseCode.RESULT_OK;
	}

	/**
	 * Purchase processing.
	 */
	private void runGgeeWebApi( final Intent intent ) {

		JSONObject objPurchaseData = new JSONObject();

		WebApiImpl.JsonResponse jsonResponse = new WebApiImpl.JsonResponse();
		// Starts as OTHER_ERROR so that a path reaching the final sendErrorResponse without a real
		// API result still reports an error.
		jsonResponse.setResultCode(WebApiImpl.WebApiImplResultCode.OTHER_ERROR);
		Logger.debug("runGgeeWebApi()");

		// Stays false on every early return, so a failed check is always reported as not the
		// current billing.
		boolean isCurrentBilling = false;  // from Ggee web api purchase plugin ?

		try {
			// get the access token.
			final String accessToken = intent.getStringExtra("accessToken");
			if( accessToken == null ) {
				jsonResponse.setResultCode(WebApiImpl.WebApiImplResultCode.ACCESS_TOKEN_ERROR);
				sendErrorResponse(jsonResponse, isCurrentBilling);
				return;
			}

			String itemCode = intent.getStringExtra("itemCode");
			if( itemCode == null ) {
				jsonResponse.setResultCode(WebApiImpl.WebApiImplResultCode.PARAMETER_ERROR);
				sendErrorResponse(jsonResponse, isCurrentBilling);
				return;
			}

			String transactionId = purchaseData.paymentId;
			if( transactionId == null || transactionId.length() == 0 ) {
				jsonResponse.setResultCode(WebApiImpl.WebApiImplResultCode.PARAMETER_ERROR);
				sendErrorResponse(jsonResponse, isCurrentBilling);
				return;
			}

			String settlementType = intent.getStringExtra("settlementType");
			if( settlementType == null ) {
				jsonResponse.setResultCode(WebApiImpl.WebApiImplResultCode.PARAMETER_ERROR);
				sendErrorResponse(jsonResponse, isCurrentBilling);
				return;
			}

			// purchase data from amazon.
			PurchaseResponse purchaseResponse = purchaseData.purchaseResponse;
			String requestId = purchaseResponse.getRequestId();
			String receiptText = purchaseResponse.toString();
			// Strips the prefix from the SKU to get the coin count, e.g. appId "abc" and SKU
			// "abc_gcoin_100" give "100"; replaceAll reads the prefix as a regular expression.
			String coinAmountText = purchaseResponse.getReceipt().getSku().replaceAll( intent.getStringExtra("appId") + "_gcoin_", "" );
			if( coinAmountText == null || coinAmountText.length() == 0 ) {
				jsonResponse.setResultCode(WebApiImpl.WebApiImplResultCode.PARAMETER_ERROR);
				sendErrorResponse(jsonResponse, isCurrentBilling);
				return;
			}
			// A non-numeric remainder throws NumberFormatException, which the catch below turns
			// into OTHER_ERROR.
			int coinAmount = Integer.parseInt(coinAmountText);

			objPurchaseData.put("userId", purchaseResponse.getUserId());
			objPurchaseData.put("purchaseToken", purchaseResponse.getReceipt().getPurchaseToken());

			Logger.debug( "paymentId in the current purchase: " + this.paymentId );
			Logger.debug( "paymentId in the purchase data: " + transactionId );
			// Decides the branch: a stored payment id equal to this charger's id is the current
			// billing, any other is an earlier purchase being resent.
			isCurrentBilling = transactionId.equals( this.paymentId );
			Logger.debug("isCurrentBilling=" + isCurrentBilling);

			// Set purchaseOnly flag
			if( isCurrentBilling == false ) {

				Logger.debug("Purchase coins only.");
				// The final true asks the API to record the purchase only; success reports an
				// empty coin balance.
				jsonResponse = WebApiImpl.completeItemCoinPurchaseAmazon(context, accessToken, itemCode, coinAmount, transactionId, settlementType, requestId, receiptText, objPurchaseData.toString(), true );
				if( WebApiImpl.WebApiImplResultCode.RESULT_OK == jsonResponse.getResultCode() ) {
					sendOkResponse(itemCode, "", isCurrentBilling);
					return;
				}

			} else {

				jsonResponse = WebApiImpl.completeItemCoinPurchaseAmazon(context, accessToken, itemCode, coinAmount, transactionId, settlementType, requestId, receiptText, objPurchaseData.toString(), false );
				if( WebApiImpl.WebApiImplResultCode.RESULT_OK == jsonResponse.getResultCode() ) {
					// A failed balance lookup does not undo the purchase: the OK response is still
					// sent, with an empty balance.
					jsonResponse = WebApiImpl.getUserCoinBalance(context, accessToken);
					sendOkResponse(
						itemCode,
						WebApiImpl.WebApiImplResultCode.RESULT_OK == jsonResponse.getResultCode()
						? ((CoinBalanceResponse) jsonResponse.getJsonData()).getCoinBalance()
						: "",
						isCurrentBilling
					);
					return;
				}

			}

		} catch (Exception e) {
			jsonResponse.setResultCode(WebApiImpl.WebApiImplResultCode.OTHER_ERROR);
		}
		
		sendErrorResponse(jsonResponse, isCurrentBilling);
	}

	/**
	 * When buy item success.
	 */
	private void sendOkResponse(String itemCode, String coinBalance, boolean isCurrentBilling) {
		Logger.debug("sendOkResponse()");
		listener.onOkResponse(itemCode, coinBalance, isCurrentBilling);
	}

	/**
	 * When buying is failed in charging.
	 * @param jsonResponse
	 */
	private void sendErrorResponse(WebApiImpl.JsonResponse jsonResponse, boolean isCurrentBilling) {
		Logger.debug("sendErrorResponse()");
		WebApiImpl.WebApiImplResultCode resultCode = jsonResponse.getResultCode();

		// HTTP failures carry the HTTP status code to the listener as well.
		if( WebApiImpl.WebApiImplResultCode.HTTP_CLIENT_ERROR == resultCode
				|| WebApiImpl.WebApiImplResultCode.HTTP_SERVER_ERROR == resultCode
				|| WebApiImpl.WebApiImplResultCode.HTTP_OTHER_RESPONSE_CODE == resultCode ) {

			 listener.onHttpErrorResponse( resultCode,  jsonResponse.getHttpResponseCode(), isCurrentBilling);	

		} else if( WebApiImpl.WebApiImplResultCode.JSON_RESULT_ERROR == resultCode ) {

			// Stays empty when the response holds no JSON data.
			String jsonString = "";
			try {
				if(jsonResponse.getJsonData() != null) {				
					jsonString = jsonResponse.getJsonData().getCode();
				}

				listener.onJsonErrorResponse(jsonResponse.getResultCode(), jsonString, isCurrentBilling);	

			} catch (JSONException e) {
				// A JSONException while reading the error code is reported as OTHER_ERROR instead
				// of the JSON error.
				listener.onErrorResponse( WebApiImpl.WebApiImplResultCode.OTHER_ERROR, isCurrentBilling );	
			}

		} else {
			listener.onErrorResponse(jsonResponse.getResultCode(), isCurrentBilling);	
		}
	}

}
