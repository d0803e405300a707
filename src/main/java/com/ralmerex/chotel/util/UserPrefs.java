/*
 * Stores session, profile and shipping-address values in one private SharedPreferences file,
 * opened afresh on every call through the application instance. Each setter commits synchronously,
 * so the value is on disk before the call returns, and the calling thread waits for the write.
 * Missing strings read as "" and missing ints as the given default. clearAll empties the whole
 * file, so tokens, the login flag, profile fields and the address all go at once.
 */
package com.ralmerex.chotel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.model.Address;

public class UserPrefs {
    /**
     * Every method opens the file by this name; changing it would leave all previously stored
     * values unread.
     */
    private static final String PREF_FILE_NAME = "CZY";
    // Shared Preferences
    private static final String KEY_LOGIN = "login";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_REAL_NAME = "realName";
    private static final String KEY_REGION = "region";

    public static Context getContext() {
        return MyApplication.getInstance();
    }

    /**
     * The generic accessors share a namespace with the named keys, so writing a key such as
     * "login" through them overwrites the session flag.
     */
    public static void putInt(String key, int value) {
        SharedPreferences settings = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        // commit writes synchronously and returns whether it succeeded; the result is ignored
        // here.
        editor.commit();
    }

    public static int getInt(String key, int defaultValue) {
        SharedPreferences settings = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }

    public static void putString(String key, String value) {
        SharedPreferences settings = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(String key) {
        SharedPreferences settings = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // A missing key reads as the empty string, never null.
        return settings.getString(key, "");
    }

    public static void putBoolean(String key, boolean isOK) {
        SharedPreferences settings = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, isOK);
        editor.commit();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences settings = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * 设置登录状态
     */
    public static void setLoggedIn(boolean isLoggedIn) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putBoolean(KEY_LOGIN, isLoggedIn);
        editor.commit();
    }

    /**
     * 判断用户是否已经登录
     */
    public static Boolean isLoggedIn() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // A fresh install or a cleared file therefore counts as signed out.
        return prefs.getBoolean(KEY_LOGIN, false);
    }

    public static void setAccessToken(String accessToken) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(KEY_ACCESS_TOKEN, accessToken);
        editor.commit();
    }

    public static String getAccessToken() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_ACCESS_TOKEN, "");
    }

    public static void setRefreshToken(String refreshToken) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(KEY_REFRESH_TOKEN, refreshToken);
        editor.commit();
    }

    public static String getRefreshToken() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_REFRESH_TOKEN, "");
    }

    public static void setUserId(String userId) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(KEY_USER_ID, userId);
        editor.commit();
    }

    public static String getUserId() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_USER_ID, "");
    }

    public static void setUserName(String userName) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(KEY_USER_NAME, userName);
        editor.commit();
    }

    public static String getUserName() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_USER_NAME, "");
    }

    public static void setMobile(String mobile) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(KEY_MOBILE, mobile);
        editor.commit();
    }

    public static String getMobile() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_MOBILE, "");
    }

    public static void setRealName(String realName) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(KEY_REAL_NAME, realName);
        editor.commit();
    }

    public static String getRealName() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_REAL_NAME, "");
    }

    public static void removeKey(String key) {
        SharedPreferences settings = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * All address keys are removed in a single edit and commit.
     */
    public static void clearShipAddress() {
        SharedPreferences settings = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("shipaddressId");
        editor.remove("regionId");
        editor.remove("provinceName");
        editor.remove("cityName");
        editor.remove("regionName");
        editor.remove("shipName");
        editor.remove("address");
        editor.remove("shipMobile");
        editor.remove("zipcode");
        editor.remove("isDefault");
        editor.commit();
    }

    /**
     * All fields are written in one commit. getShipAddress checks shipaddressId, so saving an
     * address whose id is 0 makes it read back as absent.
     */
    public static void saveShipAddress(Address address) {
        SharedPreferences settings = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("shipaddressId", address.getShipaddressId());
        editor.putString("shipName", address.getShipName());
        editor.putString("provinceName", address.getProvinceName());
        editor.putString("cityName", address.getCityName());
        editor.putString("regionName", address.getRegionName());
        editor.putString("address", address.getAddress());
        editor.putString("zipcode", address.getZipcode());
        editor.putString("shipMobile", address.getMobile());
        editor.putInt("isDefault", address.getIsDefault());
        editor.putInt("regionid", address.getRegionId());
        editor.commit();
    }

    /**
     * Returns null when no address id is stored, or when the stored id is 0. Otherwise each
     * missing field falls back to "" or 0.
     */
    public static Address getShipAddress() {
        Address shipAddress = new Address();
        SharedPreferences settings = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        int shipId = settings.getInt("shipaddressId", 0);
        if (shipId == 0)
            return null;

        shipAddress.setShipaddressId(settings.getInt("shipaddressId", 0));
        shipAddress.setShipName(settings.getString("shipName", ""));
        shipAddress.setProvinceName(settings.getString("provinceName", ""));
        shipAddress.setCityName(settings.getString("cityName", ""));
        shipAddress.setAddress(settings.getString("address", ""));
        shipAddress.setRegionName(settings.getString("regionName", ""));
        shipAddress.setZipcode(settings.getString("zipcode", ""));
        shipAddress.setMobile(settings.getString("shipMobile", ""));
        shipAddress.setIsDefault(settings.getInt("isDefault", 0));
        shipAddress.setRegionId(settings.getInt("regionid", 0));
        return shipAddress;
    }

    public static void setRegion(String region) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putString(KEY_REGION, region);
        editor.commit();
    }

    public static String getRegion() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_REGION, "");
    }

    public static void clearAll() {
        SharedPreferences settings = getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // clear removes every key in the file, not only the ones named above.
        editor.clear();
        editor.commit();
    }

}
