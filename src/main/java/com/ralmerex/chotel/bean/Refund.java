/*
 * Holds a refund request: its ids and number, state text, amount and count, reason, and the goods
 * shown with it. It also has the apply time and whether the goods are sent back. Only getters
 * exist.
 */
package com.ralmerex.chotel.bean;

/**
 * A refund request for one order item.
 */
public class Refund {
    private int refundId;
    private String refundSn;
    private String refundStateName;
    private double refundAmount;
    private int refundNum;
    private String reason;
    private String goodsName;
    private String goodsSn;
    private String imgDefault;
    private String applyTime;
    /**
     * An int flag rather than a boolean; this class does not check its values.
     */
    private int isReturnProduct;

    public int getRefundId() {
        return refundId;
    }

    public String getRefundSn() {
        return refundSn;
    }

    public String getRefundStateName() {
        return refundStateName;
    }

    public double getRefundAmount() {
        return refundAmount;
    }

    public int getRefundNum() {
        return refundNum;
    }

    public String getReason() {
        return reason;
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

    public String getApplyTime() {
        return applyTime;
    }

    public int getIsReturnProduct() {
        return isReturnProduct;
    }
}
