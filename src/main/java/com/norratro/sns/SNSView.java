/*
 * Builds and runs an overlay that sits above a web view. It holds a ticket bar with start, share
 * and update buttons, a bottom footer of five image buttons, and a pop-up footer menu laid out as
 * a four-column grid. init must run once with the hosting activity: it picks size-specific
 * resources, inflates the footer and menu, wires the ticket bar, then waits for FooterManager to
 * load before filling the footer and menu from its config on the handler's thread. Footer cell
 * sizes are measured on the first window-focus change, and both touch listeners use them to map
 * raw coordinates to buttons. User actions reach the host through EventListener, and the animation
 * start and end callbacks set visibility.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norratro.GgeeSdk;
import com.norratro.config.ConfigManager;
import com.norratro.utils.android.Logger;
import com.norratro.utils.noProguardInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * SNS画面上に表示するView(Footer等)を管理するクラス.
 *
 */
public class SNSView extends RelativeLayout implements View.OnClickListener, noProguardInterface {

    /**
     * Callbacks through which the view reports footer, menu, ticket-bar and slide events to its
     * host. The slide callbacks receive the URL stored by the url-taking slide methods, or
     * whatever that field holds at the time.
     */
    static public interface EventListener {
        /**
         * フッターボタンが押されたときのコールバックです.
         *
         * @param url url
         */
        public void onFooterButtonClicked(String url);

        /**
         * フッターメニューアイテムが押されたときのコールバックです.
         *
         * @param url url
         */
        public void onFooterMenuItemClicked(String url);

        /**
         * フッターメニューが開かれたときのコールバックです.
         *
         */
        public void onFooterMenuOpened();

        /**
         * フッターメニューが閉じ始めたときのコールバックです.
         *
         */
        public void onFooterMenuClosing();

        /**
         * フッターメニューが閉じたときのコールバックです.
         *
         */
        public void onFooterMenuClosed();

        /**
         * ticket start が押された時のコールバックです.
         *
         */
        public void onTicketStartClicked();

        /**
         * share が押された時のコールバックです.
         *
         */
        public void onShareClicked();

        /**
         * update が押された時のコールバックです.
         *
         */
        public void onUpdateClicked();

        /**
         * Sliding in しはじめた時のコールバックです.
         *
         */
        public void onSlideInStarted(String url);

        /**
         * Sliding in を終了した時のコールバックです.
         *
         */
        public void onSlideInEnded();

        /**
         * Sliding out しはじめた時のコールバックです.
         *
         */
        public void onSlideOutStarted(String url);

        /**
         * Sliding out を終了した時のコールバックです.
         *
         */
        public void onSlideOutEnded();
    }

    /**
     * Number of menu buttons per grid row. It sets both the column count of mFooterMenuButtonArray
     * and the number of rows, which is the item count divided by this and rounded up.
     */
    private static final int FOOTER_MENU_COLUMN_NUM = 4;

    /**
     * Resource id of the center (menu) footer button, resolved once when the class is loaded.
     * Touch handling compares button ids against it to tell the menu toggle apart from the four
     * link buttons.
     */
    private static final int FOOTER_BUTTON05_RES_ID
        = GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button05");

    /**
     * Built-in prefix patterns that make the footer visible: the config URLs at indices 1 and 2.
     * They are read at class initialisation, and init copies them into mFooterVisibleUrlPatterns
     * before any config-supplied patterns are added.
     */
    private static final String[] FOOTER_VISIBLE_URL_DEFAULT = {
        ConfigManager.getInstance().getUrl(1),
        ConfigManager.getInstance().getUrl(2),
    };

    /** Footerがタッチされたときのイベントリスナ. */
    private View.OnTouchListener mFooterTouchListener = new View.OnTouchListener() {
        // Handles every touch on the footer button area as one gesture, working out the button
        // from the x position rather than from per-button listeners. Returning true at the end
        // keeps the MOVE and UP events of the gesture coming to this listener.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // フッターボタン上かチェック.
            if (event.getX() < 0 || event.getX() > mFooterButtonArea.getWidth()
                || event.getY() < 0 || event.getY() > mFooterButtonArea.getHeight()) {
                // フッターバー以外をタッチしている.
                if (null != mLastPressedFooterButton) {
                    // 以前に押されたボタンの画像を戻す.
                    if (mLastPressedFooterButton.isStateHighlight()) {
                        // A finger dragged off the bar restores the last pressed button to its
                        // highlight image if it is the selected page, otherwise to its released
                        // image.
                        mLastPressedFooterButton.changeImgHighlight();
                    } else {
                        mLastPressedFooterButton.changeImgReleased();
                    }
                    mLastPressedFooterButton = null;
                }
            } else {
                // フッターバー上をタッチしている.
                int btnIndex = (int) (event.getX() / mFooterButtonWidth);
                // The button index is x divided by the measured button width, truncated. With 180
                // px buttons, x = 400 gives index 2. An index past the list end throws, and the
                // catch below ignores the touch.
                try {
                    // The list holds the four link buttons at indexes 0 to 3 and the center button
                    // at index 4, so the index from the touch position selects directly from this
                    // order.
                    FooterButton fb = mFooterButtonList.get(btnIndex); // Exceptionキャッチ用.
                    // A finger lift counts as a click. Android does not call a touch listener
                    // while its view is disabled, so disabling the area here drops further taps
                    // until the delayed re-enable below runs.
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        // フッタボタンを一時的に無効化する.
                        mFooterButtonArea.setEnabled(false);

                        fb.changeImgHighlight();

                        // onFooterButtonClicked() コールバック呼び出し.
                        mEventListener.onFooterButtonClicked(fb.getUrl());

                        // The center button toggles the menu instead of selecting a page. Whether
                        // it opens or closes depends on whether the menu layout is currently
                        // shown.
                        if (fb.getId() == FOOTER_BUTTON05_RES_ID) {
                            // メニューボタンが押されたらメニューを開閉する.
                            Logger.debug("fb.getId() == FOOTER_BUTTON05_RES_ID " + fb.getId());
                            Logger.debug("mFooterMenuArea.isShown():"
                                + mFooterMenuLayout.isShown());
                            if (!mFooterMenuLayout.isShown()) {
                                footerMenuOpen(); // メニューを開く.
                            } else {
                                footerMenuClose(); // メニューを閉じる.
                            }
                        } else {
                            // メニュー以外のボタンが押されたらメニューを閉じる.
                            footerMenuClose();

                            // The selection moves to the new button. The previous selection is
                            // released unless it is the same button, so tapping the current page
                            // again keeps its highlight.
                            if (null != mLastSelectedFooterButton) {
                                if (mLastSelectedFooterButton != fb) {
                                    mLastSelectedFooterButton.changeImgReleased();
                                }
                            }
                            // 今回押されたボタンを選択状態に設定.
                            mLastSelectedFooterButton = fb;
                        }

                        // フッタボタンの無効化を一定時間後に復帰
                        new Thread(new Runnable() {
                            // The thread only posts a runnable. mUIHandler runs that runnable on
                            // the thread that built this view, 500 ms later, which re-enables the
                            // bar.
                            @Override
                            public void run() {
                                mUIHandler.postDelayed (new Runnable(){
                                    @Override
                                    public void run() {
                                        mFooterButtonArea.setEnabled(true);
                                    }
                                }, 500);
                            }
                        }).start();
                    } else {
                        // MotionEvent.ACTION_DOWN などをキャッチ.
                        if (MotionEvent.ACTION_MOVE == event.getAction()) {
                            // ボタン上でのムーブは無視.
                            if (null != mLastPressedFooterButton) {
                                // Sliding within the button already pressed returns early, so its
                                // image is not redrawn and the previous-button check below is
                                // skipped.
                                if (mLastPressedFooterButton == fb) {
                                    return true;
                                }
                            }
                        }
                        // 変更対象のボタンが押された状態ではない場合は押された状態に設定.
                        if (!fb.isStatePressed() || fb.isStateHighlight()) {
                            // The pressed image is applied when the button is not yet pressed, or
                            // when it is highlighted. The center button while highlighted gets its
                            // separate opened-pressed image, so a press on the open menu's toggle
                            // looks different.
                            if (fb.getId() == FOOTER_BUTTON05_RES_ID
                                && fb.isStateHighlight()) {
                                // メニューオープン時の押下.
                                fb.changeImgOpendPressed();
                            } else {
                                fb.changeImgPressed();
                            }
                        }
                    }
                    // まだ押された状態のボタンが存在する場合はリリース状態に戻す.
                    if (null != mLastPressedFooterButton) {
                        // When the finger has moved from one button to another, the old button
                        // loses its pressed look. It returns to its highlight image, or to
                        // highlight if it is the center button and the menu is showing, and
                        // otherwise to released.
                        if (mLastPressedFooterButton != fb && mLastPressedFooterButton.isStatePressed()) {
                            // 以前に押されたボタンが現在と異なる.
                            if (mLastPressedFooterButton.isStateHighlight()) {
                                // ハイライトの処理.
                                mLastPressedFooterButton.changeImgHighlight();
                            } else if (mLastPressedFooterButton.isStatePressed()) {
                                if (mLastPressedFooterButton.getId() == FOOTER_BUTTON05_RES_ID
                                    && mFooterMenuLayout.isShown()) {
                                    // メニューボタンかつフッターメニュー表示中.
                                    mLastPressedFooterButton.changeImgHighlight();
                                } else {
                                    mLastPressedFooterButton.changeImgReleased();
                                }
                            }
                        }
                    }
                    // Remembered so that the next event of the gesture can compare against it and
                    // restore its image when the finger moves on or leaves the bar.
                    mLastPressedFooterButton = fb; // 現在押されている状態として保持しておく.
                } catch (IndexOutOfBoundsException e) {
                    // ボタンの範囲外のタッチは無視する.
                }
            }

            return true;
        }
    };

    /** Footerメニューがタッチされたときのイベントリスナ. */
    private View.OnTouchListener mFooterMenuTouchListener = new View.OnTouchListener() {
        // Maps touches anywhere on the menu layout to a grid cell, using the measured menu button
        // width and row height. Like the footer listener, it consumes every event.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // フッターメニュー上かチェック.
            if (event.getX() < 0 || event.getX() > mFooterMenuLayout.getWidth()
                || event.getY() < 0 || event.getY() > mFooterMenuLayout.getHeight()) {
                // メニュー上をタッチしていない.
                if (null != mLastPressedFooterMenuButton) {
                    // Leaving the menu area releases the last pressed menu button. It is only
                    // forgotten if it was still in the pressed state.
                    if (mLastPressedFooterMenuButton.isStatePressed()) {
                        // 以前に押されたボタンの画像を戻す.
                        mLastPressedFooterMenuButton.changeImgReleased();
                        mLastPressedFooterMenuButton = null;
                    }
                }

            } else {
                // メニュー上をタッチしている.
                int btnColumnIndex = (int) (event.getX() / mFooterMenuButtonWidth);
                // Row = y below the header / row height. With 150 px rows, y = 320 below the
                // header gives row 2; a touch on the header gives a negative row.
                View header = findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_header"));
                // A column index of 4 or more, a negative row, or a row past the last one throws
                // ArrayIndexOutOfBoundsException. The catch below turns such touches into no-ops.
                int btnRowIndex = (int) Math.floor((event.getY() - header.getBottom()) / mFooterMenuRowHeight);
                try {
                    FooterButton fb = mFooterMenuButtonArray[btnRowIndex][btnColumnIndex];
                    // Cells after the last item in a partly filled final row stay null. Touches
                    // there are skipped without changing any button state.
                    if (null != fb) {
                        // The layout is disabled on lift so that Android withholds further touch
                        // events from this listener until the delayed re-enable 500 ms later.
                        if (MotionEvent.ACTION_UP == event.getAction()) {
                            // 連打対策
                            mFooterMenuLayout.setEnabled(false);

                            fb.changeImgReleased();

                            // コールバックを呼び出しメニューを閉じる.
                            if (fb.getUrl() != null && fb.getUrl().length() != 0) {
                                // Only items with a non-empty URL are reported and close the menu.
                                // An item without a URL just returns to its released image.
                                mEventListener.onFooterMenuItemClicked(fb.getUrl());
                                footerMenuClose(); // メニューを閉じる.
                            }

                            // 連打対策解除(500ms後)
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mUIHandler.postDelayed (new Runnable(){
                                        @Override
                                        public void run() {
                                            mFooterMenuLayout.setEnabled(true);
                                        }
                                    }, 500);
                                }
                            }).start();
                        } else {
                            // MotionEvent.ACTION_DOWN などをキャッチ.
                            if (null != mLastPressedFooterMenuButton
                                && mLastPressedFooterMenuButton != fb) {
                                // Both branches apply the pressed image, so the outcome of this
                                // check does not depend on which button was pressed before.
                                fb.changeImgPressed();
                            } else {
                                fb.changeImgPressed();
                            }
                        }
                        // まだ押された状態のボタンが存在する場合はリリース状態に戻す.
                        if (null != mLastPressedFooterMenuButton) {
                            // When the finger moves to a different cell, the old cell's button is
                            // released if it is still pressed.
                            if (mLastPressedFooterMenuButton != fb) {
                                // 以前に押されたボタンが現在と異なる.
                                if (mLastPressedFooterMenuButton.isStatePressed()) {
                                    mLastPressedFooterMenuButton.changeImgReleased();
                                }
                            }
                        }
                        mLastPressedFooterMenuButton = fb; // 現在押されている状態として保持しておく.
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // ボタンの範囲外のタッチは無視する.
                }
            }

            return true;
        }
    };

    /**
     * Hosting activity given to init. It supplies views outside this layout, the application
     * context and the inflater.
     */
    private Activity mActivity;
    private EventListener mEventListener;
    private LinearLayout mFooter;
    /**
     * Pop-up menu container, inflated in inflateLayout. Its isShown state decides whether the
     * center button, the back key and the dim background open or close the menu.
     */
    private LinearLayout mFooterMenuLayout;
    /**
     * Backdrop shown while the menu is open. A click on it closes the menu through onClick.
     */
    private View mFooterMenuDimBg;
    /**
     * Menu buttons by [row][column], filled row by row in prepareFooterMenu. Unused cells of the
     * last row are null.
     */
    private FooterButton[][] mFooterMenuButtonArray;
    private Animation mAnimViewSlideIn;
    private Animation mAnimViewSlideOut;
    private Animation mAnimFooterOpen;
    private Animation mAnimFooterClose;
    private Animation mAnimFooterMenuOpen;
    private Animation mAnimFooterMenuClose;
    private View mTicketTitle;
    private Button mTicketStartButton;
    private Button mShareButton;
    private Button mUpdateButton;
    /**
     * The footer button whose page is currently highlighted. It survives across gestures, unlike
     * the last-pressed fields, which only track the finger within a gesture.
     */
    private FooterButton mLastSelectedFooterButton; // 最後に選択されたボタン.
    private FooterButton mLastPressedFooterButton;
    private FooterButton mLastPressedFooterMenuButton;
    /**
     * Footer buttons in touch-index order: four link buttons, then the center button at index 4.
     */
    private List<FooterButton> mFooterButtonList; // フッターボタン一覧.
    /**
     * Footer item data from config. It is sorted by descending URL length after the buttons are
     * filled, so its order no longer matches the button order, and lookups go by each item's
     * position.
     */
    private ArrayList<FooterItem> mFooterResItemList; // config から取得した footer buttons.
    private LinearLayout mFooterButtonArea;
    /**
     * Measured in getFooterViewSize on the first window-focus change, and 0 until then. The touch
     * listeners divide by this and the next two fields.
     */
    private int mFooterButtonWidth;
    private int mFooterMenuRowHeight;
    private int mFooterMenuButtonWidth;
    /**
     * Prefixes of URLs on which the footer should be visible. It starts with the defaults and
     * grows with config keys once FooterManager has loaded.
     */
    private ArrayList<String> mFooterVisibleUrlPatterns;
    private String mWillLoadUrl; // スライド時にロードするURL.
    /**
     * Created in the constructor, so posted runnables run on the looper of the thread that built
     * the view.
     */
    private Handler mUIHandler;
    private boolean mIsInitialized = false; // 初期化済みか否か.
    /**
     * Set by init and cleared on the first focus change, so the footer sizes are measured exactly
     * once and only after init has run.
     */
    private boolean mIsFirst = false;
    /**
     * Becomes true at the end of the first slide-out. From then on the start button shows the
     * restart image.
     */
    private boolean isTicketStarted = false; // チケットがstartされたかのフラグ.

    private int mResLayoutFooter;
    private int mResLayoutFooterMenu;
    private int mResLayoutFooterMenuRow;
    private int mResLayoutFooterMenuButton;
    private int mResDrawableTicketStartButton;
    private int mResDrawableTicketRestartButton;
    private int mResDrawableTicketShareButton;
    private int mResDrawableTicketUpdateButton;
    private int mResDrawableTicketBg;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs AttributeSet
     */
    public SNSView(Context context, AttributeSet attrs) {
        // The resource ids set here are the defaults for narrow screens. setResourceByResolution
        // may replace them in init before anything is inflated.
        super(context, attrs);

        mIsFirst = false;
        isTicketStarted = false;
        mUIHandler = new Handler();
        mIsInitialized = false;

        mResLayoutFooter = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer");

        mResLayoutFooterMenu = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu");
        mResLayoutFooterMenuRow = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_row");
        mResLayoutFooterMenuButton = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_button");
        mResDrawableTicketStartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_start_button");
        mResDrawableTicketRestartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_restart_button");
        mResDrawableTicketShareButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_share_button");
        mResDrawableTicketUpdateButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_update_button");
        mResDrawableTicketBg = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_bg");
    }

    /**
     * 初期化.
     *
     * @param activity アクティビティ.
     * @param listener イベントリスナ.
     * @param progressBar プログレスバーViewインスタンス.
     * @param webView WebViewインスタンス.
     */
    public void init(Activity activity, EventListener listener, ProgressBar progressBar,
                     final WebView webView) {
        // 初期化は一度だけ行う.
        Logger.debug("init() mIsInitialized:" + mIsInitialized);
        // A second call returns at once, so listeners, views and the web view are not added twice
        // and the first activity and listener stay in effect.
        if (mIsInitialized) {
            return;
        }
        mIsInitialized = true;

        mActivity = activity;
        mEventListener = listener;
        mIsFirst = true;

        // Must run before inflateLayout and prepareTicketBar, because they read the layout and
        // drawable ids that it may switch to the wider-screen variants.
        setResourceByResolution(); // 解像度に対するリソース切り替え.

        inflateLayout();
        prepareTicketBar();

        mFooterVisibleUrlPatterns = new ArrayList<String>();
        for (int i = 0; i < FOOTER_VISIBLE_URL_DEFAULT.length; i++) {
            mFooterVisibleUrlPatterns.add(FOOTER_VISIBLE_URL_DEFAULT[i]);
            Logger.debug("init() mFooterVisibleUrlPatterns.add() url:" + FOOTER_VISIBLE_URL_DEFAULT[i]);
        }

        // web view をレイアウトに追加(-1, -1 : MATCH_PARENT).
        ((RelativeLayout) mActivity.findViewById(
            GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_web_view2")))
            .addView(webView, new RelativeLayout.LayoutParams(-1, -1));

        // チケットタイトルにフォーカスを合わせる.
        mTicketTitle = findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_title"));
        // Tapping the title moves focus back to it, the same as the initial requestFocus below.
        mTicketTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTicketTitle.requestFocus();
            }
        });
        mTicketTitle.requestFocus();

        // Footer and menu content depend on config that FooterManager loads later, so their setup
        // is deferred to this callback.
        FooterManager.OnLoadedListener footerLoadedListener
            = new FooterManager.OnLoadedListener() {

            @Override
            public void onLoaded() {
                // Once the activity is finishing, nothing is set up. This avoids building views
                // for a screen that is going away.
                if (mActivity.isFinishing()) {
                    return; // アプリ終了時.
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The setup below touches views, so it is posted to mUIHandler and runs on
                        // the view's own thread, whatever thread onLoaded was called on.
                        mUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // フッタを表示できるURLを追加する.
                                ArrayList<String> recvUrl = FooterManager.getInstance(
                                    mActivity.getApplicationContext()).getFooterKeys();
                                // Config keys are added after the defaults. Null or empty keys are
                                // skipped, and a null or empty list adds nothing.
                                if (recvUrl != null && recvUrl.size() != 0) {
                                    for (String url : recvUrl) {
                                        if (url != null && url.length() != 0) {
                                            mFooterVisibleUrlPatterns.add(url);
                                        }
                                    }
                                }
                                // Configが取得できているので準備する.
                                prepareFooter();
                                // prepareFooterMenu must follow prepareFooter: the menu close
                                // animation reads mFooterButtonList index 4, which prepareFooter
                                // fills.
                                prepareFooterMenu();
                                // Runs only after prepareFooter has created the footer animations,
                                // because footerOpen and footerClose do nothing while those are
                                // null. This applies the visibility rule to the page already
                                // loaded.
                                checkFooterVisibleUrlPatterns(webView.getUrl());
                            }
                        });
                    }
                }).start();
            }
        };
        FooterManager footerManager = FooterManager.getInstance(mActivity.getApplicationContext());
        footerManager.setListenerAndRun(footerLoadedListener);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Logger.debug("onWindowFocusChanged() hasWindowFocus:" + hasWindowFocus);
        if (mIsFirst) {
            // 初回のみフッタービューのサイズを取得する.
            mIsFirst = false;
            // Sizes are read here instead of in init, because views report zero width and height
            // until they have been laid out.
            getFooterViewSize();
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getAction()) {
        case KeyEvent.ACTION_UP:
            switch (event.getKeyCode()) {
            // Back is handled on key release. If the menu is showing, it is closed and the event
            // is consumed. Otherwise the key goes on to the default dispatch.
            case KeyEvent.KEYCODE_BACK:
                // 戻るキー押下(離された時点）でメニュが開いていれば閉じる.
                if (mFooterMenuLayout.isShown()) {
                    footerMenuClose(); // フッターメニューを閉じる.
                    return true; // 親ビューへの伝播を遮断.
                }
                break;
            default:
                break;
            }
            break;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {

        // All ticket-bar buttons and the dim background are disabled first, so a second tap within
        // 500 ms on any of them is ignored.
        clickableViewsSetEnabled(false);

        if (v == mTicketStartButton) {
            Logger.debug("onClick() mTicketStartButton");
            mEventListener.onTicketStartClicked();
        }
        else if (v == mShareButton) {
            Logger.debug("onClick() mShareButton");
            mEventListener.onShareClicked();
        }
        else if (v == mUpdateButton) {
            Logger.debug("onClick() mUpdateButton");
            mEventListener.onUpdateClicked();
        }
        else if (v == mFooterMenuDimBg) {
            Logger.debug("onClick() mFooterMenuDimBg");
            footerMenuClose(); // フッターメニューを閉じる.
        }

        // ボタンの無効化を一定時間後に復帰
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on mUIHandler's thread 500 ms after the click and restores all four
                // clickable views together.
                mUIHandler.postDelayed (new Runnable(){
                    @Override
                    public void run() {
                        clickableViewsSetEnabled(true);
                    }
                }, 500);
            }
        }).start();
    }

    /**
     * viewをスライドインさせる.
     */
    public void viewSlideIn() {
        // Does nothing until prepareTicketBar has created the animation. This overload leaves
        // mWillLoadUrl unchanged, so the start callback gets whatever it holds, which is empty
        // after an earlier slide has ended.
        if (mAnimViewSlideIn != null) {
            Logger.debug("viewSlideIn()");
            setVisibility(View.VISIBLE);
            startAnimation(mAnimViewSlideIn);
        }
    }
    /**
     * viewをスライドアウトさせる.
     */
    public void viewSlideOut() {
        if (mAnimViewSlideOut != null) {
            Logger.debug("viewSlideOut()");
            startAnimation(mAnimViewSlideOut);
        }
    }

    /**
     * viewをスライドインさせる.
     *
     * @param url ロードを開始させるURL
     */
    public void viewSlideIn(String url) {
        if (mAnimViewSlideIn != null) {
            Logger.debug("viewSlideIn() url:" + url);
            // Stored so that the slide-in start callback can pass it to onSlideInStarted. The end
            // callback resets it to empty.
            mWillLoadUrl = url;
            setVisibility(View.VISIBLE);
            startAnimation(mAnimViewSlideIn);
        }
    }
    /**
     * viewをスライドアウトさせる.
     *
     * @param url ロードを開始させるURL
     */
    public void viewSlideOut(String url) {
        if (mAnimViewSlideOut != null) {
            Logger.debug("viewSlideOut() url:" + url);
            // Picked up by onSlideOutStarted in the animation's start callback and cleared when
            // the slide-out ends.
            mWillLoadUrl = url;
            startAnimation(mAnimViewSlideOut);
        }
    }

    public void switchView() {
        // 表示状態に応じてスライドイン・アウトを切り替える.
        Logger.debug("switchView()");
        // isShown is true only when this view and all its ancestors are visible, so a hidden
        // parent also leads to a slide-in.
        if (isShown()) {
            viewSlideOut();
        } else {
            viewSlideIn();
        }
    }

    /**
     * footerを表示させる.
     */
    public void footerOpen() {
        if (mFooter != null) {
            // Skipped when the footer is already shown. The open animation's end callback is what
            // makes the footer visible.
            if (!mFooter.isShown()) {
                if (mAnimFooterOpen != null) {
                    Logger.debug("footerOpen()");
                    mFooter.startAnimation(mAnimFooterOpen);
                }
            }
        }
    }
    /**
     * footerを非表示にさせる.
     */
    public void footerClose() {
        if (mFooter != null) {
            // Skipped when the footer is not shown. The close animation's start callback sets the
            // footer to GONE.
            if (mFooter.isShown()) {
                if (mAnimFooterClose != null) {
                    Logger.debug("footerClose()");
                    mFooter.startAnimation(mAnimFooterClose);
                }
            }
        }
    }
    /**
     * footerメニューを表示させる.
     */
    public void footerMenuOpen() {
        if (mFooterMenuLayout != null) {
            // Skipped while already shown. The open animation's start callback makes the layout
            // visible, and its end callback shows the dim background.
            if (!mFooterMenuLayout.isShown()) {
                if (mAnimFooterMenuOpen != null) {
                    Logger.debug("footerMenuOpen()");
                    mFooterMenuLayout.startAnimation(mAnimFooterMenuOpen);
                }
            }
        }
    }
    /**
     * footerメニューを非表示にさせる.
     */
    public void footerMenuClose() {
        if (mFooterMenuLayout != null) {
            // The close animation's end callback hides the menu and resets the center button, so
            // repeated calls while hidden do nothing.
            if (mFooterMenuLayout.isShown()) {
                if (mAnimFooterMenuClose != null) {
                    Logger.debug("footerMenuClose()");
                    mFooterMenuLayout.startAnimation(mAnimFooterMenuClose);
                }
            }
        }
    }

    /**
     * footer のメニューボタン以外の全アイテムを通常状態に設定する.
     */
    public void changeFooterImgReleasedAll() {

        Logger.debug("changeFooterImgReleasedAll()");

        // Each link button returns to its released image. The center button is skipped so that its
        // state, which reflects the menu, is kept.
        for (FooterButton fb : mFooterButtonList) {

            if (fb.getId() == FOOTER_BUTTON05_RES_ID) {
                continue; // 押下状態を変更しない.
            }
            fb.changeImgReleased();
        }
    }

    /**
     * footer のアイテムの内、指定のurlと一致するものをhighlightさせる.
     * @param url フッタボタンのURL
     */
    public void changeFooterImgHighlight(String url) {
        Logger.debug("changeFooterImgHighlight() url:" + url);

        boolean isDecide = false;
        // A null or empty URL skips the search, which leaves isDecide false and releases the
        // current selection below.
        if (null != url && url.length() != 0) {
            for (FooterItem item : mFooterResItemList) {
                // Exact match, not prefix. The first item with an equal URL wins.
                if (url.equals(item.getUrl())) {
                    // Positions are 1-based: an item at position 3 maps to mFooterButtonList index
                    // 2. This keeps the mapping correct even though mFooterResItemList has been
                    // re-sorted by URL length.
                    final FooterButton fb = mFooterButtonList.get(item.getPosition() - 1);
                    fb.changeImgHighlight(); // highlight表現.
                    if (null != mLastSelectedFooterButton) {
                        if (mLastSelectedFooterButton != fb) { // 異なる切り替わり時.
                            mLastSelectedFooterButton.changeImgReleased();// 前回のボタンをリリース状態.
                        }
                    }
                    mLastSelectedFooterButton = fb; // ハイライトになったものを保持.
                    isDecide = true;
                    break;
                }
            }
        }
        // When no item matches, the last selection loses its highlight. The field still refers to
        // that button, so a later match can compare against it.
        if (!isDecide) {
            if (null != mLastSelectedFooterButton) {
                // ハイライトアイテムなしは前回選択したものを通常状態にする.
                mLastSelectedFooterButton.changeImgReleased();
            }
        }
    }

    /**
     * footerの表示/非表示をURLから決定し制御する.Thread(main)で実行されることを想定.
     * @param url フッタボタンのURL
     */
    public void checkFooterVisibleUrlPatterns(String url) {
        Logger.debug("checkFooterVisibleUrlPatterns() url:" + url);
        // A null or empty URL leaves the footer as it is, because neither footerOpen nor
        // footerClose is called.
        if (null != url && url.length() != 0) {
            // パターンに前方一致すればフッタ表示.
            for (String viewUrl : mFooterVisibleUrlPatterns) {
                // Prefix match: a pattern "/shop" shows the footer for "/shop/item". The first
                // matching pattern opens it, and the footer closes only when no pattern matches.
                if (url.startsWith(viewUrl)) {
                    footerOpen();
                    return;
                }
            }
            footerClose();
        }
    }

    // Private Method.
    /**
     * xmlレイアウトをインフレートしてRelativeLayout(自身)に配置する.
     */
    private void inflateLayout() {

        Logger.debug("inflateLayout()");

        try {
            // The footer container lives in the activity's layout, not in this view, so it is
            // looked up through the activity.
            mFooter = (LinearLayout) mActivity.findViewById(
                GgeeSdk.getInstance().getResourceId("R.id.ggee_footer"));
            LayoutInflater inflater = LayoutInflater.from(mActivity.getApplicationContext());
            View footer = inflater.inflate(mResLayoutFooter, null); // フッターレイアウトをインフレート.
            mFooter.addView(footer); // フッターをLinearLayoutに配置する.

            // フッターと同じ位置にメニューレイアウトを挿入する.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            param.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // The footer's index within its parent is used as the insertion index, so the menu
            // goes in at that position among this view's children.
            int idx = ((ViewGroup) mFooter.getParent()).indexOfChild(mFooter);

            mFooterMenuLayout = (LinearLayout) inflater.inflate(mResLayoutFooterMenu, null);
            // Any failure here is logged and swallowed. mFooter or mFooterMenuLayout may then stay
            // null, and the null checks in the open and close methods skip them.
            addView(mFooterMenuLayout, idx, param); // フッターメニューを自身に配置する.
        }
        catch (Exception e) {
            Logger.error("inflateLayout() e:" + e.toString());
        }
    }

    /**
     * フッタービューサイズを取得する.
     */
    private void getFooterViewSize() {

        Logger.debug("getFooterViewSize()");

        try {
            FooterButton footerButton01
                = (FooterButton) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button01"));
            // footer_button01 is taken as the width of every footer button, so the touch mapping
            // assumes equal-width buttons.
            mFooterButtonWidth = footerButton01.getWidth();
            Logger.debug("mFooterButtonWidth:" + mFooterButtonWidth);

            FooterButton footerMenuButtonDummy
                = (FooterButton) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_dummy_button"));
            // A dummy menu button supplies both the row height and the column width used to map
            // menu touches to grid cells.
            mFooterMenuRowHeight = footerMenuButtonDummy.getHeight();
            Logger.debug("mFooterMenuRowHeight:" + mFooterMenuRowHeight);
            mFooterMenuButtonWidth = footerMenuButtonDummy.getWidth();
            Logger.debug("mFooterMenuButtonWidth:" + mFooterMenuButtonWidth);

            // サイズ取得後は非表示にする.
            footerMenuButtonDummy.setVisibility(View.GONE);
            // After measuring, the dummy, the footer and the menu are hidden. The footer and menu
            // reappear only through their open animations.
            mFooter.setVisibility(View.GONE);
            mFooterMenuLayout.setVisibility(View.GONE);
        }
        catch (Exception e) {
            Logger.error("getFooterViewSize() e:" + e.toString());
        }
    }

    /**
     * Ticket barを準備する.
     */
    private void prepareTicketBar() {

        Logger.debug("prepareTicketBar()");

        try {
            // リソースを設定.
            View view = findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_bar"));
            // The ticket views are looked up inside this view, so the view's own content must
            // already contain them.
            view.setBackgroundResource(mResDrawableTicketBg);

            mTicketStartButton
                = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_start_button"));
            mTicketStartButton.setBackgroundResource(mResDrawableTicketStartButton);
            // All three buttons share this view's onClick, which tells them apart by identity.
            mTicketStartButton.setOnClickListener(this);
            mShareButton
                = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_share_button"));
            mShareButton.setBackgroundResource(mResDrawableTicketShareButton);
            mShareButton.setOnClickListener(this);
            mUpdateButton
                = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_update_button"));
            mUpdateButton.setBackgroundResource(mResDrawableTicketUpdateButton);
            mUpdateButton.setOnClickListener(this);


            mAnimViewSlideIn = AnimationUtils.loadAnimation(mActivity.getApplicationContext(),
                                                GgeeSdk.getInstance().getResourceId("R.anim.ggee_slide_in_top"));
            // The duration set here overrides whatever the animation resource specifies.
            mAnimViewSlideIn.setDuration(500);
            mAnimViewSlideIn.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Reports the URL stored by viewSlideIn(String), which may be empty or null
                    // when the no-argument overload was used.
                    mEventListener.onSlideInStarted(mWillLoadUrl);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mEventListener.onSlideInEnded();
                    // Cleared so that a later slide without a URL does not pass on this one.
                    mWillLoadUrl = "";
                }

            });

            mAnimViewSlideOut = AnimationUtils.loadAnimation(mActivity,
                                                GgeeSdk.getInstance().getResourceId("R.anim.ggee_slide_out_top"));
            mAnimViewSlideOut.setDuration(500);
            mAnimViewSlideOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    mEventListener.onSlideOutStarted(mWillLoadUrl);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (null != mTicketStartButton) {
                        // Only the first completed slide-out switches the start button to the
                        // restart image. The flag stops this from being repeated.
                        if (!isTicketStarted) {
                            // まだスタートしていなければボタンのスキンをリスタートに変更.
                            isTicketStarted = true;
                            mTicketStartButton
                                .setBackgroundResource(mResDrawableTicketRestartButton);
                        }
                    }
                    // The view is hidden only after the slide-out finishes, so the animation stays
                    // visible while it runs.
                    setVisibility(GONE);
                    mEventListener.onSlideOutEnded();
                    mWillLoadUrl = "";
                }

            });
        }
        catch (Exception e) {
            Logger.error("prepareTicketBar() e:" + e.toString());
        }
    }

    /**
     * Footerの初期化を行う(コンフィグをフェッチ後に呼び出すこと).
     */
    private void prepareFooter() {

        Logger.debug("prepareFooter()");

        try {
            mFooterButtonArea = (LinearLayout)
                            findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button_area"));

            FooterManager footerManager = FooterManager.getInstance(mActivity.getApplicationContext());
            // Config must supply at least four items. With fewer, get(i) throws, the catch logs
            // it, and the sort, the center button, the touch listener and the animations are all
            // left unset.
            mFooterResItemList = footerManager.getFooterButtons();
            mFooterButtonList = new ArrayList<FooterButton>();
            FooterButton footerButton01
                = (FooterButton) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button01"));
            mFooterButtonList.add(footerButton01);
            FooterButton footerButton02
                = (FooterButton) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button02"));
            mFooterButtonList.add(footerButton02);
            FooterButton footerButton03
                = (FooterButton) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button03"));
            mFooterButtonList.add(footerButton03);
            FooterButton footerButton04
                = (FooterButton) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button04"));
            mFooterButtonList.add(footerButton04);
            for (int i = 0; i < mFooterButtonList.size(); i++) {

                FooterButton fb = mFooterButtonList.get(i);
                // Items and buttons are paired by list index before the sort below changes the
                // item order.
                fb.setUrl(mFooterResItemList.get(i).getUrl());
                fb.setImgReleased(mFooterResItemList.get(i).getImgReleased());
                fb.setImgPressed(mFooterResItemList.get(i).getImgPressed());
                fb.setImgHighlight(mFooterResItemList.get(i).getImgHighlight());
                fb.changeImgReleased();
            }
            // URLの長い順にソートする.
            Collections.sort(mFooterResItemList, new Comparator (){
                // Sorts mFooterResItemList in place, longest URL first. Button data is already
                // assigned at this point, so only the later position-based lookups see the new
                // order.
                public int compare(Object obj1, Object obj2) {
                    return compareByUrlLength((FooterItem) obj1, (FooterItem) obj2);
                }

                public int compareByUrlLength(FooterItem footer1, FooterItem footer2) {
                    // Negating the length difference gives descending order: URLs of length 12 and
                    // 5 compare as -(12 - 5) = -7, so the longer one comes first. Lengths are
                    // non-negative, so the subtraction cannot overflow.
                    return -(footer1.getUrl().length() - footer2.getUrl().length());
                }
            });

            // センターボタンのセット.
            CenterButton cb = footerManager.getCenterButton();
            // The center button gets its images from a separate config object, including the
            // opened-pressed image used while the menu is open.
            FooterButton centerFooterButton
                = (FooterButton) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button05"));
            centerFooterButton.setImgReleased(cb.getImgReleased());
            centerFooterButton.setImgPressed(cb.getImgPressed());
            centerFooterButton.setImgHighlight(cb.getImgHighlight());
            centerFooterButton.setImgOpenedPressed(cb.getImgOpenedPressed());
            centerFooterButton.changeImgReleased();
            // Appended last, so it sits at index 4. The touch mapping and the menu close animation
            // both rely on that index.
            mFooterButtonList.add(centerFooterButton);

            // The area is looked up again inside mFooter, which gives the button area the touch
            // listener and sizes are bound to.
            mFooterButtonArea = (LinearLayout) mFooter.findViewById(
                GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_button_area"));
            mFooterButtonArea.setOnTouchListener(mFooterTouchListener);

            // コンフィグから取得した背景を footer バーに設定する.
            View view = mFooter.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_root"));
            view.setBackgroundDrawable(footerManager.getFooterBackground());

            mAnimFooterOpen = AnimationUtils.loadAnimation(mActivity.getApplicationContext(),
                                                GgeeSdk.getInstance().getResourceId("R.anim.ggee_slide_in_bottom"));
            mAnimFooterOpen.setDuration(500);
            // fillAfter keeps the slid-in end state drawn after the animation, and the end
            // callback then marks the footer and button area visible.
            mAnimFooterOpen.setFillAfter(true);
            mAnimFooterOpen.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFooter.setVisibility(View.VISIBLE);
                    mFooterButtonArea.setVisibility(View.VISIBLE);
                }

            });

            mAnimFooterClose = AnimationUtils.loadAnimation(mActivity.getApplicationContext(),
                                                GgeeSdk.getInstance().getResourceId("R.anim.ggee_slide_out_bottom"));
            mAnimFooterClose.setDuration(500);
            mAnimFooterClose.setFillAfter(true);
            mAnimFooterClose.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // The footer is set to GONE as soon as the close animation starts, so a later
                    // footerOpen sees it as not shown.
                    mFooter.setVisibility(View.GONE);
                    mFooterButtonArea.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

            });
        }
        catch (Exception e) {
            Logger.error("prepareFooter() e:" + e.toString());
        }
    }

    /**
     * フッターメニューを準備する(コンフィグをフェッチ後に呼び出すこと).
     */
    private void prepareFooterMenu() {

        Logger.debug("prepareFooterMenu()");

        try {
            FooterManager fm = FooterManager.getInstance(mActivity.getApplicationContext());
            ArrayList<FooterMenuItem> menuItemList = fm.getMenuItems();

            // ヘッダー部分.
            View header = findViewById(
                GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_header"));

            header.setBackgroundDrawable(fm.getMenuTitleBackground());
            ImageView ivTitle = (ImageView) findViewById(
                GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_title"));

            ivTitle.setImageDrawable(fm.getMenuTitle());

            // ボタンの行数を算出する(１行に４項目を配置).
            int buttonRowNum = (int) Math.ceil((double) (menuItemList.size()) / FOOTER_MENU_COLUMN_NUM);
            // Rows = item count / 4, rounded up: 10 items give 3 rows, the last holding 2 buttons
            // and 2 null cells. An empty list gives a zero-row array, so every menu touch falls
            // into the catch.
            mFooterMenuButtonArray = new FooterButton[buttonRowNum][FOOTER_MENU_COLUMN_NUM];

            LayoutInflater inflater = LayoutInflater.from(mActivity);
            int buttonCnt = 0;
            for (int row = 0; row < buttonRowNum; row++) {
                LinearLayout buttonArea = (LinearLayout) inflater.inflate(mResLayoutFooterMenuRow, null);

                // １行に４項目を配置
                for (int column = 0; column < FOOTER_MENU_COLUMN_NUM; column++) {
                    // Once all items are placed, the remaining columns of the last row get no
                    // button and their cells stay null.
                    if (buttonCnt != menuItemList.size()) {
                        FooterMenuItem item = menuItemList.get(buttonCnt);

                        // フッターボタンレイアウトをインフレート.
                        View imageButtonLayout = inflater.inflate(mResLayoutFooterMenuButton, null);

                        // Menu buttons get only released and pressed images, no highlight, so
                        // their state moves between released and pressed.
                        FooterButton imageButton = (FooterButton) imageButtonLayout.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_button"));

                        imageButton.setImgReleased(item.getImgReleased());
                        imageButton.setImgPressed(item.getImgPressed());
                        imageButton.setUrl(item.getUrl()); // URLのセット.
                        imageButton.changeImgReleased();
                        imageButton.setVisibility(View.VISIBLE);

                        mFooterMenuButtonArray[row][column] = imageButton;

                        buttonArea.addView(imageButtonLayout);
                        buttonCnt++;
                    }
                }

                // Each row is appended to the menu layout in order. The menu touch listener
                // derives the row index from the distance below the header.
                mFooterMenuLayout.addView(buttonArea);
            }

            // メニューレイアウト全体でタッチを処理する.
            mFooterMenuLayout.setOnTouchListener(mFooterMenuTouchListener);

            mFooterMenuDimBg = findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_footer_menu_dim_bg"));
            // A click on the dim background goes through onClick, which closes the menu and
            // applies the same 500 ms click lock.
            mFooterMenuDimBg.setOnClickListener(this);

            mAnimFooterMenuOpen = AnimationUtils.loadAnimation(mActivity.getApplicationContext(),
                                                                       GgeeSdk.getInstance().getResourceId("R.anim.ggee_footer_menu_sub_open"));
            mAnimFooterMenuOpen.setDuration(200);
            mAnimFooterMenuOpen.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // The layout becomes visible at the start so that the animation can be seen.
                    // The dim background follows only at the end.
                    mFooterMenuLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFooterMenuDimBg.setVisibility(View.VISIBLE); // 背景半透明.

                    mEventListener.onFooterMenuOpened();
                }

            });

            mAnimFooterMenuClose
                = AnimationUtils.loadAnimation(mActivity.getApplicationContext(),
                                               GgeeSdk.getInstance().getResourceId("R.anim.ggee_footer_menu_sub_close"));
            mAnimFooterMenuClose.setDuration(200);
            mAnimFooterMenuClose.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // onFooterMenuClosing fires at the start of the close animation, and
                    // onFooterMenuClosed fires once the menu is hidden.
                    mEventListener.onFooterMenuClosing();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFooterMenuLayout.setVisibility(View.GONE);
                    mFooterMenuDimBg.setVisibility(View.GONE); // 背景戻す.
                    mEventListener.onFooterMenuClosed();
                    // メニューボタンを通常状態に戻す.
                    FooterButton centerBtn = mFooterButtonList.get(4);
                    // Resets the center button at index 4, which may have shown the highlight or
                    // opened-pressed image while the menu was open, and releases any menu button
                    // left pressed.
                    centerBtn.changeImgReleased();

                    if (null != mLastPressedFooterMenuButton) {
                        mLastPressedFooterMenuButton.changeImgReleased();
                    }
                }

            });
        }
        catch (Exception e) {
            Logger.error("prepareFooterMenu() e:" + e.toString());
        }
    }

    /**
     * 画面の解像度をもとにリソースの切り替えをおこなう.
     */
    private void setResourceByResolution() {
        // 解像度で取得.
        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        // Raw pixel width of the display. A width of 1080 selects the w720 set, 600 selects w540,
        // and 480 keeps the constructor's defaults.
        int width = metrics.widthPixels;
        Logger.debug("selectResourceByResolution() width:" + width);


        // 幅720以上
        if (720 <= width) {
            mResLayoutFooter = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_w720");
            mResLayoutFooterMenu = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_w720");
            mResLayoutFooterMenuRow = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_row_w720");
            mResLayoutFooterMenuButton = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_button_w720");

            mResDrawableTicketStartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_start_button_w720");
            mResDrawableTicketRestartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_restart_button_w720");
            mResDrawableTicketShareButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_share_button_w720");
            mResDrawableTicketUpdateButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_update_button_w720");
            mResDrawableTicketBg = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_bg_w720");
        }
        // 幅540以上
        else if (540 <= width) {
            mResLayoutFooter = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_w540");
            mResLayoutFooterMenu = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_w540");
            mResLayoutFooterMenuRow = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_row_w540");
            mResLayoutFooterMenuButton = GgeeSdk.getInstance().getResourceId("R.layout.ggee_footer_menu_button_w540");

            mResDrawableTicketStartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_start_button_w540");
            mResDrawableTicketRestartButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_restart_button_w540");
            mResDrawableTicketShareButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_share_button_w540");
            mResDrawableTicketUpdateButton = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_update_button_w540");
            mResDrawableTicketBg = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_ticket_bg_w540");
        }
    }

    /**
     * Each view is null-checked because a failed or not-yet-run preparation step can leave it
     * unset, for example the dim background before the config has loaded.
     */
    private void clickableViewsSetEnabled(boolean enabled) {
        Logger.debug("clickableViewsSetEnabled() enabled:" + enabled);
        if (null != mTicketStartButton) {
            mTicketStartButton.setEnabled(enabled);
        }
        if (null != mShareButton) {
            mShareButton.setEnabled(enabled);
        }
        if (null != mUpdateButton) {
            mUpdateButton.setEnabled(enabled);
        }
        if (null != mFooterMenuDimBg) {
            mFooterMenuDimBg.setEnabled(enabled);
        }
    }

}
