/*
 * Activity base class that logs the screen's path on every resume.
 */
package com.norratro.utils;

import android.app.Activity;

import com.norratro.utils.android.Logger;

/**
 * Base of the SDK's screens. A subclass names its screen with getScreenPath(), which is logged
 * each time the screen comes to the front.
 */
public class ActivityBase extends Activity {

    /** The path of this screen, e.g. "purchase/itemlist"; null when the screen has none. */
    public String getScreenPath() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged after super.onResume. A screen that does not override getScreenPath logs
        // "screen:null".
        Logger.debug("screen:" + getScreenPath());
    }
}
