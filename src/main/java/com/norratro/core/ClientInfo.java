/*
 * Builds the platform's https URLs from ConfigManager's current hosts: the game API endpoints, the
 * SNS pages and this app's social game page. It also reads the SNS session cookie from the WebView
 * CookieManager. Every value is computed on each call, so it follows any later configure.
 */
package com.norratro.core;

import android.webkit.CookieManager;

import com.norratro.config.ConfigManager;

/**
 * URLs of the platform's game API and SNS pages.
 */
public class ClientInfo {

    /** Game API base ("/"-terminated); callers append game/... or client/... */
    public static String getBaseUrl() {
        return ConfigManager.getInstance().getHostUrl(2);
    }

    public static String getStartUrl() {
        return ConfigManager.getInstance().getSnsUrl(2) + "sns/start";
    }

    public static String getMyPageUrl() {
        return ConfigManager.getInstance().getSnsUrl(2) + "sns/mypage";
    }

    public static String getCircleUrl() {
        return ConfigManager.getInstance().getSnsUrl(2) + "sns/circle";
    }

    /** This app's own social game page. */
    public static String getSocialGameAddress() {
        // The app id is appended as is, and it is "-1" until AppConfig.setApplicationId is called.
        return ConfigManager.getInstance().getSocialGameUrl(2) + AppConfig.getInstance().getAppId();
    }

    /** The login cookie ("name=value") of the SNS site, or "" when not logged in. */
    public static String getSessionCookie() {
        String cookie = CookieManager.getInstance().getCookie(ConfigManager.getInstance().getCookieUrl(2));
        // CookieManager gives null when no cookie is stored for the URL; this maps it to "".
        return cookie == null ? "" : cookie;
    }

    public static String getUserIdApiUrl() {
        // Resolves to <game API host>game/1.0.0/api/user.getUserNo, the same path prefix that
        // UserTask uses.
        return getBaseUrl() + "game/" + getUserIdApiVersion() + "/api/user.getUserNo";
    }

    public static String getUserIdApiVersion() {
        return "1.0.0";
    }
}
