/*
 * Runs a menu screen other than the launcher on top of a GameMenuBase. setup chooses the menu
 * subclass by layout, builds a Handler that routes bridge messages to this class's abstract
 * actions, and passes a listener to the menu's init. It then loads the start page. Back keys and
 * options-menu calls are forwarded to that menu, so setup must run before any of them.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.Logger;

/**
 * Base of a menu screen that is not the launcher (JacketActivity). setup builds the game menu that
 * goes with the layout (MainGameMenu for the drawer layout ggee_layout_game_menu, else SnsGameMenu),
 * routes the pages' JavaScript-bridge messages to the hooks below and loads the start page.
 */
public abstract class MenuBase {

	/**
	 * Chosen in setup. Every forwarding method dereferences it, so calling one before setup throws
	 * NullPointerException.
	 */
	private GameMenuBase menu;
	private String appId;
	/**
	 * Kept here rather than in the menu, because this handler handles the set-launch-parameter
	 * code itself and never forwards it to the menu.
	 */
	private String[] launchArguments = null;

	public void setup(final Activity activity, final String appId, final String cookieUrl, final String title, final String addPost, final int layoutResId, final String startUrl) {
		this.appId = appId;
		// The layout is matched by comparing its resource id with the id GgeeSdk looks up by name.
		if (layoutResId == GgeeSdk.getInstance().getResourceId("R.layout.ggee_layout_game_menu")) {
			menu = new MainGameMenu();
		} else {
			menu = new SnsGameMenu();
		}
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Logger.debug("MenuBase handleMessage what:" + msg.what);
				// The market code goes to launchDirectRuntime. The initialize code and any unknown
				// code fall to default and reach the menu's handleMessage.
				switch (msg.what) {
				case GameMenuBase.HANDLER_TYPE_LAUNCH_GAME:
					launchGame((String) msg.obj);
					break;
				case GameMenuBase.HANDLER_TYPE_LAUNCH_MARKET:
					launchDirectRuntime((String) msg.obj);
					break;
				case GameMenuBase.HANDLER_TYPE_CLOSE:
					closeMenu();
					break;
				case GameMenuBase.HANDLER_TYPE_SET_LAUNCH_PARAMETER:
					launchArguments = new String[] { (String) msg.obj };
					break;
				case GameMenuBase.HANDLER_TYPE_LAUNCH_APP:
					openSnsActivity();
					break;
				default:
					menu.handleMessage(msg);
				}
			}
		};
		GameMenuListener listener = new GameMenuListener() {
			public void onGameStart() {
				// The game started is the appId given to setup, not one taken from a message.
				launchGame(MenuBase.this.appId);
			}

			// Update and purchase requests from the menu's buttons are ignored on these screens.
			public void onUpdate() {
			}

			public void onClose() {
				closeMenu();
			}

			public void onOpenPurchaseView(String paymentId, String appId) {
			}
		};
		// If the package lookup throws, the version stays "".
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		// setup uses the view that init returns and calls methods on it directly.
		GameMenuWebView webView = menu.init(activity, appId, cookieUrl, title, version, false, handler, listener);
		// The post data, when given, is set before loadUrlAddData, which is always the last step.
		if (addPost != null) {
			webView.setAddPostData(addPost);
		}
		webView.loadUrlAddData(startUrl);
	}

	public void onBackKeyDown(final KeyEvent event) {
		menu.onBackKeyDown(event);
	}

	public void onBackKeyUp(final KeyEvent event) {
		menu.onBackKeyUp(event);
	}

	public void createOptionsMenu(final Context context, final Menu options, final boolean inGameMenu, final boolean jacket) {
		menu.createOptionsMenu(context, options, inGameMenu, jacket);
	}

	public boolean selectOptionsItem(final Context context, final MenuItem item, final String title) {
		return menu.selectOptionsItem(context, item, title);
	}

	/** The arguments the page set with jacket_setLaunchParameter, or null. */
	public String[] getLaunchArguments() {
		return launchArguments;
	}

	public void clearLaunchArguments() {
		launchArguments = null;
	}

	public abstract void launchGame(String appid);

	public abstract void launchDirectRuntime(String appid);

	public abstract void openSnsActivity();

	public abstract void onMenuEvent(String action, String target);

	public abstract void onMenuStart();

	public abstract void onMenuStop();

	public abstract void onMenuPause();

	public abstract void onMenuResume();

	public abstract void onMenuDestroy();

	public abstract void closeMenu();
}
