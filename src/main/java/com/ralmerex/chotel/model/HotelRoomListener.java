/*
 * Single callback that gives the implementer an array of picture URLs.
 */
package com.ralmerex.chotel.model;

public interface HotelRoomListener {
    /**
     * 查看图片
     */
    void onPictureView(String[] urls);
}
