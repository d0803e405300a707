/*
 * Carries one goods order: its id and number, state text, counts and amounts, the items, payment,
 * return and receipt flags, shipping details, remark and time. Only getters exist, so it is read
 * as delivered.
 */
package com.ralmerex.chotel.bean;

import java.util.List;

/**
 * A goods order as the order endpoints return it (list rows, detail and the reply to order/save).
 */
public class GoodsOrder {
    private int orderId;
    private String orderSn;
    private String orderStateName;
    private int totalNums;
    /**
     * totalAmount and orderAmount are both kept; this class does not relate them.
     */
    private double totalAmount;
    private double orderAmount;
    /**
     * The order's line items; the list may be null.
     */
    private List<ItemGoods> itemList;
    /**
     * isPay, isReturn and isReceipt are int flags, not booleans.
     */
    private int isPay;
    private int isReturn;
    private int isReceipt;
    private String shipName;
    private String shipMobile;
    private String shipAddress;
    private String orderRemark;
    private String createTime;

    public int getOrderId() {
        return orderId;
    }

    public String getOrderSn() {
        return orderSn;
    }

    public String getOrderStateName() {
        return orderStateName;
    }

    public int getTotalNums() {
        return totalNums;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public List<ItemGoods> getItemList() {
        return itemList;
    }

    public int getIsPay() {
        return isPay;
    }

    public int getIsReturn() {
        return isReturn;
    }

    public int getIsReceipt() {
        return isReceipt;
    }

    public String getShipName() {
        return shipName;
    }

    public String getShipMobile() {
        return shipMobile;
    }

    public String getShipAddress() {
        return shipAddress;
    }

    public String getOrderRemark() {
        return orderRemark;
    }

    public String getCreateTime() {
        return createTime;
    }
}
