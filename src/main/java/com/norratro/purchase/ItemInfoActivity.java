/*
 * Shows one item's details and runs its purchase, driven by Intent extras and a chain of web API
 * calls. onCreate checks the extras, shows a wait layout and starts GetItemInfoTask, which loads
 * the item detail and coin balance and then draws the info screen. The buy button starts
 * PurchaseTask, which checks an optional purchase limit, starts the purchase and, when the
 * server's status allows it, fetches a payment ID, completes the purchase and refreshes the
 * balance. The outcome picks the next screen: the success view, the coin charge activity or an
 * error dialog, and results from started activities come back through onActivityResult. Fields
 * such as itemInfo and coinBalance are written by the tasks' background threads and read by the
 * view builders on the UI thread, so a screen is drawn only after a task has stored them.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.AssetResolver;
import com.norratro.utils.android.Logger;
import com.norratro.utils.android.AsyncTaskBase;
import com.norratro.utils.support.Analytics;
import com.norratro.utils.support.ByteLoader;
import com.norratro.webapi.CoinBalanceResponse;
import com.norratro.webapi.CoinStatusResponse;
import com.norratro.webapi.ItemDetailResponse;
import com.norratro.webapi.ItemDetail;
import com.norratro.webapi.ItemOrderListXmlResponse;
import com.norratro.webapi.PaymentIdResponse;
import com.norratro.webapi.PurchasedItem;
import com.norratro.webapi.WebApiImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.json.JSONException;

/**
 * アイテム情報画面<br>
 * 
 */
public class ItemInfoActivity extends PurchaseActivityBase implements View.OnClickListener {

	/**
	 * Read from the "itemCode" extra; every web API call and image path lookup here uses it, and
	 * readIntentExtras rejects a null or empty value.
	 */
	private String itemCode;
	/**
	 * Stored by GetItemInfoTask on its background thread; the view builders and checkPurchaseLimit
	 * dereference it, so they run only after that task reported success.
	 */
	private ItemDetail itemInfo;
	/**
	 * Balance text for the info and success screens; written by both tasks and by
	 * onActivityResult, and an empty value makes the success screen hide the balance line.
	 */
	private String coinBalance;
	/**
	 * Set only from a RESULT_OK activity result; showPurchaseSuccessView compares it with "8" to
	 * decide whether to reveal an extra notice view.
	 */
	private String settlementType;

	/**
	 * These view fields stay null until a screen that contains them is built, which is why
	 * setClickableViewsEnabled checks each one.
	 */
	private Button returnButton;
	private Button buyButton;
	/**
	 * Non-null once the success screen has been built; dispatchKeyEvent then treats Back as
	 * confirming the purchase.
	 */
	private Button succeededButton;
	private TextView termsView;

	/**
	 * Kept in a field so dispatchKeyEvent can ignore Back while the purchase chain is running.
	 */
	private PurchaseTask purchaseTask;

	/**
	 * Every ImageView that was given a decoded bitmap, one entry per screen build, so onDestroy
	 * can recycle all of them and not only the one on screen.
	 */
	private LinkedList<ImageView> itemImageViews = new LinkedList<ImageView>();

	/**
	 * Decided in onCreate from the calling activity; it selects which extras readIntentExtras
	 * requires and how failures and results are reported back.
	 */
	private boolean launchedByItemList = false; // アイテムリスト画面経由で起動されたならtrue

	/** アイテム名キャッシュ */
	private static HashMap<String, String> stringCache = null;

	/**{@inheritDoc}*/
	@Override
	public String getScreenPath() {
		return "purchase/iteminfo";
	}

	/**
	 * Sets the theme, launch kind and error state before reading extras; with valid extras the
	 * wait layout is shown and GetItemInfoTask takes over, otherwise the activity finishes at
	 * once.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// ダイアログステート用にテーマを透過なしに変更する
		if (ItemListActivity.isActive) {
			// setTheme comes before any setContentView here because a theme only affects views
			// inflated after it is applied; the opaque style is used only while
			// ItemListActivity.isActive is true.
			setTheme(GgeeSdk.getInstance().getResourceId("R.style.ggee_DialogStyleNoTranslucent"));
		}

		// getCallingActivity is non-null only when this activity was started for a result, so a
		// plain startActivity launch always counts as a direct launch.
		final ComponentName componentName = super.getCallingActivity();
		if (componentName != null) {
			launchedByItemList = ItemListActivity.class.getName().equals(componentName.getClassName());
		}
		Logger.debug("onCreate() mIsLaunchedByItemListActivity:" + launchedByItemList);

		// 直接起動されている場合は内部エラーコードを初期化
		if (!launchedByItemList) {
			// A direct launch starts with a cleared error code; a launch from the item list keeps
			// the code that flow already holds.
			PurchaseErrorCode.resetLastErrorCode();
		}

		// Intentのパラメタを読み出す
		if (readIntentExtras(getIntent())) {

			// API呼び出し前に画面を切り替える
			setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));

			// アイテム情報とコイン残高を取得する
			new GetItemInfoTask().executeTask(new Void[0]);

		} else { // Some Intent data is empty.

			if (launchedByItemList) { // 内部API(アイテムリスト画面経由の場合)

				// An item list caller gets the EXTRA_INVALD detail code and the result
				// RESULT_FIRST_USER + 1, the same value this activity itself treats as an error in
				// onActivityResult.
				PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
				        .internalDetailToCode(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
				finishWithResult(Activity.RESULT_FIRST_USER + 1);

			} else { // 外部API(直接起動された場合)
				// A direct caller gets no result code; only the recorded argument error tells it
				// why the screen closed.
				PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
				        .rpkArgErrorToCode(PurchaseErrorCode.PurchaseRpkCallingArgErrorDetail.ARGUMENT_ERROR));
				finish();
			}
		}
	}

	/**{@inheritDoc}*/
	@Override
	protected void onDestroy() {

		super.onDestroy();

		// 画像を解放する
		for (ImageView itemImageView : itemImageViews) {

			if (itemImageView != null) {
				Bitmap bitmap = ((BitmapDrawable) itemImageView.getDrawable()).getBitmap();

				if (bitmap != null) {
					// Recycling frees the pixel memory at once; clearing the drawable afterwards
					// keeps the view from drawing a recycled bitmap.
					bitmap.recycle();
				}

				itemImageView.setImageDrawable(null);
			}
		}

	}

	/**{@inheritDoc}*/
	@Override
	public void onClick(final View v) {

		// Every click first disables all four clickable views so a second tap cannot start another
		// task or activity; they are enabled again 1500 ms later whichever branch ran.
		setClickableViewsEnabled(false);

		if (v == returnButton) {

			finish();
		} else if (v == buyButton) {

			// 購入ボタン押下を通知する
			notifyMain(itemCode);

			// 購入処理を呼び出す
			this.purchaseTask = new PurchaseTask();
			// The task is stored before it runs so that dispatchKeyEvent can see its RUNNING
			// status.
			this.purchaseTask.executeTask(new Void[0]);

		} else if (v == succeededButton) {

			finishWithResult(Activity.RESULT_OK);

		} else if (v == termsView) {

			// The root view fades out before the terms screen opens.
			fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));

			// 利用規約を表示する
			openTermsActivity();
		}

		// The delayed re-enable is posted through the activity's handler, so
		// setClickableViewsEnabled runs on that handler's thread even though the post is issued
		// from a new worker thread.
		final Handler handler = this.handler;
		new Thread(new Runnable() {
			public void run() {
				handler.postDelayed(new Runnable() {
					public void run() {
						setClickableViewsEnabled(true);
					}
				}, 1500);
			}
		}).start();

	}

	/**{@inheritDoc}*/
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {

		boolean ret = false;

		// Only key release is handled here; key-down events and every key other than Back go to
		// the default dispatch.
		if (KeyEvent.ACTION_UP == event.getAction()) {

			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:

				// パケット送信中は何もしない
				if ((this.purchaseTask != null) && (AsyncTask.Status.RUNNING == this.purchaseTask.getStatus())) {
					// Consuming Back while the purchase task runs keeps the screen from being left
					// in the middle of the purchase chain.
					ret = true;
				} else if (succeededButton != null) {
					// succeededButton is assigned only by showPurchaseSuccessView, so on the
					// success screen Back reports RESULT_OK just like the button.
					finishWithResult(Activity.RESULT_OK);
					ret = true;
				}
				break;
			}
		}

		if (!ret) {
			// When neither case consumed the event, normal dispatch runs, including the default
			// Back handling.
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/**{@inheritDoc}*/
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// Only resultCode is inspected and requestCode is ignored, so every activity started for a
		// result from here shares these four outcomes.
		switch (resultCode) {
		case Activity.RESULT_OK: // RESULT_OK

			// data must be non-null on RESULT_OK because its extras are read directly; the
			// returned values replace the stored ones before the success screen is drawn.
			settlementType = data.getStringExtra("settlementType");
			coinBalance = data.getStringExtra("coinBalance");

			showPurchaseSuccessView(); // 購入結果画面を表示する

			break;

		case Activity.RESULT_FIRST_USER:

			// An item list launch passes RESULT_FIRST_USER up to its own caller, while a direct
			// launch restores the faded root view and closes without a result.
			if (launchedByItemList) {
				finishWithResult(Activity.RESULT_FIRST_USER);
			} else {
				fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
				finish();
			}

			break;
		case Activity.RESULT_FIRST_USER + 1:

			// This code keeps the activity open and shows dialog 1205.
			showDialog(1205); // エラーダイアログを表示する

			break;

		default: // ユーザーの戻る操作(Activity.RESULT_CANCELED含む)

			// Any other code, RESULT_CANCELED included, rebuilds the info screen from the stored
			// itemInfo and coinBalance.
			showItemInfoView();  // アイテム情報画面を表示する

			break;

		}
	}

	/**
	 * アイテム情報画面を表示する<br>
	 * 
	 */
	protected void showItemInfoView() {

		// アイテム情報画面を表示する
		if (isOrientationPortrait()) { // 縦画面
			// The layout follows the orientation flag, which a direct launch reads from its
			// extras; each call inflates the screen again, so the view fields below are looked up
			// anew every time.
			setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_info"));
		} else { // 横画面
			setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_info_land"));
		}

		((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_name"))).setText(itemInfo.getItemName());

		// The name is also offered to the shared name cache that lookupString reads for the
		// analytics event.
		putCachedString(itemInfo.getItemCode(), itemInfo.getItemName());
		// アセットに画像が存在するならばアセットから読み込み、無ければ内部ストレージからの読み込みを試みる。
		String imagePath = resolveImagePath(itemCode);
		// A null or empty path skips image loading, so no bitmap is set and the view is not added
		// for recycling.
		if ((imagePath != null) && (imagePath.length() != 0)) {

			// The view is recorded before decoding so that onDestroy can recycle whatever bitmap
			// ends up in it.
			itemImageViews.add((ImageView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image")));

			Bitmap bmp = null;
			// Three sources are tried in order, each only when the one before produced no bitmap:
			// an asset found by AssetResolver, the bytes ByteLoader returns for the same path,
			// then the path read as a file.
			String image = AssetResolver.findAssetPath(imagePath);
			if (image != null) {
				AssetManager am = getResources().getAssets();
				InputStream is = null;
				try {
					is = am.open(image);
					bmp = BitmapFactory.decodeStream(is);
					// An IOException from open or close is printed; if open failed, bmp stays null
					// and the fallbacks run.
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (bmp == null) {
				byte[] data = ByteLoader.load(imagePath);
				if (data != null) {
					bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}

			if (bmp == null) {
				bmp = BitmapFactory.decodeFile(imagePath);
			}

			// bmp can still be null after all three attempts and is then passed as is.
			itemImageViews.getLast().setImageBitmap(bmp);
		}

		((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_coin_quantity"))).setText(String
		        .format(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_item_price")), itemInfo.getPrice()));

		((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_detail"))).setText(itemInfo.getItemDetail());

		((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_balance"))).setText(String.format(
		        getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_balance")), coinBalance));

		// Listeners are attached again each time because setContentView replaced the previous
		// buttons.
		returnButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_return"));
		returnButton.setOnClickListener(this);

		buyButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_buy"));
		buyButton.setOnClickListener(this);

		termsView = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_terms"));
		termsView.setOnClickListener(this);

	}

	/**
	 * The null checks let this run on any screen, since each screen creates only some of these
	 * four views.
	 */
	private void setClickableViewsEnabled(final boolean enabled) {
		Logger.debug("clickableViewsSetEnabled() enabled:" + enabled);
		if (returnButton != null) {
			returnButton.setEnabled(enabled);
		}
		if (buyButton != null) {
			buyButton.setEnabled(enabled);
		}
		if (succeededButton != null) {
			succeededButton.setEnabled(enabled);
		}
		if (termsView != null) {
			termsView.setEnabled(enabled);
		}
	}

	/**
	 * 購入処理中画面を表示する<br>
	 * 
	 */
	private void showUnderProcessView() {

		// アイテム情報画面を表示する
		if (isOrientationPortrait()) { // 縦画面
			// Shown by PurchaseTask.onPreExecute; no buttons are looked up here, so the button
			// fields keep whatever the last info screen assigned.
			setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_info_under_process"));
		} else { // 横画面
			setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_info_under_process_land"));
		}

		// アセットに画像が存在するならばアセットから読み込み、無ければ内部ストレージからの読み込みを試みる。
		String imagePath = resolveImagePath(itemCode);
		if ((imagePath != null) && (imagePath.length() != 0)) {

			// Same three-step image loading as the info screen, adding another ImageView to the
			// release list.
			itemImageViews.add((ImageView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image")));

			Bitmap bmp = null;
			String image = AssetResolver.findAssetPath(imagePath);
			if (image != null) {
				AssetManager am = getResources().getAssets();
				InputStream is = null;
				try {
					is = am.open(image);
					bmp = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (bmp == null) {
				byte[] data = ByteLoader.load(imagePath);
				if (data != null) {
					bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}

			if (bmp == null) {
				bmp = BitmapFactory.decodeFile(imagePath);
			}

			itemImageViews.getLast().setImageBitmap(bmp);
		}

		((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_name"))).setText(itemInfo.getItemName());
		// The name is cached here too, so lookupString can find it during the purchase chain that
		// runs behind this screen.
		putCachedString(itemInfo.getItemCode(), itemInfo.getItemName());

		((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_coin_quantity"))).setText(String
		        .format(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_item_price")), itemInfo.getPrice()));

	}

	/**
	 * 購入結果画面を表示する<br>
	 * 
	 */
	private void showPurchaseSuccessView() {

		// 購入結果画面を表示する
		if (isOrientationPortrait()) { // 縦画面
			// Reached from a finished purchase chain with nextAction 1 or from a RESULT_OK
			// activity result; both paths set coinBalance first.
			setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_info_success"));
		} else { // 横画面
			setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_info_success_land"));
		}
		// アセットに画像が存在するならばアセットから読み込み、無ければ内部ストレージからの読み込みを試みる。
		String imagePath = resolveImagePath(itemCode);
		if ((imagePath != null) && (imagePath.length() != 0)) {

			itemImageViews.add((ImageView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image")));

			Bitmap bmp = null;
			String image = AssetResolver.findAssetPath(imagePath);
			if (image != null) {
				AssetManager am = getResources().getAssets();
				InputStream is = null;
				try {
					is = am.open(image);
					bmp = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (bmp == null) {
				byte[] data = ByteLoader.load(imagePath);
				if (data != null) {
					bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}

			if (bmp == null) {
				bmp = BitmapFactory.decodeFile(imagePath);
			}

			itemImageViews.getLast().setImageBitmap(bmp);
		}

		((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_name"))).setText(itemInfo.getItemName());

		((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_purchased"))).setText(String
		        .format(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_item_purchased")), itemInfo.getItemName()));

		// Assigning succeededButton is what makes Back on this screen finish with RESULT_OK.
		succeededButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_succeeded"));
		succeededButton.setOnClickListener(this);

		TextView coinBalanceView = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_balance"));
		// A missing or empty balance hides the balance line rather than formatting an empty
		// amount.
		if ((coinBalance == null) || (coinBalance.length() == 0)) {
			coinBalanceView.setVisibility(View.GONE);
		} else {
			coinBalanceView.setText(String.format(
			        getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_balance")), coinBalance));
		}


		// Only settlement type "8" reveals this notice; any other value, null included, leaves the
		// layout's own visibility.
		if ("8".equals(settlementType)) {
			findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_notice_in_app_billing")).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * コイン購入画面を起動する<br>
	 * 
	 */
	private void startChargeCoin() {

		// コイン購入画面へ遷移する
		fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
		Intent intent = new Intent(getApplicationContext(), ChargeCoinActivity.class);
		intent.putExtra("itemCode", itemInfo.getItemCode());
		intent.putExtra("itemName", itemInfo.getItemName());
		// The value read from the "appId" extra is passed on under the same key.
		intent.putExtra("appId", getMailSubject());

		// Request code 0; whatever the charge screen returns is handled by its result code in
		// onActivityResult.
		startActivityForResult(intent, 0);
	}

	/**
	 * Intentからの必須項目のデータ抽出をおこなう<br>
	 * ・ヌルデータの場合はfalseを返す。
	 * 
	 * @param intent Intent
	 * @return 処理結果(データ抽出成功:true、失敗（Some data is null）:false)
	 */
	private boolean readIntentExtras(final Intent intent) {

		// Checks run in order and the first failure returns false at once; launchedByItemList must
		// already be set, which onCreate does before calling this.
		boolean retSuccess = false;

		if (intent != null) {

			// A launch from the item list does not read or check the access token, icon directory,
			// service ID or orientation here.
			if (!launchedByItemList) { // 直接RPK呼び出しの場合だけ必要なデータを抽出

				setAccessToken(intent.getStringExtra("accessToken"));
				setImageBasePath(intent.getStringExtra("iconDir"));
				setServiceId(intent.getIntExtra("serviceId", -1));

				// For a direct launch with no serviceId extra, getIntExtra returns the -1 default,
				// so the check fails even when token and icon directory are present.
				if ((getAccessToken() == null) || (getAccessToken().length() == 0) || (getImageBasePath() == null)
				        || (getImageBasePath().length() == 0) || (-1 == getServiceId())) {
					Logger.warn("Some extracted data is empty.");
					return retSuccess;
				}

				// Defaults to true when the caller omits isOrientationPortrait. isOrientationPortrait()
				// later picks the portrait layouts from this value.
				setOrientationPortrait(intent.getBooleanExtra("isOrientationPortrait", true));
			}

			// Required for both launch kinds.
			itemCode = intent.getStringExtra("itemCode");

			if ((itemCode == null) || (itemCode.length() == 0)) {
				Logger.warn("Extracted item code is empty.");
				return retSuccess;
			}

			// The "appId" extra is stored through setMailSubject and must also be non-empty.
			setMailSubject(intent.getStringExtra("appId"));

			if ((getMailSubject() == null) || (getMailSubject().length() == 0)) {
				Logger.warn("Extracted app id is empty.");
				return retSuccess;
			}

			retSuccess = true;
		}

		return retSuccess;
	}

	/**
	 * 非同期実行で購入処理を行う ItemInfoActivity固有の処理を実装する<br>
	 * 
	 */
	private class PurchaseTask extends AsyncTaskBase {

		/**
		 * Coin status from startCoinPurchase, written on the background thread and read in
		 * handlePurchaseResult, where 1, 2 and 3 choose the next step.
		 */
		int nextAction;
		/**
		 * Set by checkPurchaseLimit when valid purchases reach the limit; it skips the purchase
		 * calls and turns a RESULT_OK into dialog 1004.
		 */
		boolean exceededLimit = false;

		/**{@inheritDoc}**/
		@Override
		protected Object doInBackground(final Object[] params) {
			return requestPurchase((Void[]) params);
		}

		/**{@inheritDoc}**/
		@Override
		protected void onPostExecute(final Object result) {
			handlePurchaseResult((WebApiImpl.JsonResponse) result);
		}

		/**{@inheritDoc}**/
		@Override
		protected void onPreExecute() {

			// Replaces the info screen with the progress layout before the background chain
			// starts.
			showUnderProcessView();
		}

		/**
		 * アイテムの購入処理を行う（非同期処理）<BR>
		 * ・アイテムの購入開始<BR>
		 * ・決済IDの取得<BR>
		 * ・アイテムの購入<BR>
		 * ・コイン残高の取得<BR>
		 * 
		 * @param params (使用しない)
		 * @return 処理結果
		 */
		protected WebApiImpl.JsonResponse requestPurchase(final Void... params) {

			// The code of this response is overwritten either by the last API call made or, on the
			// limit path, by the limit check's code.
			WebApiImpl.JsonResponse result = new WebApiImpl.JsonResponse();

			WebApiImpl.XmlResponse xmlResult = this.checkPurchaseLimit();
			// Example: limit 3 with 3 valid purchases gives an OK history result but exceededLimit
			// true, so the else branch copies RESULT_OK and dialog 1004 follows; a failed history
			// call copies its error code instead.
			if (!exceededLimit && (WebApiImpl.WebApiImplResultCode.RESULT_OK == xmlResult.getResultCode())) {
				// コイン購入開始
				if (isActivityFinished()) {
					// Each isActivityFinished check yields null, which handlePurchaseResult
					// ignores, so an activity closed mid-chain makes no further calls and shows
					// nothing.
					result = null;
				} else {
					result = WebApiImpl.startCoinPurchase(ItemInfoActivity.this.getApplicationContext(),
					        getAccessToken(), itemCode);
					if (isActivityFinished()) {
						result = null;
					} else if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {

						// Only status 1 continues to payment; for any other status the
						// startCoinPurchase response is returned and nextAction alone picks the
						// next screen.
						nextAction = ((CoinStatusResponse) result.getJsonData()).getCoinStatus();
						if (1 == nextAction) {

							// 決済ID取得
							if (isActivityFinished()) {
								result = null;
							} else {
								result = WebApiImpl.getItemPaymentId(ItemInfoActivity.this.getApplicationContext(),
								        getAccessToken(), itemCode);
								if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {
									// アイテム購入完了
									if (isActivityFinished()) {
										result = null;
									} else {

										// The payment ID is stored with setPaymentId and
										// startMainFlow is called before completeItemPurchase,
										// while storePaymentId runs only after completion returned
										// RESULT_OK.
										String paymentId = ((PaymentIdResponse) result.getJsonData()).getPaymentId();
										setPaymentId(paymentId);
										startMainFlow();
										result = WebApiImpl.completeItemPurchase(getApplicationContext(), getAccessToken(),
												itemCode, paymentId);
										if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {

											// 解析ツールへ購入を通知する
											Analytics.trackItemEvent(lookupString(itemCode), itemCode, 100, paymentId);

											// 決済ID保存
											storePaymentId(paymentId);

											// コイン残高の取得
											result = WebApiImpl.getUserCoinBalance(getApplicationContext(),
											        getAccessToken());
											// After a completed purchase the result becomes the
											// balance response, so handlePurchaseResult sees the
											// balance call's code.
											if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {
												coinBalance = ((CoinBalanceResponse) result.getJsonData())
												        .getCoinBalance();
											} else {
												// アイテム購入は完了しているので、コイン残高の取得に失敗した場合は
												// 残高を空にして購入結果画面で非表示にする
												coinBalance = "";
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else {
				// 上限超過、または購入数の取得に失敗した場合は結果コードを引き継ぐ
				result.setResultCode(xmlResult.getResultCode());
			}

			return result;
		}
		
		/**
		 * 購入数判定<BR>
		 * 
		 * @return 購入履歴取得の処理結果
		 */
		private WebApiImpl.XmlResponse checkPurchaseLimit() {
			// Defaults to RESULT_OK, so every early return means no limit applies.
			WebApiImpl.XmlResponse result = new WebApiImpl.XmlResponse();
			result.setResultCode(WebApiImpl.WebApiImplResultCode.RESULT_OK);

			final String option5purchaseLimit = itemInfo.getOption5();
			Logger.debug("option5purchaseLimit:" + option5purchaseLimit);
			// Option 5 is read as a comma-separated list; missing, empty or the literal text
			// "null" means no limit.
			if ((option5purchaseLimit == null) || (option5purchaseLimit.length() == 0)
					|| option5purchaseLimit.equals("null")) {
				return result;
			}

			// Example: "A=1,GGEE_QUANTITATIVE_RESTRICTIONS=5" yields "5"; the first token with the
			// prefix wins and later ones are ignored.
			StringTokenizer st = new StringTokenizer(option5purchaseLimit, ",");
			String purchaseLimit;
			String purchaseLimitNum = "";
			
			// GGEE_QUANTITATIVE_RESTRICTIONS= の値を探す
			while (st.hasMoreTokens()) {
				purchaseLimit = st.nextToken();
				if (purchaseLimit.startsWith("GGEE_QUANTITATIVE_RESTRICTIONS=")) {
					purchaseLimitNum = purchaseLimit
						.substring(new String("GGEE_QUANTITATIVE_RESTRICTIONS=").length());
					break;
				}
			}
			
			// No token with the prefix, or nothing after "=", means no limit.
			if ((purchaseLimitNum == null) || (purchaseLimitNum.length() == 0)) {
				return result;
			}

			try {
				// A non-numeric value throws here and lands in the catch, which also lets the
				// purchase proceed.
				int purchaseLimitNumInt = Integer.parseInt(purchaseLimitNum);
				Logger.debug("purchaseLimitNumInt:" + purchaseLimitNumInt);
				
				// The history result replaces the default, so a failed call's code is returned and
				// requestPurchase does not attempt the purchase.
				result = WebApiImpl.getItemPaymentHistory(
						ItemInfoActivity.this.getApplicationContext(), getAccessToken(), itemCode, null, true);

				if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {
					ArrayList<PurchasedItem> itemOrderList = ((ItemOrderListXmlResponse) result.getXmlData())
					.getItemOrders();
					if (itemOrderList != null) {
						int purchasedNum = 0;
						// Only valid orders count, each adding its quantity: orders of 2 and 1
						// plus an invalid order of 4 total 3.
						for (final PurchasedItem item : itemOrderList) {
							if (item.isValid()) { // アイテムの購入が有効の場合
								purchasedNum += item.getQuantity();
							}
						}

						Logger.debug("purchaseLimitNumInt: " + purchaseLimitNumInt + " purchasedNum: " + purchasedNum);
						// With limit 3 and total 3 the limit is reached; a limit of 0 or below is
						// reached even with an empty order list.
						if (purchasedNum >= purchaseLimitNumInt) {
							exceededLimit = true;
							Logger.debug("isExceededPurchaseLimit: true");
						}
					}
				}
				return result;
			} catch (Exception ex) {
				// 想定外の場合は購入可能とする。
				result.setResultCode(WebApiImpl.WebApiImplResultCode.RESULT_OK);
				// Any exception from parsing or the history call ends here with RESULT_OK, so the
				// purchase goes ahead.
				return result;
			}
		}

		/**
		 * 非同期処理の結果を解析し、必要な処理を行う<BR>
		 * ・購入結果画面の表示<BR>
		 * ・コイン購入画面へ遷移<BR>
		 * ・エラーダイアログの表示<BR>
		 * ・エラー画面の表示<BR>
		 * 
		 * @param result 非同期処理の結果
		 */
		protected void handlePurchaseResult(final WebApiImpl.JsonResponse result) {

			// A null result means the chain stopped because the activity was finishing.
			if ((isActivityFinished()) || (result == null)) {
				return;
			}

			Logger.debug("PurchaseTask: result=" + result);

			switch (result.getResultCode()) {
			case RESULT_OK: // 購入成功

				// exceededLimit is tested before nextAction because on the limit path nextAction
				// was never set.
				if(exceededLimit) { //上限数を超えているので、エラーダイアログを表示する
					PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.unexpectedWebApiCode());
					showDialog(1004);
				} else {
					switch (nextAction) { // API応答内容により次画面を変更する
					case 1: // 購入結果画面

						showPurchaseSuccessView(); // 購入結果画面を表示する
						break;

					case 2: // コイン購入

						startChargeCoin(); // コイン購入画面を起動する
						break;

					case 3:

						PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.cancelCode());
						showDialog(1205);
						break;
					// Any other status leaves the progress screen in place with no dialog.
					default:
						//do nothing
						break;
					}
				}

				break;
			// The three HTTP error kinds share one handling: the HTTP status code is wrapped into
			// the error code and dialog 1000 is shown.
			case HTTP_CLIENT_ERROR: // Client Errorの場合

				PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.wrapInternalErrorCode(result.getHttpResponseCode()));
				showDialog(1000); // ネットワークエラーダイアログを表示する
				break;

			case HTTP_SERVER_ERROR: // Server Errorの場合

				PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.wrapInternalErrorCode(result.getHttpResponseCode()));
				showDialog(1000); // ネットワークエラーダイアログを表示する
				break;
			case HTTP_OTHER_RESPONSE_CODE: // 上記以外のResponse Codeの場合

				PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.wrapInternalErrorCode(result.getHttpResponseCode()));
				showDialog(1000); // ネットワークエラーダイアログを表示する
				break;
			case JSON_RESULT_ERROR: // JSONのresultに異常がある場合

				// The server's JSON error code is mapped when readable; if reading it throws
				// JSONException, the generic JSON_ERROR_OTHERS code is stored instead.
				try {
					PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
					        .jsonErrorToCode(result.getJsonData().getCode()));
				} catch (JSONException e) {
					PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
					        .webApiResultToCode(WebApiImpl.WebApiImplResultCode.JSON_ERROR_OTHERS));
				}

				showDialog(1205); // エラーダイアログを表示する
				break;
			default:

				// その他のエラーの場合
				showApiError(result.getResultCode());
				break;
			}
		}
	}

	/**
	 * 非同期処理でアイテム情報とコイン残高を取得する ItemInfoActivity固有の処理を実装する<br>
	 * 
	 */
	private class GetItemInfoTask extends AsyncTaskBase {

		/**{@inheritDoc}**/
		@Override
		protected Object doInBackground(final Object[] params) {
			return fetchItemInfo((Void[]) params);
		}

		/**{@inheritDoc}**/
		@Override
		protected void onPostExecute(final Object result) {
			handleItemInfoResult((WebApiImpl.JsonResponse) result);
		}

		/**
		 * アイテム情報取得とコイン残高取得をする（非同期処理）<BR>
		 * 
		 * @return 処理結果
		 */
		protected WebApiImpl.JsonResponse fetchItemInfo(final Void... params) {

			// アイテム情報の取得
			WebApiImpl.JsonResponse result = WebApiImpl.getItemInfo(ItemInfoActivity.this.getApplicationContext(), getAccessToken(),
			        itemCode);
			// The balance is requested only after the item detail succeeded; if the detail call
			// fails, its response is returned and itemInfo is left unchanged.
			if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {

				// itemInfo is stored before the balance call, so it is set even when the balance
				// call then fails.
				itemInfo = ((ItemDetailResponse) result.getJsonData()).getItem();

				// コイン残高の取得
				result = WebApiImpl.getUserCoinBalance(getApplicationContext(), getAccessToken());
			}

			return result;
		}

		/**
		 * 取得結果をUIスレッドで処理する<BR>
		 * ・アイテム情報画面の表示<BR>
		 * ・エラー画面の表示<BR>
		 * 
		 * @param result 非同期処理の結果
		 */
		protected void handleItemInfoResult(final WebApiImpl.JsonResponse result) {

			// fetchItemInfo always returns an API response, so no null check is needed here.
			if (isActivityFinished()) {
				return;
			}

			Logger.debug("GetItemInfoTask: result=" + result);

			switch (result.getResultCode()) {
			case RESULT_OK: // 正常完了

				// On RESULT_OK the JSON data belongs to the balance response, because the balance
				// call was the last one made.
				coinBalance = ((CoinBalanceResponse) result.getJsonData()).getCoinBalance();

				// アイテム情報・コイン残高が空の場合
				if (itemInfo == null || coinBalance == null || coinBalance.length() == 0) {
					Logger.debug("GetItemInfoTask: Some JSON elements are empty. ");
					PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
							.webApiResultToCode(WebApiImpl.WebApiImplResultCode.JSON_ERROR_OTHERS));
					showDialog(1205); // エラーダイアログを表示する
					break;
				}

				showItemInfoView(); // アイテム情報画面を表示する
				break;

			// These error branches match those in PurchaseTask.handlePurchaseResult.
			case HTTP_CLIENT_ERROR: // Client Errorの場合

				PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.wrapInternalErrorCode(result.getHttpResponseCode()));
				showDialog(1000); // ネットワークエラーダイアログを表示する
				break;

			case HTTP_SERVER_ERROR: // Server Errorの場合

				PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.wrapInternalErrorCode(result.getHttpResponseCode()));
				showDialog(1000); // ネットワークエラーダイアログを表示する
				break;

			case HTTP_OTHER_RESPONSE_CODE: // 上記以外のResponse Codeの場合

				PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.wrapInternalErrorCode(result.getHttpResponseCode()));
				showDialog(1000); // ネットワークエラーダイアログを表示する
				break;

			case JSON_RESULT_ERROR: // JSONのresultに異常がある場合

				try {
					PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
					        .jsonErrorToCode(result.getJsonData().getCode()));
				} catch (JSONException e) {
					PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode
					        .webApiResultToCode(WebApiImpl.WebApiImplResultCode.JSON_ERROR_OTHERS));
				}

				showDialog(1205); // エラーダイアログを表示する
				break;

			default: // その他のエラーの場合

				showApiError(result.getResultCode());
				break;
			}
		}
	}

	/**
	 * The cache is static and shared by all instances; puts are skipped while it is null, and any
	 * throwable is logged rather than passed on, so drawing a screen never fails because of it.
	 */
	private static final void putCachedString(String key, String value) {
		try {
			if (stringCache != null)
				stringCache.put(key, value);
		} catch (Throwable t) {
			Logger.logException(t);
		}
	}

	/**
	 * Returns the cached value for key, or key itself when there is no entry or no cache;
	 * lookupString("A1") with no entry returns "A1", which the analytics event then receives.
	 */
	public static final String lookupString(String key) {
		String value = null;
		try {
			if (stringCache != null)
				value = stringCache.get(key);
		} catch (Throwable t) {
			Logger.logException(t);
		}
		return value != null ? value : key;
	}

	/**
	 * Created when the activity object is constructed, which Android does on the main thread, so
	 * onClick's delayed re-enable runs there.
	 */
	private Handler handler = new Handler();
}
