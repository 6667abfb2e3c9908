/*
 * Static state shared by all methods: the application context, a version code, and an
 * insertion-ordered map of recorded entries. init stores the context and version, and record and
 * load fill the map. getPostParams serialises the build model, OS release, version and the map
 * into a URL-encoded body. load merges entries persisted through AppDataCleaner under a crypt key
 * and writes the merged set back. The ID hashes go through the telephony service and need init
 * first, but every failure becomes "".
 */
package com.norratro.utils.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.norratro.thegods.BuildConfig;
import com.norratro.utils.android.AppDataCleaner;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Device and environment facts the SDK sends to its servers: the device parameters of its POST
 * bodies (with the values recorded at start), hashed device ids, the network state and the
 * localisation of asset pages. Everything works without init; values that need a context are then
 * empty.
 */
public class DebugFlags {

    private static final String ASSET_URL = "file:///android_asset/";
    private static final String DEFAULT_LOCALE = "en";
    private static final String RECORD_KEY = "debug_record";

    /**
     * Holds the application context, so keeping it static never pins an Activity.
     */
    private static Context context;
    private static int versionCode = 0;
    /**
     * A LinkedHashMap, so parameters go out in recording order. Recording a key again replaces its
     * value but keeps its first position.
     */
    private static final Map<String, String> records = new LinkedHashMap<String, String>();

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void init(Context ctx, int snsVersionCode) {
        init(ctx);
        versionCode = snsVersionCode;
    }

    /** Records a "name=value" entry; it is sent with the device parameters. */
    public static synchronized void record(String entry) {
        // "lang=ja" stores lang → ja, and "=x" stores the empty key. An entry without '=' gives eq
        // = -1, and substring then throws StringIndexOutOfBoundsException.
        int eq = entry.indexOf('=');
        records.put(entry.substring(0, eq), entry.substring(eq + 1));
    }

    /**
     * Adds the entries a previous run stored under cryptKey (those recorded in this run win) and
     * stores the result for the next run.
     */
    public static synchronized void load(Context ctx, String cryptKey) {
        init(ctx);
        String stored = AppDataCleaner.getValue(context, RECORD_KEY, cryptKey);
        // Entries without a name or without '=' are skipped. Keys already recorded in this run
        // keep their current value.
        for (String entry : stored.split("&")) {
            int eq = entry.indexOf('=');
            if (eq > 0 && !records.containsKey(entry.substring(0, eq))) {
                records.put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        // Rebuilds "k=v&k=v" from the whole map with raw, unencoded values, the same form the loop
        // above splits on the next load.
        StringBuilder all = new StringBuilder();
        for (Map.Entry<String, String> e : records.entrySet()) {
            all.append(all.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        AppDataCleaner.setValue(context, RECORD_KEY, all.toString(), cryptKey);
    }

    public static boolean isReleaseBuild() {
        return !BuildConfig.DEBUG;
    }

    public static boolean isNetworkAvailable(ConnectivityManager connManager) {
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network.
        return info != null && info.isConnected();
    }

    /** SHA-1 hex of the device id (IMEI); "" when unknown. */
    public static String getImeiHash() {
        try {
            // Before init the null context throws inside telephony(). Without phone-state
            // permission the call throws SecurityException. Both are caught and give "".
            return hash(telephony().getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    /** SHA-1 hex of the subscriber id (IMSI); "" when unknown. */
    public static String getImsiHash() {
        try {
            return hash(telephony().getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    /** The device parameters of a POST body: "model=..&osVersion=..&versionCode=.." and the recorded entries. */
    public static synchronized String getPostParams() {
        // For example, model "X 1", release "11" and versionCode 0 (before init) give
        // "model=X+1&osVersion=11&versionCode=0". A recorded lang=ja then adds "&lang=ja".
        StringBuilder params = new StringBuilder("model=").append(encode(Build.MODEL))
                .append("&osVersion=").append(encode(Build.VERSION.RELEASE))
                .append("&versionCode=").append(versionCode);
        for (Map.Entry<String, String> e : records.entrySet()) {
            params.append('&').append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return params.toString();
    }

    /** A "k=v[&k=v]" query with its values URL-encoded; "" for null. */
    public static String encodeParams(String query) {
        if (query == null || query.length() == 0) {
            return "";
        }
        StringBuilder encoded = new StringBuilder();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            encoded.append(encoded.length() > 0 ? "&" : "");
            // The name and '=' are kept as they are and only the value is encoded, so "a=b c&d"
            // becomes "a=b+c&d". A pair without '=' is copied unchanged.
            encoded.append(eq < 0 ? pair : pair.substring(0, eq + 1) + encode(pair.substring(eq + 1)));
        }
        return encoded.toString();
    }

    /**
     * Replaces %locale% in an asset URL with the device language when the asset exists for it,
     * otherwise with "en".
     */
    public static String resolveLocalePath(Context ctx, String url) {
        String locale = ctx.getResources().getConfiguration().locale.getLanguage();
        try {
            // Probes existence only. It strips the asset prefix, substitutes the language, opens
            // the asset and closes it at once. For prefix + "help/%locale%/index.html" on a "ja"
            // device, it opens "help/ja/index.html"; if that is missing, the result uses "en".
            ctx.getAssets().open(url.replace(ASSET_URL, "").replace("%locale%", locale)).close();
        } catch (IOException e) {
            locale = DEFAULT_LOCALE;
        }
        return url.replace("%locale%", locale);
    }

    /** The SNS runtime version given to init; 0 before it. */
    public static int getRuntimeVersion() {
        return versionCode;
    }

    /** SHA-1 hex of the text; "" for null. */
    static String hash(String text) {
        if (text == null) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
                // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned
                // (for example -1 becomes "ff"), giving 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String encode(String value) {
        try {
            // A null value makes URLEncoder throw, and the catch turns it into "". So null build
            // fields or recorded values are sent empty.
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
