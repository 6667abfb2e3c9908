/*
 * Tracks the downloaded footer.zip in the app's files directory and keeps its ETag and Expires
 * header in a private SharedPreferences file. needsUpdate parses the saved Expires value as an
 * HTTP date in GMT and compares it with the current clock. save writes both values in one
 * synchronous commit. The zip itself is only checked for existence here.
 */
package com.norratro.sns;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ダウンロード済みfooter.zip(files/footer.zip)とそのETag・有効期限(Expires)を管理する.
 */
public class FooterCache {

    private static final String PREFS = "ggee_footer_cache";

    private static final String KEY_ETAG = "etag";

    private static final String KEY_EXPIRES = "expires";

    private Context context;

    private SharedPreferences prefs;

    public FooterCache(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean hasFooterZip() {
        return new File(context.getFilesDir(), "footer.zip").exists();
    }

    /**
     * True once the saved Expires date has passed, or when none could be read.
     */
    public boolean needsUpdate() {
        try {
            // Locale.US keeps the day and month names in English, as HTTP dates require, whatever
            // the device locale.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // A missing or malformed Expires value throws, and so counts as needing an update.
            return System.currentTimeMillis() >= format.parse(prefs.getString(KEY_EXPIRES, "")).getTime();
        } catch (Exception e) {
            return true;
        }
    }

    public String getETag() {
        // Empty until save has run.
        return prefs.getString(KEY_ETAG, "");
    }

    /**
     * @param eTag ETag of the zip
     * @param expires its Expires header (HTTP date)
     */
    public boolean save(String eTag, String expires) {
        // Both keys go into one edit, so the ETag and the Expires value are written together.
        // commit writes synchronously and returns whether the write succeeded.
        return prefs.edit().putString(KEY_ETAG, eTag).putString(KEY_EXPIRES, expires).commit();
    }
}
