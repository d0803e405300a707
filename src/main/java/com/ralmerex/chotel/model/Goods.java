/*
 * Carries one goods item: id, name, goodsSn, default image, showSpec, stock, sale and market
 * price, image list, attributes, cartId, nums, barcode, isOk and wapItemUrl. It is filled through
 * the public no-arg constructor and setters, and it can be passed between components as a
 * Parcelable through CREATOR. Only part of the fields go into the parcel, and writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package com.ralmerex.chotel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralmerex.chotel.bean.ImageBean;

import java.util.List;

public class Goods implements Parcelable {
    private int goodsId;
    private String goodsName;
    private String goodsSn;
    private String imgDefault;
    private String showSpec;
    private int storeNum;
    private double salePrice;
    private double mktprice;
    private List<ImageBean> imglist;
    /**
     * Fully qualified because a simple Attr here would resolve to the model package's own Attr;
     * this list holds the bean Attr type instead.
     */
    private List<com.ralmerex.chotel.bean.Attr> attrs;
    private int cartId;
    private int nums;
    private String barcode;
    private int isOk;
    private String wapItemUrl;

    public int getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(int goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getImgDefault() {
        return imgDefault;
    }

    public void setImgDefault(String imgDefault) {
        this.imgDefault = imgDefault;
    }

    public double getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(double salePrice) {
        this.salePrice = salePrice;
    }

    /**
     * Lets instances be created empty and filled through setters, alongside the Parcel
     * constructor.
     */
    public Goods() {
    }

    public List<ImageBean> getImglist() {
        return imglist;
    }

    public void setImglist(List<ImageBean> imglist) {
        this.imglist = imglist;
    }

    public String getShowSpec() {
        return showSpec;
    }

    public void setShowSpec(String showSpec) {
        this.showSpec = showSpec;
    }

    public int getStoreNum() {
        return storeNum;
    }

    public void setStoreNum(int storeNum) {
        this.storeNum = storeNum;
    }

    public double getMktprice() {
        return mktprice;
    }

    public void setMktprice(double mktprice) {
        this.mktprice = mktprice;
    }

    public String getGoodsSn() {
        return goodsSn;
    }

    public void setGoodsSn(String goodsSn) {
        this.goodsSn = goodsSn;
    }

    public List<com.ralmerex.chotel.bean.Attr> getAttrs() {
        return attrs;
    }

    public void setAttrs(List<com.ralmerex.chotel.bean.Attr> attrs) {
        this.attrs = attrs;
    }

    public int getCartId() {
        return cartId;
    }

    public void setCartId(int cartId) {
        this.cartId = cartId;
    }

    public int getNums() {
        return nums;
    }

    public void setNums(int nums) {
        this.nums = nums;
    }

    public int getIsOk() {
        return isOk;
    }

    public void setIsOk(int isOk) {
        this.isOk = isOk;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getWapItemUrl() {
        return wapItemUrl;
    }

    public void setWapItemUrl(String wapItemUrl) {
        this.wapItemUrl = wapItemUrl;
    }

    /**
     * Reads the ten parcelled fields in the order writeToParcel writes them. imglist, attrs,
     * barcode, isOk and wapItemUrl are not in the parcel, so an object rebuilt here has them null
     * or 0.
     */
    protected Goods(Parcel in) {
        goodsId = in.readInt();
        goodsName = in.readString();
        goodsSn = in.readString();
        imgDefault = in.readString();
        showSpec = in.readString();
        storeNum = in.readInt();
        salePrice = in.readDouble();
        mktprice = in.readDouble();
        cartId = in.readInt();
        nums = in.readInt();
    }

    public static final Creator<Goods> CREATOR = new Creator<Goods>() {
        @Override
        public Goods createFromParcel(Parcel in) {
            return new Goods(in);
        }

        @Override
        public Goods[] newArray(int size) {
            return new Goods[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(goodsId);
        dest.writeString(goodsName);
        dest.writeString(goodsSn);
        dest.writeString(imgDefault);
        dest.writeString(showSpec);
        dest.writeInt(storeNum);
        dest.writeDouble(salePrice);
        dest.writeDouble(mktprice);
        dest.writeInt(cartId);
        dest.writeInt(nums);

    }
}
