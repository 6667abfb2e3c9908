/*
 * Thin wrapper that decodes a Base64 string with Android's default flags.
 */
package com.norratro.utils;

import android.util.Base64;

/**
 * Standard Base64 (with padding) decoder. Bad input throws IllegalArgumentException.
 */
public class Base64Coder {

    public byte[] decode(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }
}
