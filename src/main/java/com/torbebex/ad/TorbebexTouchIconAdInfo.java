package com.torbebex.ad;

import java.util.List;

/**
 * One touch-icon category from the server: its code (sent back as ni_category), name and icon
 * image URLs.
 */
public class TorbebexTouchIconAdInfo {

    private String code;
    private String name;
    /**
     * Null until setIcon_imgs is called; name has a setter only.
     */
    private List<String> icon_imgs;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored list itself, or null if it was never set.
     */
    public List<String> getIcon_imgs() {
        return icon_imgs;
    }

    public void setIcon_imgs(List<String> icon_imgs) {
        this.icon_imgs = icon_imgs;
    }
}
