/*
 * Hosts a purchase web page and turns its events into messages on the Handler given to set(),
 * which decides what each message code does. set() installs a navigation client that intercepts
 * two configured URL prefixes and a JavaScript bridge named "vividruntime" whose methods each post
 * one fixed message code. set() must run before any page loads, because the bridge and the client
 * both read the handler field it stores.
 */
package com.norratro.purchase;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.config.ConfigManager;
import com.norratro.sns.JacketView;
import com.norratro.utils.android.Logger;
import com.norratro.utils.noProguardInterface;

public class SocialPurchaseWebView extends JacketView {

    private Handler handler;

    /**
     * Both prefixes are read once from ConfigManager when the class loads. Any navigation whose
     * URL starts with either one is intercepted instead of loaded.
     */
    private static final String purchaseReturnUrl = ConfigManager.getInstance().getUrl(1);
    private static final String purchaseCloseUrl = ConfigManager.getInstance().getUrl(2);

    public SocialPurchaseWebView(Context context) {
        super(context);
    }

    @Override
    public void set(Handler handler, String appId, String orientation, String userId, ProgressBar progressBar) {
        super.set(handler, appId, orientation, userId, progressBar);
        // Stored before the client and the bridge are created, so their callbacks never see a null
        // handler.
        this.handler = handler;
        super.setWebViewClient(new PurchaseWebViewClient(getContext()));
        super.addJavascriptInterface(new SocialPurchaseJI(), "vividruntime");
    }

    public class SocialPurchaseJI extends JI implements noProguardInterface {
        /**
         * Debounce flag for purchaseStart: while it is true, further calls are ignored. For
         * example, two taps 500 ms apart post one message, and the flag clears 2000 ms after the
         * first tap.
         */
        boolean lockPurchaseStart = false;

        /**
         * コイン購入できる状態であれば、課金アクティビティへ遷移します。
         * @param coinId コインId
         */
        public void purchaseStart(final int coinId) {
            Logger.debug("SocialPurchaseJI purchaseStart() coinId:" + coinId + " lockPurchaseStart:" + this.lockPurchaseStart);
            if(lockPurchaseStart == false) {
                this.lockPurchaseStart = true;
                // arg1 carries the coin id that the receiving handler reads back from msg.arg1.
                handler.sendMessage(handler.obtainMessage(458754,coinId,-1));
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // postDelayed queues the reset on the handler's own thread, so the flag is
                        // cleared there after 2000 ms. The new thread only schedules the reset.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lockPurchaseStart = false;
                            }
                        }, 2000);
                    }
                })).start();
            }
        }

        /**
         * 課金を中止し、指定したURLに遷移します
         * @param returnUrl 遷移先URL
         */
        public void closePurchaseView(String returnUrl) {
            Logger.debug("SocialPurchaseJI closePurchaseView() url:" + returnUrl);
            // The URL travels as msg.obj.
            handler.sendMessage(handler.obtainMessage(458755,returnUrl));
        }

        /**
         * 課金をキャンセルし、課金画面を閉じます
         */
        public void close() {
            Logger.debug("SocialPurchaseJI close()");
            handler.sendMessage(handler.obtainMessage(458756));
        }

        @Override
        public void jacket_viewRemove(String reserved) {
            Logger.debug("jacket_viewRemove() name:"+reserved);
            // Posts the same code as close(), so removing the view closes the screen the same way.
            handler.sendMessage(handler.obtainMessage(458756));
        }
    }

    @SuppressWarnings("deprecation")
    private class PurchaseWebViewClient extends JacketWebViewClient {
        public PurchaseWebViewClient(Context context) {
            super(context);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug("shouldOverrideUrlLoading() url:" + url);
            boolean isOverrideUrl = false;
            // Matches by prefix, so query strings after a configured URL still match. The full URL
            // goes to the handler, and returning true stops the web view from loading it. Other
            // URLs follow the parent client.
            if(url.startsWith(purchaseReturnUrl) || url.startsWith(purchaseCloseUrl)) {
                handler.sendMessage(handler.obtainMessage(458757,url));
                isOverrideUrl = true;
            } else {
                isOverrideUrl = super.shouldOverrideUrlLoading(view, url);
            }
            return isOverrideUrl;
        }
    }
}
