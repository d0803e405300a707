/*
 * Holds one coupon (record id, name, description text, price, expiry text) plus a selected flag,
 * and carries them through a Parcel. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so a new field must go at the same place in both. Only selected can
 * change after construction.
 */
package com.ralmerex.chotel.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A coupon of the member.
 */
public class Coupon implements Parcelable {
    private int recordId;
    private String couponName;
    private String fullamountDesc;
    private double price;
    private String expires;
    private boolean selected;

    public Coupon() {
    }

    protected Coupon(Parcel in) {
        recordId = in.readInt();
        couponName = in.readString();
        fullamountDesc = in.readString();
        price = in.readDouble();
        expires = in.readString();
        // selected travels as one byte, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        selected = in.readByte() != 0;
    }

    public int getRecordId() {
        return recordId;
    }

    public String getCouponName() {
        return couponName;
    }

    public String getFullamountDesc() {
        return fullamountDesc;
    }

    public double getPrice() {
        return price;
    }

    public String getExpires() {
        return expires;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(recordId);
        dest.writeString(couponName);
        dest.writeString(fullamountDesc);
        dest.writeDouble(price);
        dest.writeString(expires);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Creator<Coupon> CREATOR = new Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };
}
