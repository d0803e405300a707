/*
 * Pairs a picture's file path with a selected flag; they start as null and false and change only
 * through their setters.
 */
package com.ralmerex.chotel.model;

/**
 * 相册中的一张图片
 */
public class CustomGallery {
    private String sdcardPath;
    private boolean selected;

    public String getSdcardPath() {
        return sdcardPath;
    }

    public void setSdcardPath(String sdcardPath) {
        this.sdcardPath = sdcardPath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
