/*
 * A WebView for the menu page that posts identifying form data with each load, handles links and
 * page JavaScript, and processes the back key itself. Every constructor calls init, which installs
 * the view client, settings, a chrome client and the JI object that page script calls; the chrome
 * client drives the progress bar and shows alert and confirm dialogs. set must then supply the
 * Handler, app ID, orientation, cookie URL and progress bar, and it builds the user agent and the
 * POST body before loadUrlAddData is used. Most JI methods only post a message to that Handler, so
 * the Handler's owner does the actual work on its own thread. URLs of the app's own hosts and file
 * URLs stay in the view, anything else opens through an external intent, and load errors switch
 * the view to a local error page.
 */
package com.norratro.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.config.ConfigManager;
import com.norratro.core.ClientInfo;
import com.norratro.core.SdkConstants;
import com.norratro.utils.SslErrorWebViewClient;
import com.norratro.utils.android.Logger;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.support.DebugFlags;
import com.norratro.utils.support.PhoneInfo;
import com.norratro.utils.support.ResourceExtractor;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.util.EncodingUtils;

public class JacketView extends WebView {

	/**
	 * プログレスバーを非表示にする読み込み進捗の既定閾値
	 */
	private static final int PROGRESSBAR_VISIBLE_THRESHOLD_DEFAULT = 36;

	/**
	 * %locale% is a placeholder; URLs built on this base go through DebugFlags.resolveLocalePath
	 * before loading, as the error page does in onReceivedError.
	 */
	protected static final String URL_LOCAL_ADDRESS = "file:///android_asset/ggee/jacket/%locale%/";

	private static final String URL_ERROR = URL_LOCAL_ADDRESS + "view/error.html";

	/**
	 * ハンドラー
	 */
	private Handler mHandler;

	/**
	 * アプリID
	 */
	private String mAppID;

	/**
	 * 追加ポスト情報
	 */
	private String mAddPostdata = "";

	/**
	 * ポスト情報（毎回設定する分）
	 */
	private String mPostdata;

	/**
	 * cookieにセットするUrl
	 */
	private String mCookieurl;

	/**
	 * ユーザー・エージェント
	 */
	private String mUserAgent;

	/**
	 * 縦・横情報
	 */
	private String mOrientation;

	/**
	 * バック処理キートラッキング
	 */
	protected boolean mBackKeyTracking = false;

	/**
	 * エラーを受信したか
	 */
	protected boolean mReceivedError = false;

	/**
	 * プログレスバー
	 */
	private ProgressBar mProgressBar = null;

	/**
	 * アニメーションを利用してジャケットメニューを表示する
	 */
	private Animation mInAnimation = null;

	/**
	 * プログレスバーの表示閾値
	 * 読み込み進捗がこの値以上になるとプログレスバーを非表示にする
	 */
	private int mProgressBarVisibleThreshold = PROGRESSBAR_VISIBLE_THRESHOLD_DEFAULT;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public JacketView(Context context) {
		super(context);
		init();
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs   属性リソースID
	 */
	public JacketView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * コンストラクタ
	 * @param context  コンテキスト
	 * @param attrs    属性リソースID
	 * @param defStyle デフォルトスタイルリソースID
	 */
	public JacketView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * 初期化
	 */
	public void init(){
		// All three constructors end here, so every instance gets the same client, settings,
		// script bridge and animation.
		mReceivedError = false;
		setWebViewClient(new JacketWebViewClient( getContext() ));

		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		WebSettings s = getSettings();

		Logger.debug("JacketWebView setting");
		s.setJavaScriptEnabled(true);
		s.setSupportZoom( false );
		s.setAppCacheEnabled( true );

		s.setCacheMode( WebSettings.LOAD_NORMAL );

		Logger.debug("JacketWebView setting end");

		// Page script reaches the JI methods through a global object named vividruntime. Any page
		// shown in this view gets that access, and shouldOverrideUrlLoading decides which pages
		// stay in the view.
		addJavascriptInterface( new JI(), "vividruntime" );

		setWebChromeClient( new WebChromeClient()
		{
			/**
			 * プログレスが変更された
			 * @param view
			 * @param newProgress
			 */
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				try{
					// mProgressBar stays null until set is called, so earlier progress has no
					// effect. With a threshold of 36, progress 20 shows the bar and 36 hides it,
					// and any exception is swallowed.
					if( mProgressBar != null ) {	// 表示非表示判定
						if( newProgress >= mProgressBarVisibleThreshold ){
							mProgressBar.setVisibility( View.GONE );
						}else{
							mProgressBar.setVisibility( View.VISIBLE );
						}
					}
				}catch(Exception e){
				}
			}

			/**
			 * JavaScrip実行時のAlert表示部分のオーバーライド。メッセージをダイアログで表示する。
			 * @param view     WEBビュー
			 * @param url      URL
			 * @param message  メッセージ
			 * @param result   JavaScriptから結果を受け取る
			 * @return         処理実施結果
			 */
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				// The cast requires the view's context to be an Activity. result.confirm runs on
				// both OK and cancel so the page's alert call always resumes, and returning true
				// tells the WebView that the dialog is handled here.
				new AlertDialog.Builder( (Activity)getContext() )
					.setMessage(message)
					.setOnCancelListener( new DialogInterface.OnCancelListener(){	// アラートキャンセル
						@Override
						public void onCancel(android.content.DialogInterface dialog) {
							result.confirm();
						}
					})
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							result.confirm();
						}
					})
					.create()
					.show();
				return true;
			}

			/**
			 * Confirm確認のオーバーライド
			 * @param view    ビュー
			 * @param url     URL
			 * @param message メッセージ
			 * @param result  JavaScriptから結果を受け取る
			 */
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// OK confirms, while both the Cancel button and dismissing the dialog cancel, so
				// the page's confirm() returns true only for OK.
				new AlertDialog.Builder( (Activity)getContext() )
				.setMessage(message)
				.setOnCancelListener( new DialogInterface.OnCancelListener(){	// アラートキャンセル
					@Override
					public void onCancel(android.content.DialogInterface dialog) {
						result.cancel();
					}
				})
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							result.confirm();
						}
					})
				.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							result.cancel();
						}
					})
				.create()
				.show();
				return true;
			};
		});

		requestFocus();

		// Scales both axes from 0 to full size about the absolute pivot 0,0, the top-left corner,
		// over 300 ms; visibleAnimation plays it.
		mInAnimation = new ScaleAnimation( 0F, 1F, 0F, 1F, 0F, 0F);
		mInAnimation.setDuration(300);
	}

	/**
	 * キーイベントのディスパッチ
	 * @param event キーイベント
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){

		Logger.debug("JacketWebView dispatchKeyEvent:"+event.getKeyCode()+" "+event);

		boolean ret = false;
		// BACK events are always consumed here and never reach super. Tracking starts only on a
		// first, non-repeated down, so an up without a matching down is ignored. On up the view
		// goes back in history when it can and no error is flagged; otherwise it finishes the
		// hosting Activity and ignores any failure of the cast.
		switch (event.getKeyCode() ) {
		case KeyEvent.KEYCODE_BACK:
			ret = true;
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				mBackKeyTracking = true;
			}
			if (event.getAction() == KeyEvent.ACTION_UP && mBackKeyTracking ) {
				mBackKeyTracking = false;

				// 戻れる場合には戻す
				if ( canGoBack() && !mReceivedError ) {
					Logger.debug("goBack");
					goBack();
				}else{
					try{
						// 戻れない場合にはアクティビティごと閉じる
						((Activity)getContext()).finish();
					}catch(Exception e){
					}
				}
			}
			break;
		default:
			ret = super.dispatchKeyEvent(event);
			break;
		}
		return ret;
	}

	/**
	 * セット
	 * @param handler       ハンドラー
	 * @param appid         APPID
	 * @param orientation   縦横
	 * @param cookie        クッキー情報
	 * @param progress_bar  プログレスバー
	 */
	public void set(Handler handler
						,String appid
						,String orientation
						,String cookie
						,ProgressBar progress_bar){

		mHandler      = handler;
		mAppID        = appid;
		mOrientation  = orientation;
		mCookieurl    = cookie;
		mProgressBar  = progress_bar;

		TelephonyManager tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);

		// Both hash placeholders in the template are filled, and the result becomes the user agent
		// for every later request from this view.
		mUserAgent = SdkConstants.USER_AGENT_TEMPLATE;
		mUserAgent = mUserAgent.replaceAll("%HASH_IMEI%", DebugFlags.getImeiHash());
		mUserAgent = mUserAgent.replaceAll("%HASH_IMSI%", DebugFlags.getImsiHash());

		Logger.debug("userAgent :" +  mUserAgent );

		WebSettings s = getSettings();
		s.setUserAgentString( mUserAgent );

		// setJacketCookie reads mCookieurl, so it has to run after the fields above are assigned.
		setJacketCookie();

		// Portrait maps to vh=1 and any other value, such as landscape, to 2; mOrientation must be
		// non-null here.
		String _orientation = "2";
		if ( mOrientation.equals("portrait") ){
			_orientation = "1";
		}

		// POSTデータ
		mPostdata = "applicationId="+ mAppID +"&vh="+_orientation+"&packageName="+ getContext().getPackageName() +"&"+DebugFlags.getPostParams()+"&imsi="+PhoneInfo.getImsi( tm )+"&imei="+PhoneInfo.getImei( getContext() );
	}

	/**
	 * 追加POSTデータ設定
	 * @param post_data post情報
	 */
	public void setAddPostData(String post_data){
		// An empty string adds nothing. Any other value is appended after an & on every later
		// loadUrlAddData call.
		mAddPostdata = post_data;
	}

	/**
	 * アニメーション
	 */
	public void visibleAnimation(){
		Logger.debug("start visibleAnimation");
		// The view is made visible before the animation starts so the scale-in can be seen; if the
		// animation fails, the view stays shown without it.
		setVisibility( View.VISIBLE );
		try{
			// アニメーション付き表示
			startAnimation( mInAnimation );
		}catch(Exception e){

		}
	}

	/**
	 * URL読み込み
	 * @param url URL
	 */
	public void loadUrlAddData( String url ){
		Logger.debug("loadUrl url:" + url);
		try{
			// Sends a POST rather than a GET: the base body from set plus any extra data, so base
			// A=1 and extra B=2 post A=1&B=2 as UTF-8 bytes. set must have run first so mPostdata
			// holds the base body, and failures are only logged.
			String postdata = mPostdata;
			if(mAddPostdata.length() > 0 ){
				postdata = postdata+"&"+mAddPostdata;
			}
			Logger.debug("post data:" + postdata);
			super.postUrl( url, EncodingUtils.getBytes( postdata, "UTF-8") );
		}catch(Exception e){
			Logger.debug("wrong url: " + e.getMessage());
		}
	}

	/**
	 * Jacketのクッキー設定
	 */
	private void setJacketCookie(){
		Logger.debug("Jacket setJacketCookie start");
		try {
			// Copies the session cookie onto the cookie URL given to set. A failure is printed and
			// does not stop set.
			ResourceExtractor.setCookie( mCookieurl, ClientInfo.getSessionCookie());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * メニュー表示
	 */
	protected void openLocalMenu(){
	}

	public class JacketWebViewClient extends SslErrorWebViewClient
	{
		private Context context;

		/**
		 * コンストラクタ
		 * @param context コンテキスト
		 */
		public JacketWebViewClient(Context context){
			super();
			this.context = context;
		}

		/**
		 * Form再送
		 */
		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			Logger.debug("onFormResubmission view:"+view + " dontResend:"+dontResend+" resend:"+resend);

			// Always resends the form data when the page asks for a resubmission, with no prompt
			// to the user.
			resend.sendToTarget();
		}

		/**
		 * URLロード動作のオーバーライド（アプリのホストのページとfile以外は外部で開く。このビューのページはvividruntimeを呼べる）
		 * @param view  ビュー
		 * @param url   URL
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			boolean ret = true;

			// Own-host and file URLs get the superclass's handling. Every other URL goes to an
			// external ACTION_VIEW intent, and returning true keeps this view from loading it; if
			// no app can open it, nothing happens.
			if (isOwnPage(url) || url.startsWith("file") ) {
				ret = super.shouldOverrideUrlLoading(view, url);
			} else {
				try{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					context.startActivity(intent);
				}catch(Exception e){
				}
			}
			return ret;
		}

		/**
		 * 受信エラー発生時
		 * @param view 対応するWebView
		 * @param errorCode エラーコード
		 * @param description エラー内容
		 * @param failingUrl エラー発生時に処理していたURL
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			setReceivedError( true );
			// The failing page is replaced by the local error page, with %locale% resolved for
			// this view's context.
			view.loadUrl(DebugFlags.resolveLocalePath( getContext(), URL_ERROR ));
		}
	}

	/**
	 * アプリのホスト（SNS、ソーシャルゲーム、ストア、API）のページか
	 * @param url URL
	 */
	private static boolean isOwnPage(String url) {
		ConfigManager c = ConfigManager.getInstance();
		// Tries scheme values 1 and 2 for each of the four configured base URLs, eight prefixes in
		// all, and returns on the first match. A URL counts as own only when it starts with one of
		// those strings exactly.
		for (int scheme = 1; scheme <= 2; scheme++) {
			for (String host : new String[] { c.getSnsUrl(scheme), c.getUrl(scheme), c.getWebBaseUrl(scheme), c.getSecureBaseUrl(scheme) }) {
				if (url.startsWith(host)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * エラー受信設定（何もしない）
	 * @param received_error エラー受信
	 */
	public void setReceivedError( boolean received_error ){
	}

	/**
	 * JavaScriptインタフェース
	 */
	public class JI implements noProguardInterface {

		/**
		 * ビューの幅を取得
		 * @return 幅
		 */
		public int jacket_displayWidth(){
			return getWidth();
		}

		/**
		 * ビューの高さを取得
		 * @return 高さ
		 */
		public int jacket_displayHeight(){
			return getHeight();
		}

		/**
		 * ビューを追加
		 * @param id    ID
		 * @param x     X位置
		 * @param y     Y位置
		 * @param w     幅
		 * @param h     高さ
		 * @param close 表示／非表示
		 */
		public void jacket_viewAdd(String id, int x, int y, int w, int h, boolean close ){
		}

		/**
		 * ビューを削除
		 * @param id ID
		 */
		public void jacket_viewRemove(String id ){
			Logger.debug("jacket_viewRemove");
			// Script-bridge calls arrive off the UI thread, so UI work is posted to mHandler,
			// which stays null until set has been called.
			Message msg = mHandler.obtainMessage( GameMenuBase.HANDLER_TYPE_CLOSE, null );
			mHandler.sendMessage( msg );
		}

		/**
		 * 表示／非表示をセット
		 * @param id ID
		 * @param visibility 表示／非表示
		 */
		public void jacket_viewSetVisibility(String id, boolean visibility){
		}

		/**
		 * レイアウトの更新
		 * @param id ID
		 * @param x X位置
		 * @param y Y位置
		 * @param w 幅
		 * @param h 高さ
		 */
		public void jacket_viewSetLayout(String id, int x, int y, int w, int h ){
		}

		/**
		 * URLを読み込み
		 * @param id  ID
		 * @param url URL
		 */
		public void jacket_viewLoadUrl(String id, String url ){
		}

		/**
		 * ストア起動
		 * @param appid APPID
		 */
		public void jacket_storeLaunch(String appid ){
			Logger.debug("jacket_storeLaunch appid:" + appid);
			// The appid travels as the message's obj for the handler to read.
			Message msg = mHandler.obtainMessage( GameMenuBase.HANDLER_TYPE_LAUNCH_MARKET, appid );
			mHandler.sendMessage( msg );
		}

		/**
		 * ブラウザ起動
		 * @param uri_name URI
		 */
		public void jacket_browserLaunch(String uri_name ){
			Logger.debug("jacket_browserLaunch uri_name:" + uri_name);
			// The intent is built outside the try, so only startActivity failures, such as no app
			// for the URI, are logged.
			Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse(uri_name));
			try{
				getContext().startActivity( i );
			}catch(Exception e){
				Logger.error("jacket_browserLaunch url:" + uri_name, e );
			}
		}

		/**
		 * スクリーンショットをとる
		 */
		public void jacket_screenshotTake(){
		}

		/**
		 * スクリーンショットをアップロード
		 */
		public void jacket_screenshotUpload(){
		}

		/**
		 * ゲームを起動する
		 * @param appid APPID
		 */
		public void jacket_launchGameByID( String appid ){
			Logger.debug("jacket_launchGameByID appid:" + appid);
			Message msg = mHandler.obtainMessage( GameMenuBase.HANDLER_TYPE_LAUNCH_GAME, appid );
			mHandler.sendMessage( msg );
		}

		/**
		 * アプリを起動する
		 * @param name  アプリ名
		 * @param target ターゲット
		 */
		public void jacket_launchApp(String name, String target ){
			Logger.debug("jacket_launchApp name:" + name + " url:" + target);
			// Name and target are packed, in that order, into a two-element String array as the
			// message's obj.
			Message msg = mHandler.obtainMessage( GameMenuBase.HANDLER_TYPE_LAUNCH_APP, new String[]{ name, target } );
			mHandler.sendMessage( msg );
		}

		/**
		 * Cookieを同期する
		 */
		public void jacket_syncCookie(){
			CookieSyncManager instance;
			try {
				// getInstance throws IllegalStateException if no instance exists yet, so one is
				// created from this view's context before syncing.
				instance = CookieSyncManager.getInstance();
			} catch (IllegalStateException e) {
				instance = CookieSyncManager.createInstance(getContext());
			}
			instance.sync();
		}

		/**
		 * ゲームを起動する際のパラメータ設定
		 * @param param パラメータ
		 */
		public void jacket_setLaunchParameter( String param ){
			try{
				mHandler.sendMessage( mHandler.obtainMessage( GameMenuBase.HANDLER_TYPE_SET_LAUNCH_PARAMETER, param ) );
			}catch(Exception e){
			}
		}

		/**
		 * ランタイムバージョンを取得する
		 * @return バージョン（取得できない場合は0）
		 */
		public int jacket_getRuntimeVersion(){
			// Returns 0 when the lookup throws, so script can treat 0 as unavailable.
			int version = 0;
			try {
				version = DebugFlags.getRuntimeVersion();
			} catch (Exception e) {
				Logger.warn("jacket_getRuntimeVersion error:" + e.toString());
			}
			return version;
		}

		/**
		 * 初期化完了の通知
		 */
		public void jacket_initializeApp(){
			Logger.debug("jacket_initializeApp" );
			try{
				mHandler.sendMessage( mHandler.obtainMessage( GameMenuBase.HANDLER_TYPE_INITIALIZE_APP, null ) );
			}catch(Exception e){
			}
		}

		/**
		 * メニューを開く
		 * @param is_build_in_ttk ビルトインか
		 */
		public void ticket_openLocalMenu(boolean is_build_in_ttk ){
			Logger.debug("ticket_openLocalMenu:" + is_build_in_ttk );
			// Only a true flag acts: the openLocalMenu hook runs, then the drawer-open message is
			// sent; false does nothing.
			if( is_build_in_ttk ){
				// メニュー表示
				openLocalMenu();
				// SNSへ切り替えメッセージ
				mHandler.sendMessage( mHandler.obtainMessage( MainGameMenu.HANDLER_TYPE_INGAME_DRAWER_OPEN,null ) );
			}
		}
	}

	/**
	 * プログレスバーを非表示にする進捗の閾値を設定
	 * @param threshold 閾値
	 */
	public void setProgressbarVisibleThreshold(int threshold) {
		Logger.debug("setProgressbarVisibleThreshold() threshold:"+threshold);
		// Applies from the next progress change. Since progress never exceeds 100, a threshold
		// above 100 keeps the bar visible, and one of 0 or less always hides it.
		mProgressBarVisibleThreshold = threshold;
	}

	/**
	 * assetsのエラーページを表示する
	 * @param assets_url assets内のページのアドレス
	 * @param base_url   履歴用URL
	 */
	public void loadAssetsErrorPage( final String assets_url ,final String base_url ) {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(getResources().getAssets().open(assets_url.substring("file:///android_asset/".length())), "UTF-8"))) {
			StringBuilder html = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				html.append(line).append("\n");
			}
			loadDataWithBaseURL(assets_url, html.toString(), "text/html", "UTF-8",base_url);
		} catch (Exception e) {
			Logger.debug("onReceivedError() e:" + e.toString());
		}
	}

}
