/*
 * Web-version config on BasePlatformConfig: it sets its own type, app page, mail, install and API
 * URLs, and keeps the parent's logging stubs for store code, sign-in and the rest.
 */
package com.norratro.store.config;

import android.content.Context;

import com.norratro.GgeeSdk;
import com.norratro.config.ConfigManager;

/**
 * Web版のConfigクラス
 */
public class WebConfig extends BasePlatformConfig {
    @Override
    public int getType() {
        return GgeeSdk.SERVICE_ID_GAMEBOX;
    }

    @Override
    public String getAppPageUrl(Context context, String packageName) {
        return "http://alpha.example/gamebox/app/" + packageName + "/";
    }

    @Override
    public String getMailAddress() {
        return "notice@alpha.example";
    }

    @Override
    public String getInstallUrl(String gameId, String serviceId) {
        // 引数に関わらず固定URLを返す
        return "http://ap.beta.example/st/install/?mkt=3";
    }

    /**
     * Same getSecureBaseUrl(2) base as the store configs, with a different path appended.
     */
    @Override
    public String getApiUrl() {
        return ConfigManager.getInstance().getSecureBaseUrl(2) + "app/1.0.0/api";
    }
}
