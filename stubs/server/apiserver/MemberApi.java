/*
 * Part of the API stand-in (see ApiServer): the member endpoints. Member info and its update
 * (the avatar upload is kept and served back), the My tab's index info (counted from the order and
 * booking lists), shipping addresses over the
 * region tree, gift cards, recharge rules, recharges and their list, the
 * promotion share, and the login and pay password changes checked against SMS codes. Each reply
 * is the signed-in member's own; the seed data is in data/member-*.json.
 */
package apiserver;

import static apiserver.ApiServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MemberApi {

    /** What one member holds beyond Store.Member. */
    static class Account {
        final List<JsonObject> addresses = new ArrayList<>();
        final List<JsonObject> recharges = new ArrayList<>();
        byte[] avatar;
    }

    private final ApiServer server;
    private final Map<Store.Member, Account> accounts = Collections.synchronizedMap(new IdentityHashMap<>());
    /** card number -> the member's mobile it is bound to ("" while free) */
    private final Map<String, String> boundCards = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1);
    private final JsonArray regions = Store.data("member-regions.json").getAsJsonArray();

    private MemberApi(ApiServer server) {
        this.server = server;
    }

    static void register(ApiServer server) {
        MemberApi api = new MemberApi(server);
        server.route("GET", "/api/member/getmemberinfo", api::memberInfo);
        server.route("POST", "/api/member/updatememberinfo", api::updateMemberInfo);
        server.route("GET", "/api/member/avatar", api::avatar);
        server.route("GET", "/api/member/image", req -> ApiServer.png(120, 120,
                Integer.parseInt(String.valueOf(req.param("c")).matches("[0-9a-fA-F]{6}") ? req.param("c") : "9E9E9E", 16)));
        server.route("GET", "/api/member/getindexinfo", api::indexInfo);
        server.route("GET", "/api/config/getregionslist", req -> ApiServer.ok(api.regions));
        server.route("GET", "/api/member/getshippingaddresslist", req -> ApiServer.ok(api.account(req.member()).addresses));
        server.route("POST", "/api/member/addshippingaddress", api::saveAddress);
        server.route("POST", "/api/member/delshippingaddress", api::deleteAddress);
        server.route("POST", "/api/member/bandingcart", api::bindCard);
        server.route("POST", "/api/member/updateloginpassword", req -> api.changePassword(req, "password"));
        server.route("POST", "/api/member/resetpaypwd", req -> api.changePassword(req, "paypwd"));
        server.route("GET", "/api/member/rechargerule", req -> ApiServer.ok(Store.data("member-recharge-rules.json")));
        server.route("POST", "/api/member/recharge", api::recharge);
        server.route("GET", "/api/member/rechargelist", req -> ApiServer.ok(ApiServer.page(req, api.account(req.member()).recharges, 15)));
        server.route("GET", "/api/other/getshareurl", api::shareUrl);
        server.route("GET", "/api/other/register", req -> new ApiServer.Reply(200, "text/html; charset=utf-8",
                ("<html><body><h3>注册邀请</h3><p>邀请人：" + req.param("inviter") + "</p></body></html>").getBytes("UTF-8")));
    }

    /** The member's account, made on first use. */
    Account account(Store.Member member) {
        return accounts.computeIfAbsent(member, m -> new Account());
    }

    Object memberInfo(ApiServer.Req req) {
        Store.Member m = req.member();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("nickName", m.nickName);
        info.put("sex", m.sex);
        info.put("birthday", m.birthday);
        info.put("mobile", m.mobile);
        info.put("avatar", m.avatar);
        return ApiServer.ok(info);
    }

    Object updateMemberInfo(ApiServer.Req req) {
        Store.Member m = req.member();
        JsonObject body = req.json();
        String mobile = str(body, "mobile");
        if (!mobile.isEmpty() && !mobile.equals(m.mobile)) {
            if (!mobile.matches("1\\d{10}")) return ApiServer.fail("手机号码格式不正确");
            if (req.store.members.containsKey(mobile)) return ApiServer.fail("该手机号已被使用");
            req.store.members.remove(m.mobile);
            for (Map.Entry<String, String> t : req.store.tokens.entrySet()) {
                if (t.getValue().equals(m.mobile)) t.setValue(mobile);
            }
            for (Map.Entry<String, String> t : req.store.refreshTokens.entrySet()) {
                if (t.getValue().equals(m.mobile)) t.setValue(mobile);
            }
            m.mobile = mobile;
            req.store.members.put(mobile, m);
        }
        if (body.has("nickName")) m.nickName = str(body, "nickName");
        if (body.has("sex")) m.sex = str(body, "sex");
        if (body.has("birthday")) m.birthday = str(body, "birthday");
        String avatar = str(body, "avatar");
        // an upload comes with its file type; without one the avatar is the URL handed out before
        if (!avatar.isEmpty() && !str(body, "avatarFiletype").isEmpty()) {
            try {
                account(m).avatar = Base64.getDecoder().decode(avatar);
            } catch (IllegalArgumentException e) {
                return ApiServer.fail("头像数据有误");
            }
            m.avatar = server.url("/api/member/avatar?id=" + m.id + "&v=" + System.currentTimeMillis());
        }
        return ApiServer.ok(null, "修改成功");
    }

    Object avatar(ApiServer.Req req) {
        synchronized (accounts) {
            for (Map.Entry<Store.Member, Account> e : accounts.entrySet()) {
                if (String.valueOf(e.getKey().id).equals(req.param("id")) && e.getValue().avatar != null) {
                    return new ApiServer.Reply(200, "image/jpeg", e.getValue().avatar);
                }
            }
        }
        throw new ApiServer.Fail(404, ApiServer.fail("没有该头像"));
    }

    /** Balance, and the counts of the member's goods orders, refunds and hotel bookings that the My tab shows, by state. */
    Object indexInfo(ApiServer.Req req) throws Exception {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("money", req.member().money);
        info.put("orderCount", total(req, "/api/order/getbuylist?orderState=-1"));
        info.put("sendCount", total(req, "/api/order/getbuylist?orderState=" + OrderApi.SHIPPED));
        info.put("refundCount", total(req, "/api/order/getbuyrefundlist?"));
        info.put("bookingCount", total(req, "/api/hotel/getbookinglist?orderState=-1"));
        String[] states = {"bookingPayCount", "bookingTakeCount", "bookingStayingCount", "bookingCompleteCount"};
        for (int state = 0; state < states.length; state++) {
            info.put(states[state], total(req, "/api/hotel/getbookinglist?orderState=" + state));
        }
        return ApiServer.ok(info);
    }

    /** The total of a list route, read in-process. */
    private int total(ApiServer.Req req, String list) throws Exception {
        return OrderApi.data(server.call("GET", list + "&pageSize=1", req)).getAsJsonObject().get("total").getAsInt();
    }

    Object saveAddress(ApiServer.Req req) {
        Account a = account(req.member());
        JsonObject body = req.json();
        int id = body.has("shipaddressId") ? Integer.parseInt(str(body, "shipaddressId").isEmpty() ? "0" : str(body, "shipaddressId")) : 0;
        String[] names = regionNames(body.has("regionId") ? body.get("regionId").getAsInt() : 0);
        if (names == null) return ApiServer.fail("请选择所在地区");
        if (str(body, "shipName").isEmpty()) return ApiServer.fail("请输入收货人姓名");
        if (!str(body, "mobile").matches("1\\d{10}")) return ApiServer.fail("手机号码格式不正确");
        if (str(body, "address").isEmpty()) return ApiServer.fail("请输入详细地址");
        synchronized (a.addresses) {
            JsonObject address = null;
            for (JsonObject o : a.addresses) {
                if (o.get("shipaddressId").getAsInt() == id) address = o;
            }
            if (id != 0 && address == null) return ApiServer.fail("该地址不存在");
            if (address == null) {
                address = new JsonObject();
                address.addProperty("shipaddressId", ids.incrementAndGet());
                a.addresses.add(address);
            }
            int isDefault = body.has("isDefault") ? body.get("isDefault").getAsInt() : 0;
            if (isDefault != 0) {
                for (JsonObject o : a.addresses) o.addProperty("isDefault", 0);
            }
            address.addProperty("shipName", str(body, "shipName"));
            address.addProperty("mobile", str(body, "mobile"));
            address.addProperty("regionId", body.get("regionId").getAsInt());
            address.addProperty("provinceName", names[0]);
            address.addProperty("cityName", names[1]);
            address.addProperty("regionName", names[2]);
            address.addProperty("address", str(body, "address"));
            address.addProperty("zipcode", str(body, "zipcode"));
            address.addProperty("isDefault", isDefault);
        }
        return ApiServer.ok(null, id == 0 ? "添加成功" : "保存成功");
    }

    /** Province, city and district names of a district id; null when the tree holds no such district. */
    String[] regionNames(int regionId) {
        for (JsonElement p : regions) {
            for (JsonElement c : p.getAsJsonObject().getAsJsonArray("children")) {
                for (JsonElement d : c.getAsJsonObject().getAsJsonArray("children")) {
                    if (d.getAsJsonObject().get("regionId").getAsInt() == regionId) {
                        return new String[]{str(p.getAsJsonObject(), "regionName"), str(c.getAsJsonObject(), "regionName"),
                                str(d.getAsJsonObject(), "regionName")};
                    }
                }
            }
        }
        return null;
    }

    Object deleteAddress(ApiServer.Req req) {
        Account a = account(req.member());
        synchronized (a.addresses) {
            for (JsonObject o : a.addresses) {
                if (String.valueOf(o.get("shipaddressId").getAsInt()).equals(req.param("shipaddressId"))) {
                    a.addresses.remove(o);
                    if (o.get("isDefault").getAsInt() != 0 && !a.addresses.isEmpty()) a.addresses.get(0).addProperty("isDefault", 1);
                    return ApiServer.ok(null, "删除成功");
                }
            }
        }
        return ApiServer.fail("该地址不存在");
    }

    Object bindCard(ApiServer.Req req) {
        Store.Member m = req.member();
        JsonObject body = req.json();
        String cardNo = str(body, "cardNo");
        if (!AuthApi.takeCode(req.store, m.mobile, 3, str(body, "verifyCode"))) return ApiServer.fail("验证码错误");
        for (JsonElement e : Store.data("member-giftcards.json").getAsJsonArray()) {
            JsonObject card = e.getAsJsonObject();
            if (!str(card, "cardNo").equals(cardNo)) continue;
            if (!str(card, "cardPwd").equals(str(body, "cardPwd"))) return ApiServer.fail("礼品卡密码错误");
            if (boundCards.putIfAbsent(cardNo, m.mobile) != null) return ApiServer.fail("该礼品卡已被绑定");
            double amount = card.get("amount").getAsDouble();
            synchronized (m) {
                m.money += amount;
            }
            addRecharge(m, "绑定礼品卡" + cardNo + "，到账" + amount + "元", "已到账");
            return ApiServer.ok(m.payPassword == null ? "1" : "0", "绑定成功");
        }
        return ApiServer.fail("礼品卡卡号不存在");
    }

    /** The login (field "password") or pay ("paypwd") password, set after the SMS code sent to the member's mobile. */
    Object changePassword(ApiServer.Req req, String field) {
        Store.Member m = req.member();
        JsonObject body = req.json();
        if (!AuthApi.takeCode(req.store, m.mobile, 2, str(body, "verifyCode"))) return ApiServer.fail("验证码错误");
        if (str(body, field).isEmpty()) return ApiServer.fail("请输入新密码");
        if (field.equals("paypwd")) m.payPassword = str(body, field);
        else m.password = str(body, field);
        return ApiServer.ok(null, "密码设置成功");
    }

    /** Books a recharge awaiting payment and answers what the chosen payment SDK is started with. */
    Object recharge(ApiServer.Req req) throws IOException {
        Store.Member m = req.member();
        JsonObject body = req.json();
        double amount;
        try {
            amount = Double.parseDouble(str(body, "amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) return ApiServer.fail("充值金额必须大于0");
        String mode = str(body, "paymodeCode");
        if (!mode.equals("alipay") && !mode.equals("weixinapp")) return ApiServer.fail("不支持的支付方式");
        String osn = addRecharge(m, "充值" + amount + "元（" + (mode.equals("alipay") ? "支付宝" : "微信") + "）", "待支付");
        return ApiServer.pay(req, mode, osn, "充值", amount, null);
    }

    String addRecharge(Store.Member m, String remark, String state) {
        String osn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ids.incrementAndGet();
        JsonObject r = new JsonObject();
        r.addProperty("osn", osn);
        r.addProperty("remark", remark);
        r.addProperty("rechargeTime", ApiServer.now());
        r.addProperty("rechargeState", state);
        List<JsonObject> list = account(m).recharges;
        synchronized (list) {
            list.add(0, r);
        }
        return osn;
    }

    Object shareUrl(ApiServer.Req req) {
        Store.Member m = req.member();
        JsonObject share = Store.data("member-promotion.json").getAsJsonObject();
        share.addProperty("url", server.url("/api/other/register?inviter=" + m.id));
        share.addProperty("shareIcon", server.url(str(share, "shareIcon")));
        return ApiServer.ok(share);
    }
}
