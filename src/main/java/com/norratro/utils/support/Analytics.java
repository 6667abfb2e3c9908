/*
 * Formats purchase events into one info line each through Logger. Nothing is kept and nothing else
 * is called.
 */
package com.norratro.utils.support;

import com.norratro.utils.android.Logger;

/**
 * Reports purchase events to the analytics log. Safe to call from any thread; touches no UI.
 */
public class Analytics {

    /** An event of a category with a value and a label (e.g. a payment id). */
    public static void trackEvent(String category, int value, String label) {
        // Null arguments appear in the line as "null".
        Logger.info("analytics event category=" + category + " value=" + value + " label=" + label);
    }

    /** A purchased item. */
    public static void trackItemEvent(String itemName, String itemCode, int value, String paymentId) {
        Logger.info("analytics item name=" + itemName + " code=" + itemCode + " value=" + value
                + " paymentId=" + paymentId);
    }
}
