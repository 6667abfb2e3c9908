/*
 * Keeps a Properties file named .query in the given directory. Every put loads the whole file,
 * replaces one entry with an AES-encrypted, Base64-encoded value and rewrites the file. Reads
 * reload the file each time, with no caching or locking. The AES key is the MD5 of the crypt key,
 * so only the same crypt key decrypts. A different key normally fails the padding check in
 * doFinal, and getValue then falls through to "".
 */
package com.norratro.utils.support;

import android.util.Base64;

import com.norratro.utils.android.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Persistent key/value pairs in a file under a directory path. Each value is encrypted with the
 * crypt key given to put(); getValue() with another key finds nothing.
 */
public class QueryBuilder {

    private static final String FILE_NAME = ".query";
    /**
     * Returned as is by getDefaultKey.
     */
    private static final String DEFAULT_KEY = "ggee-query-default";

    private final File file;

    public QueryBuilder(String path) {
        file = new File(path, FILE_NAME);
    }

    public String getDefaultKey() {
        return DEFAULT_KEY;
    }

    /** The value stored under key with this crypt key, or "" (never null). */
    public String getValue(String key, String cryptKey) {
        try {
            String stored = load().getProperty(key);
            if (stored != null) {
                // Reverses put: decode Base64 (NO_WRAP), decrypt, then read the bytes as UTF-8.
                return new String(cipher(Cipher.DECRYPT_MODE, cryptKey).doFinal(Base64.decode(stored, Base64.NO_WRAP)), "UTF-8");
            }
        } catch (Exception e) {
            // A key absent from the file returns "" without reaching here. This catch covers read,
            // decode and decrypt failures, logging them at debug level.
            Logger.debug("no value for " + key);
        }
        return "";
    }

    public void put(String key, String val, String cryptKey) {
        try {
            Properties props = load();
            // NO_WRAP keeps the encoded value on one line in the properties file.
            props.setProperty(key, Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, cryptKey).doFinal(val.getBytes("UTF-8")), Base64.NO_WRAP));
            // Creates the directory on the first put.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            props.store(out, null);
            out.close();
        } catch (Exception e) {
            Logger.error("can't store " + key + ": " + e);
        }
    }

    private Properties load() throws Exception {
        Properties props = new Properties();
        if (file.exists()) {
            FileInputStream in = new FileInputStream(file);
            props.load(in);
            in.close();
        }
        return props;
    }

    private static Cipher cipher(int mode, String cryptKey) throws Exception {
        // MD5 always gives 16 bytes, so any crypt key becomes an AES-128 key. A null crypt key
        // throws NullPointerException, which the callers' catch absorbs.
        byte[] key = MessageDigest.getInstance("MD5").digest(cryptKey.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
