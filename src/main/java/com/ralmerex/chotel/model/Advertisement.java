/*
 * Holds one advertisement record (adId, imageFile, targetType, target) and passes it between
 * Android components as a Parcelable. The only constructor reads from a Parcel, so in this code
 * new instances come from CREATOR. writeToParcel must write the fields in the same order the
 * constructor reads them.
 */
package com.ralmerex.chotel.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Advertisement implements Parcelable {
    private int adId;
    private String imageFile;
    private int targetType;
    private String target;

    /**
     * Reads int, String, int, String; changing this order without changing writeToParcel garbles
     * every field after the change.
     */
    protected Advertisement(Parcel in) {
        adId = in.readInt();
        imageFile = in.readString();
        targetType = in.readInt();
        target = in.readString();
    }

    public static final Creator<Advertisement> CREATOR = new Creator<Advertisement>() {
        @Override
        public Advertisement createFromParcel(Parcel in) {
            return new Advertisement(in);
        }

        @Override
        public Advertisement[] newArray(int size) {
            return new Advertisement[size];
        }
    };

    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(adId);
        dest.writeString(imageFile);
        dest.writeInt(targetType);
        dest.writeString(target);
    }
}
