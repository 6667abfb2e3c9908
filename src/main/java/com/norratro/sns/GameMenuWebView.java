/*
 * Shows the in-game menu as a JacketView web page and reports navigation to the host through a
 * Handler. setupWebView must run first, because it stores the handler and dialog title and
 * installs GameMenuClient and the GameMenuJI bridge under the name vividruntime. The client sends
 * a drawer-open message on every page start until a page finishes loading. After that it sends a
 * drawer-close message unless openLocalMenu ran just before, and it passes URLs with either
 * configured prefix to the handler. The back key steps back through history, or asks whether to
 * close the menu when there is no history or a load error was seen.
 */
package com.norratro.sns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.GgeeSdk;
import com.norratro.config.ConfigManager;
import com.norratro.utils.android.DialogHelper;
import com.norratro.utils.android.Logger;
import com.norratro.utils.support.DebugFlags;

public class GameMenuWebView extends JacketView {
    /**
     * Both prefixes are read once, when the class loads, from ConfigManager entries 1 and 2.
     */
    private static final String firstUrlPrefix = ConfigManager.getInstance().getUrl(1);
    private static final String secondUrlPrefix = ConfigManager.getInstance().getUrl(2);

    private Handler handler;
    private String title;
    /**
     * When true, every key goes straight to the superclass and the back key gets none of the
     * handling below.
     */
    private boolean passThroughKeys = false;
    /**
     * Set by openLocalMenu so that the next page start skips the drawer-close message, and cleared
     * again on that start.
     */
    private boolean openedLocalMenu = false;
    /**
     * False until the first page finishes, and while it is false every page start sends the
     * drawer-open message.
     */
    private boolean pageLoaded = false;

    public GameMenuWebView(Context context) {
        super(context);
    }

    public void setupWebView(Handler handler, String url, String openParameter, String closeParameter, ProgressBar progress, String title) {
        super.set(handler, url, openParameter, closeParameter, progress);
        this.handler = handler;
        this.title = title;
        setWebViewClient(new GameMenuClient(getContext()));
        addJavascriptInterface(new GameMenuJI(), "vividruntime");
    }

    public void setPassThroughKeys(boolean keys) {
        passThroughKeys = keys;
    }

    /**
     * Back key events are always consumed and return true; only other keys reach super when
     * pass-through is off.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        if (passThroughKeys) {
            handled = super.dispatchKeyEvent(event);
        } else {
            Logger.debug("GameMenuWebView dispatchKeyEvent:" + event.getKeyCode() + " " + event);
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Tracking starts only on a first, non-repeated down, so holding the key does
                    // not restart it and the up acts only after a down has been seen.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        mBackKeyTracking = true;
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP && mBackKeyTracking) {
                        mBackKeyTracking = false;
                        // When there is history and no load error, the previous entry's URL is
                        // sent for the footer check before goBack runs; for example, at index 2
                        // the URL at index 1 is sent.
                        if (canGoBack() && !mReceivedError) {
                            WebBackForwardList wbfl = copyBackForwardList();
                            String lastUrl = wbfl.getItemAtIndex(wbfl.getCurrentIndex() - 1).getUrl();
                            Logger.debug("dispatchKeyEvent() lastUrl:" + lastUrl);
                            handler.sendMessage(handler.obtainMessage(SnsGameMenu.HANDLER_TYPE_FOOTER_CHECK_VISIBLE_URL, lastUrl));
                            Logger.debug("dispatchKeyEvent() goBack()");
                            goBack();
                            break;
                        }
                        // Otherwise a non-cancelable confirm dialog is shown. Only its positive
                        // button sends HANDLER_TYPE_CLOSE; the negative button has no listener and
                        // just dismisses the dialog.
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            DialogHelper.prepareBuilder(builder);
                            String ok = getContext().getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_MainFinish_OKButton"));
                            String cancel = getContext().getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_MainFinish_OKCancel"));
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Logger.debug("onClick:" + which);
                                    switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                            Message msg = GameMenuWebView.this.handler.obtainMessage(GameMenuBase.HANDLER_TYPE_CLOSE, null);
                                            GameMenuWebView.this.handler.sendMessage(msg);
                                        }
                                        break;
                                    }
                                }
                            };
                            builder.setCancelable(false);
                            builder.setTitle(title);
                            builder.setMessage(getContext().getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_MainFinish_Title")));
                            builder.setPositiveButton(ok, listener);
                            builder.setNegativeButton(cancel, null);
                            builder.show();
                        } catch (Exception e) {
                        }
                    }
                    break;
                default:
                    handled = super.dispatchKeyEvent(event);
            }
        }
        return handled;
    }

    /**
     * On each first-finger down the view takes focus if it does not have it, so later key events
     * such as back come to dispatchKeyEvent. The event itself still goes to super.
     */
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                if (!isFocused()) {
                    requestFocus();
                }
            }
        } catch (Exception e) {
            Logger.error("onTouchEvent e:" + e.toString());
        }
        return super.onTouchEvent(event);
    }

    /**
     * Resolves the %locale% part of the asset path through DebugFlags, then loads the social error
     * page.
     */
    public void loadErrorPage() {
        loadUrlAddData(DebugFlags.resolveLocalePath(getContext(), "file:///android_asset/ggee/jacket/%locale%/view/error_social.html"));
    }

    protected void openLocalMenu() {
        Logger.debug("openLocalMenu ******");
        openedLocalMenu = true;
    }
    
	/**
	 * Page JavaScript calls these methods through vividruntime off the UI thread, so each method
	 * only sends a message to the handler.
	 */
	public class GameMenuJI extends JacketView.JI {
		public GameMenuJI() { super(); }

		@SuppressWarnings("unused")
		public void footerHighlight(String url) {
			Logger.debug("GameMenuJI footerHighlight() url:" + url);
			GameMenuWebView.this.handler.sendMessage(GameMenuWebView.this.handler.obtainMessage(SnsGameMenu.HANDLER_TYPE_FOOTER_HIGHLIGHT, url));
		}

		@SuppressWarnings("unused")
		public void footerHighlight() {
			Logger.debug("GameMenuJI footerHighlight()");
			GameMenuWebView.this.handler.sendMessage(GameMenuWebView.this.handler.obtainMessage(SnsGameMenu.HANDLER_TYPE_FOOTER_HIGHLIGHT, null));
		}

		@SuppressWarnings("unused")
		public void openTransparentView(String url) {
			Logger.debug("GameMenuJI openTransparentView() url:" + url);
			GameMenuWebView.this.handler.sendMessage(GameMenuWebView.this.handler.obtainMessage(SnsGameMenu.HANDLER_TYPE_OPEN_TRANSPARENT_VIEW, url));
		}
	}

	private class GameMenuClient extends JacketWebViewClient {
		public GameMenuClient(Context context) {
			super(context);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.debug("onPageStarted url:" + url);
            if (pageLoaded) {
            	if (!openedLocalMenu) {
	                Message msg = handler.obtainMessage(MainGameMenu.HANDLER_TYPE_INGAME_DRAWER_CLOSE);
	                handler.sendMessage(msg);
	            }
	            // Reset on every later page start, so one openLocalMenu call suppresses only one
	            // drawer close.
	            openedLocalMenu = false;
            } else {
	            Message msg = handler.obtainMessage(MainGameMenu.HANDLER_TYPE_INGAME_DRAWER_OPEN);
	            handler.sendMessage(msg);
            }
		}

		/**
		 * Marks the first load as done and sends the finished URL for the footer check, the same
		 * message the back key sends.
		 */
		public void onPageFinished(WebView view, String url) {
			pageLoaded = true;
			Logger.debug("onPageFinished url:" + url);
            handler.sendMessage(handler.obtainMessage(SnsGameMenu.HANDLER_TYPE_FOOTER_CHECK_VISIBLE_URL, url));
		}

		/**
		 * Sets the received-error flag, which from then on makes the back key ask to close instead
		 * of going back. It then loads the no-jacket error page with the failing URL.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            GameMenuWebView.this.setReceivedError(true);
            String path = "file:///android_asset/ggee/jacket/%locale%/view/error_nojacket.html";
            path = DebugFlags.resolveLocalePath(GameMenuWebView.this.getContext(), path);
            GameMenuWebView.this.loadAssetsErrorPage(path, failingUrl);
		}

		/**
		 * Returns true for URLs with a configured prefix, so the WebView does not load them itself
		 * and the handler receives them instead; every other URL gets the superclass's decision.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.debug("shouldOverrideUrlLoading() url:" + url);
			boolean isInternalUrl = true;
            if (url.startsWith(firstUrlPrefix) || url.startsWith(secondUrlPrefix)) {
                // ハンドラ側でロードさせる
                handler.sendMessage(handler.obtainMessage(SnsGameMenu.HANDLER_TYPE_VIEW_SWITCH, url));
            } else {
    			isInternalUrl = super.shouldOverrideUrlLoading(view, url);
            }
			return isInternalUrl;
		}

		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			Logger.debug("doUpdateVisitedHistory() url:" + url + " isReload:" + isReload);
		}
	}
}
