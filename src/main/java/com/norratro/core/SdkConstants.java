package com.norratro.core;

/**
 * SDK-wide constants.
 */
public class SdkConstants {
    /** WebView user agent; the hash tokens are replaced with the device's hashes. */
    public static final String USER_AGENT_TEMPLATE = "GgeeSdk/12.08.06 (Android; imei=%HASH_IMEI%; imsi=%HASH_IMSI%)";
}
