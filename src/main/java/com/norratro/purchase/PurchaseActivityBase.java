/*
 * Provides the shared base for purchase screens: it keeps purchase state in static fields that
 * live beyond one activity instance, forwards payment results and item codes to PurchaseMain, and
 * builds error dialogs. A caller stores an error code in PurchaseErrorCode and then calls
 * showDialog with a dialog id. onCreateDialog remembers that id and asks createErrorDialog for the
 * dialog, whose OK button acts according to the id's hundreds band. Camera and search keys are
 * swallowed both in the activity and in its dialogs. resolveImagePath finds image files by trying
 * six extensions in assets, then on disk, then through ByteLoader.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.config.ConfigManager;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.android.AssetResolver;
import com.norratro.utils.android.Logger;
import com.norratro.utils.support.ByteLoader;
import com.norratro.webapi.WebApiImpl;

import java.io.File;
import java.io.InputStream;

/**
 * 課金ActivityBase
 *
 */
public abstract class PurchaseActivityBase extends ActivityBase {

	/**
	 * アクセストークン保持変数
	 */
	private static String accessToken = "";
	/**
	 * 画像ベースURLのファイルパス保持変数
	 */
	private static String imageBasePath = "";
	/**
	 * サービスID保持変数
	 */
	private static int serviceId = -1;
	/**
	 * 画面を縦向きで表示するか否かのフラグ
	 */
	private static boolean orientationPortrait = false;
	/**
	 * 問い合わせメール件名を保持
	 */
	private static String mailSubject = "";

	/**
	 * 問い合わせメール本文のペイメントID保持変数
	 */
	private static String paymentId = "";
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the screen on for as long as a purchase screen is shown.
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The background from PurchaseMain is applied only while ItemListActivity is not active;
		// otherwise the window keeps its theme background.
		if (ItemListActivity.isActive == false) {
			getWindow().setBackgroundDrawable(PurchaseMain.getBackgroundDrawable());
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * 利用規約画面を表示する.
	 */
	protected void openTermsActivity() {
		final Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
		// Request code 0, so the terms screen's result arrives in the subclass's onActivityResult
		// with that code.
		startActivityForResult(intent, 0);
	}

	/**
	 * フェードインアニメーション
	 * @param target アニメーション対象のView
	 */
	protected void fadeIn(View target) {
		if (target != null) {
			// The animation id is looked up by resource name through GgeeSdk on each call, not
			// through a compiled R constant.
			Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), GgeeSdk.getInstance().getResourceId("R.anim.ggee_fade_in"));
			target.startAnimation(fadeIn);
		}
	}
	
	/**
	 * フェードアウトアニメーション
	 * @param target アニメーション対象のView
	 */
	protected void fadeOut(View target) {
		if (target != null) {
			Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), GgeeSdk.getInstance().getResourceId("R.anim.ggee_fade_out"));
			target.startAnimation(fadeOut);
		}
	}	

	/**
	 * 課金ダイアログ作成
	 * @param id ダイアログID
	 * @return 作成したダイアログ
	 * @see Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		final Dialog dialog;
		
		// While the activity is finishing no dialog is built and null is returned.
		if (false == isFinishing()) {
			// The id is stored so the OK button listeners made in createErrorDialog can dismiss
			// this same dialog; a single field is shared, so the most recently created dialog's id
			// wins.
			this.dialogId = id;
			dialog = createErrorDialog(id);
		} else {
			dialog = null;
		}
		
		return dialog;
	}
	
	/**
	 * 結果コードを設定してActivityを終了する
	 * @param exitCode 終了コード
	 */
	protected void finishWithResult(int exitCode) {
		// setResult must come before finish for the caller to receive the code.
		setResult(exitCode);
		finish();
	}
	
	/**
	 * 結果コードとIntentを設定してActivityを終了する
	 * @param exitCode 終了コード
	 * @param intent Intent
	 */
	protected void finishWithResultIntent(int exitCode, Intent intent) {
		setResult(exitCode, intent);
		finish();
	}	

	/**
	 * ペイメントID設定、課金成功
	 * @param intent Intent
	 * @param paymentId ペイメントID
	 */
	protected void finishWithPayment(Intent intent, String paymentId) {
		// storePaymentId repeats this assignment and also reports success to PurchaseMain before
		// RESULT_OK is set.
		PurchaseActivityBase.paymentId = paymentId;
		storePaymentId(paymentId);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * ペイメントID設定、課金成功
	 * Activityを閉じずに設定のみ行う
	 * @param paymentId ペイメントID
	 */
	protected void storePaymentId(String paymentId) {
		PurchaseActivityBase.paymentId = paymentId;
		// Unlike setPaymentId, this reports the payment to PurchaseMain as a successful result.
		PurchaseMain.setResultOk(paymentId);
	}
	
	/**
	 * WebAPIエラーにより各Activityからエラーダイアログを表示させるメソッド
	 * エラーコードを変換し、ダイアログを表示
	 * @param errorCode WebAPIのエラーコード
	 */
	protected void showApiError(WebApiImpl.WebApiImplResultCode errorCode) {
		
		// The last error code is stored before showDialog because createErrorDialog reads it
		// while building the dialog. Parameter, JSON and other errors share dialog 1205. An
		// unlisted result code shows nothing and leaves the last error code unchanged.
		switch (errorCode) {
		case PARAMETER_ERROR:
			PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.webApiResultToCode(WebApiImpl.WebApiImplResultCode.PARAMETER_ERROR));
			showDialog(1205);
			break;
		case ACCESS_TOKEN_ERROR:
			PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.webApiResultToCode(WebApiImpl.WebApiImplResultCode.ACCESS_TOKEN_ERROR));
			showDialog(1202);
			break;
		case JSON_ERROR_OTHERS:
			PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.webApiResultToCode(WebApiImpl.WebApiImplResultCode.JSON_ERROR_OTHERS));
			showDialog(1205);
			break;
		case NETWORK_NOT_CONNECTED:
			PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.webApiResultToCode(WebApiImpl.WebApiImplResultCode.NETWORK_NOT_CONNECTED));
			showDialog(1001);
			break;

		case OTHER_ERROR:
			PurchaseErrorCode.setLastErrorCode(PurchaseErrorCode.webApiResultToCode(WebApiImpl.WebApiImplResultCode.OTHER_ERROR));
			showDialog(1205);
			break;

		default:
			break;
		}
	}

	/**
	 * キーイベントハンドラ.
	 * @param event KeyEvent
	 * @return true on event exists, otherwise false
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		boolean retValue = false;
		// Only down and up actions are filtered; other actions go straight to the default
		// dispatch.
		if ((KeyEvent.ACTION_UP == event.getAction())
				|| (event.getAction() == KeyEvent.ACTION_DOWN)) {
			switch (event.getKeyCode()) {
			// Returning true consumes both the press and the release of these keys, so neither
			// reaches the activity's key handlers.
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_SEARCH:
				// 何もせずにtrueを返す
				retValue = true;
				break;
			default:
				retValue = super.dispatchKeyEvent(event);
				break;
			}
		} else {
			retValue = super.dispatchKeyEvent(event);
		}
		
		return retValue;
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {

		boolean retValue = false;
		
		// Long presses of camera and search are consumed as well; all other keys use the default
		// handling.
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_SEARCH:
				// 何もせずにtrueを返す
				retValue = true;
				break;
			default:
				retValue = super.onKeyLongPress(keyCode, event);
				break;
		}
		
		return retValue;
	}	
	
	/**
	 * アクセストークン設定.
	 * @param token アクセストークン
	 */
	protected static void setAccessToken(String token) {
		// Every value set through these static setters is shared by all purchase activities and
		// persists until it is overwritten.
		accessToken = token;
	}

	/**
	 * アクセストークン取得.<br>
	 * @return アクセストークン
	 */
	protected static String getAccessToken() {
		return accessToken;
	}

	/**
	 * 画像取得先パス設定.
	 * @param path 画像取得先パス
	 */
	protected static void setImageBasePath(String path) {
		imageBasePath = path;
	}

	/**
	 * 画像取得先パス取得.<br>
	 * @return 画像取得先パス
	 */
	protected static String getImageBasePath() {
		return imageBasePath;
	}
	
	/**
	 * サービスID設定
	 * @param id サービスID
	 */
	protected static void setServiceId(int id) {
		serviceId = id;
	}
	
	/**
	 * サービスID取得
	 * @return サービスID
	 */
	protected static int getServiceId() {
		// Stays -1 until setServiceId is called.
		return serviceId;
	}	

	/**
	 * 縦画面フラグ設定
	 * @param portrait true : 縦画面，false : 横画面
	 */
	protected static void setOrientationPortrait(boolean portrait) {
		orientationPortrait = portrait;
	}
	
	/**
	 * 縦画面フラグ取得
	 * @return true : 縦画面，false : 横画面
	 */
	protected static boolean isOrientationPortrait() {
		return orientationPortrait;
	}

	/**
	 * 問い合わせメール送信用の件名を設定
	 * @param subject 問い合わせメールの件名
	 */
	protected static void setMailSubject(String subject) {
		mailSubject = subject;
	}
	
	/**
	 * 問い合わせメール送信用の件名を取得
	 * @return 取得した件名
	 */
	protected static String getMailSubject() {
		return mailSubject;
	}
	
	/**
	 * Asset内の対象ファイルの有無確認
	 * @param mgr アセットマネージャ
	 * @param targetFilePath 対象ファイルのファイルパス
	 * @return true : 存在する, false : 存在しない
	 */
	protected boolean assetExists(AssetManager mgr, String targetFilePath) {
		boolean isExists = false;
		try {
			// Opening the asset is the existence test: AssetManager.open throws when the path is
			// missing, and the catch leaves the result false.
			InputStream checkFile = mgr.open(targetFilePath);
			if (checkFile != null) {
				isExists = true;
			}
		} catch (Exception e) {
			// 何もしない
		}
		return isExists;
	}

	/**
	 * ファイルベースパスから画像ファイルパスを取得<br>
	 * アセット、ファイル、ByteLoaderの順に png/jpg/jpeg の拡張子を探す
	 * @param filePathBase ファイルパスと拡張子を除く文字列
	 * @return 補正したファイルパス. 見つからない場合は空文字
	 */
	protected String resolveImagePath(String filePathBase) {
		String targetFilePath = "";
		File checkFile;

		// The image base path is prepended first, so every candidate, asset probes included, is
		// relative to it; an empty base leaves the path unchanged.
		filePathBase = getImageBasePath() + filePathBase;
		
	    Logger.debug("filePathBase:" + filePathBase);

	    // A non-null asset path means the asset tree is searched first; the asset-relative path is
	    // probed, but the returned string is built from filePathBase.
	    if (AssetResolver.findAssetPath(filePathBase) != null) {
			String assetPathBase = AssetResolver.findAssetPath(filePathBase);

			AssetManager mgr = getResources().getAssets();
			// アセット内で見つかった場合は元のパスに拡張子を付けて返す
			if (assetExists(mgr, assetPathBase + ".png")) {
				return filePathBase + ".png";
			}
			if (assetExists(mgr, assetPathBase + ".PNG")) {
				return filePathBase + ".PNG";
			}
			if (assetExists(mgr, assetPathBase + ".jpg")) {
				return filePathBase + ".jpg";
			}
			if (assetExists(mgr, assetPathBase + ".JPG")) {
				return filePathBase + ".JPG";
			}
			if (assetExists(mgr, assetPathBase + ".jpeg")) {
				return filePathBase + ".jpeg";
			}
			if (assetExists(mgr, assetPathBase + ".JPEG")) {
				return filePathBase + ".JPEG";
			}
		}

		// .png
		checkFile = new File(filePathBase + ".png");
		// Disk files are tried in the order png, PNG, jpg, JPG, jpeg, JPEG and the first hit wins;
		// if both icon.png and icon.jpg exist, icon.png is returned.
		if (checkFile.exists()) {
			targetFilePath = filePathBase + ".png";
		} else {
			// .PNG
			checkFile = new File(filePathBase + ".PNG");
			if (checkFile.exists()) {
				targetFilePath = filePathBase + ".PNG";
			} else {
				// .jpg
				checkFile = new File(filePathBase + ".jpg");
				if (checkFile.exists()) {
					targetFilePath = filePathBase + ".jpg";
				} else {
					// .JPG
					checkFile = new File(filePathBase + ".JPG");
					if (checkFile.exists()) {
						targetFilePath = filePathBase + ".JPG";
					} else {
						// .jpeg
						checkFile = new File(filePathBase + ".jpeg");
						if (checkFile.exists()) {
							targetFilePath = filePathBase + ".jpeg";
						} else {
							// .JPEG
							checkFile = new File(filePathBase + ".JPEG");
							if (checkFile.exists()) {
								targetFilePath = filePathBase + ".JPEG";
							}
						}
					}
				}
			}
		}

		// The ByteLoader pass runs only when no disk file matched and uses the same extension
		// order; if it finds nothing either, the empty string is returned.
		if (targetFilePath.length() == 0) {
			// .png
			checkFile = new File(filePathBase + ".png");
			if (ByteLoader.exists(checkFile.getPath())) {
				targetFilePath = filePathBase + ".png";
			} else {
				// .PNG
				checkFile = new File(filePathBase + ".PNG");
				if (ByteLoader.exists(checkFile.getPath())) {
					targetFilePath = filePathBase + ".PNG";
				} else {
					// .jpg
					checkFile = new File(filePathBase + ".jpg");
					if (ByteLoader.exists(checkFile.getPath())) {
						targetFilePath = filePathBase + ".jpg";
					} else {
						// .JPG
						checkFile = new File(filePathBase + ".JPG");
						if (ByteLoader.exists(checkFile.getPath())) {
							targetFilePath = filePathBase + ".JPG";
						} else {
							// .jpeg
							checkFile = new File(filePathBase + ".jpeg");
							if (ByteLoader.exists(checkFile.getPath())) {
								targetFilePath = filePathBase + ".jpeg";
							} else {
								// .JPEG
								checkFile = new File(filePathBase + ".JPEG");
								if (ByteLoader.exists(checkFile.getPath())) {
									targetFilePath = filePathBase + ".JPEG";
								}
							}
						}
					}
				}
			}
		}
		return targetFilePath;
	}
	
	/**
	 * エラーダイアログ生成
	 * @param errorCode エラーコード
	 * @return エラーダイアログ
	 */
    protected Dialog createErrorDialog(int errorCode) {

		// The last error code is read once here, so it must be set before showDialog. Because
		// showDialog reuses an already created dialog for the same id, the message and code shown
		// come from that first creation.
		final int INTERNAL_ERROR_CODE = PurchaseErrorCode.getLastErrorCode();
		CharSequence text = "";
		boolean canOpenMail = true;
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(
				GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_error_dialog"),
				(ViewGroup) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_purchase_error_dialog_root")));
		final TextView errorMessageText = (TextView) layout.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_error_message"));
		
		// Google決済系のエラーコードかチェック
		if (2143289345 == INTERNAL_ERROR_CODE
		|| 2143289346 == INTERNAL_ERROR_CODE
		|| 2143289347 == INTERNAL_ERROR_CODE
		|| 2143289349 == INTERNAL_ERROR_CODE
		|| 2143289351 == INTERNAL_ERROR_CODE
		|| 2143289352 == INTERNAL_ERROR_CODE
		|| 2143289353 == INTERNAL_ERROR_CODE
		|| 2143289360 == INTERNAL_ERROR_CODE) {
			// The first group of internal codes gets a message formatted with the configured
			// payment error URL; LinkMovementMethod makes links in the HTML text clickable.
			errorMessageText.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
			errorMessageText.setMovementMethod(LinkMovementMethod.getInstance());
			final String PAYMENT_ERROR_URL = ConfigManager.getInstance().getPaymentErrorUrl();
			Logger.debug("createErrorDialog() PaymentErrorUrl:" + PAYMENT_ERROR_URL);
			text = Html.fromHtml(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_error_dialog_msg_google"), PAYMENT_ERROR_URL));
			canOpenMail = true;

		// Amazon決済系のエラーコードかチェック
		} else if (2141192193 == INTERNAL_ERROR_CODE
			|| 2141192194 == INTERNAL_ERROR_CODE
			|| 2141192195 == INTERNAL_ERROR_CODE
			|| 2141192197 == INTERNAL_ERROR_CODE
			|| 2141192199 == INTERNAL_ERROR_CODE
			|| 2141192200 == INTERNAL_ERROR_CODE
			|| 2141192201 == INTERNAL_ERROR_CODE) {
			// The second group inflates a different layout, and canOpenMail is set false, so its
			// contact button gets no listener.
			layout = inflater.inflate(
					GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_dialog"),
					(ViewGroup) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_purchase_dialog_root")));
			errorMessageText.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
			errorMessageText.setMovementMethod(LinkMovementMethod.getInstance());
			final String PAYMENT_ERROR_URL = ConfigManager.getInstance().getPaymentErrorUrl();
			Logger.debug("createErrorDialog() PaymentErrorUrl:" + PAYMENT_ERROR_URL);
			text = Html.fromHtml(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_error_dialog_msg_amazon"), PAYMENT_ERROR_URL));
			canOpenMail = false;
			
		} else {
			// Other codes pick their message by dialog id, with matching ids in the 1000, 1100 and
			// 1200 bands sharing a text; for example, 1201 gives the connection error text. Any
			// unlisted id leaves the text empty.
			switch (errorCode) {
				// 通信系のエラーメッセージ
				case 1000:
				case 1100:
				case 1200:
					text = getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_error_dialog_msg_comm_error"));
					break;
				// 通信エラー
				case 1001:
				case 1101:
				case 1201:
					text = getString(GgeeSdk.getInstance()
							.getResourceId("R.string.ggee_error_dialog_msg_conn_error"));
					break;
				// ログインエラー
				case 1002:
				case 1102:
				case 1202:
					// The service name string is substituted into the login error message.
					text = getString(GgeeSdk.getInstance().getResourceId(
							"R.string.ggee_error_dialog_msg_login_error"),
							getString(GgeeSdk.getInstance().getResourceId(
								"R.string.ggee_service_name")));
					break;
				// アプリ内課金のタイムアウト
				case 1003:
				case 1103:
				case 1203:
					text = getString(GgeeSdk.getInstance().getResourceId(
							"R.string.ggee_error_dialog_msg_in_app_billing_time_out"));
					break;
				// 購入利用制限超過エラー
				case 1004:
				case 1104:
				case 1204:
					text = getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_error_dialog_msg_purchase_limit_exceeded"));
					break;
				// その他のエラー.
				case 1005:
				case 1105:
				case 1205:
					text = getString(GgeeSdk.getInstance().getResourceId(
							"R.string.ggee_error_dialog_msg_other_error"),
							getString(GgeeSdk.getInstance().getResourceId(
									"R.string.ggee_service_name")));
					break;
				default:
					text = "";
					break;
			}
			canOpenMail = true;
		}


		// メッセージテキスト設定
		final TextView textView = (TextView) layout.findViewById(GgeeSdk
				.getInstance().getResourceId("R.id.ggee_error_message"));
		// The text is set on the message view of the final layout and also on errorMessageText,
		// which comes from the first inflated layout; in the first and third branches these are
		// the same view.
		textView.setText(text);
		errorMessageText.setText(text);

		// エラーコード表示
		final TextView errorCodeText = (TextView) layout.findViewById(GgeeSdk
				.getInstance().getResourceId("R.id.ggee_error_code"));
		
		// The code is shown in hexadecimal, read again from PurchaseErrorCode rather than from the
		// dialog id; for example, 4101 becomes "1005".
		final String errorCodeLabel = String.format(getString(
				GgeeSdk.getInstance().getResourceId("R.string.ggee_error_code")),
				Integer.toHexString(PurchaseErrorCode.getLastErrorCode()));
		errorCodeText.setText(errorCodeLabel);

		// OKボタン
		Button okButton = (Button) layout.findViewById(GgeeSdk.getInstance()
				.getResourceId("R.id.ggee_ok_button"));
		
		// The OK button's action depends on the dialog id: 10xx finishes with RESULT_CANCELED,
		// 11xx only dismisses, and 12xx finishes with RESULT_FIRST_USER. Any other id gets no
		// listener.
		switch (errorCode) {
		// 1000番台: 結果0で終了してダイアログを閉じる
		case 1000:
		case 1001:
		case 1002:
		case 1003:
		case 1004:
		case 1005:
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dialogId is the id stored in onCreateDialog, not the errorCode parameter.
					finishWithResult(Activity.RESULT_CANCELED);
					dismissDialog(dialogId);
				}
			});
			break;

		// 1100番台: ダイアログを閉じるのみ
		case 1100:
		case 1101:
		case 1102:
		case 1103:
		case 1104:
		case 1105:
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(dialogId);
				}
			});
			break;

		// 1200番台: 結果1で終了してダイアログを閉じる
		case 1200:
		case 1201:
		case 1202:
		case 1203:
		case 1204:
		case 1205:
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWithResult(Activity.RESULT_FIRST_USER);
					dismissDialog(dialogId);
				}
			});
			break;

		default:
			break;
		}

		// The contact button is wired only when canOpenMail is true, which is every branch except
		// the second code group.
		if (canOpenMail) {
			// 問い合わせボタン
			Button mailButton = (Button) layout.findViewById(GgeeSdk
					.getInstance().getResourceId("R.id.ggee_contact_button"));
			mailButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// メール本文の構築
					String mailText = "";
					// The three leading blank lines leave room for the user's own text above the
					// fixed section.
					mailText += "\n\n\n";
					mailText += getString(GgeeSdk.getInstance().getResourceId(
							"R.string.ggee_support_mail_do_not_delete_this_section"));
					mailText += "\n";
					mailText += getString(GgeeSdk.getInstance().getResourceId(
							"R.string.ggee_support_mail_payment_id"),
							getPaymentId());
					mailText += "\n";
					mailText += getString(
							GgeeSdk.getInstance().getResourceId("R.string.ggee_support_mail_error_code"),
							Integer.toHexString(PurchaseErrorCode.getLastErrorCode()));
					// A mailto URI with ACTION_SENDTO sends the intent only to apps that handle
					// mail composition.
					Uri uri = Uri.parse("mailto:" + ConfigManager.getInstance().getSupportMailAddress());
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					intent.putExtra(Intent.EXTRA_SUBJECT, getMailSubject());
					intent.putExtra(Intent.EXTRA_TEXT, mailText);
					// NEW_TASK starts the mail app as a separate task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					try {
						// If no app handles the intent, the exception is swallowed and the button
						// does nothing.
						startActivity(intent);
					} catch (Exception ex) {
						// 何もしない
					}
				}
				
			});
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		// The dialog cannot be cancelled, so the back key and outside touches do not close it; for
		// listed ids only the OK button does.
		builder.setCancelable(false);
		// The listener swallows camera and search keys so they have no effect while the dialog is
		// shown.
		builder.setOnKeyListener(backKeyListener);

		return builder.create();
    }
	   
    /**
     * カメラキー・検索キーを無効にするダイアログキーリスナ
     */
    protected DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        	boolean retValue = false;
        	// Returning false for other keys leaves them to the dialog's normal handling, though
        	// setCancelable(false) still stops back from closing it.
        	switch(keyCode) {
        	case KeyEvent.KEYCODE_CAMERA:
        	case KeyEvent.KEYCODE_SEARCH:
        		// メッセージ表示からダイアログを非表示にしない.
        		retValue = true;
        		break;
        	default:
        		retValue = false;
        		break;
        	}
        	return retValue;
        }
    };

    /**
     * Written by onCreateDialog and read by the OK button listeners when they dismiss the dialog.
     */
    private int dialogId;
	
	/**
	 * PurchaseMain.onActivityResultProgress()を呼び出す.
	 */
	protected void startMainFlow() {
		// Forwards straight to PurchaseMain.onActivityResultProgress.
		PurchaseMain.onActivityResultProgress();
	}
	
	/**
	 * PurchaseMain.setResultUnknown()を呼び出す.
	 */
	protected void endMainFlow() {
		// Forwards straight to PurchaseMain.setResultUnknown.
		PurchaseMain.setResultUnknown();
	}	
	
	/**
	 * メイン処理部分へペイメントＩＤを通知する
	 * @param paymentId ペイメントID
	 */
	protected void setPaymentId(String paymentId) {
		// Updates the local copy and tells PurchaseMain the id without marking the purchase as
		// successful, unlike storePaymentId.
		PurchaseActivityBase.paymentId = paymentId;
		PurchaseMain.setPaymentId(paymentId);
	}
	
	/**
	 * ペイメントIDを取得する
	 * @return paymentId ペイメントID
	 */
	protected String getPaymentId() {
		return PurchaseActivityBase.paymentId;
	}
	
	/**
	 * メイン処理部分へItemCodeを通知する
	 */
	protected void notifyMain(String itemCode) {
		// The item code goes only to PurchaseMain; no copy is kept here.
		PurchaseMain.setItemCode(itemCode);
	}
	
	/**
	 * Activityの生存確認
	 * @return true : Activityが終了処理中, false : Activityが終了していない
	 */
	protected boolean isActivityFinished() {
		// isFinishing is true once finish has been called, for example by finishWithResult.
		boolean isFinished = isFinishing();
		Logger.debug(this.getClass().getSimpleName() + " isActivityFinished() isFinished:" + isFinished);
		return isFinished;
	}
}
