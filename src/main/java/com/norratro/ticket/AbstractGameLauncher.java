/*
 * Base launcher that shows the game menu and starts other apps by Intent. launchGame and openMenu
 * both end in showLayout, but only launchGame moves to the main thread first. launchRuntime tries
 * a URL-scheme launch and falls back to launchMarket, which opens a store page.
 */
package com.norratro.ticket;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.norratro.core.AppConfig;
import com.norratro.utils.android.AssetResolver;
import com.norratro.utils.android.Logger;

public abstract class AbstractGameLauncher implements GameLauncher {
	private Context context;

	protected AbstractGameLauncher(Context context) {
		this.context = context;
	}

	protected Context getContext() {
		return context;
	}

	/**
	 * Load type 0 and the page's ticket_launchGame: show the game menu, as after login. The page
	 * calls from its script thread, so the views are built on the main thread.
	 */
	@Override
	public void launchGame() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				showLayout(true);
			}
		});
	}

	/**
	 * Unlike launchGame, this runs showLayout on the calling thread, so the caller must already be
	 * on the main thread.
	 */
	@Override
	public void openMenu(boolean checkGame) {
		showLayout(checkGame);
	}

	/** The game menu's start: play the game. */
	@Override
	public void onStart() {
		playGame();
	}

	/**
	 * The ticket result callbacks do nothing in this base class.
	 */
	@Override
	public void onCancel() {
	}

	@Override
	public void onSuccess(String[] ids, String signature) {
	}

	@Override
	public void onFailure(String code, String msg) {
	}

	@Override
	public void launchMarket(String id, String[] directLaunchParams) {
		try {
			Logger.debug("launchDirectMarket:" + id);

			Intent i = null;
			// The app's own id opens the store page for this package name; any other id is
			// appended to the market URL after the AssetResolver prefix.
			if (AppConfig.getInstance().getAppId().equals(
					id)) {
				i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getInstance()
						.getMarketUrl() + context.getPackageName()));
			} else {
				String path = AssetResolver.getPrefix(getContext());
				i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getInstance()
						.getMarketUrl() + path + id));
			}

			// NEW_TASK is needed because the Context may not be an Activity; CLEAR_TASK exists
			// only from API 11, hence the version check.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			if (directLaunchParams != null)
				i.putExtra("arguments", directLaunchParams);
			getContext().startActivity(i);
		} catch (Exception e) {
			// failed launch
		}
	}

	@Override
	public void launchRuntime(String id, String[] directLaunchParams) {
		try {
			Logger.debug("launchDirectRuntime:" + id);

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(AppConfig.getInstance().getUrlScheme()
					+ "://launch/" + id + "/"));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("playtype", "direct");

			if (directLaunchParams != null)
				i.putExtra("arguments", directLaunchParams);

			getContext().startActivity(i);
		} catch (Exception e) {
			// Any failure, such as no activity handling the scheme, sends the user to the store
			// with the same id and parameters.
			this.launchMarket(id, directLaunchParams);
			// failed launch
		}
	}
}
