/*
 * Stores string values in two private SharedPreferences files, one for data and one for shared
 * values. put encrypts each value with AES and Base64-encodes it, and get reverses those steps.
 * The AES key is the first 16 bytes of the SHA-256 digest of the caller's key, so the same key
 * must be passed to write and read a value. setValue, save and putEncryptedString write to the
 * same place.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's persisted values: each value is stored AES-encrypted under the caller's key (the last
 * argument). Getters return "" for an absent value or one written under another key. clear wipes
 * everything.
 */
public class AppDataCleaner {

    /**
     * The two files are separate, so the same key can hold different values through setValue and
     * setShareData.
     */
    private static final String PREFS = "ggee_data";
    private static final String SHARE_PREFS = "ggee_share";

    public static void setValue(Context context, String key, String value, String cryptKey) {
        put(context, PREFS, key, value, cryptKey);
    }

    public static String getValue(Context context, String key, String cryptKey) {
        return get(context, PREFS, key, cryptKey);
    }

    public static void save(Context context, String key, String value, String cryptKey) {
        setValue(context, key, value, cryptKey);
    }

    public static void putEncryptedString(Context context, String key, String value, String cryptKey) {
        setValue(context, key, value, cryptKey);
    }

    /** Values shared by the SDK's screens (login key, shortcut flag). */
    public static void setShareData(Context context, String key, String value, String cryptKey) {
        put(context, SHARE_PREFS, key, value, cryptKey);
    }

    public static String getShareData(Context context, String key, String cryptKey) {
        return get(context, SHARE_PREFS, key, cryptKey);
    }

    public static void clear(Context context) {
        // commit writes synchronously, so the values are gone when clear returns.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences(SHARE_PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }

    private static void put(Context context, String file, String key, String value, String cryptKey) {
        try {
            // A failure here, including a null value or key, is only logged. Nothing is written
            // and any older value stays.
            String data = Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, cryptKey).doFinal(value.getBytes("UTF-8")),
                    Base64.NO_WRAP);
            context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, data).commit();
        } catch (Exception e) {
            Logger.error("save error:" + key, e);
        }
    }

    private static String get(Context context, String file, String key, String cryptKey) {
        // An absent key returns "" right away, without any decryption.
        String data = context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
        if (data == null) {
            return "";
        }
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, cryptKey).doFinal(Base64.decode(data, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String cryptKey) throws Exception {
        // The key is always 16 bytes (AES-128), whatever the length of the caller's key: SHA-256
        // gives 32 bytes and only the first 16 are used.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(cryptKey.getBytes("UTF-8"));
        // ECB mode with no IV, so the same value under the same key always encrypts to the same
        // stored text.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
        return cipher;
    }
}
