/*
 * Pairs a FooterElement with its released, pressed and highlight images. The URL and position are
 * read from the element on each call, while the images are set afterwards and are null until then.
 */
package com.norratro.sns;

import android.graphics.drawable.Drawable;

/**
 * フッターバーのボタン1つ分のデータ(URLと各状態の画像).
 */
public class FooterItem {

    private FooterElement element;

    private Drawable imgReleased;

    private Drawable imgPressed;

    private Drawable imgHighlight;

    /**
     * element must not be null, because getUrl and getPosition use it without a check.
     */
    public FooterItem(FooterElement element) {
        this.element = element;
    }

    public String getUrl() {
        return element.getUrl();
    }

    /** 1-based place in the bar or the menu grid. */
    public int getPosition() {
        return element.getPosition();
    }

    public Drawable getImgReleased() {
        return imgReleased;
    }

    public Drawable getImgPressed() {
        return imgPressed;
    }

    public Drawable getImgHighlight() {
        return imgHighlight;
    }

    public void setReleasedImage(Drawable image) {
        imgReleased = image;
    }

    public void setPressedImage(Drawable image) {
        imgPressed = image;
    }

    public void setHighlightImage(Drawable image) {
        imgHighlight = image;
    }
}
