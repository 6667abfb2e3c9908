/*
 * Builds a game menu around a web view and turns what its pages and buttons ask for into
 * overridable hooks. There are two setup paths. The eight-argument initBase stores the activity
 * and creates the web view. The seven-argument initBase creates a Handler and a listener, then
 * calls the subclass's init or initInGame and loads the launch URL. Bridge messages go through
 * handleBaseMessage, which runs the matching hook and then always hands the message to the
 * subclass's handleMessage. The back keys and the options menu are passed on to abstract methods.
 * Launch arguments sent by a page are kept until the owner clears them.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ProgressBar;

import com.norratro.GgeeSdk;
import com.norratro.config.ConfigManager;
import com.norratro.utils.android.Logger;

/**
 * Base of the game menus. It builds the game menu web view, the Handler that receives the
 * messages the pages' JavaScript bridge sends, and the listener the menu's buttons call; it passes
 * the back key and the options menu on, and keeps the launch arguments a page sets.
 */
public abstract class GameMenuBase {

	// Message codes sent by JacketView.JI and handled here
	static final int HANDLER_TYPE_LAUNCH_GAME = 2;
	static final int HANDLER_TYPE_LAUNCH_MARKET = 3;
	static final int HANDLER_TYPE_CLOSE = 6;
	/**
	 * MenuBase switches on these same constants, so changing a value changes how both handlers
	 * route that message.
	 */
	static final int HANDLER_TYPE_SET_LAUNCH_PARAMETER = 0x50004;
	static final int HANDLER_TYPE_LAUNCH_APP = 0x50005;
	static final int HANDLER_TYPE_INITIALIZE_APP = 0x50006;

	private Activity activity;
	private String gameCd;
	private String gameName;
	private GameMenuListener listener;
	private GameMenuWebView webView;
	/**
	 * Only the seven-argument initBase sets this: true when it was not called at launch. It stays
	 * false after the eight-argument initBase alone.
	 */
	private boolean inGame = false;
	/**
	 * Null until a set-launch-parameter message arrives. Each such message replaces the array, so
	 * only the last value is kept.
	 */
	private String[] launchArguments = null;

	/**
	 * Creates the game menu web view for the activity; the subclass adds it to its layout.
	 */
	protected GameMenuWebView initBase(final Activity activity, final String gameCd, final String url, final ProgressBar progressBar, final String gameName, final boolean autoRotation, final Handler handler, final GameMenuListener listener) {
		// The fields must be set before setupWebView, because getWebViewParam reads this.activity
		// and would throw while it is still null.
		this.activity = activity;
		this.gameCd = gameCd;
		this.gameName = gameName;
		this.listener = listener;
		// Without autoRotation the activity's requested orientation is left as it is.
		if (autoRotation) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		webView = new GameMenuWebView(activity);
		webView.setupWebView(handler, gameCd, getWebViewParam(), url, progressBar, gameName);
		return webView;
	}

	/**
	 * Builds the menu in the activity's layout: the full menu (splash, header, ticket bar) when
	 * called at launch, else the in-game menu; then loads launchUrl.
	 */
	protected void initBase(final Activity activity, final String gameId, final String userToken, final int serviceId, final String launchUrl, final boolean calledAtLaunch, final int layoutResId) {
		Logger.debug("GameMenuBase initBase gameId:" + gameId + " serviceId:" + serviceId);
		// A Handler built with no Looper argument binds to the calling thread's Looper. This
		// initBase must therefore run on a thread that has one, and the bridge messages are then
		// handled on that thread.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				handleBaseMessage(msg);
			}
		};
		// Button events reach the same overridable hooks as the bridge messages, so a subclass
		// overrides one hook to cover both. For example, a close button and a close message both
		// end in finishActivity.
		GameMenuListener menuListener = new GameMenuListener() {
			@Override
			public void onGameStart() {
				onStart();
			}

			@Override
			public void onUpdate() {
				verifyGameData();
			}

			@Override
			public void onClose() {
				finishActivity();
			}

			@Override
			public void onOpenPurchaseView(String paymentId, String appId) {
				openPurchaseView(paymentId, appId);
			}
		};
		// The application name is looked up by resource name through GgeeSdk and passed to init as
		// the gameName argument.
		String name = activity.getString(GgeeSdk.getInstance().getResourceId("R.string.app_name"));
		// The cookie URL goes to init as its url argument; launchUrl is loaded separately by
		// startGame afterwards.
		String cookieUrl = ConfigManager.getInstance().getCookieUrl(2);
		inGame = !calledAtLaunch;
		if (calledAtLaunch) {
			// If the package lookup throws, the version stays "" and setup goes on.
			String version = "";
			try {
				version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			} catch (Exception e) {
			}
			init(activity, gameId, cookieUrl, name, version, false, handler, menuListener);
		} else {
			initInGame(activity, gameId, cookieUrl, name, handler, menuListener);
		}
		// startGame uses the webView field, which only the eight-argument initBase sets. The value
		// init returns is not stored here, so nothing loads unless the subclass's init went
		// through that initBase.
		startGame(activity, launchUrl);
	}

	/**
	 * Known codes run their hook first; every message, known or not, then reaches handleMessage.
	 * For example, what 6 runs onExit, then finishActivity, then handleMessage. A msg.obj that is
	 * not a String makes the cast throw.
	 */
	private void handleBaseMessage(final Message msg) {
		Logger.debug("GameMenuBase handleMessage what:" + msg.what);
		switch (msg.what) {
		case HANDLER_TYPE_LAUNCH_GAME:
			launchRuntime((String) msg.obj);
			break;
		case HANDLER_TYPE_LAUNCH_MARKET:
			launchMarket((String) msg.obj);
			break;
		case HANDLER_TYPE_CLOSE:
			onExit();
			finishActivity();
			break;
		case HANDLER_TYPE_SET_LAUNCH_PARAMETER:
			// The single string is wrapped in a one-element array to match the String[] that
			// getLaunchArguments returns.
			launchArguments = new String[] { (String) msg.obj };
			break;
		case HANDLER_TYPE_LAUNCH_APP:
			launchAvatarPlatform();
			break;
		case HANDLER_TYPE_INITIALIZE_APP:
			showInitDialog();
			break;
		}
		handleMessage(msg);
	}

	/**
	 * Loads url into the game menu web view.
	 */
	protected void startGame(final Activity activity, final String url) {
		// Does nothing before a web view exists or for a null url.
		if (webView != null && url != null) {
			webView.loadUrlAddData(url);
		}
	}

	/**
	 * Kept for the launcher, which passes the app icon here: the ticket bar shows it.
	 */
	protected void setLoadingMode(final int appIconId) {
		setAppIcon(appIconId);
	}

	/**
	 * Both the down and the up event go to the same dispatchKeyEvent; the subclass tells them
	 * apart by the event's action.
	 */
	public void onBackKeyDown(final KeyEvent event) {
		dispatchKeyEvent(event);
	}

	public void onBackKeyUp(final KeyEvent event) {
		dispatchKeyEvent(event);
	}

	/**
	 * Adds the menu's sub menu; its items are the subclass's (addSubMenu).
	 */
	public void createOptionsMenu(final Context context, final Menu menu, final boolean inGameMenu, final boolean jacket) {
		// Item id 11 in group 0 at order 0. The title is a string resource whose id GgeeSdk finds
		// by name.
		SubMenu subMenu = menu.addSubMenu(0, 11, 0, GgeeSdk.getInstance().getResourceId("R.string.ggee_Main_menu"));
		addSubMenu(subMenu);
	}

	/**
	 * The items added here open nothing beyond their sub menu; the owner handles the about item.
	 */
	public boolean selectOptionsItem(final Context context, final MenuItem item, final String title) {
		// Always returns false, so the caller goes on handling the item itself.
		return false;
	}

	public String[] getLaunchArguments() {
		return launchArguments;
	}

	public void clearLaunchArguments() {
		// The owner clears the arguments after using them, so a later launch does not reuse them.
		launchArguments = null;
	}

	Activity getActivity() {
		return activity;
	}

	Context getContext() {
		return activity;
	}

	GameMenuListener getListener() {
		return listener;
	}

	String getGameCd() {
		return gameCd;
	}

	String getGameName() {
		return gameName;
	}

	boolean isInGame() {
		return inGame;
	}

	/**
	 * "portrait" or "landscape", as the activity is shown.
	 */
	String getWebViewParam() {
		// Any orientation other than landscape, such as square or undefined, is reported as
		// "portrait".
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return "landscape";
		}
		return "portrait";
	}

	// Hooks for the owner of the menu
	public void finishActivity() {
		// Both a close message and the listener's onClose end here. The hooks below do nothing
		// until a subclass overrides them.
		activity.finish();
	}

	public void onStart() {
	}

	public void onExit() {
	}

	public void launchMarket(final String applicationId) {
	}

	public void launchRuntime(final String appId) {
	}

	public void launchAvatarPlatform() {
	}

	public void openPurchaseView(final String paymentId, final String appId) {
	}

	public void showInitDialog() {
	}

	public void verifyGameData() {
	}

	public abstract GameMenuWebView init(Activity activity, String gameCd, String url, String gameName, String version, boolean reboot, Handler handler, GameMenuListener listener);

	public abstract GameMenuWebView initInGame(Activity activity, String gameCd, String url, String gameName, Handler handler, GameMenuListener listener);

	public abstract void setAppIcon(int resId);

	public abstract void invisibleGameUpdate(Activity activity, String version);

	public abstract void addSubMenu(SubMenu subMenu);

	public abstract void reload();

	public abstract void dispatchKeyEvent(KeyEvent event);

	public abstract void handleMessage(Message msg);
}
