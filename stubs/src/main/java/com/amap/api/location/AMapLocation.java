/*
 * Stand-in for the AMap location SDK (com.amap.api.location), served by no registry: see AMapLocationClient.
 */
package com.amap.api.location;

import android.location.Location;

/** A location result: a fix (error code 0) or a failure with its code and text. */
public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    /** The SDK's code when neither GPS nor network positioning gives a fix. */
    public static final int ERROR_CODE_FAILURE_LOCATION = 12;

    private int errorCode;
    private String errorInfo = "success";
    private String city = "", district = "", street = "", streetNum = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    /**
     * Nothing here sets district, street or number, so they stay empty, where the real SDK fills
     * them with the address of the fix.
     */
    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }
}
