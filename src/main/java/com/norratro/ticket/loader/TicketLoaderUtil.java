/*
 * Static helpers for the ticket loader. They check external storage state, decide login from a
 * resolved local key, resolve and cache the external files directory, and build the RuntimeApps
 * path and localized asset URLs. They also run the one-time home-screen shortcut flow:
 * confirmShortcut checks a stored flag and sets it before showing its dialog. Only a confirm click
 * calls createShortcut, which broadcasts an install-shortcut intent for this package's launcher
 * activity. cacheDir is the only shared state.
 */
package com.norratro.ticket.loader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.norratro.GgeeSdk;
import com.norratro.core.AppConfig;
import com.norratro.utils.android.AppDataCleaner;
import com.norratro.utils.android.DialogHelper;
import com.norratro.utils.android.Logger;
import com.norratro.utils.support.DebugFlags;
import com.norratro.utils.support.ResourceExtractor;

import java.util.List;

public class TicketLoaderUtil {

    /**
     * Filled by the first getCacheDir call and reused afterwards, whatever Context later callers
     * pass.
     */
    private static String cacheDir = null;

    /**
     * SDカードのステート判定。ここではマウントだけ検出
     * 
     * @param activ
     *            エラーダイアログを出したい場合
     * @param context
     *            参照させたいリソースを持つContext
     * @return マウントされていない場合はNG
     */
    public static boolean checkSdCard(Activity activ, Context context) {
        // Only MEDIA_MOUNTED counts as usable; any other state, including read-only, returns
        // false. When activ is non-null, MEDIA_SHARED (storage exposed over USB) gets the busy
        // message and every other state gets the missing-card message.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }

        if (activ != null) {
            String errMsg;
            if (state.equals(Environment.MEDIA_SHARED)) {
                errMsg = context.getString(GgeeSdk.getInstance().getResourceId(
                        "R.string.ggee_Main_sdcard_busy_dlg_msg"));
            } else {
                errMsg = context.getString(GgeeSdk.getInstance().getResourceId(
                        "R.string.ggee_Main_no_sdcard_dlg_msg"));
            }
            DialogHelper.showDialog(activ, context, errMsg, true, null);
        }

        return false;
    }

    /**
     * ユーザがログインしているかをローカルキーで判断
     */
    public static boolean isLoggedIn(Context context, String cookie) {
        boolean isLoggedIn = false;
        try {
            Logger.info("isLogin");
            try {
                // Any exception from resolving or measuring the key is printed and leaves the
                // result false; a null key would throw from length() and land there. The outer
                // catch only guards the log call.
                String localKey = ResourceExtractor.resolveLocalKey(context, cookie, true, true);
                if (localKey.length() > 0) {
                    // ローカルキーが存在していればログインしている
                    isLoggedIn = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Logger.error("isLogin error:" + e.toString());
        }
        return isLoggedIn;
    }

    /**
     * キャッシュ用ディレクトリを返す。
     */
    public static String getCacheDir(Context context) {
        // Once set, the cached value is returned without consulting context again.
        if (cacheDir == null) {
            cacheDir = resolveFilesDir(context);
        }
        return cacheDir;
    }

    /**
     * 外部ストレージの /Android/data/<PKGNAME>/files/ を解決する
     */
    public static String resolveFilesDir(Context context) {
        String filesDir = null;
        // From API 8 the platform call gives the path. Older versions build <external
        // root>/Android/data/<package>/files/ by hand, which ends with a trailing slash that the
        // platform path lacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            filesDir = context.getExternalFilesDir(null).getPath();
        } else {
            filesDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/Android/data/" + context.getPackageName()
                    + "/files/";
        }
        return filesDir;
    }

    /**
     * 外部ストレージ上の RuntimeApps/<アプリID> のパスを返す
     */
    public static String getRuntimeAppsPath() {
        // Built from the external storage root and the app id in AppConfig. For example, app id
        // 123 gives <root>/RuntimeApps/123 with no trailing slash.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/RuntimeApps/" + AppConfig.getInstance().getAppId();
    }

    /**
     * パス中の %locale% をローカライズする
     */
    public static String localizeUrl(Context context, String path) {
        // TicketWebViewClient uses this to fill in its bundled error page URL.
        return DebugFlags.resolveLocalePath(context, path);
    }

    /**
     * ショートカットを作るための確認ダイアログを表示する
     */
    public static void confirmShortcut(final Context context, Handler handler) {
        // 初回のみ起動確認をする
        String text = AppDataCleaner.getShareData(context,
                "make_shortcut", "uowi3ujlsadf43fj");
        // An empty stored value means the dialog has not been shown yet. The flag is written
        // before the dialog appears, so dismissing it without confirming still stops it from
        // appearing again. Only the confirm click creates the shortcut.
        if (text.length() == 0) {
            Logger.info("makeShortcutCheck dialog");
            AppDataCleaner.setShareData(context, "make_shortcut", "1", "uowi3ujlsadf43fj");
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    createShortcut(context);
                }
            };

            int id = GgeeSdk.getInstance().getResourceId("R.string.ggee_ticket_rpk_shortcut_confirm");
            DialogHelper.showDialog(handler, context,
                    id, clickListener, null);
        }
    }

    /**
     * ショートカット作成
     */
    public static void createShortcut(Context context) {
        try {
            Logger.info("makeShortcut");

            String name = context.getString(GgeeSdk.getInstance().getResourceId(
                    "R.string.ggee_application_game_name"));
            int icon = GgeeSdk.getInstance().getResourceId("R.drawable.ggee_icon");

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> list = context.getPackageManager()
                    .queryIntentActivities(intent, 0);

            String startname = null;
            // Scans the device's launcher activities for the first one in this package. Its label
            // and icon replace the defaults above. Each falls back to the application's own when
            // the activity sets none (0).
            for (int i = 0; i < list.size(); i++) {

                ResolveInfo lr = list.get(i);
                if ((lr.activityInfo.packageName).equals(context.getPackageName())) {
                    startname = lr.activityInfo.name;
                    name = context.getString(lr.activityInfo.labelRes != 0 ? lr.activityInfo.labelRes
                            : context.getApplicationInfo().labelRes);
                    icon = lr.activityInfo.icon != 0 ? lr.activityInfo.icon : context
                            .getApplicationInfo().icon;
                    break;
                }
            }

            Logger.info("startname:" + startname);
            Logger.info("iconId:" + icon);
            // With no launcher activity in this package, nothing is broadcast.
            if (startname == null) {
                return;
            }

            final Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.setClassName(context.getPackageName(), startname);

            // NEW_TASK with RESET_TASK_IF_NEEDED makes a start from the shortcut behave like a
            // launcher start, reusing an existing task and resetting it when needed.
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
                    .fromContext(context, icon);

            // Whether a shortcut appears depends on the home app handling this broadcast action.
            // No result is reported back.
            final Intent putShortcutIntent = new Intent(
                    "com.android.launcher.action.INSTALL_SHORTCUT");

            putShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            putShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            putShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            context.sendBroadcast(putShortcutIntent);
        } catch (Exception e) {
            // 失敗時は何もしない
        }
    }
}
