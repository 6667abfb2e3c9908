/*
 * Static client for the game server's item, coin and purchase endpoints. Each public method
 * follows the same steps: it starts a holder at RESULT_OK, returns early if the device reports no
 * network, builds a request object for one endpoint URL and runs it, then records the HTTP status.
 * On success it wraps the body in a typed JSON or XML response and checks or parses it; on failure
 * it maps the request's code through handleErrorCode. Callers read the outcome from the returned
 * holder's result code, HTTP code, body and parsed data.
 */
package com.norratro.webapi;

import android.content.Context;
import android.net.ConnectivityManager;

import com.norratro.core.ClientInfo;
import com.norratro.purchase.AmazonPurchaseActivity;
import com.norratro.utils.android.Logger;
import com.norratro.utils.support.DebugFlags;
import com.norratro.webapi.WebApiRequestBase.WebApiResultCode;

import org.json.JSONException;

/**
 * Every public method is static synchronized, so they all share the lock on WebApiImpl.class. A
 * slow request on one endpoint therefore blocks calls to every other endpoint until it returns.
 */
public class WebApiImpl {

	/**
	 * Read once when the class is initialised, and every URL below is concatenated at that moment.
	 * A base URL that changes later in ClientInfo is not picked up by these constants.
	 */
	private static final String baseUrl = ClientInfo.getBaseUrl();
	/**
	 * Each endpoint URL is the base URL followed by the shared "game/1.0.0/api/" prefix and the
	 * API method name.
	 */
	private static final String itemListUrl = baseUrl + "game/1.0.0/api/item.getList";
	private static final String itemInfoUrl = baseUrl + "game/1.0.0/api/item.getInfo";
	private static final String userCoinBalanceUrl = baseUrl + "game/1.0.0/api/user.getCoinBalance";

	private static final String coinPurchaseStartUrl = baseUrl + "game/1.0.0/api/purchase.coinPurchaseStart";

	private static final String itemPaymentIdUrl = baseUrl + "game/1.0.0/api/item.getPaymentId";
	private static final String itemPurchaseCompleteUrl = baseUrl + "game/1.0.0/api/purchase.itemPurchaseComplete";

	private static final String purchaseOptionsUrl = baseUrl + "game/1.0.0/api/purchase.getOptions";

	private static final String coinListUrl = baseUrl + "game/1.0.0/api/coin.getList";
	private static final String itemCoinPurchaseCompleteUrl = baseUrl + "game/1.0.0/api/purchase.itemCoinPurchaseComplete";

	private static final String itemPurchasedUrl = baseUrl + "game/1.0.0/api/item.isPurchased";
	private static final String itemPaymentHistoryUrl = baseUrl + "game/1.0.0/api/item.getItemPaymentHistory";

	private static final String coinPurchaseCompleteUrl = baseUrl + "game/1.0.0/api/coin.purchaseComplete";

	/**
	 * アイテム一覧の取得 .
	 */
	public static synchronized JsonResponse getItemList(Context context,
			String accessToken) {

		// The holder starts at RESULT_OK, and later steps only overwrite it on failure. A result
		// that is never downgraded therefore reports success.
		JsonResponse result = new JsonResponse();
		result.setResultCode(WebApiImplResultCode.RESULT_OK);

		// When offline, the method returns before any request is built. The HTTP code stays at the
		// int default 0, and the body and parsed data stay null.
		if (!isNetworkConnected(context)) {
			result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			// Log lines use run* tags rather than the Java method names, so search the logs by
			// these tags.
			Logger.log("runItemGetList(): result code= " + result.getResultCode());
			return result;
		}

		// Called before the item-list request while the class lock is held. Only getItemList and
		// getUserCoinBalance make this call; the other endpoints skip it.
		AmazonPurchaseActivity.retryPendingPurchase(context);

		ProtectedPlainRequest request = new ProtectedPlainRequest(context,
				itemListUrl, accessToken);

		// run() performs the call and returns a WebApiResultCode. Only RESULT_OK leads to reading
		// and parsing the body.
		WebApiResultCode requestResultCode = request.run();

		// The HTTP code must be stored before the switch, because handleErrorCode reads it back to
		// tell a -1 status apart from other unexpected codes.
		result.setHttpResponseCode(request.getResponseCode());
		Logger.log("runItemGetList(): http response code= " + result.getHttpResponseCode());

		switch (requestResultCode) {
		case RESULT_OK:

			// The raw body is kept on the holder before parsing, so a caller still has it when the
			// JSON turns out to be an error or malformed.
			result.setBody(request.getResponseBody());

			try {
				Logger.log("runItemGetList(): " + result.getBody());

				// The typed wrapper is stored first and then checked. When isOk() is false,
				// parse() is skipped, and the unparsed wrapper stays on the holder with
				// JSON_RESULT_ERROR.
				result.setJsonData(new ItemListResponse(result.getBody()));

				if (result.getJsonData().isOk()) {
					result.getJsonData().parse();
				} else {
					result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
				}
			} catch (JSONException e) {
				// Covers a JSONException from the constructor, isOk() or parse(). If the
				// constructor threw, the JSON data stays null, so callers must check the result
				// code before using it.
				result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
			}
			break;

		default:
			// Every request code other than RESULT_OK is translated here. The HTTP code was
			// already recorded above.
			handleErrorCode(requestResultCode, result);
		}

		Logger.log("runItemGetList(): result code= " + result.getResultCode());

		return result;
	}

	/**
	 * アイテム詳細の取得 .
	 */
	public static synchronized JsonResponse getItemInfo(Context context,
			String accessToken, String itemCode) {

		JsonResponse result = new JsonResponse();
		result.setResultCode(WebApiImplResultCode.RESULT_OK);

		if (!isNetworkConnected(context)) {
			result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			Logger.log("runItemGetInfo(): result code= " + result.getResultCode());
			return result;
		}

		// The item code is sent with the request. Unlike getItemList, this method does not retry
		// pending purchases first.
		ProtectedItemCodeRequest request = new ProtectedItemCodeRequest(
				context, itemInfoUrl, accessToken, itemCode);

		WebApiResultCode requestResultCode = request.run();

		result.setHttpResponseCode(request.getResponseCode());
		Logger.log("runItemGetInfo(): http response code= " + result.getHttpResponseCode());

		switch (requestResultCode) {
		case RESULT_OK:

			result.setBody(request.getResponseBody());

			try {
				Logger.log("runItemGetInfo(): " + result.getBody());

				// Same check-then-parse pattern as getItemList, with the detail wrapper.
				result.setJsonData(new ItemDetailResponse(result.getBody()));

				if (result.getJsonData().isOk()) {
					result.getJsonData().parse();
				} else {
					result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
				}
			} catch (JSONException e) {
				result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
			}
			break;

		default:
			handleErrorCode(requestResultCode, result);
		}

		Logger.log("runItemGetInfo(): result code= " + result.getResultCode());

		return result;
	}

	/**
	 * ユーザコイン保有量の取得 .
	 */
	public static synchronized JsonResponse getUserCoinBalance(
			Context context, String accessToken) {

		JsonResponse result = new JsonResponse();
		result.setResultCode(WebApiImplResultCode.RESULT_OK);

		if (!isNetworkConnected(context)) {
			result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			Logger.log("runUserGetCoinBalance(): result code= " + result.getResultCode());
			return result;
		}

		AmazonPurchaseActivity.retryPendingPurchase(context);

		// Uses the same access-token-only request shape as getItemList, after the same
		// pending-purchase retry.
		ProtectedBasicRequest request = new ProtectedBasicRequest(context,
				userCoinBalanceUrl, accessToken);

		WebApiResultCode requestResultCode = request.run();

		result.setHttpResponseCode(request.getResponseCode());
		Logger.log("runUserGetCoinBalance(): http response code= " + result.getHttpResponseCode());

		switch (requestResultCode) {
		case RESULT_OK:

			result.setBody(request.getResponseBody());

			try {
				Logger.log("runUserGetCoinBalance(): " + result.getBody());

				result.setJsonData(new CoinBalanceResponse(result.getBody()));

				if (result.getJsonData().isOk()) {
					result.getJsonData().parse();
				} else {
					result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
				}
			} catch (JSONException e) {
				result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
			}
			break;

		default:
			handleErrorCode(requestResultCode, result);
		}

		Logger.log("runUserGetCoinBalance(): result code= " + result.getResultCode());

		return result;
	}

	/**
	 * コイン購入の開始 .
	 */
	public static synchronized JsonResponse startCoinPurchase(Context context,
			String accessToken, String coinId) {

		JsonResponse result = new JsonResponse();
		result.setResultCode(WebApiImplResultCode.RESULT_OK);

		if (!isNetworkConnected(context)) {
			result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			Logger.log("runPurchaseCoinPurchaseStart(): result code= " + result.getResultCode());
			return result;
		}

		// The coin id goes into ItemCodeRequest's item-code argument.
		ItemCodeRequest request = new ItemCodeRequest(context,
				coinPurchaseStartUrl, accessToken, coinId);

		WebApiResultCode requestResultCode = request.run();

		result.setHttpResponseCode(request.getResponseCode());
		Logger.log("runPurchaseCoinPurchaseStart(): http response code= " + result.getHttpResponseCode());

		switch (requestResultCode) {
		case RESULT_OK:

			result.setBody(request.getResponseBody());

			try {
				Logger.log("runPurchaseCoinPurchaseStart(): " + result.getBody());

				// The coin purchase start is read through CoinStatusResponse and, when OK, fully
				// parsed.
				result.setJsonData(new CoinStatusResponse(result.getBody()));

				if (result.getJsonData().isOk()) {
					result.getJsonData().parse();
				} else {
					result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
				}
			} catch (JSONException e) {
				result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
			}
			break;

		default:
			handleErrorCode(requestResultCode, result);
		}

		Logger.log("runPurchaseCoinPurchaseStart(): result code= " + result.getResultCode());

		return result;
	}

	/**
	 * アイテム購入決済IDの取得 .
	 */
	public static synchronized JsonResponse getItemPaymentId(Context context,
			String accessToken, String itemCode) {

		JsonResponse result = new JsonResponse();
		result.setResultCode(WebApiImplResultCode.RESULT_OK);

		if (!isNetworkConnected(context)) {
			result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			Logger.log("runItemGetPaymentId(): result code= " + result.getResultCode());
			return result;
		}

		ItemJsonRequest request = new ItemJsonRequest(context,
				itemPaymentIdUrl, accessToken, itemCode);
		// Hashing is switched on before run(). Every purchase-related request below does the same,
		// except completeCoinPurchase.
		request.setHashEnabled(true);

		WebApiResultCode requestResultCode = request.run();

		result.setHttpResponseCode(request.getResponseCode());
		Logger.log("runItemGetPaymentId(): http response code= " + result.getHttpResponseCode());

		switch (requestResultCode) {
		case RESULT_OK:

			result.setBody(request.getResponseBody());

			try {
				Logger.log("runItemGetPaymentId(): " + result.getBody());

				// The payment id is parsed out of the response here, so callers read it from the
				// JSON data only when the result code is RESULT_OK.
				result.setJsonData(new PaymentIdResponse(result.getBody()));

				if (result.getJsonData().isOk()) {
					result.getJsonData().parse();
				} else {
					result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
				}
			} catch (JSONException e) {
				result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
			}
			break;

		default:
			handleErrorCode(requestResultCode, result);
		}

		Logger.log("runItemGetPaymentId(): result code= " + result.getResultCode());

		return result;
	}

	/**
	 * アイテム購入の完了 .
	 */
	public static synchronized JsonResponse completeItemPurchase(
			Context context, String accessToken, String itemCode,
			String paymentId) {

		JsonResponse result = new JsonResponse();
		result.setResultCode(WebApiImplResultCode.RESULT_OK);

		if (!isNetworkConnected(context)) {
			result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			Logger.log("runPurchaseItemPurchaseComplete(): result code= " + result.getResultCode());
			return result;
		}

		PaymentRequest request = new PaymentRequest(context,
				itemPurchaseCompleteUrl, accessToken, itemCode, paymentId);
		// Takes both the item code and the payment id obtained from getItemPaymentId.
		request.setHashEnabled(true);

		WebApiResultCode requestResultCode = request.run();

		result.setHttpResponseCode(request.getResponseCode());
		Logger.log("runPurchaseItemPurchaseComplete(): http response code= " + result.getHttpResponseCode());

		switch (requestResultCode) {
		case RESULT_OK:

			result.setBody(request.getResponseBody());

			try {
				Logger.log("runPurchaseItemPurchaseComplete(): " + result.getBody());

				// VoidResponse is only checked with isOk() and never parsed. Success is decided
				// entirely by that flag.
				result.setJsonData(new VoidResponse(result.getBody()));

				if (!result.getJsonData().isOk()) {
					result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
				}
			} catch (JSONException e) {
				result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
			}
			break;

		default:
			handleErrorCode(requestResultCode, result);
		}

		Logger.log("runPurchaseItemPurchaseComplete(): result code= " + result.getResultCode());

		return result;
	}

	/**
	 * オプション一覧の取得 .
	 */
	public static synchronized JsonResponse getPurchaseOptions(
			Context context, String accessToken) {

		JsonResponse result = new JsonResponse();
		result.setResultCode(WebApiImplResultCode.RESULT_OK);

		if (!isNetworkConnected(context)) {
			result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			Logger.log("runPurchaseGetOptions(): result code= " + result.getResultCode());
			return result;
		}

		// Plain BasicRequest with the access token only; no pending-purchase retry is made before
		// it.
		BasicRequest request = new BasicRequest(context, purchaseOptionsUrl,
				accessToken);

		WebApiResultCode requestResultCode = request.run();

		result.setHttpResponseCode(request.getResponseCode());
		Logger.log("runPurchaseGetOptions(): http response code= " + result.getHttpResponseCode());

		switch (requestResultCode) {
		case RESULT_OK:

			result.setBody(request.getResponseBody());

			try {
				Logger.log("runPurchaseGetOptions(): " + result.getBody());

				result.setJsonData(new OptionListResponse(result.getBody()));

				if (result.getJsonData().isOk()) {
					result.getJsonData().parse();
				} else {
					result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
				}
			} catch (JSONException e) {
				result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
			}
			break;

		default:
			handleErrorCode(requestResultCode, result);
		}

		Logger.log("runPurchaseGetOptions(): result code= " + result.getResultCode());

		return result;
	}

	/**
	 * コイン一覧の取得 .
	 */
	public static synchronized JsonResponse getCoinList(Context context,
			String accessToken, String itemCode, String type) {

		JsonResponse result = new JsonResponse();
		result.setResultCode(WebApiImplResultCode.RESULT_OK);

		if (!isNetworkConnected(context)) {
			result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			Logger.log("runCoinGetList(): result code= " + result.getResultCode());
			return result;
		}

		// Sends both an item code and a type, passed through unchanged from the caller.
		ItemTypeRequest request = new ItemTypeRequest(context, coinListUrl,
				accessToken, itemCode, type);

		WebApiResultCode requestResultCode = request.run();

		result.setHttpResponseCode(request.getResponseCode());
		Logger.log("runCoinGetList(): http response code= " + result.getHttpResponseCode());

		switch (requestResultCode) {
		case RESULT_OK:

			result.setBody(request.getResponseBody());

			try {
				Logger.log("runCoinGetList(): " + result.getBody());

				result.setJsonData(new CoinListResponse(result.getBody()));

				if (result.getJsonData().isOk()) {
					result.getJsonData().parse();
				} else {
					result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
				}
			} catch (JSONException e) {
				result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
			}
			break;

		default:
			handleErrorCode(requestResultCode, result);
		}

		Logger.log("runCoinGetList(): result code= " + result.getResultCode());

		return result;
	}

	/**
	 * アイテムコイン購入の完了 .
	 */
	public static synchronized JsonResponse completeItemCoinPurchase(
			Context context, String accessToken, String itemCode, int coin,
			String paymentId, String settlementNo, String signature,
			String settlementResult, boolean isDelayEnabled) {

		JsonResponse result = new JsonResponse();
		result.setResultCode(WebApiImplResultCode.RESULT_OK);

		if (!isNetworkConnected(context)) {
			result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			Logger.log("runPurchaseItemCoinPurchaseComplete(): result code= " + result.getResultCode());
			return result;
		}

		// Builds the settlement request from the item, coin amount, payment id, settlement number
		// and signature. The optional settings below must be applied before run().
		SettlementRequest request = new SettlementRequest(context,
				itemCoinPurchaseCompleteUrl, accessToken, itemCode, coin,
				paymentId, settlementNo, signature);
		request.setHashEnabled(true);
		// The delay flag is passed straight to the request whether true or false.
		request.setDelayEnabled(isDelayEnabled);
		// Both null and "" leave the request's own settlement result untouched. Only a non-empty
		// string such as "OK" is forwarded.
		if(settlementResult != null && settlementResult.length() != 0)
		{
			request.setSettlementResult(settlementResult);
		}

		WebApiResultCode requestResultCode = request.run();

		result.setHttpResponseCode(request.getResponseCode());
		Logger.log("runPurchaseItemCoinPurchaseComplete(): http response code= " + result.getHttpResponseCode());

		switch (requestResultCode) {
		case RESULT_OK:

			result.setBody(request.getResponseBody());

			try {
				Logger.log("runPurchaseItemCoinPurchaseComplete(): " + result.getBody());

				// StatusResponse is checked with isOk() only, so no parsed fields exist on the
				// returned data.
				result.setJsonData(new StatusResponse(result.getBody()));

				if (!result.getJsonData().isOk()) {
					result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
				}
			} catch (JSONException e) {
				result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
			}
			break;

		default:
			handleErrorCode(requestResultCode, result);
		}

		Logger.log("runPurchaseItemCoinPurchaseComplete(): result code= " + result.getResultCode());

		return result;
	}

	/**
	 * アイテムコイン購入の完了（Amazonのみ） .
	 */
	public static synchronized JsonResponse completeItemCoinPurchaseAmazon(
			Context context, String accessToken, String itemCode, int coin,
			String paymentId, String settlementNo, String signature,
			String settlementResult, String amazonUserId, boolean isDelayEnabled) {

		JsonResponse result = new JsonResponse();
		result.setResultCode(WebApiImplResultCode.RESULT_OK);

		if (!isNetworkConnected(context)) {
			result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			Logger.log("runPurchaseItemCoinPurchaseCompleteAmazon(): result code= " + result.getResultCode());
			return result;
		}

		// Same endpoint and steps as completeItemCoinPurchase; the only difference is the extra
		// Amazon user id argument.
		SettlementRequest request = new SettlementRequest(context,
				itemCoinPurchaseCompleteUrl, accessToken, itemCode, coin,
				paymentId, settlementNo, signature, amazonUserId);
		request.setHashEnabled(true);
		request.setDelayEnabled(isDelayEnabled);
		// As in the non-Amazon method, null or empty settlement results are not forwarded.
		if(settlementResult != null && settlementResult.length() != 0)
		{
			request.setSettlementResult(settlementResult);
		}

		WebApiResultCode requestResultCode = request.run();

		result.setHttpResponseCode(request.getResponseCode());
		Logger.log("runPurchaseItemCoinPurchaseCompleteAmazon(): http response code= " + result.getHttpResponseCode());

		switch (requestResultCode) {
		case RESULT_OK:

			result.setBody(request.getResponseBody());

			try {
				Logger.log("runPurchaseItemCoinPurchaseCompleteAmazon(): " + result.getBody());

				result.setJsonData(new StatusResponse(result.getBody()));

				if (!result.getJsonData().isOk()) {
					result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
				}
			} catch (JSONException e) {
				result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
			}
			break;

		default:
			handleErrorCode(requestResultCode, result);
		}

		Logger.log("runPurchaseItemCoinPurchaseCompleteAmazon(): result code= " + result.getResultCode());

		return result;
	}

	/**
	 * アイテム購入状態チェック
	 */
	public static synchronized XmlResponse isItemPurchased(Context context,
			String accessToken, String paymentId) {

		// The XML endpoints return an XmlResponse holder and have no isOk() check. A successful
		// HTTP call followed by a successful parse is the whole success condition.
		XmlResponse result = new XmlResponse();
		result.setResultCode(WebApiImplResultCode.RESULT_OK);

		if (!isNetworkConnected(context)) {
			result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			Logger.log("runItemIsPurchased(): result code= " + result.getResultCode());
			return result;
		}

		// Only the payment id identifies the purchase being checked, with hashing enabled as for
		// the other purchase calls.
		PaymentRequest2 request = new PaymentRequest2(context, itemPurchasedUrl,
				accessToken, paymentId);
		request.setHashEnabled(true);

		WebApiResultCode requestResultCode = request.run();

		result.setHttpResponseCode(request.getResponseCode());
		Logger.log("runItemIsPurchased(): http response code= " + result.getHttpResponseCode());

		switch (requestResultCode) {
		case RESULT_OK:
			result.setBody(request.getResponseBody());
			// The wrapper is built outside the try, so only failures thrown by parse() are turned
			// into XML_PARSE_ERROR here. Unlike the JSON methods, the body is not logged.
			result.setXmlData(new PurchaseStatusXmlResponse(result.getBody()));

			try {
				result.getXmlData().parse();
			} catch (Exception e) {
				result.setResultCode(WebApiImplResultCode.XML_PARSE_ERROR);
			}
			break;

		default:
			handleErrorCode(requestResultCode, result);
		}

		Logger.log("runItemIsPurchased(): result code= " + result.getResultCode());

		return result;
	}

	/**
	 * アイテム購入履歴の取得 .
	 */
	public static synchronized XmlResponse getItemPaymentHistory(
			Context context, String accessToken, String itemCode,
			String fromDate, boolean payFlg) {

		XmlResponse result = new XmlResponse();
		result.setResultCode(WebApiImplResultCode.RESULT_OK);

		if (!isNetworkConnected(context)) {
			result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			Logger.log("runItemGetItemPaymentHistory(): result code= " + result.getResultCode());
			return result;
		}

		// The start date string and the pay flag are passed through unchanged; no format check is
		// made on fromDate here.
		ItemOrderHistoryRequest request = new ItemOrderHistoryRequest(context,
				itemPaymentHistoryUrl, accessToken, itemCode, fromDate, payFlg);
		request.setHashEnabled(true);

		WebApiResultCode requestResultCode = request.run();

		result.setHttpResponseCode(request.getResponseCode());
		Logger.log("runItemGetItemPaymentHistory(): http response code= " + result.getHttpResponseCode());

		switch (requestResultCode) {
		case RESULT_OK:
			result.setBody(request.getResponseBody());
			result.setXmlData(new ItemOrderListXmlResponse(result.getBody()));

			try {
				result.getXmlData().parse();
			} catch (Exception e) {
				result.setResultCode(WebApiImplResultCode.XML_PARSE_ERROR);
			}
			break;

		default:
			handleErrorCode(requestResultCode, result);
		}

		Logger.log("runItemGetItemPaymentHistory(): result code= " + result.getResultCode());

		return result;
	}

	/**
	 * コイン購入処理完了
	 */
	public static synchronized JsonResponse completeCoinPurchase(Context context,
			String accessToken, int coin, String settlementNo,
			String settlementResult, String signature,
			String sessionKey, String amazonUserId) {

		JsonResponse result = new JsonResponse();
		result.setResultCode(WebApiImplResultCode.RESULT_OK);

		if (!isNetworkConnected(context)) {
			result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			Logger.log("runCoinPurchaseComplete(): result code= " + result.getResultCode());
			return result;
		}

		// Unlike the item settlement methods, settlementResult goes straight into the constructor
		// with no null or empty filtering, and hashing is not enabled.
		SessionSettlementRequest request = new SessionSettlementRequest(context,
				coinPurchaseCompleteUrl, accessToken, coin, settlementNo,
				settlementResult, signature, sessionKey, amazonUserId);

		WebApiResultCode requestResultCode = request.run();

		result.setHttpResponseCode(request.getResponseCode());
		Logger.log("runCoinPurchaseComplete(): http response code= " + result.getHttpResponseCode());

		switch (requestResultCode) {
		case RESULT_OK:

			result.setBody(request.getResponseBody());

			try {
				Logger.log("runCoinPurchaseComplete(): " + result.getBody());

				// EmptyResponse is only checked with isOk(); nothing is parsed from the body.
				result.setJsonData(new EmptyResponse(result.getBody()));

				if (!result.getJsonData().isOk()) {
					result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
				}
			} catch (JSONException e) {
				result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
			}
			break;

		default:
			handleErrorCode(requestResultCode, result);
		}

		Logger.log("runCoinPurchaseComplete(): result code= " + result.getResultCode());

		return result;
	}

	/**
	 * ネットワークの接続チェック
	 */
	private static boolean isNetworkConnected(Context context) {
		// The connectivity service is looked up on every call. The decision itself is left to
		// DebugFlags.isNetworkAvailable.
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return DebugFlags.isNetworkAvailable(connManager);
	}

	/**
	 * エラーコードの設定
	 */
	private static void handleErrorCode(WebApiResultCode requestResultCode,
			ResponseBase result) {
		// Five request codes map to the enum constants of the same name, and every other code
		// falls to OTHER_ERROR. Public methods only call this for non-OK codes.
		switch (requestResultCode) {
		case HTTP_CLIENT_ERROR:
			result.setResultCode(WebApiImplResultCode.HTTP_CLIENT_ERROR);
			break;
		case HTTP_SERVER_ERROR:
			result.setResultCode(WebApiImplResultCode.HTTP_SERVER_ERROR);
			break;
		case HTTP_OTHER_RESPONSE_CODE:
			// A recorded HTTP code of -1 is reported as NETWORK_NOT_CONNECTED instead of an
			// unexpected-status error. For example, run() returning HTTP_OTHER_RESPONSE_CODE with
			// getResponseCode() == -1 yields NETWORK_NOT_CONNECTED, while any other code yields
			// HTTP_OTHER_RESPONSE_CODE. This depends on setHttpResponseCode having been called
			// first.
			if (result.getHttpResponseCode() == -1) {
				result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
				break;
			}
			result
					.setResultCode(WebApiImplResultCode.HTTP_OTHER_RESPONSE_CODE);
			break;
		case PARAMETER_ERROR:
			result.setResultCode(WebApiImplResultCode.PARAMETER_ERROR);
			break;
		case ACCESS_TOKEN_ERROR:
			result.setResultCode(WebApiImplResultCode.ACCESS_TOKEN_ERROR);
			break;
		default:
			result.setResultCode(WebApiImplResultCode.OTHER_ERROR);
		}
	}

	/**
	 * Result holder for the XML endpoints. Inside this nested class the simple name XmlResponse
	 * means the class itself, so the parsed-data type must be written with its full package name.
	 */
	public static class XmlResponse extends ResponseBase {
		private com.norratro.webapi.XmlResponse xmlData;

		public com.norratro.webapi.XmlResponse getXmlData() {
			return xmlData;
		}

		public void setXmlData(
				com.norratro.webapi.XmlResponse xmlData) {
			this.xmlData = xmlData;
		}
	};

	/**
	 * Result holder for the JSON endpoints. The full package name is needed for the same shadowing
	 * reason as in XmlResponse.
	 */
	public static class JsonResponse extends ResponseBase {
		private com.norratro.webapi.JsonResponse jsonData;

		public com.norratro.webapi.JsonResponse getJsonData() {
			return jsonData;
		}

		public void setJsonData(
				com.norratro.webapi.JsonResponse jsonData) {
			this.jsonData = jsonData;
		}
	};

	/**
	 * すべてのレスポンスの Base Object実装
	 */
	private static class ResponseBase {

		/**
		 * Null until set. Every public method sets RESULT_OK immediately after construction, so
		 * returned holders always carry a code.
		 */
		private WebApiImplResultCode resultCode;

		/**
		 * Stays 0 when a method returns early because the network is down, since no request has
		 * run.
		 */
		private int httpResponseCode;

		/**
		 * Set only on the RESULT_OK path; on every failure path it remains null.
		 */
		private String body;

		public ResponseBase() {
		}

		public WebApiImplResultCode getResultCode() {
			return resultCode;
		}
		public void setResultCode(WebApiImplResultCode resultCode) {
			this.resultCode = resultCode;
		}

		public int getHttpResponseCode() {
			return httpResponseCode;
		}

		public void setHttpResponseCode(int httpResponseCode) {
			this.httpResponseCode = httpResponseCode;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}
	};

	/**
	 * The declaration order is significant, because fromCode maps integers to constants by
	 * position. Inserting or reordering constants changes what each stored number means.
	 */
	public enum WebApiImplResultCode {
		RESULT_OK,
		HTTP_CLIENT_ERROR,
		HTTP_SERVER_ERROR,
		HTTP_OTHER_RESPONSE_CODE,
		PARAMETER_ERROR,
		ACCESS_TOKEN_ERROR,
		JSON_RESULT_ERROR,
		JSON_ERROR_OTHERS,
		XML_PARSE_ERROR,
		NETWORK_NOT_CONNECTED,
		OTHER_ERROR;

		/**
		 * Maps an ordinal back to a constant. For example, 0 gives RESULT_OK and 9 gives
		 * NETWORK_NOT_CONNECTED, while -1 or 11 (one past the last of the eleven constants) give
		 * OTHER_ERROR.
		 */
		public static WebApiImplResultCode fromCode(int code) {
			// values() returns a fresh array on each call, so it is fetched once and used for both
			// the bounds check and the lookup.
			WebApiImplResultCode[] values = values();
			if (0 <= code && code < values.length) {
				return values[code];
			}
			return OTHER_ERROR;
		}
	}
}
