/*
 * Holds the four drawables for the footer's centre button: menu closed or open, each in a released
 * and a pressed state. It has no logic, and each image is null until it is set.
 */
package com.norratro.sns;

import android.graphics.drawable.Drawable;

/**
 * フッター中央(メニュー開閉)ボタンの画像.
 */
public class CenterButton {

    private Drawable imgReleased;

    private Drawable imgPressed;

    private Drawable imgOpenedReleased;

    private Drawable imgOpenedPressed;

    public void setReleasedImage(Drawable image) {
        imgReleased = image;
    }

    public void setPressedImage(Drawable image) {
        imgPressed = image;
    }

    public void setOpenedReleasedImage(Drawable image) {
        imgOpenedReleased = image;
    }

    public void setOpenedPressedImage(Drawable image) {
        imgOpenedPressed = image;
    }

    public Drawable getImgReleased() {
        return imgReleased;
    }

    public Drawable getImgPressed() {
        return imgPressed;
    }

    /** The centre button is highlighted while the menu is open. */
    public Drawable getImgHighlight() {
        // Returns the drawable that setOpenedReleasedImage stored; there is no separate highlight
        // field.
        return imgOpenedReleased;
    }

    public Drawable getImgOpenedPressed() {
        return imgOpenedPressed;
    }
}
