/*
 * Value object for one footer.json entry. getId and getPosition both return the same index, so an
 * element's image number always equals its place in the order.
 */
package com.norratro.sns;

/**
 * footer.jsonの1要素(フッターボタンまたはメニューアイテム).
 */
public class FooterElement {

    /** 種別("footer" または "menu") */
    private String type;

    /** 並び順(1から). 画像番号も兼ねる */
    private int index;

    /** URL */
    private String url;

    public FooterElement(String type, int index, String url) {
        this.type = type;
        this.index = index;
        this.url = url;
    }

    public String getType() {
        return type;
    }

    /** Image number: footer_&lt;id&gt;_released.png and so on. */
    public int getId() {
        // For example, index 3 gives the image footer_3_released.png and also position 3.
        return index;
    }

    public int getPosition() {
        return index;
    }

    public String getUrl() {
        return url;
    }
}
