/*
 * Stand-in server (see ApiServer): the token endpoint (client credentials, password and SMS-code
 * sign-in, refresh) and the SMS-code endpoint, whose codes are printed on the console.
 */
package apiserver;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthApi {

    /** The client ids and secrets that the app's builds send. */
    static final Map<String, String> CLIENTS = new LinkedHashMap<>();
    static final String APP_KEY = "YOUR_APP_KEY", APP_SECRET = "YOUR_APP_SECRET";
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        CLIENTS.put("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
        CLIENTS.put(APP_KEY, APP_SECRET);
    }

    static void register(ApiServer server) {
        server.route("POST", "/token", AuthApi::token);
        server.route("POST", "/api/other/SendVerifyCode", AuthApi::sendVerifyCode);
    }

    static Object token(ApiServer.Req req) {
        Store store = req.store;
        String grant = req.param("grant_type");
        String mobile;
        if ("client_credentials".equals(grant)) {
            String secret = CLIENTS.get(req.param("client_id"));
            if (secret == null || !secret.equals(req.param("client_secret"))) throw oauthError("invalid_client", "客户端认证失败");
            mobile = "";
        } else if ("password".equals(grant)) {
            mobile = req.param("username");
            Store.Member member = mobile == null ? null : store.members.get(mobile);
            String password = req.param("password");
            if ("1".equals(req.param("loginType"))) {
                if (!takeCode(store, mobile, 0, password)) throw oauthError("invalid_grant", "验证码错误");
                if (member == null) store.addMember(mobile, null);
            } else if (member == null || member.password == null || !member.password.equalsIgnoreCase(password)) {
                throw oauthError("invalid_grant", "用户名或密码错误");
            }
        } else if ("refresh_token".equals(grant)) {
            mobile = store.refreshTokens.remove(String.valueOf(req.param("refresh_token")));
            if (mobile == null) throw oauthError("invalid_grant", "refresh_token无效");
        } else {
            throw oauthError("unsupported_grant_type", "不支持的授权类型");
        }
        String[] pair = store.issueTokens(mobile);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("access_token", pair[0]);
        r.put("token_type", "bearer");
        r.put("expires_in", 7199);
        r.put("refresh_token", pair[1]);
        Store.Member member = store.members.get(mobile);
        if (member != null) r.put("user_id", String.valueOf(member.id));
        r.put("success", "true");
        r.put("message", "登录成功");
        return r;
    }

    static ApiServer.Fail oauthError(String error, String description) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("error", error);
        r.put("error_description", description);
        r.put("success", "false");
        r.put("message", description);
        return new ApiServer.Fail(400, r);
    }

    static Object sendVerifyCode(ApiServer.Req req) {
        JsonObject body = req.json();
        String mobile = body.has("mobile") ? body.get("mobile").getAsString() : "";
        String type = body.has("smsenu") ? body.get("smsenu").getAsString() : "";
        String ts = body.has("timestamp") ? body.get("timestamp").getAsString() : "";
        String appKey = body.has("appkey") ? body.get("appkey").getAsString() : "";
        String sign = body.has("sign") ? body.get("sign").getAsString() : "";
        if (!APP_KEY.equals(appKey) || !md5("appkey" + appKey + "mobile" + mobile + "smsenu" + type + "timestamp" + ts + APP_SECRET).equalsIgnoreCase(sign)) {
            return ApiServer.fail("签名错误");
        }
        if (!mobile.matches("1\\d{10}")) return ApiServer.fail("手机号码格式不正确");
        boolean known = req.store.members.containsKey(mobile);
        if ("1".equals(type) && known) return ApiServer.fail("该手机号已注册");
        if ("2".equals(type) && !known) return ApiServer.fail("该手机号未注册");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        req.store.smsCodes.put(mobile + "#" + type, code);
        System.out.println("SMS code for " + mobile + " (type " + type + "): " + code);
        return ApiServer.ok(null, "验证码已发送");
    }

    /** Checks a code sent to the mobile for that SMS type; a code is good once. */
    public static boolean takeCode(Store store, String mobile, int type, String code) {
        String key = mobile + "#" + type;
        String sent = store.smsCodes.get(key);
        if (sent == null || !sent.equals(code)) return false;
        store.smsCodes.remove(key);
        return true;
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
