/*
 * A page wrapper holding Hotel rows; rows may be null.
 */
package com.ralmerex.chotel.bean;

import java.util.List;

/**
 * 酒店列表分页数据
 */
public class HotelData {
    private List<Hotel> rows;

    public List<Hotel> getRows() {
        return rows;
    }
}
