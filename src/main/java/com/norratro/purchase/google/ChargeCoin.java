/*
 * Verifies a signed purchase-state notification from the store intent and turns each order in it
 * into a server call that credits coins or completes an item purchase. doCharge reads the signed
 * JSON and signature extras, extracts the nonce, checks the signature through BillingSecurity and
 * parses the orders into mOrders, sorted newest first. Only then does it start a worker thread
 * that walks mOrders and calls runWebApi for each purchased record. runWebApi splits the developer
 * payload, picks the coin-charge or item-purchase API, and reports through PurchaseCallback via
 * notifyResult or notifyError. The returned code covers only the synchronous checks; server
 * outcomes arrive later through the callback.
 */
package com.norratro.purchase.google;

import android.content.Context;
import android.content.Intent;

import com.norratro.core.ClientInfo;
import com.norratro.utils.android.Logger;
import com.norratro.utils.support.ResourceExtractor;
import com.norratro.webapi.CoinBalanceResponse;
import com.norratro.webapi.WebApiImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * コインのチャージを行うクラスです。
 */
public class ChargeCoin {

	/**
	 * InAppBillingVerify の戻り値を定義します。
	 */
	public enum InAppBillingVerifyResultCode {
		/**
		 * 成功
		 */
		RESULT_OK,
		/**
		 * SignedDataが空
		 */
		JSON_EMPTY_ERROR,
		/**
		 * Signatureが空
		 */
		SIGNATURE_EMPTY_ERROR,
		/**
		 * Nonce検証失敗
		 */
		NONCE_VERIFY_ERROR,	
		/**
		 * 署名検証失敗
		 */
		SIGNATURE_VERIFY_ERROR,
		/**
		 * 課金情報取得失敗
		 */
		JSON_PARSE_ERROR,
		/**
		 * その他のエラー
		 */
		OTHER_ERROR;
		
		/**
		 * @param value 有効な整数値
		 * @return 指定したインデックスの列挙値
		 */
		public static InAppBillingVerifyResultCode fromOrdinal(int value){
			// Maps an integer back by position, so the declaration order must stay as it is; for
			// example 2 gives SIGNATURE_EMPTY_ERROR, while -1 or 7 fall outside the seven values
			// and give OTHER_ERROR.
			if(value >= 0 && value < InAppBillingVerifyResultCode.values().length){
			    return InAppBillingVerifyResultCode.values()[value];
			}
			return OTHER_ERROR;
		}
	};
	
    /**
     * コンストラクタ
     */
    public ChargeCoin(final Context context, final Intent intent,
            final PurchaseCallback callback, final String paymentId) {
        // The intent must carry the signed data and signature extras that doCharge reads.
        // paymentId is compared in runWebApi with the payment ID inside each order's developer
        // payload to decide whether a result belongs to the purchase in progress.
        mContext = context;
        mIntent = intent;
        mCallback = callback;
        mPaymentId = paymentId;
    }

    /**
     * チャージコインを実行します。
     * @return InAppBillingVerifyResultCode 成功時はRESULT_OK、それ以外はエラーとなります。
     */
    public InAppBillingVerifyResultCode doCharge() {
    	// Starts as RESULT_OK and is overwritten by the first failing check; the nested branches
    	// stop at that check, so later steps never run on bad input.
    	InAppBillingVerifyResultCode resultCode = InAppBillingVerifyResultCode.RESULT_OK;
        final String signedData = mIntent.getStringExtra("inapp_signed_data");
        // Null and empty are treated alike; either ends with JSON_EMPTY_ERROR before the signature
        // is read.
        if(signedData == null || signedData.length() == 0){
            Logger.error("signedData is empty.");
            resultCode = InAppBillingVerifyResultCode.JSON_EMPTY_ERROR;
        } else {
        	Logger.debug("signedData=" + signedData);        
            // シグネチャ取得
            final String signature = mIntent.getStringExtra("inapp_signature");
        	if(signature == null || signature.length() == 0){
                Logger.error("signature is empty.");
                resultCode = InAppBillingVerifyResultCode.SIGNATURE_EMPTY_ERROR;
        	} else {
                // After this log line the nonce is pulled out of the JSON before the signature is
                // verified. It is kept both locally and in mNonce, which buildJson later writes
                // into per-order JSON; a missing or unparsable nonce gives -1.
                Logger.debug("signature=" + signature);
                // nonce値を抽出
                final long nonce = mNonce = parseNonce(signedData);        
                // SIGNED JSON検証
                if(!BillingSecurity.verifySignature(signedData, signature)){
                    // A failed check stops here, before any order is parsed or any server call is
                    // made.
                    Logger.error("Signature verification failed.");
                    resultCode = InAppBillingVerifyResultCode.SIGNATURE_VERIFY_ERROR;
                } else if(!parseOrders(signedData)){
                    // 注文リストの取得失敗
                    Logger.error("JSON parse error.");
                    // Reached only when the signature check passed; a missing required order field
                    // or malformed JSON makes parseOrders return false.
                    resultCode = InAppBillingVerifyResultCode.JSON_PARSE_ERROR;
                } else {
                    // Server calls run off the calling thread. doCharge returns RESULT_OK as soon
                    // as this thread starts, so that code means only that the checks passed; each
                    // record's outcome is reported later through mCallback from this thread.
                    new Thread(){
                        @Override
                        public void run(){
                            Logger.debug("threadId:" + this.getId());
                            for(PurchaseRecord record : mOrders){
                                // Any state other than PURCHASED, including the CANCELED given for
                                // an unknown number, skips the server call and reports the
                                // record's notification ID through onError. Records are visited in
                                // the newest-first order set by parseOrders.
                                if(record.getPurchaseState() != PurchaseState.PURCHASED){
                                	mCallback.onError(record.getNotificationId());
                                }else{
                                    runWebApi(signedData, signature, record);
                                }
                            }
                        }
                    }.start();
                    // The nonce is removed only after the signature check and order parsing have
                    // both succeeded. This runs on the calling thread right after start, without
                    // waiting for the worker.
                    BillingSecurity.removeNonce(nonce);
                }
        	}
        }
        return resultCode;
    }
    
    /**
     * nonce値を抽出します。
     * @param json nonce値を含む JSON
     * @return nonce値がある場合、nonce値を返します。
     * nonce値がない場合、または JSON の解析に失敗した場合、-1を返します。
     */
    private long parseNonce(String json) {
        // -1 is returned both when the field is absent, through the optLong default, and when the
        // JSON cannot be parsed, because the exception is swallowed and the initial value is kept.
        long nonce = -1;
        try {
            mJson = new JSONObject(json);
            nonce = mJson.optLong("nonce", -1);
        } catch (JSONException e) {
        }
        return nonce;
    }

    /**
     * 署名検証済みの注文情報を注文記録群から抽出します。
     *
     * @param signedData 署名検証済みの JSON
     * @return 成功時は true、失敗時は false
     */
    private boolean parseOrders(String signedData) {
        boolean result = true;
        try {
            // Parses the same signed string again and replaces mJson. The orders array is
            // required, so its absence throws and the method returns false.
            mJson = new JSONObject(signedData);
            JSONArray orders = mJson.getJSONArray("orders");
            int count = orders.length();
            if(count < 0){
                result = false;
            }else{
                // mOrders is replaced on every call, so it holds the orders of the last parsed
                // notification; both the worker thread in doCharge and runWebApi read it.
                mOrders = new ArrayList<PurchaseRecord>();
                for(int i = 0; i < count; i++){
                    JSONObject itemJson = orders.getJSONObject(i);
                    // getString and getLong throw when a field is missing, which fails the whole
                    // parse through the catch below. developerPayload alone is optional and
                    // defaults to the empty string.
                    String notificationId = itemJson.getString("notificationId");
                    String orderId = itemJson.getString("orderId");
                    String packageName = itemJson.getString("packageName");
                    String productId = itemJson.getString("productId");
                    String developerPayload = itemJson.optString("developerPayload", "");
                    long purchaseTime = itemJson.getLong("purchaseTime");
                    // The numeric state is mapped by position through PurchaseState.fromOrdinal,
                    // so 0 gives PURCHASED and any value outside 0 to 2 gives CANCELED.
                    PurchaseState purchaseState = PurchaseState.fromOrdinal(itemJson.getInt("purchaseState"));
                    PurchaseRecord order = new PurchaseRecord(
                    		notificationId, orderId, packageName,
                    		productId, developerPayload, purchaseTime, purchaseState);
                    mOrders.add(order);
                }
                // 決済時刻で降順ソート
                int size = mOrders.size();
                // Sorted newest first by purchaseTime; a single order needs no sort.
                if(1 < size){
                    Collections.sort(mOrders, new PurchaseTimeComparator());
                }
            }
        } catch (Exception e) {
            // Any exception, JSON or otherwise, becomes false instead of propagating, and mOrders
            // may then hold the records added before the failure.
            result = false;
        }
        return result;
    }

    /**
     * 課金処理を行います。
     * @param signedData JSON
     * @param signature シグネチャ
     * @param record 注文データ
     */
    protected void runWebApi(String signedData, String signature,
    		PurchaseRecord record) {
    	Logger.debug("runGgeeWebApi()");

        // Starts as OTHER_ERROR so that notifyError still receives a definite code if an exception
        // is thrown before any API call.
        WebApiImpl.JsonResponse result = new WebApiImpl.JsonResponse();
        result.setResultCode(WebApiImpl.WebApiImplResultCode.OTHER_ERROR);
        // Declared outside the try so that notifyError receives it. An exception before the
        // payment ID comparison leaves it false, and the service then does not forward that error
        // to its clients.
        boolean isCurrentBilling = false;
        try {
            DeveloperPayload dp = new DeveloperPayload(record.getDeveloperPayload());
            dp.parsePayload();
            // The coin amount is the numeric suffix of the product ID after the fixed prefix; for
            // example "gcoin_100" gives 100. A non-numeric or too-short product ID throws and ends
            // in OTHER_ERROR.
            int coinAmount = Integer.parseInt(
                    record.getProductId().substring("gcoin_".length()));
            String googleOrderNo = record.getOrderId();

            Logger.debug("paymentId in the current purchase: " + mPaymentId);
            Logger.debug("paymentId in the Json: " + dp.paymentId);
            // A result counts as the current purchase only when the payload's payment ID equals
            // the one given to the constructor. With both empty, as when the service has no
            // clients and the payload lacks that part, they also match.
            isCurrentBilling = dp.paymentId.equals(mPaymentId);
            Logger.debug("isCurrentBilling=" + isCurrentBilling);

            // Boolean.parseBoolean is true only for "true" in any letter case, so an empty or
            // other flag selects the item-purchase branch.
            if (!Boolean.parseBoolean(dp.chargeCoinOnly)) {
                // アイテム購入(コイン加算)
                if (mOrders.size() > 1) {
                    // When the notification held several orders, the server is sent JSON rebuilt
                    // for this one record instead of the full signed string.
                    signedData = buildJson(record);
                }

                // Records from other purchases are completed with the final argument true and
                // reported with an empty balance, without a balance lookup. The method returns in
                // either case, so a failed call here reaches neither notifyResult nor notifyError.
                if (!isCurrentBilling) {
                    Logger.debug("Purchase coins only.");
                    result = WebApiImpl.completeItemCoinPurchase(mContext,
                           dp.accessToken, dp.itemCode, coinAmount,
                           dp.paymentId, dp.settlementType,
                           googleOrderNo, signedData, true);
                    if(WebApiImpl.WebApiImplResultCode.RESULT_OK ==
                        result.getResultCode()){
                        String balance = "";
                        notifyResult(record.getNotificationId(), dp.itemCode, balance,
                        		isCurrentBilling, record.getPurchaseState());
                    }
                    return;
                }

                // The current purchase is completed with the final argument false. On success the
                // balance is fetched with the same access token; on failure control falls through
                // to notifyError with this call's result.
                result = WebApiImpl.completeItemCoinPurchase(mContext,
                       dp.accessToken, dp.itemCode, coinAmount,
                       dp.paymentId, dp.settlementType,
                       googleOrderNo, signedData, false);
                if(WebApiImpl.WebApiImplResultCode.RESULT_OK ==
                        result.getResultCode()){
                	// result is reused for the balance call, so the earlier success code is no
                	// longer kept. The purchase is reported whichever way this call ends.
                	result = WebApiImpl.getUserCoinBalance(mContext, dp.accessToken);
                    // 残高が取得できなくても購入結果は通知する
                    String balance = "";
                    if(WebApiImpl.WebApiImplResultCode.RESULT_OK ==
                        result.getResultCode()){
                        balance = ((CoinBalanceResponse) result.getJsonData()).getCoinBalance();
                    }
                    notifyResult(record.getNotificationId(), dp.itemCode, balance,
                    		isCurrentBilling, record.getPurchaseState());
                    return;
                }
            } else {
                // コインチャージ
                ResourceExtractor.init(mContext);
                // The coin-charge call also needs a local file path resolved from the base URL
                // plus "game/"; ResourceExtractor is initialised first with the same context.
                String filePath = ResourceExtractor
                        .resolveLocalKey(mContext,
                        		ClientInfo.getBaseUrl() + "game/", true, true);
                // Unlike the item branch, this call always gets the original signedData together
                // with the signature, even when the notification had several orders.
                result = WebApiImpl.completeCoinPurchase(
                        mContext, dp.appId, coinAmount, dp.settlementType,
                        googleOrderNo, signedData, signature, filePath);
                if(WebApiImpl.WebApiImplResultCode.RESULT_OK ==
                    result.getResultCode()){
                	Logger.debug("WebApiImplResultCode.RESULT_OK == result.getResultCode()");
                    // Coin charges report no item code and no balance.
                    notifyResult(record.getNotificationId(), "", "",
                    		isCurrentBilling, record.getPurchaseState());
                    return;
                }
            }
        } catch (Exception e) {
            // Any exception, including a malformed payload or product ID, replaces whatever the
            // last API call returned with OTHER_ERROR.
            result.setResultCode(WebApiImpl.WebApiImplResultCode.OTHER_ERROR);
        }
        // Reached only when an API call did not return RESULT_OK or an exception was thrown; every
        // success path returns earlier.
        notifyError(result, isCurrentBilling);
    }

    /**
     * 処理結果通知
     *
     * @param notificationId 通知ID
     * @param itemCode アイテムコード
     * @param coinBalance コイン残高
     * @param isCurrentBilling 現決済トランザクションのデータの場合は true、過去の決済データについての通知の場合は false
     * @param purchaseState 購入状態
     */
    protected void notifyResult(final String notificationId, final String itemCode,
    		final String coinBalance, final boolean isCurrentBilling,
    		final PurchaseState purchaseState){
    	// Passes the values straight to the callback; in InAppBillingService this confirms the
    	// notification with the store through ConfirmNotificationsTask.
    	mCallback.onPurchaseResult(
                notificationId, itemCode, coinBalance, isCurrentBilling, purchaseState);
	}

    /**
     * エラーレスポンスを通知する
     *
     * @param result WebAPI の処理結果
     * @param isCurrentBilling 現決済トランザクションのデータの場合は true、過去の決済データについての通知の場合は false
     */
	protected void notifyError(final WebApiImpl.JsonResponse result,
    		final boolean isCurrentBilling){
        WebApiImpl.WebApiImplResultCode webApiResultCode = result.getResultCode();
        // The three HTTP result codes go to onHttpErrorResponse together with the HTTP status. A
        // server-side JSON error goes to onJsonErrorResponse with its code, and everything else
        // goes to onErrorResponse.
        if(WebApiImpl.WebApiImplResultCode.HTTP_CLIENT_ERROR == webApiResultCode
            || WebApiImpl.WebApiImplResultCode.HTTP_SERVER_ERROR == webApiResultCode
            || WebApiImpl.WebApiImplResultCode.HTTP_OTHER_RESPONSE_CODE == webApiResultCode) {
        	mCallback.onHttpErrorResponse(
                webApiResultCode, result.getHttpResponseCode(), isCurrentBilling);
        } else if(WebApiImpl.WebApiImplResultCode.JSON_RESULT_ERROR ==
                webApiResultCode){
            // Stays empty when the response has no JSON data. If reading the code throws
            // JSONException, the error is reported as OTHER_ERROR through onErrorResponse.
            String errorCode = "";
            try {
                if(null != result.getJsonData()){
                    errorCode = result.getJsonData().getCode();
                }
                mCallback.onJsonErrorResponse(
                    result.getResultCode(), errorCode, isCurrentBilling);
            } catch (JSONException e) {
            	mCallback.onErrorResponse(WebApiImpl.WebApiImplResultCode.OTHER_ERROR,
                        isCurrentBilling);
            }
        } else {
        	mCallback.onErrorResponse(result.getResultCode(), isCurrentBilling);
        }
    }

    /**
     * DeveloperPayload の解析クラス
     */
    private static class DeveloperPayload {
        public String rawPayload;
        public String accessToken;
        public String itemCode;
        public String settlementType;
        public String paymentId;
        public String appId;
        public String chargeCoinOnly;

        /**
         * @param payload DeveloperPayload 文字列
         */
        public DeveloperPayload(String payload) {
            // Every field starts empty so that parts missing from a short payload read as empty
            // strings in runWebApi, never null; rawPayload is then set to the given string.
            rawPayload = "";
            accessToken = "";
            itemCode = "";
            settlementType = "";
            paymentId = "";
            appId = "";
            chargeCoinOnly = "";
            rawPayload = payload;
        }

        /**
         * extract payload data
         */
        public void parsePayload() {
            // アクセストークン, アイテムコード, SettlementType, 決済ID, アプリID, コインチャージのみフラグ
            String[] values = rawPayload.split(",", -1);
            // split with limit -1 keeps trailing empty parts. So "tok,ITEM,st,p1,app,true" fills
            // all six fields in order, "tok,ITEM" fills only accessToken and itemCode, and parts
            // after the sixth are ignored.
            for (int i = 0; i < values.length; ++i) {
                switch (i) {
                case 0:
                    accessToken = values[0];
                    break;
                case 1:
                    itemCode = values[1];
                    break;
                case 2:
                    settlementType = values[2];
                    break;
                case 3:
                    paymentId = values[3];
                    break;
                case 4:
                    appId = values[4];
                    break;
                case 5:
                    chargeCoinOnly = values[5];
                    break;
                default:
                    break;
                }
            }
            // The access token is never written to the log; the other parsed fields are.
            Logger.debug("DeveloperPayload extractData()"
                 + " accessToken:***" + " itemCode:" + itemCode
                 + " settlementType:" + settlementType + " paymentId:" + paymentId
                 + " appId:" + appId + " isChargeCoinOnly:" + chargeCoinOnly);
        }
    }

    /**
     * 決済時刻で降順ソート時に呼び出されるコンパレータ
     */
    private static class PurchaseTimeComparator implements Comparator {

        /* (非 Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(final Object lhs, final Object rhs) {
            // Casts without checks, so the sorted list must contain only PurchaseRecord objects.
            return compareByPurchaseTime((PurchaseRecord)lhs, (PurchaseRecord)rhs);
        }

        /**
         * 決済時刻で降順にソートを行う。
         * @param lp コンパレータに渡す値
         * @param rp コンパレータに渡す値
         * @return 左辺の決済時刻が新しい場合は負の値、古い場合は正の値、同じ場合は 0
         */
        public int compareByPurchaseTime(final PurchaseRecord lp,
        		final PurchaseRecord rp) {
            // Negating the difference puts newer times first; for example 2000 against 1000 gives
            // -1000, so the record with 2000 sorts before the other.
            return (int)-(lp.getPurchaseTime() - rp.getPurchaseTime());
        }
    }

    /**
     * 注文データ分、JSONを作成します。<br>
     * {"nonce":xxx, "orders":[PurchaseRecord]}
     * @param order 注文データ
     * @return JSONデータ
     */
    private String buildJson(final PurchaseRecord order) {
        // Builds a single-order version of the signed JSON by string concatenation, using the
        // stored nonce and the field names parseOrders reads. For example nonce 5 and order ID
        // "o1" give {"nonce":5,"orders":[{..."orderId":"o1",...}]}; purchaseState is written as
        // its ordinal, matching how fromOrdinal reads it.
        String json = "{\"nonce\":" + mNonce + ",";
        json += "\"orders\":[{";
        json += "\"notificationId\":" + "\"" + order.getNotificationId() + "\",";
        json += "\"orderId\":" + "\"" + order.getOrderId() + "\",";
        json += "\"packageName\":" + "\"" + order.getPackageName() + "\",";
        json += "\"productId\":" + "\"" + order.getProductId() + "\",";
        json += "\"purchaseTime\":" + order.getPurchaseTime() + ",";
        json += "\"purchaseState\":" + order.getPurchaseState().ordinal() + ",";
        json += "\"developerPayload\":" + "\"" + order.getDeveloperPayload()  + "\"}]}";
        Logger.debug("createJson():json=" + json);
        return json;
    }

    /**
     * nonce値
     */
    private long mNonce;

    /**
     * 注文群
     */
    private ArrayList<PurchaseRecord> mOrders;

    /**
     * コンテキスト定義
     */
    private final Context mContext;

    /**
     * \~japanese 決済完了結果を呼び出し側に通知するリスナー <br>
     * \~english Listener for the purchase results
     */
    private final PurchaseCallback mCallback;

    /**
     * 所持コインのチャージ判別のID
     */
    private final String mPaymentId;

    /**
     * ストアから渡されるJSONデータ
     */
    private JSONObject mJson;

    /**
     * ストアから渡されるインテント
     */
    private final Intent mIntent;
}
