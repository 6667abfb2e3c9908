/*
 * Response codes from the market billing service, identified by position: 0 is RESULT_OK and 6 is
 * RESULT_ERROR, matching the numbers listed in RequestRegistry.completeRequest.
 */
package com.norratro.purchase.google;

/**
 * Googleコイン用のレスポンスコードクラス
 * <br><br>
 * GoogleコインのAPIのレスポンスコードを提供します。<br>
 */
public enum InAppBillingResponseCode {
    /**
     * 成功
     */
    RESULT_OK,
    /**
     * ユーザによるリクエストのキャンセル
     */
    RESULT_USER_CANCELED,
    /**
     * ネットワーク障害などでリクエストを処理できない
     */
    RESULT_SERVICE_UNAVAILABLE,           
    /**
     * 決済サービスがユーザのデバイスにてサポートされていない
     */
    RESULT_BILLING_UNAVAILABLE,           
    /**
     * 要求された商品が購入のために販売していない。
     */
    RESULT_ITEM_UNAVAILABLE,             
    /**
     * 開発者が正しさを検証することができないリクエストに署名
     */
    RESULT_DEVELOPER_ERROR,               
    /**
     * GooglePlay側で例外が発生
     */
    RESULT_ERROR;                        
    
    /**
     * 指定された列挙型のみ取得する
     * @param value 有効な整数値
     * @return 指定したインデックスの列挙値
     */
    public static InAppBillingResponseCode fromOrdinal(int value){
        // Out-of-range numbers such as -1 or 7 fall back to RESULT_ERROR, the same value whose
        // ordinal InAppBillingService uses when a response intent carries no code.
        if(value >= 0 && value < values().length){
           return values()[value];
       }
       return RESULT_ERROR;
    }
}
