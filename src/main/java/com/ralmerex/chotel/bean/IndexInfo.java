/*
 * Holds dashboard counters: order counts for reserved, awaiting-receipt and refunding orders, a
 * message count, a money amount and booking counts split by stage. The fields are declared below
 * the accessors with their meaning noted beside them. The class only stores and returns values and
 * does not check that the stage counts add up to bookingCount.
 */
package com.ralmerex.chotel.bean;

public class IndexInfo {
    private int orderCount;
    private int reservedCount;//期货订单数量

    public int getOrderCount() {
        return orderCount;
    }

    public void setOrderCount(int orderCount) {
        this.orderCount = orderCount;
    }

    public int getReservedCount() {
        return reservedCount;
    }

    public void setReservedCount(int reservedCount) {
        this.reservedCount = reservedCount;
    }

    public int getSendCount() {
        return sendCount;
    }

    public void setSendCount(int sendCount) {
        this.sendCount = sendCount;
    }

    public int getRefundCount() {
        return refundCount;
    }

    public void setRefundCount(int refundCount) {
        this.refundCount = refundCount;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    /**
     * A plain double amount, with no rounding or currency handling here.
     */
    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public int getBookingCount() {
        return bookingCount;
    }

    public void setBookingCount(int bookingCount) {
        this.bookingCount = bookingCount;
    }

    public int getBookingPayCount() {
        return bookingPayCount;
    }

    public void setBookingPayCount(int bookingPayCount) {
        this.bookingPayCount = bookingPayCount;
    }

    public int getBookingTakeCount() {
        return bookingTakeCount;
    }

    public void setBookingTakeCount(int bookingTakeCount) {
        this.bookingTakeCount = bookingTakeCount;
    }

    public int getBookingStayingCount() {
        return bookingStayingCount;
    }

    public void setBookingStayingCount(int bookingStayingCount) {
        this.bookingStayingCount = bookingStayingCount;
    }

    public int getBookingCompleteCount() {
        return bookingCompleteCount;
    }

    public void setBookingCompleteCount(int bookingCompleteCount) {
        this.bookingCompleteCount = bookingCompleteCount;
    }

    /**
     * Declared below the accessors; Java fields are visible throughout the class regardless of
     * position.
     */
    private int sendCount;//待收货订单数量
    private int refundCount;//退款中订单数量
    private int messageCount;//消息数量
    private double money;

    //预定
    private int bookingCount;//预定总数
    private int bookingPayCount;//已支付
    private int bookingTakeCount;//待入住
    private int bookingStayingCount;//入住中
    private int bookingCompleteCount;//已完成

}
