/*
 * Stand-in for the AMap location SDK (com.amap.api.location: AMapLocationClient, AMapLocationClientOption,
 * AMapLocation, AMapLocationListener), which no registry serves and which needs a device. It reports the
 * fix that the JVM system property chotel.location gives ("lat,lng[,city]", e.g. 26.07,119.30,福州),
 * else the failure that the SDK reports without a fix. The result reaches the listener on the main
 * thread, after startLocation returns, as the SDK's does.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    public static final String SETTING = "chotel.location";

    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        started = true;
        // This posts a single result. With onceLocation false it still reports only once, where
        // the real client keeps reporting at its interval until it is stopped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (started && listener != null) {
                    listener.onLocationChanged(locate());
                }
                if (option.isOnceLocation()) {
                    started = false;
                }
            }
        });
    }

    public void onDestroy() {
        started = false;
        listener = null;
    }

    /** The fix from the setting, or the SDK's failure when there is none. */
    static AMapLocation locate() {
        AMapLocation location = new AMapLocation("lbs");
        String setting = System.getProperty(SETTING);
        String[] parts = setting == null ? new String[0] : setting.split(",");
        try {
            if (parts.length < 2) {
                throw new NumberFormatException();
            }
            location.setLatitude(Double.parseDouble(parts[0].trim()));
            location.setLongitude(Double.parseDouble(parts[1].trim()));
            location.setCity(parts.length > 2 ? parts[2].trim() : "");
            location.setErrorCode(AMapLocation.LOCATION_SUCCESS);
        } catch (NumberFormatException e) {
            location.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
            location.setErrorInfo("定位失败，无法获取有效定位依据");
        }
        return location;
    }
}
