/*
 * Holds the URLs of one picture at several sizes, plus the app size and cType, and can be sent
 * between screens in a Parcel. writeToParcel and the Parcel constructor handle the ten fields in
 * one fixed order, seven strings and then three ints, and they must stay in step. Adding, removing
 * or reordering a field in one without the other shifts every later read.
 */
package com.ralmerex.chotel.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture of a goods item or a room, in the sizes the server gives.
 */
public class ImageBean implements Parcelable {
    private String image;
    private String thumpic;
    private String detailpic;
    private String smallPic;
    private String bigPic;
    private String originalPic;
    private String appPic;
    private int appWidth;
    private int appHeight;
    private int cType;

    public ImageBean() {
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them, and is reached through
     * CREATOR.
     */
    protected ImageBean(Parcel in) {
        image = in.readString();
        thumpic = in.readString();
        detailpic = in.readString();
        smallPic = in.readString();
        bigPic = in.readString();
        originalPic = in.readString();
        appPic = in.readString();
        appWidth = in.readInt();
        appHeight = in.readInt();
        cType = in.readInt();
    }

    public String getImage() {
        return image;
    }

    public String getThumpic() {
        return thumpic;
    }

    public void setThumpic(String thumpic) {
        this.thumpic = thumpic;
    }

    public String getDetailpic() {
        return detailpic;
    }

    public String getSmallPic() {
        return smallPic;
    }

    public void setSmallPic(String smallPic) {
        this.smallPic = smallPic;
    }

    public String getBigPic() {
        return bigPic;
    }

    public String getOriginalPic() {
        return originalPic;
    }

    public String getAppPic() {
        return appPic;
    }

    public int getAppWidth() {
        return appWidth;
    }

    public int getAppHeight() {
        return appHeight;
    }

    public int getcType() {
        return cType;
    }

    @Override
    public int describeContents() {
        // Returns zero because no file descriptors are written, so no special content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings may be null, and Parcel's writeString and readString carry a null through.
        dest.writeString(image);
        dest.writeString(thumpic);
        dest.writeString(detailpic);
        dest.writeString(smallPic);
        dest.writeString(bigPic);
        dest.writeString(originalPic);
        dest.writeString(appPic);
        dest.writeInt(appWidth);
        dest.writeInt(appHeight);
        dest.writeInt(cType);
    }

    /**
     * The Parcelable system uses this to rebuild single ImageBean objects and arrays of them from
     * a Parcel.
     */
    public static final Creator<ImageBean> CREATOR = new Creator<ImageBean>() {
        @Override
        public ImageBean createFromParcel(Parcel in) {
            return new ImageBean(in);
        }

        @Override
        public ImageBean[] newArray(int size) {
            return new ImageBean[size];
        }
    };
}
