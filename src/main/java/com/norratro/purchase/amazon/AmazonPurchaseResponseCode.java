/*
 * Response codes for Amazon purchases. fromInt maps an ordinal back to its value, for example 3
 * gives RESULT_ITEM_UNAVAILABLE, while -1 or 7 gives RESULT_ERROR. Because the values travel as
 * ordinals, inserting or reordering constants changes the meaning of codes already being sent.
 */
package com.norratro.purchase.amazon;

/**
 * Amazon購入のレスポンスコード。序数が Message.arg1 で渡されます。
 */
public enum AmazonPurchaseResponseCode {
    RESULT_OK,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR,
    RESULT_GGEE_WEB_API_ERROR;

    /**
     * 序数から列挙値を取得する（ordinal() の逆）
     * @param value 序数
     * @return 範囲外の場合は RESULT_ERROR
     */
    public static AmazonPurchaseResponseCode fromInt(int value) {
        if (value >= 0 && value < values().length) {
            return values()[value];
        }
        return RESULT_ERROR;
    }
}
