/*
 * A home banner: its image, its target text, and the targetType code that decides how target is
 * read.
 */
package com.ralmerex.chotel.bean;

/**
 * 酒店首页轮播图；targetType 0 网页，1 商品分类，3 商品
 */
public class HotelBanner {
    private String imageFile;
    private String target;
    private int targetType;

    public String getImageFile() {
        return imageFile;
    }

    public String getTarget() {
        return target;
    }

    public int getTargetType() {
        return targetType;
    }
}
