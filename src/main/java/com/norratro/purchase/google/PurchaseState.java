/*
 * Purchase states read by position from the signed order JSON: 0 is PURCHASED, 1 is CANCELED and 2
 * is REFUNDED.
 */
package com.norratro.purchase.google;

/**
 * 
 * マーケットに対する決済情報を提供します。<br>
 * <br><br>
 * マーケットに対する商品の購入状態を表します。
 * 
 */
public enum PurchaseState {
	
    /**
     * ユーザ支払われた、または商品を取得するために、GooglePlay にコードのチェックアウトを提供していました。<br>
     * 商品は譲渡されます。
     */
    PURCHASED,
    
    /**
     * ユーザによる、またはあなたの返金ポリシーの下でサービス拒否の譲渡のキャンセル。<br>
     * 商品は譲渡されていません。
     */
    CANCELED,
    
    /**
     * ユーザのリクエスト、または当選のオファーに従って、原因商品の返金。<br>
     * 商品は取り上げられている可能性があります。
     */
    REFUNDED;
    
    /**
     * 指定された列挙型のみ取得する
     * @param value 有効な整数値
     * @return 指定したインデックスの列挙値
     */
    public static PurchaseState fromOrdinal(int value){
        // Any other number gives CANCELED, which ChargeCoin treats like every state other than
        // PURCHASED: it skips the server call and reports onError.
        if(value >= 0 && value < values().length){
           return values()[value];
       }
       return CANCELED;
    }

}
