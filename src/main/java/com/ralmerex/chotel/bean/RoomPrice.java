/*
 * One day's room price and count. price and nums can be set after parsing, while day is read-only,
 * and the coupon row is told apart only by nums.
 */
package com.ralmerex.chotel.bean;

/**
 * 房间某一天的价格；nums 为 0 的一行是优惠券
 */
public class RoomPrice {
    private String day;
    private double price;
    private int nums;

    public String getDay() {
        return day;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getNums() {
        return nums;
    }

    public void setNums(int nums) {
        this.nums = nums;
    }
}
