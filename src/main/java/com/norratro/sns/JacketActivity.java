/*
 * Hosts a full-screen menu screen whose behavior lives in the inner JacketMenu. onCreate reads the
 * launching intent's extras and picks a layout by client type, sets that layout as content, and
 * hands the extras to JacketMenu.initMenu; initMenu passes them on to MenuBase.setup together with
 * the activity's appId, title and layoutResId. Key, options-menu and activity-result callbacks are
 * forwarded to that menu. The menu in turn calls back into the activity's private launch methods
 * to open a market page, start a game or open the launcher component. Each launch path ends either
 * by starting another activity or by setting a result code and intent and finishing, so the caller
 * learns the outcome through its own onActivityResult.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.norratro.GgeeSdk;
import com.norratro.core.AppConfig;
import com.norratro.core.ClientInfo;
import com.norratro.core.ComponentNames;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.android.AssetResolver;
import com.norratro.utils.android.Logger;

/**
 * appId, title and layoutResId are written in onCreate and later read by JacketMenu.initMenu and
 * launchGame, so they hold real values only after onCreate has run.
 */
public class JacketActivity extends ActivityBase {

	/**
	 * Jacket menu
	 */
	private JacketMenu menu = null;

	/**
	 * アプリID
	 */
	private String appId = "";

	/**
	 * スクリーン切り替え時用。タイトル格納先
	 */
	private String title = "";

	/**
	 * レイアウトリソースID
	 */
	private int layoutResId;

	/**
	 * サービス名取得
	 * @return サービス名
	 */
	@Override
	public String getScreenPath() {
		return "sns";
	}

	/**
	 * 作成処理
	 * @param savedInstanceState 保存された状態
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.debug("JacketActivity onCreate");

		// requestWindowFeature has to run before setContentView below, otherwise the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();

		// A missing extra comes back as null and replaces the empty-string default of appId or
		// title.
		appId = intent.getStringExtra("appid");
		String cookie_url = intent.getStringExtra("cookie_url");
		String jacket_add_post = intent.getStringExtra("jacket_add_post");
		title = intent.getStringExtra("title");

		// layout
		// クライアント種別が0,1以外のときはゲームメニュー用のレイアウトを適用する
		if( AppConfig.getInstance().getClientType() != 0 && AppConfig.getInstance().getClientType() != 1 ){
			// Client types other than 0 and 1 get the game-menu layout, and 0 or 1 get the outer
			// layout. The resource ID is looked up by name at run time and kept so initMenu can
			// pass it to setup.
			layoutResId = GgeeSdk.getInstance().getResourceId( "R.layout.ggee_layout_game_menu" );
		}else{
			layoutResId = GgeeSdk.getInstance().getResourceId( "R.layout.ggee_outer" );
		}

		// 開始URL
		String start_url  = ClientInfo.getStartUrl();

		// Only the presence of the key is tested, so a start_url extra overrides the ClientInfo
		// URL even when its value is null.
		if(intent.hasExtra("start_url")){
			start_url = intent.getStringExtra("start_url");
		}

		setContentView( layoutResId );

		// initMenu catches and logs any exception from setup, so menu is assigned even when setup
		// failed.
		menu = new JacketMenu();

		menu.initMenu(this, cookie_url, jacket_add_post, start_url);
	}

	/**
	 * キーイベント取得
	 * @param keyCode キーコード
	 * @param event   キーイベント
	 * @return 処理実施結果
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.debug("onKeyDown:" + keyCode + " " + event);

		// BACK down is reported to the menu, but the event still reaches super.onKeyDown, so the
		// default handling also sees it.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			menu.onBackKeyDown( event );
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * キーイベント取得
	 * @param keyCode キーコード
	 * @param event   キーイベント
	 * @return 処理実施結果
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Logger.debug("onKeyUp:" + keyCode + " " + event);

		boolean ret = false;

		switch (keyCode) {
		// With a menu present, BACK up is consumed and super.onKeyUp is skipped, so the platform's
		// default back handling does not run; without a menu the default handling applies.
		case KeyEvent.KEYCODE_BACK:
			// メニューがあればバックキーをメニューに渡す
			if ( menu != null ){
				menu.onBackKeyUp( event );
				ret = true;
			}
			break;
		}

		if( ret == false ){
			ret = super.onKeyUp(keyCode, event);
		}

		return ret;
	}

	/**
	 * オプションメニューを作成時に実行される
	 * @param menu メニュー
	 * @return 処理実施結果（true:表示する / false:表示しない）
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The parameter shadows the field, hence this.menu for the JacketMenu. The two flags are
		// passed to MenuBase unchanged, and returning true lets the options menu be shown.
		this.menu.createOptionsMenu( this, menu, false, true );
		return true;
	}

	/**
	 * 項目が選択されたときに実行される
	 * @param item 選択されたアイテム
	 * @return 処理実施結果
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false reports the item as not consumed here, so normal menu processing
		// continues after the JacketMenu has handled it.
		menu.selectOptionsItem( this, item, title );
		return false;
	}

	/**
	 * activity返値の受け取り
	 * @param requestCode リクエストコード
	 * @param resultCode  返値コード
	 * @param data        intent情報
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.debug("onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);

		// Only the request code used by launchComponentForResult is handled. A RESULT_OK is
		// forwarded to this activity's caller under a different result code with the same data,
		// and the screen closes. Any other result leaves the screen open.
		switch(requestCode){
		case 65545:// 起動したコンポーネントからの返値
			if( resultCode == RESULT_OK ){
				setResult( 131079, data );
				finish();
			}
			break;
		}
	}

	/**
	 * 直リンか.直startか判別してゲーム立ち上げを行う
	 * @param appid アプリID
	 */
	private void launchDirectRuntime(String appid){

		try{
			// Install mode 2 tries to open the market URL followed by the prefix and appid. Any
			// other mode, a null or empty appid, or a failure starting that activity falls through
			// to returning a result to the caller.
			switch( AssetResolver.getInstallMode( this, null ) ){
			case 2:
				try{
					Logger.debug("launchDirectRuntime appid:" + appid);

					if(appid != null && appid.length()!=0){
						String prefix = AssetResolver.getPrefix( this );

						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(AppConfig.getInstance().getMarketUrl() + prefix + appid));
						intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
						// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so it is added only
						// when SDK_INT is above 10.
						if ( Build.VERSION.SDK_INT > 10 ){
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						}
						startActivity( intent );
						return;
					}
				}catch(Exception e){
					Logger.error( "launch Market error:" + e.toString(), e );
				}
				break;
			}
			// Fallback path: the appid, when non-null, is returned in a MAIN intent under its own
			// result code, and the activity finishes so the caller decides what to launch.
			Intent intent = new Intent( "android.intent.action.MAIN" );

			if( appid != null ){
				intent.putExtra( "appid", appid );
			}
			setResult( 131075, intent );
			finish();
		}catch(Exception e ){
			Logger.error( e );
		}
	}

	/**
	 * ゲームの立ち上げを行う
	 * @param appid アプリID
	 */
	private void launchGame(String appid){
		try{
			try{
				// アプリIDが一致する場合さらにスクリーンへはなにも引き継ぐ情報がない場合なにもせずに戻る
				if(appId.equals(appid) && (menu==null||menu.getLaunchArguments()==null)){
					finish();
					return;
				}

			}catch(Exception e){
				Logger.error( e );
			}

			switch( AssetResolver.getInstallMode( this, null ) ){
			case 2:
				String preFix = AssetResolver.getPrefix( this );

				try{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData( Uri.parse( AppConfig.getInstance().getUrlScheme() + "://launch/"+ appid +"/"));
					intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra( "playtype", "direct" );

					// Pending arguments are attached and then cleared, so they are delivered with
					// one launch only.
					if(menu!=null && menu.getLaunchArguments()!=null){
						intent.putExtra( "arguments", menu.getLaunchArguments() );
						menu.clearLaunchArguments();
					}

					startActivity( intent );
					return;
				}catch (Exception e) {
					Logger.debug("not install start game :" + preFix + appid);
					launchDirectRuntime(appid);
					return;
				}
			}
			// Other install modes hand the request back to the caller: appid, playtype and any
			// pending arguments travel in the result intent under their own result code, and the
			// arguments are cleared once copied.
			Intent intent = new Intent( "android.intent.action.MAIN" );
			if( appid != null ){
				intent.putExtra("appid", appid );
			}

			intent.putExtra("playtype", "direct" );

			if( menu!=null && menu.getLaunchArguments()!=null ){
				intent.putExtra( "arguments", menu.getLaunchArguments() );
				menu.clearLaunchArguments();
			}

			setResult( 131078, intent );
			finish();
		}catch(Exception e ){
			Logger.error( e );
		}
	}

	/**
	 * コンポーネントを起動する（返値あり）
	 */
	private void launchComponentForResult(){
		try {
			Intent intent = new Intent( Intent.ACTION_MAIN );
			// Starts the launcher class of this same package for a result. onActivityResult
			// matches the request code used here, and pending launch arguments are attached once
			// and then cleared.
			intent.setComponent( new ComponentName(getPackageName(), ComponentNames.getLauncherClassName( ) ) );

			if( menu!=null && menu.getLaunchArguments()!=null ){
				intent.putExtra("arguments", menu.getLaunchArguments() );
				menu.clearLaunchArguments();
			}
			startActivityForResult( intent, 65545 );
		} catch ( Exception e ) {
			Logger.error( e );
		}
	}

	/**
	 * Jacket menu
	 */
	public class JacketMenu extends MenuBase {

		/**
		 * 初期化
		 * @param activity   activity
		 * @param cookie_url Cookieの引き渡しに使用するURL
		 * @param addpost    追加ポスト情報
		 * @param start_url  開始URL
		 */
		public void initMenu(Activity activity, String cookie_url, String addpost, String start_url) {
			try{
				// setup reads appId, title and layoutResId from the outer activity, so initMenu
				// must be called only after onCreate has assigned them.
				super.setup( activity, JacketActivity.this.appId, cookie_url, JacketActivity.this.title, addpost, JacketActivity.this.layoutResId, start_url);
			}catch(Exception e){
				// 不明エラーを検知した場合には落ちてしまうため
				Logger.error("JacketMenu init error e:" + e, e);
			}
		}

		/**
		 * ゲーム起動時直リンか.直startか判別するかの起動
		 * @param appid アプリID
		 */
		@Override
		public void launchGame(String appid){
			// Menu-triggered launches go to the outer activity's private methods, which can set
			// the activity's result and finish it.
			JacketActivity.this.launchGame(appid);
		}

		/**
		 * ゲーム起動時直リンか.直startか判別するかの起動
		 * @param appid アプリID
		 */
		@Override
		public void launchDirectRuntime(String appid){
			JacketActivity.this.launchDirectRuntime(appid);
		}

		/**
		 * コンポーネントを起動する（返値あり）
		 */
		@Override
		public void openSnsActivity(){
			// The launched component's answer arrives in JacketActivity.onActivityResult, which
			// may forward it and close this screen.
			launchComponentForResult();
		}

		/**
		 * メニューからのイベント実行
		 * @param action イベント名
		 * @param target 対象
		 */
		@Override
		public void onMenuEvent(String action, String target){
		}

		/**
		 * メニュー開始時の動作
		 */
		@Override
		public void onMenuStart() {
		}

		/**
		 * メニュー停止時の動作
		 */
		@Override
		public void onMenuStop() {
		}

		/**
		 * メニュー中断時の動作
		 */
		@Override
		public void onMenuPause() {
		}

		/**
		 * メニュー再開時の動作
		 */
		@Override
		public void onMenuResume() {
		}

		/**
		 * メニュー破棄時の動作
		 */
		@Override
		public void onMenuDestroy() {
		}

		/**
		 * メニューを閉じる
		 */
		@Override
		public void closeMenu() {
			// 終了
			JacketActivity.this.finish();
		}
	}
}
