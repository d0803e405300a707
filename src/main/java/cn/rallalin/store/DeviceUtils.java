/*
 * Reports whether the device has a connected active network. It reads this from the connectivity
 * service, and a missing service, no active network or a SecurityException all count as not
 * connected.
 */
package cn.rallalin.store;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 设备状态工具
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * 是否有可用的网络连接
     */
    public static boolean isConnected(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            // A SecurityException, as when the network-state permission is missing, is read as
            // offline instead of being thrown to the caller.
            return false;
        }
    }
}
