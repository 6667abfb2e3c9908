/*
 * An ImageView that holds a URL and four state images. The change methods set the pressed and
 * highlight flags and swap the shown image. Released clears both flags, and highlight sets
 * highlight while clearing pressed. The two pressed variants set pressed and leave highlight as it
 * was, which is how a highlighted button stays selected while it is being pressed.
 */
package com.norratro.sns;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * フッターバー/フッターメニューのボタン. タッチは親のレイアウトが受けて状態を切り替える.
 * Highlight is the sticky "selected" state; pressed and opened-pressed keep it.
 */
public class FooterButton extends ImageView {

    private String url;

    private Drawable imgReleased;

    private Drawable imgPressed;

    private Drawable imgHighlight;

    private Drawable imgOpenedPressed;

    private boolean statePressed = false;

    private boolean stateHighlight = false;

    public FooterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImgReleased(Drawable image) {
        imgReleased = image;
    }

    public void setImgPressed(Drawable image) {
        imgPressed = image;
    }

    public void setImgHighlight(Drawable image) {
        imgHighlight = image;
    }

    public void setImgOpenedPressed(Drawable image) {
        imgOpenedPressed = image;
    }

    public boolean isStatePressed() {
        return statePressed;
    }

    public boolean isStateHighlight() {
        return stateHighlight;
    }

    /**
     * The only method that clears stateHighlight.
     */
    public void changeImgReleased() {
        statePressed = false;
        stateHighlight = false;
        show(imgReleased);
    }

    public void changeImgPressed() {
        statePressed = true;
        show(imgPressed);
    }

    public void changeImgHighlight() {
        statePressed = false;
        stateHighlight = true;
        show(imgHighlight);
    }

    /**
     * Like changeImgPressed, but shows the opened-pressed image; highlight is left as it was.
     */
    public void changeImgOpendPressed() {
        statePressed = true;
        show(imgOpenedPressed);
    }

    /** A state without its own image keeps the current one. */
    private void show(Drawable image) {
        // The flags change even when the image is null, so the state and the shown image can
        // differ. For example, highlighting a button that has no highlight image keeps the
        // released picture while isStateHighlight returns true.
        if (image != null) {
            setImageDrawable(image);
        }
    }
}
