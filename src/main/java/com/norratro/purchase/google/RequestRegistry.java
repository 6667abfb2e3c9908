/*
 * Keeps the billing requests that are waiting for an asynchronous response code, keyed by request
 * ID, in a static map shared by the whole process. register stores a request. completeRequest is
 * called from InAppBillingService when a response-code broadcast arrives; it turns a known ID into
 * a message for the clients and drops the entry.
 */
package com.norratro.purchase.google;

import android.os.Message;

import java.util.HashMap;

/**
 * リクエストIDと決済リクエストの対応を管理します。<br>
 * マップへの登録は同期されません。
 */
public class RequestRegistry {

	/**
	 * リクエスト済みのキューです。
	 */
    private static HashMap<Long, BillingRequest> pendingRequests =
        new HashMap<Long, BillingRequest>();

    /**
     * リクエストを登録します。
     */
    public static void register(long requestId, BillingRequest request) {
        pendingRequests.put(requestId, request);
    }

    /**
     * @param requestId リクエストID
     * @param responseCode レスポンスコード<br>
     * 0 成功<br>
     * 1 ユーザキャンセル<br>
     * 2 サービス利用不可<br>
     * 3 決済サービス利用不可<br>
     * 4 アイテム利用不可<br>
     * 5 ライブラリ不正<br>
     * 6 その他<br>
     * @return 登録済みのリクエストの場合はクライアントへ送るメッセージ、未登録の場合は null
     */
    public static Message completeRequest(long requestId, int responseCode) {
        Message result = null;
        BillingRequest request = pendingRequests.get(requestId);
        if (request != null) {
            // The message has what 8200, the response code in arg1 and 0 in arg2.
            result = Message.obtain(null, 
            		8200, responseCode, 0);
        }
        // Removed whether or not it was found, so a second response for the same ID returns null
        // and sends nothing.
        pendingRequests.remove(requestId);

        return result;
    }
}
