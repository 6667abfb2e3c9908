/*
 * Thin wrappers over the process-wide CookieManager. init keeps the application context and
 * creates the CookieSyncManager instance for it. Reading takes the first cookie stored for a URL,
 * and writing stores a raw Set-Cookie string.
 */
package com.norratro.utils.support;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * The login session as the CookieManager holds it.
 */
public class ResourceExtractor {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        CookieSyncManager.createInstance(context);
    }

    /** The login cookie for url as "name=value" (the first cookie it has), or "" when there is none. */
    public static String resolveLocalKey(Context ctx, String url, boolean sync, boolean secure) {
        String cookies = CookieManager.getInstance().getCookie(url);
        // For example, "sid=abc; lang=ja" gives "sid=abc".
        return cookies == null ? "" : cookies.split(";")[0].trim();
    }

    public static String resolveLocalKey(Context ctx, String url) {
        // Passes true for both sync and secure.
        return resolveLocalKey(ctx, url, true, true);
    }

    public static void setCookie(String url, String cookie) {
        CookieManager.getInstance().setCookie(url, cookie);
    }

    /** Nothing to extract: the session lives in the CookieManager. */
    public static void extract(String from, String to) {
    }
}
