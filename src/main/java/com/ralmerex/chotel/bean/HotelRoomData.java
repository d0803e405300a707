/*
 * A page wrapper holding Room rows from the model package; it may be null.
 */
package com.ralmerex.chotel.bean;

import com.ralmerex.chotel.model.Room;

import java.util.List;

/**
 * 酒店房间分页数据
 */
public class HotelRoomData {
    private List<Room> rows;

    public List<Room> getRows() {
        return rows;
    }
}
