/*
 * Adds only getImageId to FooterItem, and getImageId always returns null. The URL, position and
 * images all come from FooterItem.
 */
package com.norratro.sns;

/**
 * フッターメニューのアイテム1つ分のデータ.
 */
public class FooterMenuItem extends FooterItem {

    public FooterMenuItem(FooterElement element) {
        super(element);
    }

    /**
     * footer.json carries no image id, so every menu item uses images/menu/menu_default.png.
     */
    public String getImageId() {
        return null;
    }
}
