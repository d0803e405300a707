/*
 * Stand-in server (see ApiServer): the hotel endpoints. Hotels, rooms, nightly prices, comments,
 * banners, the coupons every member gets and a few bookings are seeded from stubs/server/data/hotel-*.json;
 * bookings placed through /api/hotel/save are kept in memory and change state with pay, cancel and
 * refund, and with the dates (a paid stay is taken on by the hotel on its first night and done after its
 * last). Bookings and coupons are kept by member id; a seeded booking names a mobile and goes to the
 * member who holds it on that member's first hotel call. The member's coupons are kept here alone:
 * checkout uses them and the member's coupon screen lists them by state. Pictures are plain coloured
 * PNGs that the server draws and serves itself.
 */
package apiserver;

import static apiserver.ApiServer.intParam;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HotelApi {

    static final String[] STATE_NAMES = {"待付款", "待处理", "已接单", "已成交", "已取消", "已退款"};
    static final String[] INVOICE_NAMES = {"不需要发票", "增值税发票", "普通发票"};

    /** A booking as the server keeps it. */
    static class Booking {
        int bookingId, memberId, hotelId, roomId, roomnum, orderState, invoiceType, couponRecordId;
        String orderSn, createTime, payInfo = "", payMode;
        LocalDate inDate, outDate;
        double totalAmount, coupondiscount;
        boolean commented;
        List<String[]> bookingmen = new ArrayList<>();
    }

    /** A coupon held by a member. */
    static class CouponRecord {
        int recordId;
        String couponName, expires;
        double price, fullamount;
        boolean used;
    }

    private final ApiServer server;
    private final Map<Integer, JsonObject> hotels = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> rooms = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> prices = new LinkedHashMap<>();
    private final List<JsonObject> comments = new ArrayList<>();
    final Map<Integer, Booking> bookings = new ConcurrentHashMap<>();
    /** by member id, so that they follow a member who changes its mobile */
    final Map<Integer, List<CouponRecord>> coupons = new ConcurrentHashMap<>();
    /** the members whose seeded bookings are handed out */
    private final Set<Integer> seeded = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(5000);

    static void register(ApiServer server) {
        HotelApi api = new HotelApi(server);
        server.route("GET", "/api/hotel/getlist", api::getList);
        server.route("GET", "/api/hotel/getbanner", api::getBanner);
        server.route("GET", "/api/hotel/getdetail", api::getDetail);
        server.route("GET", "/api/hotel/getroomlist", api::getRoomList);
        server.route("GET", "/api/hotel/getbookingroomdetail", api::getBookingRoomDetail);
        server.route("POST", "/api/hotel/save", api::save);
        server.route("GET", "/api/coupon/getcanusecoupon", api::getCanUseCoupon);
        server.route("GET", "/api/coupon/getusercoupon", api::getUserCoupon);
        server.route("GET", "/api/hotel/getbookinglist", api::getBookingList);
        server.route("GET", "/api/hotel/getbooking", api::getBooking);
        server.route("GET", "/api/hotel/cancel", api::cancel);
        server.route("POST", "/api/hotel/refundpay", api::refundPay);
        server.route("GET", "/api/hotel/pay", api::pay);
        server.route("POST", "/api/hotel/savecomment", api::saveComment);
        server.route("GET", "/hotel/comments", api::commentPage);
        server.route("GET", "/images/hotel", api::image);
    }

    HotelApi(ApiServer server) {
        this.server = server;
        for (JsonElement e : array("hotel-hotels.json")) hotels.put(e.getAsJsonObject().get("hotelId").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : array("hotel-rooms.json")) rooms.put(e.getAsJsonObject().get("roomId").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : array("hotel-prices.json")) prices.put(e.getAsJsonObject().get("roomId").getAsInt(), e.getAsJsonObject());
        for (JsonElement e : array("hotel-comments.json")) comments.add(e.getAsJsonObject());
    }

    /** The signed-in member; on its first call here the bookings seeded for its mobile become its own. */
    private synchronized Store.Member member(ApiServer.Req req) {
        Store.Member m = req.member();
        if (!seeded.add(m.id)) return m;
        for (JsonElement e : array("hotel-bookings.json")) {
            JsonObject s = e.getAsJsonObject();
            if (!m.mobile.equals(s.get("mobile").getAsString())) continue;
            JsonObject room = rooms.get(s.get("roomId").getAsInt());
            Booking b = newBooking(m.id, room, s.get("roomnum").getAsInt(),
                    LocalDate.now().minusDays(s.get("nightsAgo").getAsInt()),
                    LocalDate.now().minusDays(s.get("nightsAgo").getAsInt() - s.get("nights").getAsInt()),
                    s.get("invoiceType").getAsInt());
            b.bookingmen.add(new String[]{s.get("linkname").getAsString(), m.mobile});
            b.orderState = s.get("orderState").getAsInt();
            if (b.orderState > 0) b.payInfo = "余额支付";
        }
        return m;
    }

    static JsonArray array(String name) {
        JsonElement e = Store.data(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    // ---- hotels and rooms ----

    private String imageUrl(String name) {
        return server.url("/images/hotel?name=" + name);
    }

    private void requireToken(ApiServer.Req req) {
        if (!req.store.knownToken(req.token())) {
            throw new ApiServer.Fail(401, ApiServer.fail("Authorization has been denied for this request."));
        }
    }

    static double doubleParam(ApiServer.Req req, String name) {
        try {
            return Double.parseDouble(req.param(name).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static LocalDate dateParam(String value) {
        try {
            return value == null ? null : LocalDate.parse(value.trim().length() > 10 ? value.trim().substring(0, 10) : value.trim());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Kilometres between two points given as longitude, latitude. */
    static double distance(double lng1, double lat1, double lng2, double lat2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private double nightPrice(int roomId, LocalDate day) {
        JsonObject p = prices.get(roomId);
        if (p == null) return 0;
        boolean weekend = day.getDayOfWeek() == DayOfWeek.FRIDAY || day.getDayOfWeek() == DayOfWeek.SATURDAY;
        return p.get(weekend ? "weekend" : "weekday").getAsDouble();
    }

    private static boolean occupies(Booking b) {
        return b.orderState <= 3;
    }

    /** Rooms of this kind still free on every night from in to out. */
    private int freeRooms(JsonObject room, LocalDate in, LocalDate out) {
        int roomId = room.get("roomId").getAsInt();
        int free = room.get("stock").getAsInt();
        for (LocalDate d = in; d.isBefore(out); d = d.plusDays(1)) {
            int taken = 0;
            for (Booking b : bookings.values()) {
                if (b.roomId == roomId && occupies(b) && !d.isBefore(b.inDate) && d.isBefore(b.outDate)) taken += b.roomnum;
            }
            free = Math.min(free, room.get("stock").getAsInt() - taken);
        }
        return Math.max(0, free);
    }

    private List<JsonObject> roomsOf(int hotelId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : rooms.values()) if (r.get("hotelId").getAsInt() == hotelId) list.add(r);
        return list;
    }

    private List<JsonObject> commentsOf(int hotelId) {
        List<JsonObject> list = new ArrayList<>();
        synchronized (comments) {
            for (JsonObject c : comments) if (c.get("hotelId").getAsInt() == hotelId) list.add(c);
        }
        return list;
    }

    private static double mark(JsonObject c) {
        return (c.get("locMark").getAsDouble() + c.get("serviceMark").getAsDouble()
                + c.get("equipmentMark").getAsDouble() + c.get("healthMark").getAsDouble()) / 4;
    }

    /** The hotel as the app's Hotel bean reads it. */
    private Map<String, Object> hotelJson(JsonObject h) {
        int hotelId = h.get("hotelId").getAsInt();
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : new String[]{"title", "preBookingInfo", "address", "telPhone", "traffic", "aroundspots", "equipment", "service", "notice"}) {
            r.put(k, h.get(k).getAsString());
        }
        r.put("hotelId", hotelId);
        r.put("lng", h.get("lng").getAsDouble());
        r.put("lat", h.get("lat").getAsDouble());
        double mini = 0;
        for (JsonObject room : roomsOf(hotelId)) {
            double p = nightPrice(room.get("roomId").getAsInt(), LocalDate.now());
            if (mini == 0 || p < mini) mini = p;
        }
        r.put("miniPrice", mini);
        r.put("defaultImage", imageUrl(h.get("image").getAsString()));
        List<JsonObject> cs = commentsOf(hotelId);
        double sum = 0;
        int good = 0;
        for (JsonObject c : cs) {
            sum += mark(c);
            if (mark(c) >= 4) good++;
        }
        r.put("totalMark", cs.isEmpty() ? "5.0" : String.format("%.1f", sum / cs.size()));
        r.put("goodRate", cs.isEmpty() ? "100%" : (good * 100 / cs.size()) + "%");
        r.put("commentCount", String.valueOf(cs.size()));
        r.put("newCommentContent", cs.isEmpty() ? "" : cs.get(cs.size() - 1).get("reviewcontent").getAsString());
        r.put("commentListUrl", server.url("/hotel/comments?hotelId=" + hotelId));
        return r;
    }

    Object getList(ApiServer.Req req) {
        requireToken(req);
        String key = req.param("searchKey");
        key = key == null ? "" : key.trim();
        final double lng = doubleParam(req, "lng"), lat = doubleParam(req, "lat");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject h : hotels.values()) {
            String city = h.get("city").getAsString();
            if (key.isEmpty() || key.contains(city) || city.contains(key) || h.get("title").getAsString().contains(key)
                    || h.get("address").getAsString().contains(key)) {
                found.add(h);
            }
        }
        if (lng != 0 || lat != 0) {
            found.sort(Comparator.comparingDouble(h -> distance(lng, lat, h.get("lng").getAsDouble(), h.get("lat").getAsDouble())));
        }
        List<Object> rows = new ArrayList<>();
        for (JsonObject h : found) rows.add(hotelJson(h));
        return ApiServer.ok(ApiServer.page(req, rows, 20));
    }

    Object getBanner(ApiServer.Req req) {
        requireToken(req);
        List<Object> list = new ArrayList<>();
        for (JsonElement e : array("hotel-banners.json")) {
            JsonObject b = e.getAsJsonObject();
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("imageFile", imageUrl(b.get("image").getAsString()));
            r.put("targetType", b.get("targetType").getAsInt());
            r.put("target", server.url("/hotel/comments?hotelId=" + b.get("hotelId").getAsInt()));
            list.add(r);
        }
        return ApiServer.ok(list);
    }

    Object getDetail(ApiServer.Req req) {
        requireToken(req);
        JsonObject h = hotels.get(intParam(req, "hotelId", 0));
        return h == null ? ApiServer.fail("酒店不存在") : ApiServer.ok(hotelJson(h));
    }

    private Map<String, Object> roomJson(JsonObject room, LocalDate in, LocalDate out) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : new String[]{"roomName", "roomStyle", "roomArea", "roomFloor", "roomWindow", "breakFirst", "computer", "cancelType", "description"}) {
            r.put(k, room.get(k).getAsString());
        }
        int roomId = room.get("roomId").getAsInt();
        r.put("roomId", roomId);
        r.put("hotelId", room.get("hotelId").getAsInt());
        r.put("maxPepole", room.get("maxPepole").getAsInt());
        r.put("stockNum", freeRooms(room, in, out));
        r.put("price", nightPrice(roomId, in));
        List<Object> images = new ArrayList<>();
        for (JsonElement img : room.getAsJsonArray("images")) {
            Map<String, Object> i = new LinkedHashMap<>();
            i.put("image", imageUrl(img.getAsString()));
            images.add(i);
        }
        r.put("imageList", images);
        return r;
    }

    /** The stay the request names: from/to (or inDate/outDate), at least one night; null when invalid. */
    private static LocalDate[] stay(String from, String to) {
        LocalDate in = dateParam(from), out = dateParam(to);
        if (in == null || out == null || !out.isAfter(in)) return null;
        return new LocalDate[]{in, out};
    }

    Object getRoomList(ApiServer.Req req) {
        requireToken(req);
        LocalDate[] stay = stay(req.param("from"), req.param("to"));
        if (stay == null) return ApiServer.fail("入住日期不正确");
        List<Object> rows = new ArrayList<>();
        for (JsonObject room : roomsOf(intParam(req, "hotelId", 0))) rows.add(roomJson(room, stay[0], stay[1]));
        return ApiServer.ok(ApiServer.page(req, rows, 20));
    }

    Object getBookingRoomDetail(ApiServer.Req req) {
        requireToken(req);
        JsonObject room = rooms.get(intParam(req, "roomId", 0));
        LocalDate[] stay = stay(req.param("from"), req.param("to"));
        if (room == null) return ApiServer.fail("房间不存在");
        if (stay == null) return ApiServer.fail("入住日期不正确");
        List<Object> list = new ArrayList<>();
        double total = 0;
        for (LocalDate d = stay[0]; d.isBefore(stay[1]); d = d.plusDays(1)) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("day", d.toString());
            p.put("price", nightPrice(room.get("roomId").getAsInt(), d));
            p.put("nums", 1);
            list.add(p);
            total += nightPrice(room.get("roomId").getAsInt(), d);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("stockNum", freeRooms(room, stay[0], stay[1]));
        r.put("totalAmount", total);
        r.put("priceList", list);
        return ApiServer.ok(r);
    }

    // ---- coupons ----

    /** The member's coupons: one record of each seeded coupon, handed out on first use. */
    List<CouponRecord> couponsOf(int memberId) {
        return coupons.computeIfAbsent(memberId, m -> {
            List<CouponRecord> list = new ArrayList<>();
            for (JsonElement e : array("hotel-coupons.json")) {
                JsonObject c = e.getAsJsonObject();
                CouponRecord r = new CouponRecord();
                r.recordId = ids.incrementAndGet();
                r.couponName = c.get("couponName").getAsString();
                r.price = c.get("price").getAsDouble();
                r.fullamount = c.get("fullamount").getAsDouble();
                r.expires = LocalDate.now().plusDays(c.get("days").getAsInt()).toString();
                list.add(r);
            }
            return list;
        });
    }

    static Map<String, Object> couponJson(CouponRecord c) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("recordId", c.recordId);
        r.put("couponName", c.couponName);
        r.put("price", c.price);
        r.put("fullamount", c.fullamount);
        r.put("fullamountDesc", "满" + (int) c.fullamount + "元可用");
        r.put("expires", c.expires);
        return r;
    }

    private static boolean usable(CouponRecord c, double amount) {
        return !c.used && !LocalDate.parse(c.expires).isBefore(LocalDate.now()) && amount >= c.fullamount;
    }

    private double stayAmount(JsonObject room, LocalDate[] stay, int num) {
        double total = 0;
        for (LocalDate d = stay[0]; d.isBefore(stay[1]); d = d.plusDays(1)) total += nightPrice(room.get("roomId").getAsInt(), d);
        return total * num;
    }

    Object getCanUseCoupon(ApiServer.Req req) {
        Store.Member member = member(req);
        JsonObject room = rooms.get(intParam(req, "roomId", 0));
        LocalDate[] stay = stay(req.param("inDate"), req.param("outDate"));
        if (room == null || stay == null) return ApiServer.fail("参数不正确");
        double amount = stayAmount(room, stay, Math.max(1, intParam(req, "num", 1)));
        boolean wantUsable = intParam(req, "tag", 1) == 1;
        List<Object> list = new ArrayList<>();
        for (CouponRecord c : couponsOf(member.id)) {
            if (usable(c, amount) == wantUsable) list.add(couponJson(c));
        }
        return ApiServer.ok(list);
    }

    /** The member's coupons of one state (cstate 0 unused, 1 used, 2 expired), as the member's coupon screen pages them. */
    Object getUserCoupon(ApiServer.Req req) {
        int cstate = intParam(req, "cstate", 0);
        List<Object> rows = new ArrayList<>();
        for (CouponRecord c : couponsOf(member(req).id)) {
            if ((c.used ? 1 : LocalDate.parse(c.expires).isBefore(LocalDate.now()) ? 2 : 0) == cstate) rows.add(couponJson(c));
        }
        return ApiServer.ok(ApiServer.page(req, rows, 15));
    }

    // ---- bookings ----

    private Booking newBooking(int memberId, JsonObject room, int roomnum, LocalDate in, LocalDate out, int invoiceType) {
        Booking b = new Booking();
        b.bookingId = ids.incrementAndGet();
        b.memberId = memberId;
        b.roomId = room.get("roomId").getAsInt();
        b.hotelId = room.get("hotelId").getAsInt();
        b.roomnum = roomnum;
        b.inDate = in;
        b.outDate = out;
        b.invoiceType = invoiceType;
        b.orderSn = "H" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + b.bookingId;
        b.createTime = ApiServer.now();
        b.totalAmount = stayAmount(room, new LocalDate[]{in, out}, roomnum);
        bookings.put(b.bookingId, b);
        return b;
    }

    /** The hotel's side: a paid stay is taken on from its first night and done after its last. */
    private static void advance(Booking b) {
        LocalDate today = LocalDate.now();
        if ((b.orderState == 1 || b.orderState == 2) && !today.isBefore(b.outDate)) b.orderState = 3;
        else if (b.orderState == 1 && !today.isBefore(b.inDate)) b.orderState = 2;
    }

    private Map<String, Object> bookingJson(Booking b) {
        advance(b);
        JsonObject hotel = hotels.get(b.hotelId);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("bookingId", b.bookingId);
        r.put("hotelId", b.hotelId);
        r.put("roomId", b.roomId);
        r.put("hotelTitle", hotel.get("title").getAsString());
        r.put("hotelAddress", hotel.get("address").getAsString());
        r.put("roomName", rooms.get(b.roomId).get("roomName").getAsString());
        r.put("inDate", b.inDate + " 00:00:00");
        r.put("outDate", b.outDate + " 00:00:00");
        r.put("day", (int) (b.outDate.toEpochDay() - b.inDate.toEpochDay()));
        r.put("roomNum", b.roomnum);
        r.put("totalAmount", b.totalAmount);
        r.put("coupondiscount", b.coupondiscount);
        r.put("orderState", b.orderState);
        r.put("orderStateName", b.orderState == 3 && b.commented ? "已评价" : STATE_NAMES[b.orderState]);
        r.put("isPay", b.orderState == 0 ? 1 : 0);
        r.put("isCancel", b.orderState == 1 ? 1 : 0);
        r.put("payInfo", b.payInfo);
        r.put("invoiceTypeName", INVOICE_NAMES[b.invoiceType]);
        r.put("orderSn", b.orderSn);
        r.put("createTime", b.createTime);
        List<Object> men = new ArrayList<>();
        for (String[] m : b.bookingmen) {
            Map<String, Object> man = new LinkedHashMap<>();
            man.put("linkName", m[0]);
            man.put("linkMobile", m[1]);
            men.add(man);
        }
        r.put("bookingManList", men);
        return r;
    }

    /** The member's own booking named by bookingId, or a failure the app shows. */
    private Booking own(ApiServer.Req req, Store.Member member) {
        Booking b = bookings.get(intParam(req, "bookingId", 0));
        if (b == null || b.memberId != member.id) throw new ApiServer.Fail(200, ApiServer.fail("订单不存在"));
        advance(b);
        return b;
    }

    Object save(ApiServer.Req req) {
        Store.Member member = member(req);
        JsonObject body = req.json();
        JsonObject room = body.has("roomId") ? rooms.get(body.get("roomId").getAsInt()) : null;
        if (room == null || !body.has("hotelId") || room.get("hotelId").getAsInt() != body.get("hotelId").getAsInt()) {
            return ApiServer.fail("房间不存在");
        }
        LocalDate[] stay = stay(body.has("inDate") ? body.get("inDate").getAsString() : null,
                body.has("outDate") ? body.get("outDate").getAsString() : null);
        if (stay == null || stay[0].isBefore(LocalDate.now())) return ApiServer.fail("入住日期不正确");
        int roomnum = body.has("roomnum") ? body.get("roomnum").getAsInt() : 0;
        if (roomnum < 1) return ApiServer.fail("请选择房间数");
        if (roomnum > freeRooms(room, stay[0], stay[1])) return ApiServer.fail("房间已订完，请选择其它房型或日期");
        JsonArray men = body.has("bookingmanlist") ? body.getAsJsonArray("bookingmanlist") : new JsonArray();
        if (men.size() != roomnum) return ApiServer.fail("请填写每间房的入住人");
        List<String[]> bookingmen = new ArrayList<>();
        for (JsonElement e : men) {
            JsonObject m = e.getAsJsonObject();
            String name = m.has("linkname") && !m.get("linkname").isJsonNull() ? m.get("linkname").getAsString().trim() : "";
            String mobile = m.has("linkmobile") ? m.get("linkmobile").getAsString() : "";
            if (name.isEmpty()) return ApiServer.fail("请填写入住人姓名");
            if (!mobile.matches("1\\d{10}")) return ApiServer.fail("请输入正确的手机号码");
            bookingmen.add(new String[]{name, mobile});
        }
        int invoice = body.has("invoiceType") ? body.get("invoiceType").getAsInt() : 0;
        if (invoice < 0 || invoice >= INVOICE_NAMES.length) return ApiServer.fail("发票类型不正确");
        int couponRecordId = body.has("couponRecordId") ? body.get("couponRecordId").getAsInt() : 0;
        CouponRecord coupon = null;
        if (couponRecordId != 0) {
            for (CouponRecord c : couponsOf(member.id)) if (c.recordId == couponRecordId) coupon = c;
            if (coupon == null || !usable(coupon, stayAmount(room, stay, roomnum))) return ApiServer.fail("优惠券不可用");
        }
        Booking b;
        synchronized (this) {
            if (roomnum > freeRooms(room, stay[0], stay[1])) return ApiServer.fail("房间已订完，请选择其它房型或日期");
            b = newBooking(member.id, room, roomnum, stay[0], stay[1], invoice);
        }
        b.bookingmen = bookingmen;
        if (coupon != null) {
            coupon.used = true;
            b.couponRecordId = coupon.recordId;
            b.coupondiscount = coupon.price;
            b.totalAmount = Math.max(1, b.totalAmount - coupon.price);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("bookingId", b.bookingId);
        r.put("totalAmount", b.totalAmount);
        return ApiServer.ok(r, "下单成功");
    }

    Object getBookingList(ApiServer.Req req) {
        Store.Member member = member(req);
        int state = intParam(req, "orderState", -1);
        List<Booking> mine = new ArrayList<>();
        for (Booking b : bookings.values()) {
            advance(b);
            if (b.memberId == member.id && (state == -1 || b.orderState == state)) mine.add(b);
        }
        mine.sort(Comparator.comparingInt((Booking b) -> b.bookingId).reversed());
        List<Object> rows = new ArrayList<>();
        for (Booking b : mine) rows.add(bookingJson(b));
        return ApiServer.ok(ApiServer.page(req, rows, 20));
    }

    Object getBooking(ApiServer.Req req) {
        return ApiServer.ok(bookingJson(own(req, member(req))));
    }

    Object cancel(ApiServer.Req req) {
        Booking b = own(req, member(req));
        if (b.orderState != 0) return ApiServer.fail("该订单不能取消");
        b.orderState = 4;
        releaseCoupon(b);
        return ApiServer.ok(null, "订单已取消");
    }

    private void releaseCoupon(Booking b) {
        for (CouponRecord c : couponsOf(b.memberId)) if (c.recordId == b.couponRecordId) c.used = false;
    }

    Object refundPay(ApiServer.Req req) {
        Store.Member member = member(req);
        Booking b = own(req, member);
        if (b.orderState != 1) return ApiServer.fail("该订单不能退款");
        b.orderState = 5;
        if ("balance".equals(b.payMode)) member.money += b.totalAmount;
        releaseCoupon(b);
        return ApiServer.ok(null, "退款申请已提交");
    }

    /** Pays a booking through ApiServer.pay: from the balance at once, else with the pay service's parameters. */
    Object pay(ApiServer.Req req) throws IOException {
        Booking b = own(req, member(req));
        if (b.orderState != 0) return ApiServer.fail("该订单无需付款");
        return ApiServer.pay(req, String.valueOf(req.param("payModeCode")), b.orderSn, "酒店订单" + b.orderSn, b.totalAmount, () -> {
            b.orderState = 1;
            b.payMode = "balance";
            b.payInfo = "余额支付 ￥" + String.format("%.2f", b.totalAmount);
        });
    }

    // ---- comments ----

    Object saveComment(ApiServer.Req req) {
        Store.Member member = member(req);
        JsonObject body = req.json();
        Booking b = bookings.get(body.has("bookingId") ? body.get("bookingId").getAsInt() : 0);
        if (b == null || b.memberId != member.id) return ApiServer.fail("订单不存在");
        advance(b);
        if (b.orderState != 3) return ApiServer.fail("入住完成后才能评价");
        if (b.commented) return ApiServer.fail("该订单已评价");
        String content = body.has("reviewcontent") ? body.get("reviewcontent").getAsString().trim() : "";
        if (content.isEmpty()) return ApiServer.fail("请填写评价内容");
        JsonObject c = new JsonObject();
        c.addProperty("hotelId", b.hotelId);
        c.addProperty("nickName", member.nickName);
        for (String k : new String[]{"locMark", "serviceMark", "equipmentMark", "healthMark"}) {
            double v = body.has(k) ? body.get(k).getAsDouble() : 5;
            if (v < 0 || v > 5) return ApiServer.fail("评分不正确");
            c.addProperty(k, v);
        }
        c.addProperty("reviewcontent", content);
        c.addProperty("createTime", ApiServer.now());
        JsonArray images = new JsonArray();
        if (body.has("commentimageList")) {
            for (JsonElement e : body.getAsJsonArray("commentimageList")) {
                String name = "comment-" + ids.incrementAndGet();
                try {
                    uploads.put(name, Base64.getDecoder().decode(e.getAsJsonObject().get("imagefile").getAsString()));
                } catch (IllegalArgumentException bad) {
                    return ApiServer.fail("图片格式不正确");
                }
                images.add(imageUrl(name));
            }
        }
        c.add("images", images);
        synchronized (comments) {
            comments.add(c);
        }
        b.commented = true;
        return ApiServer.ok(null, "评价成功");
    }

    Object commentPage(ApiServer.Req req) {
        JsonObject h = hotels.get(intParam(req, "hotelId", 0));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>评价</title></head><body>");
        if (h == null) {
            html.append("<p>酒店不存在</p>");
        } else {
            html.append("<h3>").append(escape(h.get("title").getAsString())).append("</h3>");
            List<JsonObject> cs = commentsOf(h.get("hotelId").getAsInt());
            if (cs.isEmpty()) html.append("<p>暂无评价</p>");
            for (int i = cs.size() - 1; i >= 0; i--) {
                JsonObject c = cs.get(i);
                html.append("<div><b>").append(escape(c.get("nickName").getAsString())).append("</b> ")
                        .append(String.format("%.1f", mark(c))).append("分 <small>").append(c.get("createTime").getAsString())
                        .append("</small><p>").append(escape(c.get("reviewcontent").getAsString())).append("</p>");
                if (c.has("images")) {
                    for (JsonElement img : c.getAsJsonArray("images")) html.append("<img width=\"80\" src=\"").append(img.getAsString()).append("\">");
                }
                html.append("</div><hr>");
            }
        }
        html.append("</body></html>");
        return new ApiServer.Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A picture by name: an uploaded comment photo, or a plain PNG in a colour of the name's own. */
    Object image(ApiServer.Req req) throws IOException {
        String name = String.valueOf(req.param("name"));
        byte[] upload = uploads.get(name);
        if (upload != null) return new ApiServer.Reply(200, "image/jpeg", upload);
        return ApiServer.png(120, 80, Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
    }
}
