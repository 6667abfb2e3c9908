/*
 * Adds nothing to SlidingDrawer. It has only the two-argument constructor, so it is meant to be
 * inflated from a layout.
 */
package com.norratro.sns;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * MainGameMenuのドロワー(ggee_menu_main). SlidingDrawerをレイアウトから使う.
 */
@SuppressWarnings("deprecation")
public class ExtSlidingDrawer extends SlidingDrawer {

    public ExtSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
