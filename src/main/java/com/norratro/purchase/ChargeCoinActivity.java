/*
 * Lets the user pick a settlement type and a coin set for an item, hands the purchase to one of
 * three purchase activities, and passes their outcome back to its caller. onCreate checks the
 * launch extras and starts PurchaseOptionsTask. On a background thread that task fills chargeItems
 * with the settlement types and purchaseOptions with one coin-set list per type at the same index.
 * When the task ends, handleResult either shows an error dialog or calls initViews, which
 * preselects the first type and its first coin set. Dialogs 0 and 1 change that choice through
 * settlementType, selectedItemIndex and coinId, which the buy button reads when it starts the next
 * activity. onActivityResult finishes with the balance on success, or shows the screen again with
 * an error dialog.
 */
package com.norratro.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.AsyncTaskBase;
import com.norratro.utils.android.Logger;
import com.norratro.webapi.ChargeItem;
import com.norratro.webapi.CoinListResponse;
import com.norratro.webapi.OptionListResponse;
import com.norratro.webapi.PurchaseOption;
import com.norratro.webapi.WebApiImpl;
import com.norratro.webapi.WebApiImpl.JsonResponse;
import com.norratro.webapi.WebApiImpl.WebApiImplResultCode;

import java.util.ArrayList;

import org.json.JSONException;

public class ChargeCoinActivity extends PurchaseActivityBase implements View.OnClickListener {
    /**
     * Settlement types from the server, trimmed by fetchPurchaseOptions to those that returned a
     * coin list, so index i here matches index i of purchaseOptions.
     */
    private ArrayList<ChargeItem> chargeItems;
    /**
     * One coin-set list per entry of chargeItems, in the same order; written on the task's
     * background thread and read on the UI thread after onPostExecute.
     */
    private ArrayList<ArrayList<PurchaseOption>> purchaseOptions;
    /**
     * Index of the chosen settlement type into both chargeItems and purchaseOptions;
     * setupCoinQuantityButton reads it, so it must be set before that call.
     */
    private int selectedItemIndex;
    private ArrayAdapter<String> chargeItemAdapter;
    private ArrayAdapter<String> coinQuantityAdapter;
    private Button chargeItemButton;
    private Button coinQuantityButton;
    private Button returnButton;
    private Button buyButton;
    private String itemCode;
    private String itemName;
    /**
     * Settlement type of the chosen entry; onClick compares it with "8" and "D" to pick the
     * purchase activity, and it is passed on as an extra and returned on success.
     */
    private String settlementType;
    /**
     * Coin-set ID of the chosen coin set, reset to the first set's ID whenever the settlement type
     * changes.
     */
    private int coinId;
    private TextView termsView;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it run
     * there even when they are posted from another thread.
     */
    private Handler handler = new Handler();

    @Override
    public String getScreenPath() {
        return "purchase/chargecoin";
    }

    /**
     * Shows the wait layout while the options load, and initViews later replaces it. If an extra
     * is missing or empty, the last error code is set and the activity finishes with result 2
     * without contacting the server.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ItemListActivity.isActive) {
            setTheme(GgeeSdk.getInstance().getResourceId("R.style.ggee_DialogStyleNoTranslucent"));
        }
        setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));
        if (!readIntentExtras(getIntent())) {
            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.internalDetailToCode(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
            finishWithResult(2);
        } else {
            new PurchaseOptionsTask().executeTask(new Void[0]);
        }
    }

    /**
     * Every click first disables all clickable views so a quick second tap cannot start two
     * actions, and re-enables them 1500 ms later whichever branch ran.
     */
    @Override
    public void onClick(final View v) {
        setClickableViewsEnabled(false);
        if (returnButton == v) {
            finish();
        } else if (buyButton == v) {
            // Settlement type "8" goes to in-app billing, "D" goes to the Amazon activity, and any
            // other value, null included, goes to the web purchase page.
            if ("8".equals(settlementType)) {
                startInAppBillingActivity();
            } else if ("D".equals(settlementType)) {
                startAmazonPurchaseActivity();
            } else {
                startWebPurchaseActivity();
            }
        } else if (termsView == v) {
            fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
            openTermsActivity();
        } else if (chargeItemButton == v) {
            showDialog(0);
        } else if (coinQuantityButton == v) {
            showDialog(1);
        }
        // The helper thread only posts to handler, so the re-enable runs on the UI thread 1500 ms
        // later while the thread itself ends at once.
        new Thread(new Runnable() {

            @Override
            public void run() {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        setClickableViewsEnabled(true);
                    }
                }, 1500);
            }
        }).start();
    }

    /**
     * コールバック <br>
     * ・別Activityから、このActivityに処理が戻ってきたタイミングで呼び出される <br>
     * 
     * @param requestCode : このActivityが要求した際に別Activityが返すコード
     * @param resultCode : 別Activityが計算、または設定した処理結果を通知するためのコード
     * @param data : 別Activityから通知された中身
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only resultCode is examined: the three purchase activities started here all use request
        // code 0, and requestCode is not read.
        Logger.debug("onActivityResult() resultCode:" + resultCode);
        switch (resultCode) {
        case RESULT_OK:
            // On success the coin balance from the returned intent is passed up together with the
            // settlement type used, and this activity finishes with RESULT_OK.
            String coinBalance = data.getStringExtra("coinBalance");
            Intent returnData = new Intent();
            returnData.putExtra("settlementType", settlementType);
            returnData.putExtra("coinBalance", coinBalance);
            finishWithResultIntent(RESULT_OK, returnData);
            break;
        case RESULT_CANCELED:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            break;
        // Result 1 is passed straight on to the caller without a dialog.
        case 1:
            finishWithResult(1);
            break;
        // Most 100s codes share a branch with the matching 300s code; each such branch restores
        // the view with fadeIn and shows dialog 1100, 1101, 1203 or 1205, which onCreateDialog
        // takes from super.onCreateDialog.
        case 101:
        case 301:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1101);
            break;
        case 102:
        case 302:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1205);
            break;
        case 103:
        case 303:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1205);
            break;
        case 104:
        case 304:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1205);
            break;
        case 105:
        case 305:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1205);
            break;
        case 106:
        case 306:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1100);
            break;
        case 107:
        case 307:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1205);
            break;
        case 108:
        case 308:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1100);
            break;
        case 109:
        case 309:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1205);
            break;
        case 111:
        case 311:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1205);
            break;
        case 112:
        case 312:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1203);
            break;
        // 113 and 114 have no 300s counterpart, so 313 and 314 fall to the default branch.
        case 113:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1205);
            break;
        case 114:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1205);
            break;
        case 115:
        case 315:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1205);
            break;
        // The 200s codes are mapped one by one: 202 shows dialog 1101, 203 and 205 show 1105, and
        // the others show 1205.
        case 201:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1205);
            break;
        case 202:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1101);
            break;
        case 203:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1105);
            break;
        case 204:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1205);
            break;
        case 205:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1105);
            break;
        case 206:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1205);
            break;
        // Any unlisted result code restores the view and shows dialog 1205.
        default:
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
            showDialog(1205);
            break;
        }
    }

    /**
     * Returns null while the activity is finishing, so no dialog is built for a closing screen.
     * Ids 0 and 1 build the settlement-type and coin-set pickers from the current adapters, and
     * every other id gets the dialog from super.onCreateDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        if (isActivityFinished()) {
            return null;
        }
        // super is called for every id, but its dialog is returned only for ids other than 0 and
        // 1.
        final Dialog dialog = super.onCreateDialog(id);
        DialogInterface.OnClickListener listener = null;
        AlertDialog.Builder builder = null;
        switch (id) {
        case 0:
            listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int item) {
                    // item is a row of chargeItemAdapter, which was filled from chargeItems in
                    // order, so it indexes chargeItems and purchaseOptions directly.
                    settlementType = chargeItems.get(item).getSettlementType();
                    selectedItemIndex = item;
                    String text = chargeItemAdapter.getItem(item);
                    chargeItemButton.setText(text);
                    // Rebuilds the coin-set labels for the newly chosen settlement type and resets
                    // coinId to that type's first coin set. The coin-set dialog is built anew from
                    // them the next time it opens.
                    setupCoinQuantityButton();
                    // Without this, the cached picker would keep listing the previous type's coin
                    // sets while coinId already points to the new type's first set.
                    removeDialog(1);
                    dialog.dismiss();
                }
            };
            builder = new AlertDialog.Builder(this);
            // Row 0 is checked when the picker is built; after that the cached dialog keeps its
            // own check mark, because only dialog 1 is ever removed.
            builder.setSingleChoiceItems(chargeItemAdapter, 0, listener);
            builder.setOnKeyListener(backKeyListener);
            return builder.create();
        case 1:
            listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int item) {
                    // selectedItemIndex picks the current type's coin-set list and item picks the
                    // row; for example, type index 1 and row 2 read purchaseOptions.get(1).get(2).
                    coinId = purchaseOptions.get(selectedItemIndex).get(item).getCoinId();
                    String text = purchaseOptions.get(selectedItemIndex).get(item).getLabel();
                    coinQuantityButton.setText(text);
                    dialog.dismiss();
                }
            };
            builder = new AlertDialog.Builder(this);
            // Row 0 is checked on creation, matching the coinId that setupCoinQuantityButton
            // preset.
            builder.setSingleChoiceItems(coinQuantityAdapter, 0, listener);
            builder.setOnKeyListener(backKeyListener);
            return builder.create();
        }
        return dialog;
    }

    /**
     * Runs only after the options load succeeds with non-empty lists, since both setup methods
     * read index 0. The charge-item setup must run before the coin-set setup, because the latter
     * reads the selectedItemIndex that the former sets.
     */
    protected void initViews() {
        if (isOrientationPortrait()) {
            setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_purchase_options"));
        } else {
            setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_purchase_options_land"));
        }

        setupChargeItemButton();
        setupCoinQuantityButton();
        TextView message04TextView = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_charge_message_04"));
        // The item name from the launch extras is formatted into the message string.
        message04TextView.setText(String.format(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_charge_message_04")), itemName));

        // ボタン、ビューを設定
        returnButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_return"));
        returnButton.setOnClickListener(this);
        buyButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_buy"));
        buyButton.setOnClickListener(this);
        termsView = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_terms"));
        termsView.setOnClickListener(this);
    }

    /**
     * Each view is null-checked because the views are only looked up in initViews; before that, a
     * call just logs and changes nothing.
     */
    private void setClickableViewsEnabled(boolean enabled) {
        Logger.debug("clickableViewsSetEnabled() enabled:" + enabled);
        if (chargeItemButton != null) {
            chargeItemButton.setEnabled(enabled);
        }
        if (coinQuantityButton != null) {
            coinQuantityButton.setEnabled(enabled);
        }
        if (returnButton != null) {
            returnButton.setEnabled(enabled);
        }
        if (buyButton != null) {
            buyButton.setEnabled(enabled);
        }
        if (termsView != null) {
            termsView.setEnabled(enabled);
        }
    }

    /**
     * Fills the adapter from chargeItems in order and preselects entry 0, so chargeItems must be
     * non-empty; handleResult checks that before it calls initViews.
     */
    private void setupChargeItemButton() {
        chargeItemAdapter = new ArrayAdapter<String>(this, GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_charge_list_item"));
        for (ChargeItem item : chargeItems) {
            chargeItemAdapter.add(item.getName());
        }

        chargeItemButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_purchase_options"));
        String text = chargeItemAdapter.getItem(0);
        chargeItemButton.setText(text);
        chargeItemButton.setOnClickListener(this);
        settlementType = chargeItems.get(0).getSettlementType();
        selectedItemIndex = 0;
    }

    /**
     * Rebuilds the adapter from purchaseOptions.get(selectedItemIndex) and preselects that list's
     * first coin set, setting coinId to match.
     */
    private void setupCoinQuantityButton() {
        coinQuantityAdapter = new ArrayAdapter<String>(this, GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_charge_list_item"));
        for (PurchaseOption option : purchaseOptions.get(selectedItemIndex)) {
            coinQuantityAdapter.add(option.getLabel());
        }
        coinQuantityButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_coin_quantity"));
        // The selected settlement type has at least one coin set: fetchPurchaseOptions drops the
        // types without any.
        String text = purchaseOptions.get(selectedItemIndex).get(0).getLabel();
        coinQuantityButton.setText(text);
        coinQuantityButton.setOnClickListener(this);
        coinId = purchaseOptions.get(selectedItemIndex).get(0).getCoinId();
    }

    /**
     * Returns true only when itemCode, itemName and appId are all non-null and non-empty. appId is
     * stored through setMailSubject and read back with getMailSubject, and the Amazon launch
     * passes it on as appId. Only an empty appId is logged; missing item extras fail without a
     * log.
     */
    private boolean readIntentExtras(final Intent intent) {
        // Activity開始時に渡されたデータを受け取り
        boolean success = false;
        itemCode = intent.getStringExtra("itemCode");
        itemName = intent.getStringExtra("itemName");
        // データが正常に保存されていることを確認して次。
        if ((itemCode != null) && (itemCode.length() != 0) && (itemName != null) && (itemName.length() != 0)) {
            setMailSubject(intent.getStringExtra("appId"));
            if ((getMailSubject() != null) && (getMailSubject().length() != 0)) {
                success = true;
            } else {
                Logger.warn("Extracted app id is empty.");
            }
        }
        return success;
    }

    /**
     * アプリ内課金のページを開く
     */
    private void startInAppBillingActivity() {
        Logger.debug("startInAppBillingActivity()");

        Intent webIntent = new Intent(getApplicationContext(), InAppBillingActivity.class);
        // InAppBillingActivityに渡すデータを生成、設定
        webIntent.putExtra("coinId", coinId); // コインセットID
        // The extra keyed accessToken is filled from getAccessToken() and serviceId from
        // getServiceId(). The receiving activity reads these keys.
        webIntent.putExtra("accessToken", getAccessToken());
        webIntent.putExtra("serviceId", getServiceId());
        webIntent.putExtra("itemCode", itemCode); // アイテムコード
        webIntent.putExtra("settlementType", settlementType); // 決済種別
        fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
        startActivityForResult(webIntent, 0);
    }

    /**
     * Amazon向け決済システムのページを開く
     */
    private void startAmazonPurchaseActivity() {
        Logger.debug("startAmazonPurchaseActivity()");

        Intent webIntent = new Intent();
        webIntent.setClassName(getApplicationContext(), "com.norratro.purchase.AmazonPurchaseActivity");
        // AmazonPurchaseActivityに渡すデータを生成、設定
        webIntent.putExtra("coinId", coinId); // コインセットID
        webIntent.putExtra("accessToken", getAccessToken());
        webIntent.putExtra("serviceId", getServiceId());
        webIntent.putExtra("appId", getMailSubject());
        webIntent.putExtra("itemCode", itemCode); // アイテムコード
        webIntent.putExtra("settlementType", settlementType); // 決済種別
        fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
        startActivityForResult(webIntent, 0);
    }

    /**
     * コインショップWebページを開く
     */
    private void startWebPurchaseActivity() {
        Logger.debug("startWebPurchaseActivity()");

        Intent webIntent = new Intent(getApplicationContext(), WebPurchaseActivity.class);
        // WebPurchaseActivityに渡すデータを生成、設定
        webIntent.putExtra("coinId", coinId); // コインセットID
        webIntent.putExtra("accessToken", getAccessToken());
        webIntent.putExtra("settlementType", settlementType); // 決済種別
        webIntent.putExtra("serviceId", getServiceId());
        webIntent.putExtra("itemCode", itemCode); // アイテムコード
        fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all"))); // アニメーション開始
        startActivityForResult(webIntent, 0);
    }

    /**
     * 購入種別一覧＆支払額の取得処理。 機能：ｗｅｂＡＰＩより、購入種別、支払額を取得し、結果を次のステップに渡す
     */
    private class PurchaseOptionsTask extends AsyncTaskBase {


        @Override
        protected Object doInBackground(final Object[] params) {
            return fetchPurchaseOptions((Void[]) params);
        }

        @Override
        protected void onPostExecute(final Object result) {
            handleResult((JsonResponse) result);
        }

        /**
         * Gets the settlement types, then one coin list per type, and stops at the first failed
         * coin request. It returns the last response made: the option list's if that failed,
         * otherwise the first failed coin list's, otherwise the last coin list's. Example: types
         * A, B and C, where B's coin list is null, leave chargeItems as [A, C] and purchaseOptions
         * as [coins of A, coins of C].
         */
        protected JsonResponse fetchPurchaseOptions(final Void... params) {
            // 決済種別の一覧を取得
            JsonResponse result = WebApiImpl.getPurchaseOptions(getApplicationContext(), getAccessToken());
            if (WebApiImplResultCode.RESULT_OK == result.getResultCode()) {
                OptionListResponse response = (OptionListResponse) result.getJsonData();
                chargeItems = response.getOptions();

                purchaseOptions = new ArrayList<ArrayList<PurchaseOption>>();
                // Iterates a copy so that chargeItems.remove inside the loop does not disturb the
                // iteration; a null list gives an empty loop and an empty purchaseOptions.
                for (ChargeItem item : chargeItems == null ? new ArrayList<ChargeItem>() : new ArrayList<ChargeItem>(chargeItems)) {
                    // 決済種別ごとのコイン一覧を取得
                    result = WebApiImpl.getCoinList(getApplicationContext(), getAccessToken(), itemCode, item.getSettlementType());
                    if (WebApiImplResultCode.RESULT_OK == result.getResultCode()) {
                        CoinListResponse coinListResponse = (CoinListResponse) result.getJsonData();
                        // A settlement type without coin sets is not offered, so every inner list
                        // has at least one entry.
                        if (coinListResponse.getCoins() == null) {
                            // Removing the type keeps chargeItems and purchaseOptions
                            // index-aligned; only a null coin list removes it, and a non-null one
                            // is added as returned.
                            chargeItems.remove(item);
                        } else {
                            purchaseOptions.add(coinListResponse.getCoins());
                        }
                    } else {
                        // After a break, result holds the failed coin response and the two lists
                        // may differ in length; handleResult then takes an error branch and never
                        // calls initViews.
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Does nothing while the activity is finishing or when no response came back. An OK code
         * still counts as a failure, recording JSON_ERROR_OTHERS and showing dialog 1205, when
         * either list is null or empty.
         */
        protected void handleResult(final JsonResponse result) {
            if (isActivityFinished() || (result == null)) {
                return;
            }
            Logger.debug("GetPurchaseOptionsTask: result=" + result);
            switch (result.getResultCode()) {
            case RESULT_OK: // 成功、オーケー
                if ((chargeItems == null) || chargeItems.isEmpty() || (purchaseOptions == null) || purchaseOptions.isEmpty()) {
                    Logger.debug("GetPurchaseOptionsTask:Some element of JSON are empty.");
                    PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.webApiResultToCode(WebApiImplResultCode.JSON_ERROR_OTHERS));
                    showDialog(1205);
                } else {
                    initViews();
                }
                break;
            case HTTP_CLIENT_ERROR: // HTTP 4xx
            case HTTP_SERVER_ERROR: // HTTP 5xx
            case HTTP_OTHER_RESPONSE_CODE: // HTTP その他ステータスコード想定外
                // The HTTP status is wrapped into the last error code before dialog 1000 opens.
                PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.wrapInternalErrorCode(result.getHttpResponseCode()));
                showDialog(1000);
                break;
            case JSON_RESULT_ERROR:
                try {
                    // The server's own error code is recorded; if it cannot be read from the JSON,
                    // JSON_ERROR_OTHERS is recorded instead.
                    PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.jsonErrorToCode(result.getJsonData().getCode()));
                } catch (JSONException e) {
                    PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.webApiResultToCode(WebApiImplResultCode.JSON_ERROR_OTHERS));
                }
                showDialog(1205);
                break;
            default:
                // All other result codes are left to showApiError.
                showApiError(result.getResultCode());
                break;
            }
        }
    }

}
