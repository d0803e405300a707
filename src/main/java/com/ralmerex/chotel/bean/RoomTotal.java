/*
 * Groups a room stock count, a total amount and a list of RoomPrice entries. The setter stores the
 * list reference itself, so callers share that list, and it is null until set.
 */
package com.ralmerex.chotel.bean;

import java.util.List;

public class RoomTotal {
    private int stockNum;
    private double totalAmount;
    private List<RoomPrice> priceList;
    public int getStockNum() {
        return stockNum;
    }

    public void setStockNum(int stockNum) {
        this.stockNum = stockNum;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public List<RoomPrice> getPriceList() {
        return priceList;
    }

    public void setPriceList(List<RoomPrice> priceList) {
        this.priceList = priceList;
    }

}
