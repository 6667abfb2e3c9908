/*
 * A purchase screen for Amazon in-app coins. On creation it validates the launch extras, builds an
 * AmazonInAppControl and fetches a payment id from the web API in a background task. On success
 * the task posts message 1 to messageHandler, which starts the purchase; the control is handed
 * that same handler, and later messages (8256, 8196, 16385) decide how the activity finishes. Each
 * failure path records a code in PurchaseErrorCode before it finishes or shows a dialog. The
 * static retryPending flag and retryPendingPurchase let code outside this activity resubmit a
 * purchase held by AmazonPurchaseObserver.
 */
package com.norratro.purchase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.norratro.GgeeSdk;
import com.norratro.purchase.amazon.AmazonInAppControl;
import com.norratro.purchase.amazon.AmazonPurchaseObserver;
import com.norratro.purchase.amazon.AmazonPurchaseResponseCode;
import com.norratro.utils.android.AsyncTaskBase;
import com.norratro.utils.android.Logger;
import com.norratro.webapi.PaymentIdResponse;
import com.norratro.webapi.WebApiImpl;

import org.json.JSONException;

public class AmazonPurchaseActivity extends PurchaseActivityBase {

    /**
     * The launching intent, stored only after all required extras validate, and then handed to
     * AmazonInAppControl.
     */
    private Intent intent;
    private int coinId;
    /**
     * The item code sent to the web API to obtain the payment id.
     */
    private String itemCode;
    private String settlementType;

    /**
     * Created in onCreate only when the extras are valid, and null otherwise.
     */
    private AmazonInAppControl amazonPurchase;

    // When set, retryPendingPurchase resubmits the pending Amazon purchase
    public static boolean retryPending = false;

    @Override
    public String getScreenPath() {
        return "purchase/amazon";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("onCreate()");

        super.onCreate(savedInstanceState);
        // The theme is applied after super.onCreate but before setContentView, so the layout
        // inflates in the dialog style while the item list screen is active.
        if(ItemListActivity.isActive) {
        	setTheme(GgeeSdk.getInstance().getResourceId("R.style.ggee_DialogStyleNoTranslucent"));
        }

        setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));

        if(!readIntentExtras(getIntent())) {
            // required extras are missing, abort
            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.internalDetailToCode(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
            finishWithResult(311);
        } else {
            // Created before the task starts, so sendPurchaseRequest, which runs only after the
            // task succeeds, has a control to use.
            amazonPurchase = new AmazonInAppControl(this, intent);

            // fetch payment_id
            new GetPaymentIdTask().executeTask(new Void[0]);
        }
    }

    @Override
    public void onResume() {
        Logger.debug("onResume()");
        super.onResume();
    }

    @Override
    public void onRestart() {
        Logger.debug("onRestart()");
        super.onRestart();
        // Any return to this activity after it was stopped counts as a failed purchase: the
        // RESULT_ERROR code is recorded and the activity finishes with 304, the same result as an
        // Amazon RESULT_ERROR response.
        PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.amazonResponseToCode(AmazonPurchaseResponseCode.RESULT_ERROR.ordinal()));
        finishWithResult(304);
    }

    @Override
    public void onDestroy() {
        Logger.debug("onDestroy()");
        super.onDestroy();
    }

    /**
     * Because Back is swallowed too, the activity can close only through its own finish paths.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // All key events are swallowed while the purchase is in progress
        return true;
    }

    @Override
    public void finishWithResult(int result) {
        super.finishWithResult(result);
    }

    @Override
    public void finishWithResultIntent(int result, Intent data) {
        super.finishWithResultIntent(result, data);
    }

    /**
     * Checks the extras in a fixed order and stops at the first one that fails: coinId must not be
     * -1 (the default when the extra is absent), and itemCode, settlementType and appId must be
     * non-empty. Each field is assigned as its check passes, so a failure can leave earlier fields
     * set, for example coinId 5 with no itemCode returns false with coinId already 5. this.intent
     * is set only when every check passes.
     */
    private boolean readIntentExtras(Intent call) {

        boolean ret = false;

        int incomingId = call.getIntExtra("coinId", -1);
        if (-1 != incomingId) {
            coinId = incomingId;
            String incomingItemCode = call.getStringExtra("itemCode");
            if (null != incomingItemCode && 0 != incomingItemCode.length()) {
                itemCode = incomingItemCode;
                String incomingSettlementType = call.getStringExtra("settlementType");
                if (null != incomingSettlementType && 0 != incomingSettlementType.length()) {
                    settlementType = incomingSettlementType;
                    // appId is stored as the base class's mail subject and then read back for the
                    // check.
                    setMailSubject(call.getStringExtra("appId"));
                    if (null != getMailSubject() && 0 != getMailSubject().length()) {
                        this.intent = call;
                        ret =true;
                    }
                    else {
                        Logger.error("Extracted app id is empty.");
                    }
                }
            }
        }
        return ret;
    }

    private class GetPaymentIdTask extends AsyncTaskBase {

        @Override
        protected Object doInBackground(Object[] params) {
            // These overrides only forward to the typed methods below, casting the untyped params
            // and result.
            return fetchPaymentId((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPaymentIdResult((WebApiImpl.JsonResponse) result);
        }

        protected WebApiImpl.JsonResponse fetchPaymentId(Void... param) {

            startMainFlow();

            WebApiImpl.JsonResponse jsonResponse =
                    WebApiImpl.getItemPaymentId(getApplicationContext(), PurchaseActivityBase.getAccessToken(), itemCode);
            // The payment id is stored only on RESULT_OK; the response is returned in every case
            // so that onPaymentIdResult can branch on it.
            if(WebApiImpl.WebApiImplResultCode.RESULT_OK == jsonResponse.getResultCode()) {
                String paymentId = ((PaymentIdResponse)jsonResponse.getJsonData()).getPaymentId();
                setPaymentId(paymentId);
            }
            return jsonResponse;
        }

        protected void onPaymentIdResult(WebApiImpl.JsonResponse result) {

            // If the activity is already finishing, for example after onRestart, the result is
            // dropped and no purchase starts.
            if(AmazonPurchaseActivity.this.isFinishing()){
                Logger.debug("AmazonPurchaseActivity:isFinishing()==true");
            }else{

                Logger.debug("GetPaymentIdTask: result.getResultCode()=" + result.getResultCode());

                switch (result.getResultCode()) {
                // Starting the purchase through the handler routes it through the same exception
                // catch as the other messages.
                case RESULT_OK:
                    // 1: start the purchase
                    messageHandler.sendMessage(
                            messageHandler.obtainMessage(1,
                                                         null));
                    break;
                case JSON_RESULT_ERROR:
                    // If the JSON error code can't be read, the generic web API error is recorded
                    // instead; either way dialog 1205 is shown and the activity does not finish
                    // here.
                    try {
                        PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.amazonJsonErrorToCode(result.getJsonData().getCode()));
                    } catch(JSONException e) {
                        PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.amazonResponseToCode(AmazonPurchaseResponseCode.RESULT_GGEE_WEB_API_ERROR.ordinal()));
                    }
                    showDialog(1205);
                    break;
                case HTTP_CLIENT_ERROR:
                case HTTP_SERVER_ERROR:
                case HTTP_OTHER_RESPONSE_CODE:
                    // The raw HTTP status is wrapped into the error code; for example, a 500
                    // response passes 500 to wrapAmazonErrorCode.
                    PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.wrapAmazonErrorCode(result.getHttpResponseCode()));
                    showDialog(1000);
                    break;
                default:
                    // "RESULT_INTERNAL_ERROR" and others
                    PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.amazonResponseToCode(AmazonPurchaseResponseCode.RESULT_GGEE_WEB_API_ERROR.ordinal()));
                    // 310 matches the fallback that the handler's 16385 branch uses.
                    finishWithResult(310);
                    break;
                }
            }
        }
    }

    /**
     * Needs the payment id set by the task and the control built in onCreate; the control is given
     * messageHandler to report back through.
     */
    private void sendPurchaseRequest() {
        amazonPurchase.startPurchase(getApplicationContext(),
                                     messageHandler,
                                     getPaymentId());
    }

    /**
     * Created while the activity is constructed, so it is bound to the looper of that thread. In
     * the shown code, 1 starts the purchase, 8256 carries an Amazon response in arg1, 8196 is
     * success with coinBalance in its data, and 16385 carries a web API code in arg1 with the HTTP
     * status in arg2; any other code is ignored.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {

            try{

                Logger.debug("AmazonInAppControl result code:" + message.what);

                switch (message.what) {
                case 1:
                    // purchase can start
                    sendPurchaseRequest();
                    break;
                case 8256:
                    // response from Amazon
                    AmazonPurchaseResponseCode amazonResponseCode =
                        AmazonPurchaseResponseCode.fromInt(message.arg1);

                    // The code is recorded for every Amazon response, including those the inner
                    // switch doesn't finish on.
                    PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.amazonResponseToCode(amazonResponseCode.ordinal()));
                    switch(amazonResponseCode) {
                    case RESULT_SERVICE_UNAVAILABLE:
                        finishWithResult(301);
                        break;
                    case RESULT_ITEM_UNAVAILABLE:
                        finishWithResult(303);
                        break;
                    case RESULT_ERROR:
                        finishWithResult(304);
                        break;
                    // Other responses keep their recorded code but leave the activity running.
                    default:
                        break;
                    }
                    break;
                case 8196:
                    Logger.debug("MSG_BILLING_SUCCEED");
                    Bundle bundle = message.getData();
                    String coinBalance = bundle.getString("coinBalance");
                    Intent result = new Intent();
                    result.putExtra("coinBalance", coinBalance);
                    // The balance goes back as a string extra together with the payment id.
                    finishWithPayment(result,getPaymentId());
                    break;
                case 16385:
                    // response from the web API
                    WebApiImpl.WebApiImplResultCode wbResultCode = WebApiImpl.WebApiImplResultCode.fromCode(message.arg1);

                    Logger.debug("WebApiImplResultCode=" + wbResultCode);

                    switch (wbResultCode) {
                    case HTTP_CLIENT_ERROR:
                    case HTTP_SERVER_ERROR:
                    case HTTP_OTHER_RESPONSE_CODE:
                        // Here arg2 carries the HTTP status, which is wrapped into the error code.
                        PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.wrapAmazonErrorCode(message.arg2));
                        finishWithResult(308);
                        break;
                    case JSON_RESULT_ERROR:
                        // The JSON error code is read from the message's bundle string, not from
                        // arg1 or arg2.
                        PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.amazonJsonErrorToCode(message.getData().getString("ggeeWebApiJsonError")));
                        finishWithResult(309);
                        break;
                    default:
                        // "RESULT_INTERNAL_ERROR" and others
                        PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.amazonResponseToCode(AmazonPurchaseResponseCode.RESULT_GGEE_WEB_API_ERROR.ordinal()));
                        finishWithResult(310);
                        break;
                    }
                    break;
                default:
                    break;
                }
            }catch(Exception e){
                Logger.error("handleMessage error:" +e.toString());
                // Any exception here, such as a null control, ends the purchase with 311 and the
                // EXTRA_INVALD detail, the same as invalid launch extras.
                PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.internalDetailToCode(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
                finishWithResult(311);
            }
        }
    };

    public static void retryPendingPurchase(Context context) {
        // Needs no activity: it runs only when retryPending is set and the observer holds a
        // pending purchase, then builds a control from the context alone and passes it that
        // purchase with false.
        if(retryPending && AmazonPurchaseObserver.pendingPurchase != null) {
            AmazonInAppControl amazonPurchase = new AmazonInAppControl(context);
            amazonPurchase.runChargeCoin(AmazonPurchaseObserver.pendingPurchase, false);
        }
    }
}
