/*
 * A GameMenuWebView variant for a transparent overlay page. setTutorial runs the parent setup,
 * switches to software rendering, prefers cached content, installs TutorialJI and loads the given
 * URL. Script calls and an unhandled back key both send the close-transparent-view message to the
 * Handler that setTutorial stores, so that Handler must be set before the page or the user can
 * trigger them.
 */
package com.norratro.sns;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import com.norratro.utils.android.Logger;

import java.lang.reflect.Method;

public class SNSTutorialWebView extends GameMenuWebView {

	/**
	 * ハンドラー
	 */
	private Handler handler;

	/**
	 * バック処理キートラッキング
	 */
	private boolean backKeyTracking = false;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public SNSTutorialWebView(Context context) {
		super(context);
	}

	// ==========  JS呼び出し  ==========
	/**
	 * JavaScriptインタフェース
	 */
	public class TutorialJI extends GameMenuJI {
		/**
		 * The URL variant sends the url as the message's obj; the no-argument variant sends the
		 * same message with no obj.
		 */
		public void closeTransparentView(String url) {
			Logger.debug("closeTransparentView() url:"+url);
			// ビュー切り替え要求
			handler.sendMessage( handler.obtainMessage( SnsGameMenu.HANDLER_TYPE_CLOSE_TRANSPARENT_VIEW,url ) );
		}
		public void closeTransparentView() {
			Logger.debug("closeTransparentView()");
			handler.sendMessage( handler.obtainMessage( SnsGameMenu.HANDLER_TYPE_CLOSE_TRANSPARENT_VIEW ) );
		}
	}

	// ==========  オーバーライドメソッド  ==========
	/**
	 * キーイベントのディスパッチ
	 * @param event キーイベント
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){

			// BACK is always consumed. The view goes back in history when it can and no error is
			// flagged; otherwise the handler is asked to close the overlay rather than finishing
			// the activity.
			boolean ret = true;
			switch (event.getKeyCode() ) {
			case KeyEvent.KEYCODE_BACK:
				if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
					backKeyTracking = true;
				}
				if (event.getAction() == KeyEvent.ACTION_UP && backKeyTracking ) {
					backKeyTracking = false;
					// 戻れる場合には戻す
					if ( canGoBack() && !mReceivedError ) {
						Logger.debug("dispatchKeyEvent() goBack()");
						goBack();
					}else{
						Logger.debug("dispatchKeyEvent() HANDLER_TYPE_VIEW_SWITCH");
						handler.sendMessage( handler.obtainMessage( SnsGameMenu.HANDLER_TYPE_CLOSE_TRANSPARENT_VIEW ) );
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
	 * @param handler  ハンドラー
	 * @param appid  APPID
	 * @param orientation 縦横
	 * @param cookie  クッキー
	 * @param url  URL
	 * @param progress_bar プログレスバー
	 * @param addPostData 追加のポストデータ
	 */
	public void setTutorial(Handler handler
							,String appid
							,String orientation
							,String cookie
							,String url
							,ProgressBar progress_bar
							,String addPostData){
		super.setupWebView(handler,appid,orientation,cookie, progress_bar, addPostData);

		// リフレクション経由でレイヤータイプ(1)を指定する
		try{
			// setLayerType is looked up by reflection, so where the method is missing the failure
			// lands in the catch; a null Paint is passed, and any failure is logged while setup
			// continues.
			Method m = getClass().getMethod( "setLayerType" , new Class[] { int.class, Paint.class });
			m.invoke( this, new Object[] { new Integer(View.LAYER_TYPE_SOFTWARE), null });
		}catch(Exception e){
			Logger.debug("Exception e:" + e.toString());
		}
		getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		addJavascriptInterface( new TutorialJI(), "vividruntime" );

		// Color 0 is fully transparent, so whatever lies behind the overlay shows through.
		setBackgroundColor(0);

		// The handler is stored before loadUrl, so TutorialJI and the back key can use it once the
		// page runs.
		this.handler = handler;

		Logger.debug("set() url:"+url);

		loadUrl(url);
	}
}
