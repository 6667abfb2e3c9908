/*
 * Shows a list of purchasable coin items with the user's coin balance. onCreate reads the launch
 * intent and then loads data in one of two ways: it fetches the list and the balance from the web
 * API in one call, or it parses a list passed in the intent as JSON and fetches only the balance.
 * Both background tasks fill the shared itemList and coinBalance fields. On success they call
 * initViews, which replaces the waiting layout and wires the listeners; on failure they record a
 * PurchaseErrorCode and show a dialog. Tapping an item opens ItemInfoActivity for a result, and
 * that result decides whether this screen finishes, shows an error or fades back in.
 */
package com.norratro.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.AsyncTaskBase;
import com.norratro.utils.android.Logger;
import com.norratro.webapi.CoinBalanceResponse;
import com.norratro.webapi.CoinProduct;
import com.norratro.webapi.ItemListResponse;
import com.norratro.webapi.ItemListWithoutBalanceResponse;
import com.norratro.webapi.JsonResponse;
import com.norratro.webapi.WebApiImpl;

import java.util.ArrayList;

import org.json.JSONException;

public class ItemListActivity extends PurchaseActivityBase implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Set to true at the start of onCreate, before super, and to false after super.onDestroy, so
     * it is true while an instance is between those two points.
     */
    static boolean isActive = false;
    private String coinBalance;
    private ArrayList<CoinProduct> itemList;
    private Button cancelButton;
    private TextView termsView;
    /**
     * Created with the activity on the main thread, so runnables posted to it in onClick and
     * onItemClick run on the UI thread and may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Loads the item list and the coin balance together from one web API call authorised by the
     * stored access token.
     */
    private class GetItemListTask extends AsyncTaskBase {

        @Override
        protected Object doInBackground(Object[] params) {
            // parseIntent starts this task with an empty Void array, so no parameter is used.
            return fetchItemList((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((WebApiImpl.JsonResponse) result);
        }

        protected WebApiImpl.JsonResponse fetchItemList(Void... params) {
            return WebApiImpl.getItemList(ItemListActivity.this.getApplicationContext(), PurchaseActivityBase.getAccessToken());
        }

        protected void handleResult(WebApiImpl.JsonResponse result) {

            // A result can arrive after the user has left the screen, so it is dropped rather than
            // applied to views of a finished activity.
            if (isActivityFinished()) {
                return;
            }

            // 通信が失敗した場合
            if (result == null) {
                // A null result sets no error code and shows no dialog, so the waiting layout
                // stays on screen.
                return;
            }

            Logger.debug("GetItemListTask: result=" + result.getResultCode());

            // The cast is done before the switch, so the JSON_RESULT_ERROR case can read the
            // server's error code from the same object.
            ItemListResponse itemListResponse = (ItemListResponse) result.getJsonData();
            switch (result.getResultCode()) {
                case RESULT_OK:
                    itemList = itemListResponse.getItems();
                    coinBalance = itemListResponse.getCoinBalance();

                    // Any missing or empty part counts as a JSON error; for example, a balance of
                    // "" with three items still ends in dialog 1205 instead of the list.
                    if (itemList == null || itemList.isEmpty() || coinBalance == null || coinBalance.length() == 0) {
                        Logger.debug("GetItemListTask: Some JSON elements are empty. ");
                        PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
                                .webApiResultToCode(WebApiImpl.WebApiImplResultCode.JSON_ERROR_OTHERS));
                        showDialog(1205);
                        break;
                    }

                    initViews();
                    break;

                case HTTP_CLIENT_ERROR:
                case HTTP_SERVER_ERROR:
                case HTTP_OTHER_RESPONSE_CODE:
                    // The raw HTTP status, for example 503, is wrapped into the error code before
                    // dialog 1000 is shown.
                    PurchaseErrorCode
                            .setLastErrorCode(PurchaseErrorCode.wrapInternalErrorCode(result.getHttpResponseCode()));
                    showDialog(1000);
                    break;

                case JSON_RESULT_ERROR:
                    try {
                        // If the error code itself cannot be read, the generic JSON error is
                        // stored instead, so an error code is always set before dialog 1205.
                        PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.jsonErrorToCode(itemListResponse.getCode()));
                    } catch (JSONException e) {
                        PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
                                .webApiResultToCode(WebApiImpl.WebApiImplResultCode.JSON_ERROR_OTHERS));
                    }
                    showDialog(1205);
                    break;
                default:
                    showApiError(result.getResultCode());
            }
        }

    }

    /**
     * Used when the caller passes the item list as JSON: the list is parsed locally and only the
     * coin balance is fetched over the network.
     */
    private class GetItemListLocalTask extends AsyncTaskBase {

        JsonResponse listResponse;
        /**
         * Set in the background thread and read in handleLocalResult, where it tells a local parse
         * failure apart from a null balance response, since both leave the response null.
         */
        boolean failed = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchItemListLocal((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleLocalResult((WebApiImpl.JsonResponse) result);
        }

        protected WebApiImpl.JsonResponse fetchItemListLocal(String... param) {
            String json = param[0];
            WebApiImpl.JsonResponse response = null;

            try {
                // Kept in a field because handleLocalResult reads its error code in the
                // JSON_RESULT_ERROR case.
                listResponse = new ItemListWithoutBalanceResponse(json);
                listResponse.parse();
                // itemList is written here, off the UI thread, and read later by initViews after
                // onPostExecute.
                itemList = ((ItemListWithoutBalanceResponse) listResponse).getItems();

                if (itemList == null || itemList.isEmpty()) {
                    failed = true;
                }

            } catch (JSONException e) {
                failed = true;
            }

            // When parsing failed, the balance request is skipped and null is returned.
            if (!failed) {
                // ユーザーのコイン残高を取得する。
                response = WebApiImpl.getUserCoinBalance(ItemListActivity.this.getApplicationContext(),
                        PurchaseActivityBase.getAccessToken());
            }
            return response;
        }

        protected void handleLocalResult(WebApiImpl.JsonResponse response) {

            if (isActivityFinished()) {
                return;
            }

            // 通信が失敗した場合
            if (response == null && !failed) {
                // Null with failed false means the balance request returned nothing; like the
                // network task, it returns silently.
                return;
            }

            // 失敗した場合
            if (failed) {
                // A bad or empty list came from the caller's intent, so it is reported as an
                // argument JSON error, not a web API error.
                PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
                        .rpkArgErrorToCode(PurchaseErrorCode.PurchaseRpkCallingArgErrorDetail.ARGUMENT_JSON_ERROR));
                showDialog(1205);
            }
            // 成功した場合
            else {
                Logger.debug("GetItemListLocalTask: result=" + response.getResultCode());

                switch (response.getResultCode()) {
                    case RESULT_OK:
                        // Only the balance is taken from this response; itemList was already set
                        // by the local parse.
                        coinBalance = ((CoinBalanceResponse) response.getJsonData()).getCoinBalance();
                        if (coinBalance == null || coinBalance.length() == 0) {
                            Logger.debug("GetItemListLocalTask:The coin balance of JSON elements is empty.");
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
                                    .webApiResultToCode(WebApiImpl.WebApiImplResultCode.JSON_ERROR_OTHERS));
                            showDialog(1205);
                            break;
                        }

                        initViews();
                        break;

                    case HTTP_CLIENT_ERROR:
                    case HTTP_SERVER_ERROR:
                    case HTTP_OTHER_RESPONSE_CODE:
                        PurchaseErrorCode
                                .setLastErrorCode(PurchaseErrorCode.wrapInternalErrorCode(response.getHttpResponseCode()));
                        showDialog(1000);
                        break;

                    case JSON_RESULT_ERROR:
                        try {
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.jsonErrorToCode(listResponse.getCode()));
                        } catch (JSONException e) {
                            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
                                    .webApiResultToCode(WebApiImpl.WebApiImplResultCode.JSON_ERROR_OTHERS));
                        }
                        showDialog(1205);
                        break;
                    default:
                        showApiError(response.getResultCode());
                        break;
                }
            }
        }

    }

    @Override
    public String getScreenPath() {
        return "purchase/itemlist";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already true while the base class initialises.
        isActive = true;
        super.onCreate(savedInstanceState);


        // Resources are looked up by name through GgeeSdk; this waiting layout stays until a task
        // succeeds and calls initViews.
        int layoutId = GgeeSdk.getInstance().getResourceId(
                "R.layout.ggee_purchase_wait");

        setContentView(layoutId);

        /*
         * アクティビティが起動したら前のリザルトコードを削除する.
         */
        PurchaseErrorCode.resetLastErrorCode();

        Intent intent = getIntent();

        // parseIntent both validates the extras and starts a loading task; when it fails, an
        // argument error is recorded and the screen closes without loading.
        if (!parseIntent(intent)) {
            PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
                    .rpkArgErrorToCode(PurchaseErrorCode.PurchaseRpkCallingArgErrorDetail.ARGUMENT_ERROR));
            finish();
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug("onDestroy()");
        super.onDestroy();
        isActive = false;
    }



    @Override
    public void onClick(View view) {
        // Disabling the clickable views first keeps a quick second tap from opening the terms
        // twice or acting on a closing screen.
        setClickableEnabled(false);
        if (view == cancelButton) {
            finish();
        } else if (view == termsView) {
            fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
            openTermsActivity();
        }
        // The thread only posts to the UI handler, which re-enables the views 1500 ms later,
        // whichever view was tapped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setClickableEnabled(true);
                    }
                }, 1500);
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View item, int position, long viewId) {
        final ListView listView = (ListView) adapter;
        setClickableEnabled(false);
        // setClickableEnabled covers only the cancel button and the terms view, so the list is
        // disabled separately to block a second item tap.
        listView.setEnabled(false);
        CoinProduct product = (CoinProduct) listView.getItemAtPosition(position);
        startItemInfo(product.getItemCode());
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setClickableEnabled(true);
                        listView.setEnabled(true);
                    }
                }, 1500);
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // requestCode is not checked. RESULT_OK and RESULT_FIRST_USER close this screen,
        // RESULT_FIRST_USER + 1 shows dialog 1205, and any other code, for example
        // RESULT_CANCELED, fades the root view back in after it was faded out before the launch.
        switch (resultCode) {
            case RESULT_OK:
                finish();
                break;
            case RESULT_FIRST_USER:
                finish();
                break;
            case RESULT_FIRST_USER + 1:
                showDialog(1205);
                break;
            default:
                int layoutId = GgeeSdk.getInstance().getResourceId("R.id.ggee_all");
                fadeIn(findViewById(layoutId));
                break;
        }
    }

    /**
     * Needs itemList to be non-null, which both tasks check before calling this; the layout is
     * chosen from the orientation flag read in parseIntent.
     */
    protected void initViews() {
        if (isOrientationPortrait()) {
            setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_list"));
        } else {
            setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_list_land"));
        }

        // Image paths are built in the same order as itemList, so the adapter can pair each item
        // with its image by index.
        ArrayList<String> imageList = new ArrayList<String>();
        for (CoinProduct product : itemList) {
            imageList.add(resolveImagePath(product.getItemCode()));
        }

        int listId = GgeeSdk.getInstance().getResourceId("R.id.ggee_list_view");
        ListView listView = ((ListView) findViewById(listId));
        PurchaseItemAdapter adapter = new PurchaseItemAdapter(this, itemList, imageList);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        TextView balanceView = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_balance"));
        // The balance string is inserted into the localised format as it was received, without
        // parsing it as a number.
        balanceView.setText(String.format(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_balance")),
                coinBalance));

        // cancelButton and termsView stay null until this runs, which is why setClickableEnabled
        // checks them for null.
        cancelButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_cancel_button"));
        cancelButton.setOnClickListener(this);

        termsView = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_terms"));
        termsView.setOnClickListener(this);
    }

    private void setClickableEnabled(boolean enabled) {
        Logger.debug("clickableViewsSetEnabled() enabled:" + enabled);
        if (cancelButton != null) {
            cancelButton.setEnabled(enabled);
        }
        if (termsView != null) {
            termsView.setEnabled(enabled);
        }
    }

    // Opens the detail screen of the selected item.
    private void startItemInfo(String itemCode) {
        fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));

        // The value stored as the mail subject is sent back under the same "appId" key it was read
        // from in parseIntent.
        Intent intent = new Intent(getApplicationContext(), ItemInfoActivity.class);
        intent.putExtra("itemCode", itemCode);
        intent.putExtra("appId", getMailSubject());
        startActivityForResult(intent, 0);
    }

    /**
     * Stores the extras on the base class, then requires a non-empty access token, icon directory
     * and appId and a serviceId other than -1; for example, a missing serviceId extra defaults to
     * -1 and fails the check.
     */
    private boolean parseIntent(Intent intent) {
        if (intent == null) {
            Logger.warn("getIntent() is null");
            return false;
        }
        setAccessToken(intent.getStringExtra("accessToken"));
        setImageBasePath(intent.getStringExtra("iconDir"));
        setServiceId(intent.getIntExtra("serviceId", -1));
        setMailSubject(intent.getStringExtra("appId"));

        if (getAccessToken() == null || getAccessToken().length() == 0 || getImageBasePath() == null
                || getImageBasePath().length() == 0 || -1 == getServiceId() || getMailSubject() == null
                || getMailSubject().length() == 0) {
            Logger.warn("Some extracted data is empty.");
            return false;
        }
        // When the extra is absent, portrait is assumed.
        setOrientationPortrait(intent.getBooleanExtra("isOrientationPortrait", true));

        // The presence of the key picks the local path; a key with an empty value is rejected and
        // does not fall back to the network fetch.
        if (!intent.hasExtra("itemListJson")) {
            new GetItemListTask().executeTask(new Void[0]);
        } else {
            String json = intent.getStringExtra("itemListJson");
            if (json == null || json.length() == 0) {
                Logger.warn("Extracted itemListJson is empty.");
                return false;
            }
            new GetItemListLocalTask().executeTask(new String[]{json});
        }
        return true;
    }

}
