/*
 * One favourited goods item, read-only. favoriteId is the favourite's own id, kept apart from
 * goodsId, and it comes with the name, number, default image and sale price shown in the list.
 */
package com.ralmerex.chotel.bean;

/**
 * 商品收藏
 */
public class Collection {
    private int favoriteId;
    private int goodsId;
    private String goodsName;
    private String goodsSn;
    private String imgDefault;
    private double salePrice;

    public int getFavoriteId() {
        return favoriteId;
    }

    public int getGoodsId() {
        return goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsSn() {
        return goodsSn;
    }

    public String getImgDefault() {
        return imgDefault;
    }

    public double getSalePrice() {
        return salePrice;
    }
}
