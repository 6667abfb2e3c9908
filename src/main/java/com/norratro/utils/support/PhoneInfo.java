/*
 * Reads identifiers straight from the telephony service and Settings.Secure, turning null and
 * permission denials into "". It keeps no state.
 */
package com.norratro.utils.support;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device identifiers; "" when one can't be read.
 */
public class PhoneInfo {

    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only SecurityException is caught; other exceptions propagate to the caller.
            return orEmpty(tm.getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getImsi(TelephonyManager tm) {
        try {
            return orEmpty(tm.getSubscriberId());
        } catch (SecurityException e) {
            return "";
        }
    }

    /** ANDROID_ID. */
    public static String getId(Context context) {
        return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /** MCC and MNC of the SIM, at least 6 digits (a 2-digit MNC gets a leading 0; "000000" when unknown). */
    public static String getOperatorCode(TelephonyManager tm) {
        String code = "";
        try {
            code = orEmpty(tm.getSimOperator());
        } catch (SecurityException e) {
        }
        // An empty or short code, such as when there is no SIM, gives "000000".
        if (code.length() < 5) {
            return "000000";
        }
        // "44010" becomes "440" + "0" + "10" = "440010". A 6-digit code such as "310260" stays as
        // it is.
        return code.length() == 5 ? code.substring(0, 3) + "0" + code.substring(3) : code;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
