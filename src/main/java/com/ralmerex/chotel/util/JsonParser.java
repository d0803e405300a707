/*
 * Every method funnels into the private parse, which turns empty text or a Gson failure into null,
 * so callers check for null instead of catching. The typed list parsers pass a TypeToken so that
 * Gson builds element objects rather than maps. parseLoginInfo is the one method with a side
 * effect: it writes the tokens and member id to UserPrefs. parseLoginInfoQuiet gives the same
 * object without that side effect.
 */
package com.ralmerex.chotel.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ralmerex.chotel.bean.HotelBanner;
import com.ralmerex.chotel.bean.LoginInfo;
import com.ralmerex.chotel.bean.RechargeRule;
import com.ralmerex.chotel.model.Address;
import com.ralmerex.chotel.model.Advertisement;
import com.ralmerex.chotel.model.Attr;
import com.ralmerex.chotel.model.Category;
import com.ralmerex.chotel.model.Coupon;
import com.ralmerex.chotel.model.Region;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Parses the API's JSON with Gson; every method returns null on bad input.
 */
public class JsonParser {
    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return parse(json, type);
    }

    /**
     * Same as fromJson; the two names are interchangeable.
     */
    public static <T> T convert(String data, Class<T> type) {
        return parse(data, type);
    }

    private static <T> T parse(String json, Type type) {
        // Covers both null and the empty string.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // JsonSyntaxException and other Gson runtime errors go to the catch below, which logs
            // the text and returns null, for example for an HTML error page.
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            CommonUtils.logMessage("json error: " + e);
            return null;
        }
    }

    /**
     * Parses a token reply; when it worked the tokens and the member's id are stored, otherwise null is returned.
     */
    public static LoginInfo parseLoginInfo(String json) {
        LoginInfo info = parseLoginInfoQuiet(json);
        // Three checks come before anything is stored: the reply parsed, its success field equals
        // the text true, and it carries an access token.
        if (info == null || !"true".equals(info.getSuccess()) || TextUtils.isEmpty(info.getAccess_token())) {
            return null;
        }
        // The refresh token and member id are stored as given, with no checks of their own.
        UserPrefs.setAccessToken(info.getAccess_token());
        UserPrefs.setRefreshToken(info.getRefresh_token());
        UserPrefs.setUserId(info.getUser_id());
        return info;
    }

    /** Parses a token reply with no side effect. */
    public static LoginInfo parseLoginInfoQuiet(String json) {
        return parse(json, LoginInfo.class);
    }

    /** Toasts the message of an OAuth error body. */
    public static void showLoginError(String errorBody) {
        // A body that isn't JSON gives null here and ends in the fixed failure text.
        JsonObject error = parse(errorBody, JsonObject.class);
        String message = null;
        if (error != null) {
            // error_description wins over message, and only primitive values are read.
            if (error.has("error_description") && error.get("error_description").isJsonPrimitive()) {
                message = error.get("error_description").getAsString();
            } else if (error.has("message") && error.get("message").isJsonPrimitive()) {
                message = error.get("message").getAsString();
            }
        }
        // An empty or missing message falls back to the fixed failure text.
        CommonUtils.showToast(TextUtils.isEmpty(message) ? "登录失败" : message);
    }

    public static List<Address> parseAddressList(String json) {
        // The anonymous TypeToken subclass keeps the element type at runtime. Each list parser
        // returns null on bad input, not an empty list.
        return parse(json, new TypeToken<List<Address>>() {}.getType());
    }

    public static List<Coupon> parseCouponList(String json) {
        return parse(json, new TypeToken<List<Coupon>>() {}.getType());
    }

    public static List<HotelBanner> parseHotelBannerList(String json) {
        return parse(json, new TypeToken<List<HotelBanner>>() {}.getType());
    }

    public static List<Advertisement> parseAdvertisementList(String json) {
        return parse(json, new TypeToken<List<Advertisement>>() {}.getType());
    }

    public static List<Region> parseRegionList(String json) {
        return parse(json, new TypeToken<List<Region>>() {}.getType());
    }

    public static List<RechargeRule> parseRechargeRuleList(String json) {
        return parse(json, new TypeToken<List<RechargeRule>>() {}.getType());
    }

    public static List<Category> parseCategoryList(String json) {
        return parse(json, new TypeToken<List<Category>>() {}.getType());
    }

    /** Takes the attribute array, or a whole reply whose data holds it (as the list screens cache it). */
    public static List<Attr> parseAttrList(String json) {
        // The text is first parsed to a tree to see its shape. A bare array is used as it is, and
        // an object like {"data":[...]} gives its data member.
        JsonElement e = parse(json, JsonElement.class);
        if (e != null && e.isJsonObject()) {
            e = e.getAsJsonObject().get("data");
        }
        // Anything else, such as an object without data or a data member that is not an array,
        // gives null. The chosen array is written back to text and parsed again as the typed list.
        return e == null || !e.isJsonArray() ? null : parse(e.toString(), new TypeToken<List<Attr>>() {}.getType());
    }
}
