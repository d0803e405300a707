/*
 * A guest's name and mobile; only the name can be set here, while the mobile can only be read.
 */
package com.ralmerex.chotel.bean;

/**
 * 入住联系人
 */
public class Bookingman {
    private String linkName;
    private String linkMobile;

    public String getLinkName() {
        return linkName;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    public String getLinkMobile() {
        return linkMobile;
    }
}
