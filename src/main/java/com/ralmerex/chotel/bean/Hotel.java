/*
 * Hotel details that can be passed between Android components as a Parcel, e.g. in an Intent
 * extra. writeToParcel writes the fields in a fixed order, and the Parcel constructor reads them
 * back in exactly that order, so the two lists must change together. CREATOR is what the framework
 * calls to rebuild an instance. The only constructor reads from a Parcel; the rest is getters and
 * setters over the fields.
 */
package com.ralmerex.chotel.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Hotel implements Parcelable{
    private int hotelId;
    private String title;
    private double lng;
    private double lat;
    private double miniPrice;
    private String defaultImage;
    /**
     * Mark, rate and count values are held as strings and passed through unparsed.
     */
    private String totalMark;
    private String preBookingInfo;
    private String newCommentContent;//最新评论
    private String goodRate;
    private String commentCount;

    private String address;
    private String telPhone;
    private String traffic;
    private String aroundspots;
    private String equipment;
    private String service;
    private String notice;
    private String commentListUrl;

    /**
     * Reads in the same sequence writeToParcel writes; moving or dropping one read shifts every
     * later field, e.g. swapping the lng and lat reads would silently exchange the coordinates.
     */
    protected Hotel(Parcel in) {
        hotelId = in.readInt();
        title = in.readString();
        lng = in.readDouble();
        lat = in.readDouble();
        miniPrice = in.readDouble();
        defaultImage = in.readString();
        totalMark=in.readString();
        preBookingInfo = in.readString();
        newCommentContent = in.readString();
        goodRate = in.readString();
        commentCount = in.readString();
        address = in.readString();
        telPhone=in.readString();
        traffic=in.readString();
        aroundspots=in.readString();
        equipment=in.readString();
        service=in.readString();
        notice=in.readString();
        commentListUrl=in.readString();
    }

    /**
     * The framework finds this field by name when unparceling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<Hotel> CREATOR = new Creator<Hotel>() {
        @Override
        public Hotel createFromParcel(Parcel in) {
            return new Hotel(in);
        }

        @Override
        public Hotel[] newArray(int size) {
            // Returns an array of nulls of the requested size for the framework to fill.
            return new Hotel[size];
        }
    };

    public int getHotelId() {
        return hotelId;
    }

    public void setHotelId(int hotelId) {
        this.hotelId = hotelId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getMiniPrice() {
        return miniPrice;
    }

    public void setMiniPrice(double miniPrice) {
        this.miniPrice = miniPrice;
    }

    public String getDefaultImage() {
        return defaultImage;
    }

    public void setDefaultImage(String defaultImage) {
        this.defaultImage = defaultImage;
    }

    public String getTotalMark() {
        return totalMark;
    }

    public void setTotalMark(String totalMark) {
        this.totalMark = totalMark;
    }

    public String getPreBookingInfo() {
        return preBookingInfo;
    }

    public void setPreBookingInfo(String preBookingInfo) {
        this.preBookingInfo = preBookingInfo;
    }

    public String getNewCommentContent() {
        return newCommentContent;
    }

    public void setNewCommentContent(String newCommentContent) {
        this.newCommentContent = newCommentContent;
    }

    public String getGoodRate() {
        return goodRate;
    }

    public void setGoodRate(String goodRate) {
        this.goodRate = goodRate;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTelPhone() {
        return telPhone;
    }

    public void setTelPhone(String telPhone) {
        this.telPhone = telPhone;
    }

    public String getTraffic() {
        return traffic;
    }

    public void setTraffic(String traffic) {
        this.traffic = traffic;
    }

    public String getAroundspots() {
        return aroundspots;
    }

    public void setAroundspots(String aroundspots) {
        this.aroundspots = aroundspots;
    }

    public String getEquipment() {
        return equipment;
    }

    public void setEquipment(String equipment) {
        this.equipment = equipment;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getCommentListUrl() {
        return commentListUrl;
    }

    public void setCommentListUrl(String commentListUrl) {
        this.commentListUrl = commentListUrl;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order is the contract with the Parcel constructor; a new field must be written and
        // read at the same position.
        parcel.writeInt(hotelId);
        parcel.writeString(title);
        parcel.writeDouble(lng);
        parcel.writeDouble(lat);
        // Doubles are written in full, so lng, lat and miniPrice come back without loss.
        parcel.writeDouble(miniPrice);
        parcel.writeString(defaultImage);
        parcel.writeString(totalMark);
        parcel.writeString(preBookingInfo);
        parcel.writeString(newCommentContent);
        parcel.writeString(goodRate);
        parcel.writeString(commentCount);
        parcel.writeString(address);
        parcel.writeString(telPhone);
        parcel.writeString(traffic);
        parcel.writeString(aroundspots);
        parcel.writeString(equipment);
        parcel.writeString(service);
        parcel.writeString(notice);
        parcel.writeString(commentListUrl);

    }
}
