/*
 * Converts failures from each purchase path into single int codes whose top hex digits name the
 * family: 0x7ff internal, 0x7fe web API, 0x7fd settlement, 0x7fc in-app billing and verification,
 * 0x7fb RPK calling arguments, 0x7fa Amazon. Within a family, the next hex digit marks a plain
 * code (0), an HTTP-wrapped code (1) or a JSON error code (2), and the low 16 bits carry the
 * detail. The wrap and JSON helpers OR a detail into those prefixes, and every JSON variant shares
 * parseJsonError. setLastErrorCode records a code here and also forwards it to PurchaseMain, where
 * onPurchaseResult classifies it into the caller's result.
 */
package com.norratro.purchase;

import com.norratro.purchase.amazon.AmazonPurchaseResponseCode;
import com.norratro.purchase.google.ChargeCoin;
import com.norratro.purchase.google.InAppBillingResponseCode;
import com.norratro.utils.android.Logger;
import com.norratro.webapi.WebApiImpl;

public class PurchaseErrorCode {

    /**
     * -1 means no error recorded; resetLastErrorCode restores it.
     */
    private static int lastErrorCode = -1;

    /**
     * Keeps the code here and pushes the same value into PurchaseMain's purchaseErrorCode, which
     * onPurchaseResult reads to choose the caller's result; resetLastErrorCode clears only this
     * copy, not PurchaseMain's.
     */
    public static void setLastErrorCode(final int errorCode) {
        lastErrorCode = errorCode;
        PurchaseMain.setPurchaseErrorCode(errorCode);
        return;
    }

    public static int getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * internal error detail.
     */
    public enum PurchaseInternalErrorDetail {
        EXTRA_INVALD,
        SERVICE_ERROR,
        NETWORK_COMMUNICATION,
        NETWORK_CONNECTION,
        UNKNOWN_ERROR,
    }

    /**
     * 内部エラーの詳細をコードに変換する。
     */
    public static int internalDetailToCode(PurchaseInternalErrorDetail errorDetail) {

        // Each listed detail maps to 0x7ff0000N. UNKNOWN_ERROR and any other value fall to default
        // and give 0x7ff00001, and a null detail throws NullPointerException at the switch.
        // onPurchaseResult turns every 0x7ff0xxxx code into the network error result.
        int errorCode = 0x7ff00001;

        switch(errorDetail) {
        case EXTRA_INVALD:
            errorCode = 0x7ff00002;
            break;

        case SERVICE_ERROR:
            errorCode = 0x7ff00003;
            break;

        case NETWORK_COMMUNICATION:
            errorCode = 0x7ff00004;
            break;

        case NETWORK_CONNECTION:
            errorCode = 0x7ff00005;
            break;

        default:
            errorCode = 0x7ff00001;
            break;
        }

        return errorCode;
    }

    /**
     * WebApiImplResultCodeをコードに変換する。
     * 対応しないコードの場合、0x7fe00000を返す。
     * @param result WebAPIの結果ステータスコード
     * @return
     */
    public static int webApiResultToCode(WebApiImpl.WebApiImplResultCode result) {

        // The three HTTP cases return the bare prefix 0x7fe10000 with no status in the low bits;
        // wrapInternalErrorCode is the way to add one. RESULT_OK and any unlisted value keep
        // 0x7fe00000, and JSON_RESULT_ERROR returns the JSON prefix with detail 0.
        int errorCode = 0x7fe00000;
        switch(result) {
        case PARAMETER_ERROR:
            errorCode = 0x7fe00002;
            break;
        case ACCESS_TOKEN_ERROR:
            errorCode = 0x7fe00003;
            break;
        case JSON_ERROR_OTHERS:
            errorCode = 0x7fe00004;
            break;
        case NETWORK_NOT_CONNECTED:
            errorCode = 0x7fe00005;
            break;
        case OTHER_ERROR:
            errorCode = 0x7fe00001;
            break;
        case XML_PARSE_ERROR:
            errorCode = 0x7fe00007;
            break;
        case HTTP_CLIENT_ERROR:
            errorCode = 0x7fe10000;
            break;
        case HTTP_SERVER_ERROR:
            errorCode = 0x7fe10000;
            break;
        case HTTP_OTHER_RESPONSE_CODE:
            errorCode = 0x7fe10000;
            break;
        case JSON_RESULT_ERROR:
            errorCode = 0x7fe20000;
            break;
        default:
            break;
        }

        return errorCode;
    }

    /**
     * JSON系のエラーコードをエラーコードに変換する。
     * @param jsonError jsonのエラーコード
     * @return
     */
    public static int jsonErrorToCode(String jsonError) {

        // Worked example: "P63" parses to 63 (0x3f), giving 0x7fe2003f; "S1" gives 257 (0x101) and
        // 0x7fe20101; an unknown or null string gives 0 and so exactly 0x7fe20000.
        int errorCode = parseJsonError(jsonError);

        return 0x7fe20000 | errorCode;
    }

    /**
     * エラーコードにWebAPIのHTTPエラー種別を付加する。
     * @param errorCode エラーコード
     * @return
     */
    public static int wrapInternalErrorCode(int errorCode) {
        // The OR keeps the prefix intact only when errorCode fits in the low 16 bits. For example
        // 404 (0x194) becomes 0x7fe10194, while a value with bit 16 or higher set would merge into
        // the family bits.
        return 0x7fe10000 | errorCode;
    }


    // ----------------------------------------------------------
    // ----------------------------------------------------------
    // Purchase用エラーコード
    // ----------------------------------------------------------
    // ----------------------------------------------------------

    /**
     * ユーザのキャンセル.
     */
    public static int cancelCode() {
        // onPurchaseResult compares the recorded error code with this exact value to report a
        // purchase cancel rather than an unknown error.
        return 0x7fe00006;
    }

    /**
     * WebAPIの想定外の結果を示すコード.
     */
    public static int unexpectedWebApiCode() {
        // Shares the 0x7fe00000 family with webApiResultToCode but uses detail 8, which no case
        // there produces.
        return 0x7fe00008;
    }


    /**
     * 決済処理のエラー詳細.
     */
    public enum PurchaseSettlementErrorDetail {
        FAILED,
        NETWORK_CONNECTION,
        GGEE_WEB_API_HTTP_ERROR,
        GGEE_WEB_API_JSON_ERROR,
        GGEE_WEB_API_OTHER_ERROR,
        UNKNOWN_ERROR,
    }

    /**
     * 決済処理のエラー詳細をコードに変換する。
     * @param errorDetail
     * @return
     */
    public static int settlementDetailToCode(PurchaseSettlementErrorDetail errorDetail) {

        // HTTP and JSON details return bare prefixes (0x7fd10000, 0x7fd20000) with detail 0;
        // wrapSettlementErrorCode and settlementJsonErrorToCode produce the same prefixes with a
        // detail filled in. UNKNOWN_ERROR and any other value give 0x7fd00001.
        int errorCode = 0x7fd00001;

        switch(errorDetail) {
        case GGEE_WEB_API_HTTP_ERROR:
            errorCode = 0x7fd10000;
            break;

        case GGEE_WEB_API_JSON_ERROR:
            errorCode = 0x7fd20000;
            break;

        case GGEE_WEB_API_OTHER_ERROR:
            errorCode = 0x7fd00004;
            break;

        case FAILED:
            errorCode = 0x7fd00002;
            break;

        case NETWORK_CONNECTION:
            errorCode = 0x7fd00003;
            break;

        default:
            errorCode = 0x7fd00001;
            break;
        }

        return errorCode;
    }

    /**
     * エラーコードに決済処理のHTTPエラー種別を付加する。
     * @param errorCode エラーコード
     * @return
     */
    public static int wrapSettlementErrorCode(int errorCode) {
        // Same layout as wrapInternalErrorCode in the settlement family: 500 (0x1f4) becomes
        // 0x7fd101f4.
        return 0x7fd10000 | errorCode;
    }

    /**
     * 決済処理のJsonのエラーコードを変換する。
     * @param jsonError jsonのエラーコード
     * @return
     */
    public static int settlementJsonErrorToCode(String jsonError) {

        int jsonErrorCode = parseJsonError(jsonError);

        // For example "P70" gives 70 (0x46) and 0x7fd20046; an unmatched string gives 0x7fd20000.
        return 0x7fd20000 | jsonErrorCode;
    }

    /**
     * 決済処理を行なったときのレスポンスコードをエラーコードに変換する。
     * @param responseCode InAppBilling決済レスポンスコード
     * @return
     */
    public static int billingResponseToCode(int responseCode) {
        // Matches on enum ordinals, so which integer maps to which code depends on the declaration
        // order in InAppBillingResponseCode. The literal response values are tested only after
        // those five ordinals, and anything left over becomes 0x7fc00001. The initial 0 is always
        // overwritten by one of the branches.
        int errorCode = 0;

        // RESULT_SERVICE_UNAVAILABLE
        if ( InAppBillingResponseCode.RESULT_SERVICE_UNAVAILABLE.ordinal() == responseCode ) {
            errorCode = 0x7fc00002;
        }
        // RESULT_BILLING_UNAVAILABLE
        else if ( InAppBillingResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal() == responseCode ) {
            errorCode = 0x7fc00003;
        }
        // RESULT_ITEM_UNAVAILABLE
        else if ( InAppBillingResponseCode.RESULT_ITEM_UNAVAILABLE.ordinal() == responseCode ) {
            errorCode = 0x7fc00004;
        }
        // RESULT_DEVELOPER_ERROR
        else if ( InAppBillingResponseCode.RESULT_DEVELOPER_ERROR.ordinal() == responseCode ) {
            errorCode = 0x7fc00006;
        }
        // RESULT_ERROR
        else if ( InAppBillingResponseCode.RESULT_ERROR.ordinal() == responseCode ) {
            errorCode = 0x7fc00005;
        }
        else if ( 8256 == responseCode || 8224 == responseCode ) {
            errorCode = 0x7fc00007;
        }
        else if ( 8320 == responseCode ) {
            errorCode = 0x7fc00010;
        }
        else if ( 8448 == responseCode ) {
            errorCode = 0x7fc00011;
        }
        else if ( 16385 == responseCode ) {
            errorCode = 0x7fc0000e;
        } else {
          errorCode = 0x7fc00001;
        }

        return errorCode;
    }

    /**
     * エラーコードにInAppBillingのエラー種別を付加する。
     * @param errorCode エラーコード
     * @return
     */
    public static int wrapBillingErrorCode(int errorCode) {
        // Billing family counterpart of wrapInternalErrorCode: detail 5 becomes 0x7fc10005.
        return 0x7fc10000 | errorCode;
    }

    /**
     * InAppBilling処理のJsonのエラーコードを変換する。
     * @param jsonError jsonのエラーコード
     * @return
     */
    public static int billingJsonErrorToCode(String jsonError) {

        int jsonErrorCode = parseJsonError(jsonError);

        // Unknown strings yield 0x7fc20000; "P99" yields 99 (0x63) and 0x7fc20063.
        return 0x7fc20000 | jsonErrorCode;
    }

    /**
     * ChargeCoin処理内部のVerify結果をエラーコードに変換する。<br>
     * EnumをintのErrorCodeに変換する。
     * @param verifyResult ChargeCoinVeryfResultCode
     * @return
     */
    public static int verifyResultToCode(ChargeCoin.InAppBillingVerifyResultCode verifyResult) {
        // Verify results take details 0x08 to 0x0c in the billing family and every other result
        // takes 0x0d. These do not collide with billingResponseToCode's 0x01–0x07, 0x0e, 0x10 and
        // 0x11, or with verifyFailureCode's 0x0f. A null result throws NullPointerException at the
        // switch.
        int errorCode = 0;

        switch(verifyResult) {
        case JSON_EMPTY_ERROR:
            errorCode = 0x7fc00008;
            break;
        case SIGNATURE_EMPTY_ERROR:
            errorCode = 0x7fc00009;
            break;
        case NONCE_VERIFY_ERROR:
            errorCode = 0x7fc0000a;
            break;
        case SIGNATURE_VERIFY_ERROR:
            errorCode = 0x7fc0000b;
            break;
        case JSON_PARSE_ERROR:
            errorCode = 0x7fc0000c;
            break;
        default:
            errorCode = 0x7fc0000d;
            break;
        }

        return errorCode;
    }

    /**
     * ChargeCoin処理内部のVerifyの結果が失敗だったことを表すエラーコード。
     *
     */
    public static int verifyFailureCode() {
        return 0x7fc0000f;
    }


    // ----------------------------------------------------------
    // ----------------------------------------------------------
    // Amazon Purchase用エラーコード
    // ----------------------------------------------------------
    // ----------------------------------------------------------

    /**
     * Amazonから返されたレスポンスコードをエラーコードに変換する。
     * @param responseCode Amazonのレスポンスコード
     * @return
     */
    public static int amazonResponseToCode(int responseCode) {
        // Same ordinal-matching scheme as billingResponseToCode in the 0x7fa family, without the
        // literal response values; any unmatched code gives 0x7fa00001.
        int errorCode = 0;

        // RESULT_SERVICE_UNAVAILABLE
        if ( AmazonPurchaseResponseCode.RESULT_SERVICE_UNAVAILABLE.ordinal() == responseCode ) {
            errorCode = 0x7fa00002;
        }
        // RESULT_BILLING_UNAVAILABLE
        else if ( AmazonPurchaseResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal() == responseCode ) {
            errorCode = 0x7fa00003;
        }
        // RESULT_ITEM_UNAVAILABLE
        else if ( AmazonPurchaseResponseCode.RESULT_ITEM_UNAVAILABLE.ordinal() == responseCode ) {
            errorCode = 0x7fa00004;
        }
        // RESULT_DEVELOPER_ERROR
        else if ( AmazonPurchaseResponseCode.RESULT_DEVELOPER_ERROR.ordinal() == responseCode ) {
            errorCode = 0x7fa00006;
        }
        // RESULT_ERROR
        else if ( AmazonPurchaseResponseCode.RESULT_ERROR.ordinal() == responseCode ) {
            errorCode = 0x7fa00005;
        }
        // RESULT_GGEE_WEB_API_ERROR
        else if ( AmazonPurchaseResponseCode.RESULT_GGEE_WEB_API_ERROR.ordinal() == responseCode ) {
            errorCode = 0x7fa0000e;
        }
        else {
            errorCode = 0x7fa00001;
        }

        return errorCode;
    }

    /**
     * エラーコードにAmazonのエラー種別を付加する。
     * @param errorCode エラーコード
     * @return
     */
    public static int wrapAmazonErrorCode(int errorCode) {
        // Detail 3 becomes 0x7fa10003; the detail must fit in 16 bits to stay out of the family
        // bits.
        return 0x7fa10000 | errorCode;
    }

    /**
     * Amazon処理のJsonのエラーコードを変換する。
     * @param jsonError jsonのエラーコード
     * @return
     */
    public static int amazonJsonErrorToCode(String jsonError) {

        int jsonErrorCode = parseJsonError(jsonError);

        // Unknown strings map to 0x7fa20000, the same value as a JSON error with detail 0.
        return 0x7fa20000 | jsonErrorCode;
    }


    // ----------------------------------------------------------
    // ----------------------------------------------------------
    // RPK運用用エラーコード
    // ----------------------------------------------------------
    // ----------------------------------------------------------
    public enum PurchaseRpkCallingArgErrorDetail {
        ARGUMENT_ERROR,
        ARGUMENT_JSON_ERROR,
        UNKNOWN_ERROR,
    }


    public static int rpkArgErrorToCode(PurchaseRpkCallingArgErrorDetail errorDetail) {

        // ARGUMENT_ERROR and ARGUMENT_JSON_ERROR give 0x7fb00002 and 0x7fb00003, and everything
        // else gives 0x7fb00001. onPurchaseResult treats any code whose upper 16 bits equal 0x7fb0
        // as its no-membership result.
        int errorCode = 0x7fb00001;

        switch(errorDetail) {

        // 引数エラー
        case ARGUMENT_ERROR:
            errorCode = 0x7fb00002;
            break;

        // JSONのパースエラー
        case ARGUMENT_JSON_ERROR:
            errorCode = 0x7fb00003;
            break;

        default:
            errorCode = 0x7fb00001;
            break;
        }

        return errorCode;
    }


    // ----------------------------------------------------------
    // ----------------------------------------------------------
    // 共通用
    // ----------------------------------------------------------
    // ----------------------------------------------------------

    /**
     * JSONのエラーコードを数値に変換する。
     * 未知のコードの場合、0を返す。
     * @param jsonError JSONエラーを指定する。
     * @return 変換後のエラーコードを整数で返却する。
     */
    private static int parseJsonError(String jsonError) {

        // Recognises only "P63" to "P99", returned as their numeric part, and "S1", returned as
        // 257. Any other string, null included since equals is called on the literal, is logged
        // and returns 0. Callers OR the result into a JSON prefix, so 0 yields the bare prefix.
        int jsonResult = 0;

        if("P63".equals(jsonError)) {
            jsonResult = 63;

        } else if("P64".equals(jsonError)) {
            jsonResult = 64;

        } else if("P65".equals(jsonError)) {
            jsonResult = 65;

        } else if("P66".equals(jsonError)) {
            jsonResult = 66;

        } else if("P67".equals(jsonError)) {
            jsonResult = 67;

        } else if("P68".equals(jsonError)) {
            jsonResult = 68;

        } else if("P69".equals(jsonError)) {
            jsonResult = 69;

        } else if("P70".equals(jsonError)) {
            jsonResult = 70;

        } else if("P71".equals(jsonError)) {
            jsonResult = 71;

        } else if("P72".equals(jsonError)) {
            jsonResult = 72;

        } else if("P73".equals(jsonError)) {
            jsonResult = 73;

        } else if("P74".equals(jsonError)) {
            jsonResult = 74;

        } else if("P75".equals(jsonError)) {
            jsonResult = 75;

        } else if("P76".equals(jsonError)) {
            jsonResult = 76;

        } else if("P77".equals(jsonError)) {
            jsonResult = 77;

        } else if("P78".equals(jsonError)) {
            jsonResult = 78;

        } else if("P79".equals(jsonError)) {
            jsonResult = 79;

        } else if("P80".equals(jsonError)) {
            jsonResult = 80;

        } else if("P81".equals(jsonError)) {
            jsonResult = 81;

        } else if("P82".equals(jsonError)) {
            jsonResult = 82;

        } else if("P83".equals(jsonError)) {
            jsonResult = 83;

        } else if("P84".equals(jsonError)) {
            jsonResult = 84;

        } else if("P85".equals(jsonError)) {
            jsonResult = 85;

        } else if("P86".equals(jsonError)) {
            jsonResult = 86;

        } else if("P87".equals(jsonError)) {
            jsonResult = 87;

        } else if("P88".equals(jsonError)) {
            jsonResult = 88;

        } else if("P89".equals(jsonError)) {
            jsonResult = 89;

        } else if("P90".equals(jsonError)) {
            jsonResult = 90;

        } else if("P91".equals(jsonError)) {
            jsonResult = 91;

        } else if("P92".equals(jsonError)) {
            jsonResult = 92;

        } else if("P93".equals(jsonError)) {
            jsonResult = 93;

        } else if("P94".equals(jsonError)) {
            jsonResult = 94;

        } else if("P95".equals(jsonError)) {
            jsonResult = 95;

        } else if("P96".equals(jsonError)) {
            jsonResult = 96;

        } else if("P97".equals(jsonError)) {
            jsonResult = 97;

        } else if("P98".equals(jsonError)) {
            jsonResult = 98;

        } else if("P99".equals(jsonError)) {
            jsonResult = 99;

        } else if("S1".equals(jsonError)) {
            jsonResult = 257;

        } else {
            Logger.debug("UNKNOWN jsonError="+jsonError);
        }

        return jsonResult;
    }


    /**
     * 最後に実施した処理でエラーがあった場合のエラーコードをクリアする。
     */
    public static void resetLastErrorCode() {
        // Only the local copy is cleared; PurchaseMain.purchaseErrorCode keeps its value until
        // PurchaseMain resets its own state.
        lastErrorCode = -1;
        return;
    }


}
