/*
 * Default platform config: it fixes type 0, a ticket scheme, the standard flow and an app page URL
 * built from the packageName argument, and stubs everything else. Each stub writes a "not support"
 * debug log line and returns an empty string, false or null, so a subclass overrides only what it
 * needs and inherits these defaults for the rest.
 */
package com.norratro.store.config;

import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.Logger;

/**
 * ゲーム情報取得実装Configクラス
 * 未サポートのメソッドの時はLogger出力
 */
public class BasePlatformConfig extends BaseStoreConfig {
    @Override
    public int getType() {
        return 0;
    }

    /**
     * Uses the packageName argument, not the context's package name as the store configs do.
     */
    @Override
    public String getAppPageUrl(Context context, String packageName) {
        return "http://beta.example/app/" + packageName + "/";
    }

    @Override
    public String getMailAddress() {
        return "";
    }

    @Override
    public String getTicketScheme() {
        return "gmogame";
    }

    @Override
    public boolean usesStandardFlow() {
        return true;
    }

    @Override
    public boolean usesSamsungFlow() {
        return false;
    }

    /**
     * Returns null rather than an empty array, so a caller must check for null before iterating.
     */
    @Override
    public String[] getAllowedUrlPrefixes() {
        Logger.d("******************* not support *****************");
        return null;
    }

    @Override
    public String getApiUrl() {
        Logger.d("******************* not support *****************");
        return "";
    }

    @Override
    public String getSignInUrl() {
        Logger.d("******************* not support *****************");
        return "";
    }

    @Override
    public String getAccountTopUrl() {
        Logger.d("******************* not support *****************");
        return "";
    }

    @Override
    public String getStoreCode() {
        Logger.d("******************* not support *****************");
        return "";
    }

    @Override
    public String getGameCenterComponent() {
        Logger.d("******************* not support *****************");
        return "";
    }

    @Override
    public String getInstallUrl(String gameId, String serviceId) {
        Logger.d("******************* not support *****************");
        return "";
    }

    /**
     * Also returns null, unlike the string stubs above, which return an empty string.
     */
    @Override
    public String buildIdentifiedQuery(Intent intent, String url) {
        Logger.d("******************* not support *****************");
        return null;
    }

    /**
     * Logs before returning false, so every call leaves a debug line.
     */
    @Override
    public boolean isGlobalStore() {
        Logger.d("******************* not support *****************");
        return false;
    }
}
