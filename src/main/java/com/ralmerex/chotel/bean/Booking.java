/*
 * Holds one hotel booking: the hotel and room, the stay dates and length, the amount and coupon
 * discount, payment and cancel flags, the order number and the guests. It has only getters, so
 * every value comes from whatever fills the fields. orderState carries the number the class
 * comment maps, and orderStateName carries its text.
 */
package com.ralmerex.chotel.bean;

import java.util.List;

/**
 * 酒店订单；orderState 0 待付款，1 待处理，2 已接单，3 已成交
 */
public class Booking {
    private int bookingId;
    private int hotelId;
    private double totalAmount;
    private String orderStateName;
    private int orderState;
    /**
     * isPay and isCancel are int flags, not booleans; no range is checked here.
     */
    private int isPay;
    private int isCancel;
    private String payInfo;
    private String hotelTitle;
    private String roomName;
    private String inDate;
    private String outDate;
    /**
     * The number of nights as received; it is not computed from inDate and outDate here.
     */
    private int day;
    private int roomNum;
    private String invoiceTypeName;
    private String hotelAddress;
    private String orderSn;
    private String createTime;
    /**
     * Kept apart from totalAmount; this class does no arithmetic between the two.
     */
    private double coupondiscount;
    /**
     * The guest contacts; nothing here defaults the list, so it can be null.
     */
    private List<Bookingman> bookingManList;

    public int getBookingId() {
        return bookingId;
    }

    public int getHotelId() {
        return hotelId;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public String getOrderStateName() {
        return orderStateName;
    }

    public int getOrderState() {
        return orderState;
    }

    public int getIsPay() {
        return isPay;
    }

    public int getIsCancel() {
        return isCancel;
    }

    public String getPayInfo() {
        return payInfo;
    }

    public String getHotelTitle() {
        return hotelTitle;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getInDate() {
        return inDate;
    }

    public String getOutDate() {
        return outDate;
    }

    public int getDay() {
        return day;
    }

    public int getRoomNum() {
        return roomNum;
    }

    public String getInvoiceTypeName() {
        return invoiceTypeName;
    }

    public String getHotelAddress() {
        return hotelAddress;
    }

    public String getOrderSn() {
        return orderSn;
    }

    public String getCreateTime() {
        return createTime;
    }

    public double getCoupondiscount() {
        return coupondiscount;
    }

    public List<Bookingman> getBookingManList() {
        return bookingManList;
    }
}
