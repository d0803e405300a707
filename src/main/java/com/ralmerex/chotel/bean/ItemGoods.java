/*
 * Data holder for one goods line within an order: image, unit price, quantity, name and serial,
 * refund flag, amount and state name, and the ids linking it to its order, order item and goods.
 * It only stores values and computes nothing, not even a line total from cprice and nums.
 */
package com.ralmerex.chotel.bean;

public class ItemGoods {
    private String imgDefault;
    private double cprice;
    private int nums;
    private String goodsName;
    private String goodsSn;
    /**
     * An int flag; this class gives no meaning to its values.
     */
    private int isReturn;
    /**
     * refundMoney and refundStateName are set independently; nothing here keeps them consistent
     * with isReturn.
     */
    private double refundMoney;
    private String refundStateName;
    private int orderId;
    private int oitemId;
    private int goodsId;

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getOitemId() {
        return oitemId;
    }

    public void setOitemId(int oitemId) {
        this.oitemId = oitemId;
    }

    public String getImgDefault() {
        return imgDefault;
    }

    public void setImgDefault(String imgDefault) {
        this.imgDefault = imgDefault;
    }

    public double getCprice() {
        return cprice;
    }

    public void setCprice(double cprice) {
        this.cprice = cprice;
    }

    public int getNums() {
        return nums;
    }

    public void setNums(int nums) {
        this.nums = nums;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsSn() {
        return goodsSn;
    }

    public void setGoodsSn(String goodsSn) {
        this.goodsSn = goodsSn;
    }

    public int getIsReturn() {
        return isReturn;
    }

    public void setIsReturn(int isReturn) {
        this.isReturn = isReturn;
    }

    public double getRefundMoney() {
        return refundMoney;
    }

    public void setRefundMoney(double refundMoney) {
        this.refundMoney = refundMoney;
    }

    public String getRefundStateName() {
        return refundStateName;
    }

    public void setRefundStateName(String refundStateName) {
        this.refundStateName = refundStateName;
    }

    public int getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(int goodsId) {
        this.goodsId = goodsId;
    }

}
