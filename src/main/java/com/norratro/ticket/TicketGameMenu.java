/*
 * Connects a host activity and a TicketCallback to the SnsGameMenu base. initialize stores the
 * activity, game id and callbacks and passes launch data to initBase. It then registers three
 * listener objects on the TicketCallback, so its load, login and ticket events come back here.
 * Those events are passed on to the GameLauncher, start the game through startGame, or show
 * dialogs posted on the Handler made in the constructor. errorCode is written by the ticket event
 * listener and read when the update-error dialog is built. suppressErrors both repeats the
 * shortcut check and hides that dialog.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.norratro.GgeeSdk;
import com.norratro.purchase.SocialWebPurchaseActivity;
import com.norratro.sns.SnsGameMenu;
import com.norratro.ticket.loader.TicketLoaderUtil;
import com.norratro.utils.android.DialogHelper;
import com.norratro.utils.android.GameDataVerifier;
import com.norratro.utils.android.Logger;
import com.norratro.core.ComponentNames;

public class TicketGameMenu extends SnsGameMenu {
    /**
     * Created in the no-argument constructor, so it is bound to the looper of the thread that
     * builds this object. It is used for the one-second shortcut retries and to post startGame and
     * dialogs out of listener callbacks.
     */
    private Handler handler;
    private GameLauncher callback;
    private TicketCallback gameData;
    private Activity activity;
    private String gameId;

    /**
     * ショートカットのリトライを許可するか
     */
    private boolean suppressErrors = false;
    /**
     * Counts the delayed re-checks scheduled by makeShortcutCheck. Scheduling stops once it
     * reaches 10, so at most ten retries run, one second apart. It is never reset.
     */
    private int shortcutRetries = 0;
    /**
     * Holds the value of the last download-error ticket event. 0 means none. A non-zero value is
     * appended in hex to the update-error dialog.
     */
    private int errorCode = 0;

    public TicketGameMenu() {
        handler = new Handler();
    }

    private Intent getActivityIntent() {
        return activity.getIntent();
    }

    private Activity getActivity() {
        return activity;
    }

    private Context getContext() {
        return activity;
    }

    /**
     * Every overridden method below dereferences the fields set here, so this must run first. An
     * exception inside the try is only logged. calledAtLaunch and layoutResId go straight to
     * initBase, and appIconId goes to setLoadingMode. When the launching intent carries a playtype
     * extra, onStart is forwarded at once.
     */
    public void initialize(Activity activity, String gameId,
            String userToken, TicketCallback data, GameLauncher callback,
            boolean calledAtLaunch, int appIconId, int layoutResId) {
        try {
            this.activity = activity;
            this.gameData = data;
            this.callback = callback;
            this.gameId = gameId;
            super.initBase(activity, gameId, userToken,
                    data.getServiceId(), data.getLaunchUrl(), calledAtLaunch, layoutResId);
            setLoadingMode(appIconId);

            // Launch時にすでに呼ばれたことを通知
            if (getActivityIntent().hasExtra("playtype")) {
                this.callback.onStart();
            }
        } catch (Exception e) {
            Logger.error("TicketGameMenu init error e:" + e);
        }
        // These steps sit outside the try, so the shortcut check and listener registration still
        // run after a logged failure above.
        makeShortcutCheck();
        gameData.setListeners(loadUrlListener, dataListener);
        gameData.setEventListener(statusListener);
        gameData.setWaiting(false);
    }

    /**
     * Same start path as load type 1, but it runs directly in the given activity instead of being
     * posted to the handler.
     */
    public void launchGame(Activity activity) {
        startGame(activity, gameData.getLaunchUrl());
    }

    /**
     * To enable shortcut retries, this must be set before initialize, because makeShortcutCheck
     * reads the flag there. The update-error dialog reads the flag only when its posted runnable
     * runs.
     */
    public void setSuppressErrors(boolean flg) {
        this.suppressErrors = flg;
    }

    @Override
    public void reload() {
        gameData.reload();
    }

    @Override
    public void finishActivity() {
        getActivity().finish();
    }

    @Override
    public void onStart() {
        callback.onStart();
    }

    @Override
    public void launchMarket(String applicationId) {
        // The pending arguments are read and then cleared, so the market launch is the only one
        // that receives them.
        String[] args = getLaunchArguments();
        clearLaunchArguments();
        callback.launchMarket(applicationId, args);
    }

    @Override
    public void launchRuntime(String appId) {
        // Launching the same game with no pending arguments only reports onStart. For example,
        // appId equal to gameId but with arguments set takes the else branch, which hands them to
        // launchRuntime and clears them.
        if (gameId.equals(appId) && (getLaunchArguments() == null)) {
            // 同一ゲームの起動だった場合
            callback.onStart();
        } else {
            String[] args = getLaunchArguments();
            clearLaunchArguments();
            callback.launchRuntime(appId, args);
        }
    }

    @Override
    public void launchAvatarPlatform() {
        Logger.info("launchAvatarPlatformAbstract");
        Intent i = new Intent(Intent.ACTION_MAIN);
        // Targets this package's own launcher activity, whose class name comes from
        // ComponentNames.
        i.setComponent(new ComponentName(getContext().getPackageName(), ComponentNames.getLauncherClassName()));
        // Pending arguments are attached and then cleared. Without them, or if reading them
        // throws, an empty array is sent, so the arguments extra is always present.
        try {
            if (getLaunchArguments() != null) {
                i.putExtra("arguments", getLaunchArguments());
                clearLaunchArguments();
            } else {
                i.putExtra("arguments", new String[0]);
            }
        } catch (Exception e) {
            i.putExtra("arguments", new String[0]);
        }

        try {
            // Request code 65545 is passed as is. Any failure to start the activity is ignored.
            activity.startActivityForResult(i, 65545);
        } catch (Exception e) {
        }
    }

    @Override
    public void openPurchaseView(String paymentId, String appId) {
        Logger.debug("openPurchaseViewAbstract() paymentId:" + paymentId + " appId:" + appId);
        // Both ids go to the purchase screen as extras. Its result returns to the host activity
        // with request code 0.
        Intent intent = new Intent(getContext(), SocialWebPurchaseActivity.class);
        intent.putExtra("paymentId", paymentId);
        intent.putExtra("appId", appId);
        getActivity().startActivityForResult(intent, 0);
    }

    @Override
    public void showInitDialog() {
        // Reached from onInitWebStarted in dataListener. Clicking the button tells TicketCallback
        // that the WebView init was accepted.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                gameData.onWebViewInitConfirmed();
            }
        };
        int msgId = GgeeSdk.getInstance().getResourceId(
                "R.string.ggee_jacket_webview_game_init_message2");
        DialogHelper.showDialog(handler, getContext(),
                msgId, clickListener, null);
    }

    @Override
    public void onExit() {
        gameData.onExit();
    }

    @Override
    public void verifyGameData() {
        Logger.info("verifyGameDataAbstract start");
        // The verifier's listener shows an alert with only an OK button. It shows the correct
        // message for result 0 and the reinstall message for any other result. The count to verify
        // is read from gameData.getRequiredVersion whenever the verifier asks.
        GameDataVerifier gdv = new GameDataVerifier(
                getContext(), new GameDataVerifier.VerifyResultListener() {

                    @Override
                    public void onVerifyResult(GameDataVerifier gdv, int result) {
                        int resid;
                        if (result == 0) {
                            resid = GgeeSdk.getInstance()
                                    .getResourceId("R.string.ggee_loader_verify_correct");
                        } else {
                            resid = GgeeSdk.getInstance().getResourceId(
                                    "R.string.ggee_ticket_loader_reinstall_error");
                        }
                        new AlertDialog.Builder(getContext()).setMessage(resid).setPositiveButton("OK", null).show();
                    }
                }, new GameDataVerifier.VerifyCountProvider() {

                    @Override
                    public int getVerifyCount() {
                        return gameData.getRequiredVersion();
                    }
                });
        gdv.start();
    }

    /******** private ********/

    private void makeShortcutCheck() {
        // With suppressErrors set, each call schedules one more call a second later until
        // shortcutRetries reaches 10. The confirm step below runs on every call either way.
        // confirmShortcut stores its flag the first time it shows the dialog, so later calls show
        // nothing.
        if (suppressErrors) {
            if (shortcutRetries < 10) {
                Logger.info("makeshortcut loop cnt:" + shortcutRetries);
                shortcutRetries++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        makeShortcutCheck();
                    }
                }, 1000);
            }
        }
        Logger.info("TicketLoaderUtil.makeShortcutCheck start");
        TicketLoaderUtil.confirmShortcut(getContext(), handler);
    }

    /**
     * ゲーム初期化 login 
     */
    private GameDataListener.TicketStateListener dataListener = new GameDataListener.TicketStateListener() {

        @Override
        public void onLogin() {
            // A login reported by TicketCallback is treated as a start and goes through onStart to
            // the GameLauncher.
            onStart();
        }

        @Override
        public void onInitWebStarted() {
            showInitDialog();
        }

    };

    /**
     * 起動時に呼ばれるコールバック
     */
    private GameDataListener.OnLoadUrlListener loadUrlListener = new GameDataListener.OnLoadUrlListener() {

        @Override
        public void onLoadUrl(int type) {
            try {
                Logger.info("GameDataListener.OnloadUrlListener type:" + type);
                // Type 0 reports start directly, type 1 posts startGame, and types 2 and 3 post
                // the update-error dialog. Other values are ignored. Any exception while
                // dispatching is only logged.
                switch (type) {
                case 0:
                    callback.onStart();
                    break;
                case 1:
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Posted, so startGame runs on the handler's thread and not inside
                            // TicketCallback's load notification.
                            startGame(getActivity(), gameData.getLaunchUrl());
                        }
                    });
                    break;
                case 2:
                case 3:
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            String msg = getContext().getString(
                                    GgeeSdk.getInstance().getResourceId(
                                            "R.string.ggee_ticket_rpk_update_error"));
                            // Uses the value stored by the last download-error event. For example,
                            // 4096 appends ErrorCode:0x1000. At 0 the suffix is left out.
                            if (errorCode != 0) {
                                msg += "\nErrorCode:" + "0x" + Integer.toHexString(errorCode);
                            }

                            // With suppressErrors set, the message is still built but no dialog is
                            // shown.
                            if (suppressErrors == false) {
                                DialogHelper.showDialog(null, getContext(), msg, false, null);
                            }
                        }
                    });
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                Logger.error("load error type:" + type + " e:" + e.toString());
            }
        }
    };

    /**
     * チケットイベントリスナー
     * チケットの成功・失敗・キャンセルを呼ぶ
     */
    private GameDataListener.TicketEventListener statusListener = new GameDataListener.TicketEventListener() {

        @Override
        public void ticketEvent(int type, int value) {
            // Only download errors are kept, and their value goes into errorCode for the next
            // update-error dialog. Other event types are dropped.
            switch (type) {
            case GameDataListener.TICKET_EVENT_DOWNLOAD_ERROR:
                errorCode = value;
                break;

            default:
                break;
            }
        }

        @Override
        public void onCancel() {
            // A RuntimeException thrown by the GameLauncher is swallowed here and in onSuccess and
            // onFailure, so it never reaches whatever raised the ticket event.
            try {
                callback.onCancel();
            } catch (RuntimeException e) {
            }
        }

        @Override
        public void onSuccess(String[] ids, String signature) {
            try {
                callback.onSuccess(ids, signature);
            } catch (RuntimeException e) {
            }
        }

        @Override
        public void onFailure(String code, String msg) {
            try {
                callback.onFailure(code, msg);
            } catch (RuntimeException e) {
            }
        }
    };
}
