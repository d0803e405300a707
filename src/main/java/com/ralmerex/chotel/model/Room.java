/*
 * Carries one room type's details (ids, stock, name, descriptive strings, maximum guests, price
 * and images) through a Parcel so it can be handed between screens. The fields are set only by the
 * Parcel constructor and read only through getters. writeToParcel and the constructor move all
 * fifteen fields in the same order with matching types, and a mismatch would shift every later
 * read.
 */
package com.ralmerex.chotel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralmerex.chotel.bean.ImageBean;

import java.util.List;

/**
 * 酒店房型；Parcelable，作为 "room" 传给提交订单页面
 */
public class Room implements Parcelable {
    private int roomId;
    private int hotelId;
    private int stockNum;
    private String roomName;
    private String roomStyle;
    private String roomArea;
    private String roomFloor;
    private String roomWindow;
    private String breakFirst;
    private String computer;
    private String cancelType;
    private String description;
    private int maxPepole;
    private double price;
    private List<ImageBean> imageList;

    protected Room(Parcel in) {
        roomId = in.readInt();
        hotelId = in.readInt();
        stockNum = in.readInt();
        roomName = in.readString();
        roomStyle = in.readString();
        roomArea = in.readString();
        roomFloor = in.readString();
        roomWindow = in.readString();
        breakFirst = in.readString();
        computer = in.readString();
        cancelType = in.readString();
        description = in.readString();
        maxPepole = in.readInt();
        price = in.readDouble();
        // Images are rebuilt through ImageBean.CREATOR into an ArrayList; a list written as null
        // reads back as null.
        imageList = in.createTypedArrayList(ImageBean.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(roomId);
        dest.writeInt(hotelId);
        dest.writeInt(stockNum);
        dest.writeString(roomName);
        dest.writeString(roomStyle);
        dest.writeString(roomArea);
        dest.writeString(roomFloor);
        dest.writeString(roomWindow);
        dest.writeString(breakFirst);
        dest.writeString(computer);
        dest.writeString(cancelType);
        dest.writeString(description);
        dest.writeInt(maxPepole);
        dest.writeDouble(price);
        // The image list is written last and read last, so its length can vary without shifting
        // the fixed fields before it.
        dest.writeTypedList(imageList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Room> CREATOR = new Creator<Room>() {
        @Override
        public Room createFromParcel(Parcel in) {
            return new Room(in);
        }

        @Override
        public Room[] newArray(int size) {
            return new Room[size];
        }
    };

    public int getRoomId() {
        return roomId;
    }

    public int getHotelId() {
        return hotelId;
    }

    public int getStockNum() {
        return stockNum;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getRoomStyle() {
        return roomStyle;
    }

    public String getRoomArea() {
        return roomArea;
    }

    public String getRoomFloor() {
        return roomFloor;
    }

    public String getRoomWindow() {
        return roomWindow;
    }

    /**
     * Reads the breakFirst field; the getter name differs from the field name.
     */
    public String getBreakfast() {
        return breakFirst;
    }

    public String getComputer() {
        return computer;
    }

    public String getCancelType() {
        return cancelType;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the maxPepole field under a differently spelled getter name.
     */
    public int getMaxPeople() {
        return maxPepole;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this room.
     */
    public List<ImageBean> getImageList() {
        return imageList;
    }
}
