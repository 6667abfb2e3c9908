/*
 * Looks up named values in an XML resource by scanning meta-data tags with a pull parser. Each
 * getter below is one name passed to getMetaValue, so every call parses the XML again from the
 * start.
 */
package com.norratro.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.norratro.utils.android.Logger;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the SDK settings from the config XML (res/xml/ggee_config.xml): its meta-data entries,
 * android:name and android:value. The int argument is that XML's resource id.
 */
public class SdkUtils {

    /**
     * The attributes are read by namespace URI, so only android:name and android:value count;
     * unprefixed attributes are ignored.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /** The value of the meta-data entry with this name, or null when absent. */
    public static String getMetaValue(Context context, int configId, String name) {
        XmlResourceParser parser = context.getResources().getXml(configId);
        try {
            // The scan stops at the first meta-data tag whose name matches, so with duplicate
            // names the earlier entry wins.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && "meta-data".equals(parser.getName())
                        && name.equals(parser.getAttributeValue(ANDROID_NS, "name"))) {
                    return parser.getAttributeValue(ANDROID_NS, "value");
                }
            }
        } catch (Exception e) {
            // A parse error is logged and the method returns null, the same result as an absent
            // entry.
            Logger.error("config read error", e);
        } finally {
            // The parser is closed on every path, including the early return.
            parser.close();
        }
        return null;
    }

    /** Never null: "-1" when the config has no application id. */
    public static String getApplicationId(Context context, int configId) {
        String id = getMetaValue(context, configId, "ApplicationId");
        // An empty value counts as absent, so both "" and a missing entry give "-1".
        return id == null || id.length() == 0 ? "-1" : id;
    }

    /** "" (or null) is production, anything else staging. */
    public static String getServerType(Context context, int configId) {
        return getMetaValue(context, configId, "ServerType");
    }

    public static String getLicenseKey(Context context, int configId) {
        return getMetaValue(context, configId, "LicenseKey");
    }

    public static String getConsumerKey(Context context, int configId) {
        return getMetaValue(context, configId, "ConsumerKey");
    }

    public static String getConsumerSecret(Context context, int configId) {
        return getMetaValue(context, configId, "ConsumerSecret");
    }
}
