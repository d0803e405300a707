/*
 * Static helpers that all reach the Android framework through the application instance from
 * MyApplication, so they need no Activity. Toasts, logging under one tag, the connectivity check,
 * view inflation, number formatting, the device's IPv4 address and resource lookups are
 * independent of each other. Only showToastNow keeps state between calls, in the static toast
 * field.
 */
package com.ralmerex.chotel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.ralmerex.chotel.base.MyApplication;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Collections;

/**
 * Common helpers: toasts, log, network state, inflating, number formats, resources.
 */
public class CommonUtils {
    private static final String TAG = "chotel";
    /**
     * Holds only the last toast made by showToastNow; showToast never sets it or cancels it.
     */
    private static Toast toast;

    public static Context getContext() {
        return MyApplication.getInstance();
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    public static void showToast(String message) {
        // Each call makes a new toast, so quick calls queue up and show one after another.
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /** Replaces the toast still showing with this one at once. */
    public static void showToastNow(int resId) {
        if (toast != null) {
            toast.cancel();
        }
        // Kept so that the next showToastNow call can cancel it.
        toast = Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static void logMessage(String message) {
        // String.valueOf turns a null message into the text null.
        Log.d(TAG, String.valueOf(message));
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, the answer is false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static View inflateLayout(int layoutId) {
        return inflateLayout(getContext(), layoutId);
    }

    public static View inflateLayout(Context context, int layoutId) {
        // Inflating with a null root means the layout root's own layout_ attributes are not
        // applied.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    /** Two decimals, for example 12.5 gives "12.50". */
    public static String formatPrice(double price) {
        return new DecimalFormat("0.00").format(price);
    }

    /** No decimals, for example 100.0 gives "100". */
    public static String formatInteger(double value) {
        // DecimalFormat rounds half-even, so 2.5 gives "2" and 3.5 gives "4".
        return new DecimalFormat("0").format(value);
    }

    /** The first IPv4 address of this device that is not the loopback, or "" when there is none. */
    public static String getLocalIpAddress() {
        try {
            // Interfaces and addresses are scanned in the order the system lists them, and the
            // first match wins.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while listing is logged, and the method falls through to the empty
            // result.
            logMessage("getLocalIpAddress " + e);
        }
        return "";
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    public static String[] getStringArray(int resId) {
        return getContext().getResources().getStringArray(resId);
    }
}
