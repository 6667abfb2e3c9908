/*
 * Builds the launcher-style game menu. It places the shared game menu web view into its layout and
 * wires a close button. In the full init path it also fills in the title and version, opens a
 * sliding drawer, and hooks the start, update and share buttons to the listener or share helper.
 * Flings on the header or content post open or close codes to the handler given at setup, and
 * handleMessage turns those codes into drawer animations. The drawer callbacks keep mDrawerOpen in
 * step and swap two section images. init or initInGame must run before the other methods, which
 * use the web view and activity they store.
 */
package com.norratro.sns;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.Logger;
import com.norratro.utils.support.ShareHelper;

public class MainGameMenu extends GameMenuBase {

	/**
	 * Looked up only in init, so it is not assigned when only initInGame has run; setDrawerOpen
	 * tolerates that.
	 */
	private ExtSlidingDrawer mDrawer;
	/**
	 * Starts false and changes only in the drawer's opened and closed callbacks, so it reflects
	 * the last finished animation rather than the last request.
	 */
	private boolean mDrawerOpen;
	/**
	 * The handler given to initBase; fling gestures post drawer codes through it instead of
	 * animating the drawer directly.
	 */
	private Handler mGgeeHandler;
	private GameMenuWebView gameMenuWebView;
	private TextView titleView;

	@Override
	protected GameMenuWebView initBase(final Activity activity, final String gameCd, final String url, final ProgressBar footerProgressBar, final String gameName, final boolean autoRotation, final Handler handler, final GameMenuListener listener) {

		// Any failure, including a missing view or a failed super.initBase, is logged and the
		// method still returns gameMenuWebView, which then holds its earlier value (null on first
		// use) or a partly set up view.
		try {
			gameMenuWebView = super.initBase(activity, gameCd, url, footerProgressBar, gameName, autoRotation, handler, listener);
			Logger.debug("initBase");
			mGgeeHandler = handler;

			RelativeLayout layout = (RelativeLayout) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_web_view"));
			// Adds the web view returned by the base class to the container so it fills the whole
			// area.
			layout.addView(gameMenuWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			gameMenuWebView.setAddPostData("");

			ImageButton closeButton = (ImageButton) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_btn_image"));
			// Closing is left entirely to the listener; nothing in this class changes views on
			// close.
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					getListener().onClose();// クローズ
				}
			});
		} catch (Exception e) {
			Logger.error("initInGame error" + " e:" + e.toString());
		}
		return gameMenuWebView;
	}

	@Override
	public GameMenuWebView initInGame(final Activity activity, final String gameCd, final String url, final String gameName, final Handler handler, final GameMenuListener listener) {
		// In-game mode uses its own progress bar and passes autoRotation true; initBase stores the
		// web view in the field, so the return value is not needed here.
		ProgressBar footerProgressBar = (ProgressBar) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_progressbar_ingame"));
		initBase(activity, gameCd, url, footerProgressBar, gameName, true, handler, listener);

		// The drawer and splash are hidden, and no drawer listeners or fling handling are set up
		// in this mode.
		getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main")).setVisibility(View.GONE);
		getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_layout_splash")).setVisibility(View.GONE);

		getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_header")).setVisibility(View.GONE); //ヘッダー非表示
		getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_webview_border")).setVisibility(View.GONE); //影非表示
		return gameMenuWebView;
	}

	@Override
	public GameMenuWebView init(final Activity activity, final String gameCd, final String url, final String gameName, final String version, final boolean reboot, final Handler handler, final GameMenuListener listener) {
		Logger.debug("init");

		// The full menu passes autoRotation false and keeps the returned web view.
		ProgressBar footerProgressBar = (ProgressBar) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_progressbar"));
		gameMenuWebView = initBase(activity, gameCd, url, footerProgressBar, gameName, false, handler, listener);

		//ゲーム名
		titleView = (TextView) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_game_title"));
		titleView.setText(gameName);

		//バージョン番号
		TextView versionView = (TextView) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_game_version"));
		// For a version of "1.2" the label reads "Ver. 1.2".
		versionView.setText("Ver. " + version);

		// オープンクローズの設定
		try {
			titleView = (TextView) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_game_title"));
			mDrawer = (ExtSlidingDrawer) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main"));
		} catch (Exception e) {
			Logger.error("layout error" + " e:" + e.toString());
		}

		// The drawer starts opening straight away; the listeners registered next record when an
		// animation finishes opening or closing.
		mDrawer.animateOpen();
		mDrawer.setOnDrawerOpenListener(new ExtSlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				Logger.debug("onDrawerOpened");
				// Focus moves to the title on open and back to the web view on close, so key input
				// follows the part that is in front.
				titleView.requestFocus();
				// Image 01 is shown while the drawer is open and image 02 while it is closed; the
				// close callback reverses both.
				mDrawer.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_bg_menu_section_image_01")).setVisibility(View.VISIBLE);
				mDrawer.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_bg_menu_section_image_02")).setVisibility(View.GONE);
				mDrawerOpen = true;
				mDrawer.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_game_title")).requestFocus();
			}
		});

		mDrawer.setOnDrawerCloseListener(new ExtSlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				Logger.debug("onDrawerClosed");
				gameMenuWebView.requestFocus();
				mDrawer.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_bg_menu_section_image_01")).setVisibility(View.GONE);
				mDrawer.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_bg_menu_section_image_02")).setVisibility(View.VISIBLE);
				mDrawerOpen = false;
			}
		});

		// フリックの設定
		try {
			// Header and content get separate FlingTouchListener instances, each with its own
			// GestureDetector, but both post the same drawer codes.
			RelativeLayout header = (RelativeLayout) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_header_layout"));
			header.setOnTouchListener(new FlingTouchListener());

			RelativeLayout content = (RelativeLayout) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_content"));
			content.setOnTouchListener(new FlingTouchListener());

			//ゲームはじめるボタン
			Button start = (Button) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_btn_start"));
			start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Logger.debug("onClick");
					getListener().onGameStart();
				}
			});

			//アップデートボタン
			Button update = (Button) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_btn_update"));
			update.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Logger.debug("update");
					getListener().onUpdate();
				}
			});

			//シェア
			Button share = (Button) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_btn_share"));
			share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Logger.debug("share");
					new ShareHelper(getContext(), getGameCd(), getGameName()).share();
				}
			});
		} catch (Exception e) {
			// A lookup failure here returns early, so the splash below is not started.
			Logger.debug("GameMenu error" + " e:" + e.toString());
			return gameMenuWebView;
		}
		// スプラッシュ開始
		try {
			// The splash is given the title view before it starts; any failure in set or start is
			// ignored so the web view is still returned.
			TextView titleView = (TextView) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_game_title"));
			GameMenuSplash splash = (GameMenuSplash) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_layout_splash"));
			splash.set(titleView);
			splash.start();
		} catch (Exception e) {
			// splash errors are ignored
		}
		return gameMenuWebView;
	}

	@Override
	public void invisibleGameUpdate(final Activity activity, final String version) {
		// Swaps the update row for the share row and refreshes the version label; a missing view
		// is logged and the steps after it are skipped.
		try {
			Logger.debug("invisibleGameUpdate");
			//アップデートボタン非表示
			LinearLayout updateLayout = (LinearLayout) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_layout_update_visible"));
			updateLayout.setVisibility(View.GONE);

			//シェアボタン表示
			LinearLayout shareLayout = (LinearLayout) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_layout_share_visible"));
			shareLayout.setVisibility(View.VISIBLE);

			//バージョンアップデート
			TextView versionView = (TextView) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_game_version"));
			versionView.setText("Ver. " + version);
		} catch (Exception e) {
			Logger.error("updateView error" + " e:" + e.toString());
		}
	}

	@Override
	public void setAppIcon(final int resId) {
		// Not guarded, so it needs an init method to have stored the activity and the layout to
		// contain the icon view.
		ImageView appIcon = (ImageView) getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_btn_appli"));
		appIcon.setImageResource(resId);
	}

	@Override
	public void addSubMenu(final SubMenu subMenu) {
		// Only logs; this menu adds no items to the sub menu.
		Logger.debug("addSubMenu");
	}

	@Override
	public void reload() {
		// Both forward to the web view and need an init method to have run first.
		gameMenuWebView.reload();
	}

	@Override
	public void dispatchKeyEvent(final KeyEvent event) {
		gameMenuWebView.dispatchKeyEvent(event);
	}

	// Message codes handled by handleMessage
	private static final int HANDLER_TYPE_INGAME_DRAWER_TOGGLE = 0x50001;
	static final int HANDLER_TYPE_INGAME_DRAWER_OPEN = 0x50002;
	static final int HANDLER_TYPE_INGAME_DRAWER_CLOSE = 0x50003;

	@Override
	public void handleMessage(final Message msg) {
		// Toggle flips the recorded drawer state; open and close apply only when they change it.
		switch (msg.what) {
		case HANDLER_TYPE_INGAME_DRAWER_TOGGLE:
			// A toggle inverts the last finished state: if the drawer last finished closing,
			// mDrawerOpen is false and setDrawerOpen(true) starts opening it.
			setDrawerOpen(!mDrawerOpen);
			break;
		case HANDLER_TYPE_INGAME_DRAWER_OPEN:
			if (!mDrawerOpen) {
				setDrawerOpen(true);
			}
			break;
		case HANDLER_TYPE_INGAME_DRAWER_CLOSE:
			if (mDrawerOpen) {
				setDrawerOpen(false);
			}
			break;
		}
	}

	/**
	 * Only starts the animation; mDrawerOpen is updated later by the drawer callbacks. A
	 * NullPointerException, as when mDrawer was never assigned, is swallowed so the request does
	 * nothing.
	 */
	private void setDrawerOpen(final boolean open) {
		try {
			if (open) {
				mDrawer.animateOpen();
			} else {
				mDrawer.animateClose();
			}
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Turns vertical flings on a view into drawer open or close messages.
	 */
	private class FlingTouchListener implements View.OnTouchListener {
		final GestureDetector mGesture = new GestureDetector(MainGameMenu.this.getContext(), new GestureDetector.OnGestureListener() {

			// Apart from onFling, the gesture callbacks do nothing and report the event as
			// unhandled.
			public boolean onDown(final MotionEvent event) {
				return false;
			}

			public void onLongPress(final MotionEvent event) {
			}

			public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
				return false;
			}

			public void onShowPress(final MotionEvent event) {
			}

			public boolean onSingleTapUp(final MotionEvent event) {
				return false;
			}

			public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
				// Positive velocityY is a downward fling on screen and asks to open; zero or
				// upward asks to close. handleMessage drops the request if the drawer already
				// finished in that state.
				if (velocityY > 0) {
					Message msg = mGgeeHandler.obtainMessage(HANDLER_TYPE_INGAME_DRAWER_OPEN);
					mGgeeHandler.sendMessage(msg);
				} else {
					Message msg = mGgeeHandler.obtainMessage(HANDLER_TYPE_INGAME_DRAWER_CLOSE);
					mGgeeHandler.sendMessage(msg);
				}
				return false;
			}
		});

		/**
		 * Returning true claims the touch from ACTION_DOWN on, so the view keeps receiving the
		 * move and up events the detector needs to recognise a fling; the detector's own result is
		 * ignored.
		 */
		public boolean onTouch(final View v, final MotionEvent event) {
			mGesture.onTouchEvent(event);
			return true;
		}
	}
}
