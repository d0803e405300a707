/*
 * One page of bookings; rows stays null unless the parser fills it.
 */
package com.ralmerex.chotel.bean;

import java.util.List;

/**
 * 酒店订单分页数据
 */
public class BookingData {
    private List<Booking> rows;

    public List<Booking> getRows() {
        return rows;
    }
}
