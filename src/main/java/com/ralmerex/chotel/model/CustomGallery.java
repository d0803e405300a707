package com.ralmerex.chotel.model;

/**
 * 相册中的一张图片
 */
public class CustomGallery {
    private String sdcardPath;
    private boolean seleted;

    public String getSdcardPath() {
        return sdcardPath;
    }

    public void setSdcardPath(String sdcardPath) {
        this.sdcardPath = sdcardPath;
    }

    public boolean isSeleted() {
        return seleted;
    }

    public void setSeleted(boolean seleted) {
        this.seleted = seleted;
    }
}
