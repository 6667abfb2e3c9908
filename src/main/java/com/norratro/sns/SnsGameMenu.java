/*
 * Drives the SNS-style game menu, which stacks an SNS view holding the game menu web view over a
 * social game web view and slides between them. initBase finds these views, picks header drawables
 * by screen width, wires the header buttons to onClick and hands slideListener to the SNS view,
 * whose callbacks swap visibility and focus and decide which view loads a url. Messages on the
 * handler switch views, open or close a tutorial overlay, update the footer, or ask the listener
 * for a purchase view. transparentViewVisibility remembers the overlay across slides, and onClick
 * disables the header buttons for about 500 ms after each tap.
 */
package com.norratro.sns;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.core.ClientInfo;
import com.norratro.utils.android.AssetResolver;
import com.norratro.utils.android.Logger;
import com.norratro.utils.support.ShareHelper;

public class SnsGameMenu extends GameMenuBase implements View.OnClickListener {

	/**
	 * Slides in and out over the social game web view; whether it is shown decides where reloads,
	 * keys and urls go.
	 */
	private SNSView snsView;
	/**
	 * Holds the tutorial overlay; openTransparentView clears and refills it with the tutorial view
	 * as its first child.
	 */
	private RelativeLayout transparentView;
	/**
	 * Tracks whether the overlay should come back after the SNS view slides in again. It starts
	 * hidden; openTransparentView sets it and closeTransparentView clears it.
	 */
	private int transparentViewVisibility = View.GONE;
	private SocialGameWebView socialGameWebView;
	/**
	 * These drawables are for screens narrower than 540 px. selectResourceByResolution may
	 * replace them before prepareHeader applies them.
	 */
	private int headerLogoResId = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_header_logo");
	private int headerBgResId = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_header_bg");
	private int circleButtonResId = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_header_circle_button");
	private int myPageButtonResId = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_header_my_page_button");
	private Button myPageButton;
	private Button circleButton;
	private Button topCloseButton;
	private View headerDimMask;
	/**
	 * The handler from initBase; it runs the delayed re-enable in onClick and is passed to the
	 * social and tutorial web views.
	 */
	private Handler handler;
	private GameMenuWebView gameMenuWebView;
	/**
	 * The url given to initBase, passed to each tutorial view as its base url.
	 */
	private String baseUrl;

	/**
	 * Callbacks from the SNS view; they swap which of the two main views is visible and focused
	 * and route urls to it.
	 */
	private SNSView.EventListener slideListener = new SNSView.EventListener() {
		@Override
		public void onSlideOutStarted(final String url) {
			Logger.debug("onViewSlideOutStart()" +
					" url:" + url);
			// Sliding out hides the overlay and SNS view at once and brings the social view
			// forward, loading the url there when non-empty; the overlay flag is left as is so a
			// later slide-in can restore it.
			transparentView.setVisibility(View.GONE);
			snsView.setVisibility(View.GONE);
			if (socialGameWebView != null) {
				socialGameWebView.setVisibility(View.VISIBLE);
				socialGameWebView.requestFocus();
				if (url != null && url.length() != 0) {
					socialGameWebView.loadUrlAddData(url);
				}
			}
		}

		@Override
		public void onSlideOutEnded() {
			Logger.debug("onViewSlideOutEnd()");
			// The circle button is shown again if it was hidden when the slide-out finishes.
			if (circleButton != null && circleButton.isShown() == false) {
				circleButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onSlideInStarted(final String url) {
			Logger.debug("onViewSlideInStart()" + " url" + url);
			// A non-empty url goes to the game menu web view inside the SNS view.
			snsView.setVisibility(View.VISIBLE);
			snsView.requestFocus();
			if (url != null && url.length() != 0) {
				gameMenuWebView.loadUrlAddData(url);
			}
		}

		@Override
		public void onSlideInEnded() {
			Logger.debug("onViewSlideInEnd()");
			// The social view is hidden only after the slide-in finishes, and the overlay returns
			// only if openTransparentView set the flag and closeTransparentView has not cleared
			// it.
			if (transparentViewVisibility == View.VISIBLE) {
				transparentView.setVisibility(View.VISIBLE);
				transparentView.requestFocus();
			}
			if (socialGameWebView != null) {
				socialGameWebView.setVisibility(View.GONE);
			}

		}

		@Override
		public void onFooterMenuOpened() {
			Logger.debug("onFooterMenuOpenEnd()");
			// The dim mask covers the header while the footer menu is open; tapping it closes that
			// menu through onClick.
			if (headerDimMask != null) {
				headerDimMask.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onFooterMenuClosing() {
			Logger.debug("onFooterMenuCloseStart()");
		}

		@Override
		public void onFooterMenuClosed() {
			Logger.debug("onFooterMenuCloseEnd()");
			if (headerDimMask != null) {
				headerDimMask.setVisibility(View.GONE);
			}
		}

		@Override
		public void onTicketStartClicked() {
			Logger.debug("onGameStartButtonPressed()");
			// The start, share and update actions forward to the listener or the share helper; the
			// listener calls are skipped when no listener is set.
			GameMenuListener listener = getListener();
			if (listener != null) {
				listener.onGameStart();
			}
		}

		@Override
		public void onShareClicked() {
			Logger.debug("onShareButtonPressed()");
			new ShareHelper(getContext(), getGameCd(), getGameName()).share();
		}

		@Override
		public void onUpdateClicked() {
			Logger.debug("onUpdateButtonPressed()");
			GameMenuListener listener = getListener();
			if (listener != null) {
				listener.onUpdate();
			}
		}

		@Override
		public void onFooterButtonClicked(final String url) {
			Logger.debug("onFooterButtonPressed() url:" + url);
			// Both footer actions load their url in the game menu web view and do nothing if it
			// was never set.
			if (gameMenuWebView != null) {
				gameMenuWebView.loadUrlAddData(url);
			}
		}

		@Override
		public void onFooterMenuItemClicked(final String url) {
			Logger.debug("onFooterMenuButtonPressed() url:" + url);
			if (gameMenuWebView != null) {
				gameMenuWebView.loadUrlAddData(url);
			}
		}
	};

	@Override
	protected GameMenuWebView initBase(final Activity activity, final String gameCd, final String url, final ProgressBar footerProgressBar, final String gameName, final boolean autoRotation, final Handler handler, final GameMenuListener listener) {

		try {
			gameMenuWebView = super.initBase(activity, gameCd, url, footerProgressBar, gameName, autoRotation, handler, listener);
			gameMenuWebView.setAddPostData("refererPageCode=1");
			// handler and baseUrl are kept for onClick and openTransparentView.
			this.handler = handler;
			this.baseUrl = url;
			// This must run before prepareHeader, which applies the resource ids chosen here.
			selectResourceByResolution();
			prepareHeader();

			Logger.debug("initBase");
			snsView = (SNSView) getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_sns_view"));
			// The SNS view receives slideListener here, which is how its slide and footer events
			// reach this class.
			snsView.init(getActivity(), slideListener, footerProgressBar, gameMenuWebView);
			transparentView = (RelativeLayout) getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_transparent_view"));
			socialGameWebView = (SocialGameWebView) getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_social_game_web_view"));
			// The social view is given the same handler, game code, url, progress bar and game
			// name as the menu web view.
			socialGameWebView
					.set(handler, gameCd, getWebViewParam(), url, footerProgressBar, gameName);
			TextView titleView = (TextView) getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_title"));
			titleView.setText(gameName);
		} catch (Exception e) {
			// setup errors are ignored
		}

		// Returns the web view from the base class, or the field's earlier value (null on first
		// use) if that call itself failed.
		return gameMenuWebView;
	}

	@Override
	public GameMenuWebView initInGame(final Activity activity, final String gameCd, final String url, final String gameName, final Handler handler, final GameMenuListener listener) {

		// In-game mode passes autoRotation true, then hides the splash, header and ticket bar;
		// these steps are outside any try, so a missing view throws.
		ProgressBar footerProgressBar = (ProgressBar) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progress_bar"));
		initBase(activity, gameCd, url, footerProgressBar, gameName, true, handler, listener);

		// スプラッシュを消す
		GameMenuSplash splash = (GameMenuSplash) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_layout_splash"));
		splash.setVisibility(View.GONE);

		RelativeLayout header = (RelativeLayout) getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_header"));
		header.setVisibility(View.GONE);

		LinearLayout ticketBar = (LinearLayout) getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_bar"));
		ticketBar.setVisibility(View.GONE);

		return gameMenuWebView;
	}

	@Override
	public GameMenuWebView init(final Activity activity, final String gameCd, final String url, final String gameName, final String version, final boolean reboot, final Handler handler, final GameMenuListener listener) {

		// The full menu passes autoRotation false and keeps the header and ticket bar visible,
		// then starts the splash with the ticket title view.
		ProgressBar footerProgressBar = (ProgressBar) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progress_bar"));
		initBase(activity, gameCd, url, footerProgressBar, gameName, false, handler, listener);

		// スプラッシュ開始
		try {
			TextView titleView = (TextView) getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_title"));
			GameMenuSplash splash = (GameMenuSplash) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_layout_splash"));
			splash.set(titleView);
			splash.start();
		} catch (Exception e) {
			// splash errors are ignored
		}

		return gameMenuWebView;
	}

	@Override
	public void setAppIcon(final int resId) {
		// Needs the activity stored by initBase and a layout containing the ticket icon.
		ImageView appIcon = (ImageView) getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_icon"));
		appIcon.setImageResource(resId);
	}

	@Override
	public void invisibleGameUpdate(final Activity activity, final String version) {
		Logger.debug("invisibleGameUpdate");
		// Replaces the listener on the update button's animation with one whose callbacks do
		// nothing, then hides the button and shows share in its place.
		Button update = (Button) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_update_button"));
		update.getAnimation().setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(final Animation animation) {
			}

			public void onAnimationRepeat(final Animation animation) {
			}

			public void onAnimationEnd(final Animation animation) {
			}
		});
		update.setVisibility(View.GONE);
		Button share = (Button) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_share_button"));
		share.setVisibility(View.VISIBLE);
	}

	@Override
	public void addSubMenu(final SubMenu subMenu) {
		Logger.debug("addSubMenu");
		// The version item is added only outside in-game mode and only for install modes 0 and 2,
		// with item id 10 and the version title string.
		if (isInGame() == false) {
			if (AssetResolver.getInstallMode(getContext(), null) == 0 || AssetResolver.getInstallMode(getContext(), null) == 2) {
				subMenu.add(0, 10, 0, GgeeSdk.getInstance().getResourceId("R.string.ggee_Main_about_version"));
			}
		}
	}

	@Override
	public void reload() {
		// Reloads whichever view is in front: the game menu web view while the SNS view is shown,
		// otherwise the social view if it exists.
		if (snsView.isShown()) {
			gameMenuWebView.reload();
		} else if (socialGameWebView != null) {
			socialGameWebView.reload();
		}
	}

	@Override
	public void dispatchKeyEvent(final KeyEvent event) {
		// Keys go to the overlay first, then to the game menu web view, then the social view, and
		// otherwise to the SNS view. The overlay's first child is the tutorial view added by
		// openTransparentView.
		if (transparentView.isShown()) {
			transparentView.getChildAt(0).dispatchKeyEvent(event);
		} else if (gameMenuWebView.isShown()) {
			gameMenuWebView.dispatchKeyEvent(event);
		} else if (socialGameWebView.isShown()) {
			socialGameWebView.dispatchKeyEvent(event);
		} else {
			snsView.dispatchKeyEvent(event);
		}
	}

	// Message codes handled by handleMessage
	static final int HANDLER_TYPE_VIEW_SWITCH = 0x60001;
	static final int HANDLER_TYPE_FOOTER_HIGHLIGHT = 0x60002;
	static final int HANDLER_TYPE_FOOTER_CHECK_VISIBLE_URL = 0x60003;
	static final int HANDLER_TYPE_OPEN_PURCHASE_VIEW = 0x70001;
	static final int HANDLER_TYPE_OPEN_TRANSPARENT_VIEW = 0x70002;
	static final int HANDLER_TYPE_CLOSE_TRANSPARENT_VIEW = 0x70003;

	@Override
	public void handleMessage(final Message msg) {
		// Each code expects a String in msg.obj, except the purchase code, which expects a String
		// array of at least two entries passed to the listener as its two arguments. Unknown codes
		// are ignored.
		switch (msg.what) {
		case HANDLER_TYPE_VIEW_SWITCH:
			Logger.debug("HANDLER_TYPE_VIEW_SWITCH");
			switchView((String) msg.obj);
			break;
		case HANDLER_TYPE_OPEN_TRANSPARENT_VIEW:
			Logger.debug("HANDLER_TYPE_OPEN_TRANSPARENT_VIEW");
			openTransparentView((String) msg.obj);
			break;
		case HANDLER_TYPE_CLOSE_TRANSPARENT_VIEW:
			Logger.debug("HANDLER_TYPE_CLOSE_TRANSPARENT_VIEW");
			closeTransparentView((String) msg.obj);
			break;
		case HANDLER_TYPE_FOOTER_HIGHLIGHT:
			Logger.debug("HANDLER_TYPE_FOOTER_HIGHLIGHT");
			snsView.changeFooterImgHighlight((String) msg.obj);
			break;
		case HANDLER_TYPE_FOOTER_CHECK_VISIBLE_URL:
			Logger.debug("HANDLER_TYPE_FOOTER_CHECK_VISIBLE_URL");
			snsView.checkFooterVisibleUrlPatterns((String) msg.obj);
			break;
		case HANDLER_TYPE_OPEN_PURCHASE_VIEW:
			Logger.debug("HANDLER_TYPE_OPEN_PURCHASE_VIEW");
			String[] values = (String[]) msg.obj;
			getListener().onOpenPurchaseView(values[0], values[1]);
			break;
		}
	}

	@Override
	public void onClick(final View v) {

		// 連打対策としてボタンを無効化
		setClickableViewsEnabled(false);

		// Branches compare identity with the views stored by prepareHeader.
		if (v == myPageButton) {
			Logger.debug("onClick() mMyPageButton");
			// The SNS view slides in only if hidden; the my page url loads in the game menu web
			// view in either case.
			if (snsView.isShown() == false) {
				snsView.viewSlideIn();
			}
			gameMenuWebView.loadUrlAddData(ClientInfo.getMyPageUrl());
		} else if (v == circleButton) {
			Logger.debug("onClick() mCircleButton");
			if (snsView.isShown() == false) {
				// With the SNS view hidden the social view is in front, so switchView slides the
				// SNS view in. The empty url means only the slide happens.
				switchView("");
			}
			gameMenuWebView.loadUrlAddData(ClientInfo.getCircleUrl());
		} else if (v == topCloseButton) {
			Logger.debug("onClick() mTopCloseButton");
			getListener().onClose();
		} else if (v == headerDimMask) {
			Logger.debug("onClick() mHeaderDimMask");
			snsView.footerMenuClose();
		}

		// The re-enable is posted with a 500 ms delay and runs on the handler's thread; a tap at 0
		// ms disables all four views, a second tap at 300 ms is ignored, and from about 500 ms
		// they accept taps again.
		new Thread(new Runnable() {
			public void run() {
				handler.postDelayed(new Runnable() {
					public void run() {
						setClickableViewsEnabled(true);
					}
				}, 500);
			}
		}).start();

	}

	/**
	 * Applies the drawable ids held in the fields and stores the four header views that onClick
	 * compares and setClickableViewsEnabled toggles; this class becomes each one's click listener.
	 */
	private void prepareHeader() {
		Logger.debug("prepareHeader()");

		getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_header")).setBackgroundResource(headerBgResId);
		getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_header_logo")).setBackgroundResource(headerLogoResId);

		myPageButton = (Button) getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_my_page_button"));
		myPageButton.setBackgroundResource(myPageButtonResId);
		myPageButton.setOnClickListener(this);

		topCloseButton = (Button) getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_close_button"));
		topCloseButton.setOnClickListener(this);

		circleButton = (Button) getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_circle_button"));
		circleButton.setBackgroundResource(circleButtonResId);
		circleButton.setOnClickListener(this);

		headerDimMask = getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_header_dim_mask"));
		headerDimMask.setOnClickListener(this);
	}

	/**
	 * Routes the url to whichever view ends up in front: with the social view shown, the SNS view
	 * slides in and a non-empty url loads in the game menu web view; otherwise the url goes to
	 * viewSlideOut and onSlideOutStarted loads it in the social view.
	 */
	private void switchView(final String url) {
		Logger.debug("switchView()" + " url:" + url);
		if (socialGameWebView.isShown()) {
			snsView.viewSlideIn();
			if (url != null && url.length() != 0) {
				gameMenuWebView.loadUrlAddData(url);
			}
		} else {
			snsView.viewSlideOut(url);
		}
	}

	/**
	 * Acts only while the SNS view is shown; otherwise the request is dropped and the flag is
	 * unchanged.
	 */
	private void openTransparentView(final String url) {
		Logger.debug("openTransparentView() url:" + url + " mWeb.isShown():" + gameMenuWebView.isShown());
		if (snsView.isShown()) {
			// Clearing first keeps the new tutorial view at child index 0, which dispatchKeyEvent
			// relies on; the progress bar is added second, centred over it.
			transparentView.removeAllViews();
			SNSTutorialWebView tutorialView = new SNSTutorialWebView(getContext());
			transparentView.addView(tutorialView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLargeInverse);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.CENTER_IN_PARENT);
			transparentView.addView(progressBar, p);
			tutorialView.setTutorial(handler, getGameCd(), getWebViewParam(), baseUrl, url, progressBar, getGameName());
			transparentView.setVisibility(View.VISIBLE);
			// Recording VISIBLE lets onSlideInEnded restore the overlay after the SNS view slides
			// out and back.
			transparentViewVisibility = View.VISIBLE;
			transparentView.requestFocus();
		}
	}

	/**
	 * Hides the overlay, clears the flag so a later slide-in does not bring it back, returns focus
	 * to the SNS view and loads the url in the game menu web view.
	 */
	private void closeTransparentView(final String url) {
		Logger.debug("closeTransparentView() url:" + url);
		transparentView.setVisibility(View.GONE);
		transparentViewVisibility = View.GONE;
		snsView.requestFocus();
		gameMenuWebView.loadUrlAddData(url);
	}

	private void selectResourceByResolution() {
		DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
		Logger.debug("selectResourceByResolution()" + " width:" + dm.widthPixels);

		// Widths of 720 px or more pick the w720 set and 540 to 719 px the w540 set; for example
		// 600 px selects w540 and 480 px keeps the defaults.
		if (720 <= dm.widthPixels) {
			headerLogoResId = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_header_logo_w720");
			headerBgResId = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_header_bg_w720");
			circleButtonResId = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_header_circle_button_w720");
			myPageButtonResId = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_header_my_page_button_w720");
		} else if (540 <= dm.widthPixels) {
			headerLogoResId = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_header_logo_w540");
			headerBgResId = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_header_bg_w540");
			circleButtonResId = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_header_circle_button_w540");
			myPageButtonResId = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_header_my_page_button_w540");
		}
	}

	/**
	 * The null checks allow this to be called even when prepareHeader did not run to completion.
	 */
	private void setClickableViewsEnabled(final boolean enabled) {
		// onClick disables these views and re-enables them about 500 ms later through the handler.
		Logger.debug("clickableViewsSetEnabled()" + " enabled:" + enabled);
		if (myPageButton != null) {
			myPageButton.setEnabled(enabled);
		}
		if (circleButton != null) {
			circleButton.setEnabled(enabled);
		}
		if (topCloseButton != null) {
			topCloseButton.setEnabled(enabled);
		}
		if (headerDimMask != null) {
			headerDimMask.setEnabled(enabled);
		}

	}
}
