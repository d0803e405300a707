/*
 * Part of the API stand-in: the welcome screen's ads (each with a solid-colour picture served here),
 * registration with an SMS code, and the password reset with an SMS code.
 */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Serves the welcome-screen ads, registration and the password reset from the in-memory store. One
 * PNG route is made per seeded ad, coloured by its hex value after the first character. The list
 * route strips that colour and adds the image URL. Registration and reset each consume an SMS code
 * of their own type before changing a member.
 */
class StartApi {

    /** SMS types of AuthApi.sendVerifyCode: 1 register, 2 reset the password. */
    static final int SMS_REGISTER = 1, SMS_RESET = 2;

    static void register(ApiServer server) {
        JsonElement seed = Store.data("start-ads.json");
        JsonArray ads = seed == null ? new JsonArray() : seed.getAsJsonArray();
        for (JsonElement e : ads) {
            JsonObject ad = e.getAsJsonObject();
            int rgb = Integer.parseInt(ad.get("color").getAsString().substring(1), 16);
            server.route("GET", "/images/ad/" + ad.get("adId").getAsInt() + ".png",
                    req -> ApiServer.png(720, 1280, rgb));
        }
        server.route("GET", "/api/Index/AdList", req -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : ads) {
                JsonObject ad = e.getAsJsonObject().deepCopy();
                ad.remove("color");
                ad.addProperty("imageFile", server.url("/images/ad/" + ad.get("adId").getAsInt() + ".png"));
                out.add(ad);
            }
            return ApiServer.ok(out);
        });
        server.route("POST", "/api/member/Register", StartApi::register);
        server.route("POST", "/api/other/forgetpassword", StartApi::forgetPassword);
    }

    static Object register(ApiServer.Req req) {
        JsonObject body = req.json();
        String mobile = ApiServer.str(body, "mobile"), password = ApiServer.str(body, "password");
        if (!mobile.matches("1\\d{10}")) return ApiServer.fail("手机号码格式不正确");
        if (password.isEmpty()) return ApiServer.fail("请输入密码");
        synchronized (req.store.members) {
            if (req.store.members.containsKey(mobile)) return ApiServer.fail("该手机号已注册");
            if (!AuthApi.takeCode(req.store, mobile, SMS_REGISTER, ApiServer.str(body, "verifyCode"))) return ApiServer.fail("验证码错误");
            req.store.addMember(mobile, password);
        }
        return ApiServer.ok(null, "注册成功");
    }

    static Object forgetPassword(ApiServer.Req req) {
        JsonObject body = req.json();
        String mobile = ApiServer.str(body, "mobile"), password = ApiServer.str(body, "password");
        Store.Member member = req.store.members.get(mobile);
        if (member == null) return ApiServer.fail("该手机号未注册");
        if (password.isEmpty()) return ApiServer.fail("请输入新密码");
        if (!AuthApi.takeCode(req.store, mobile, SMS_RESET, ApiServer.str(body, "verifyCode"))) return ApiServer.fail("验证码错误");
        member.password = password;
        return ApiServer.ok(null, "密码重置成功，请重新登录");
    }
}
