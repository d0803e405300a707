/*
 * Stand-in server (see ApiServer): goods orders and their refunds, stored per member. An order is
 * made from the goods and the ship address that the shop and member routes hold (read in-process
 * through ApiServer.call); it is paid through ApiServer.pay, as hotel bookings are. Seed orders:
 * data/orders-seed.json, by member mobile.
 */
package apiserver;

import static apiserver.ApiServer.intParam;
import static apiserver.ApiServer.now;
import static apiserver.ApiServer.round;
import static apiserver.ApiServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OrderApi {

    static final int UNPAID = 0, PAID = 1, SHIPPED = 2, FINISHED = 4, CANCELLED = 5;

    public static class Item {
        int orderId, oitemId, goodsId, nums, isReturn;
        String goodsName, goodsSn, imgDefault, refundStateName = "";
        double cprice, refundMoney;
    }

    public static class Order {
        int orderId, orderState, totalNums, isPay, isReturn, isReceipt;
        String orderSn, orderStateName, shipName, shipMobile, shipAddress, orderRemark, createTime;
        double totalAmount, orderAmount;
        List<Item> itemList = new ArrayList<>();
    }

    public static class Refund {
        int refundId, orderId, oitemId, refundNum, isReturnProduct;
        String refundSn, goodsName, goodsSn, imgDefault, reason, applyTime, refundStateName;
        String expressname, expresssn, deliverytime;
        double refundAmount;
    }

    private final ApiServer server;
    /** by member, which keeps its orders when it changes its mobile */
    private final Map<Store.Member, List<Order>> orders = new ConcurrentHashMap<>();
    private final Map<Store.Member, List<Refund>> refunds = new ConcurrentHashMap<>();

    OrderApi(ApiServer server) {
        this.server = server;
    }

    static void register(ApiServer server) {
        OrderApi api = new OrderApi(server);
        server.route("POST", "/api/order/save", api::save);
        server.route("GET", "/api/order/getbuylist", api::list);
        server.route("GET", "/api/order/getdetail", api::detail);
        server.route("POST", "/api/order/cancel", api::cancel);
        server.route("POST", "/api/order/receipt", api::receipt);
        server.route("GET", "/api/order/orderPay", api::orderPay);
        server.route("POST", "/api/order/applyrefund", api::applyRefund);
        server.route("GET", "/api/order/getbuyrefundlist", api::refundList);
        server.route("GET", "/api/order/getrefunddetail", api::refundDetail);
        server.route("POST", "/api/order/sendrefund", api::sendRefund);
    }

    // ---------------------------------------------------------------- orders

    Object save(ApiServer.Req req) throws Exception {
        Store.Member member = req.member();
        JsonObject body = req.json();
        JsonArray items = body.has("itemList") ? body.getAsJsonArray("itemList") : new JsonArray();
        if (items.size() == 0) return ApiServer.fail("请选择要购买的商品");
        int addressId = intOf(body, "shipaddressId");
        JsonObject address = null;
        for (JsonElement e : array(server.call("GET", "/api/member/getshippingaddresslist", req))) {
            if (intOf(e.getAsJsonObject(), "shipaddressId") == addressId) address = e.getAsJsonObject();
        }
        if (address == null) return ApiServer.fail("收货地址不存在");

        Order order = new Order();
        order.orderId = req.store.ids.incrementAndGet();
        for (JsonElement e : items) {
            JsonObject line = e.getAsJsonObject();
            int goodsId = intOf(line, "goodsId"), nums = intOf(line, "nums");
            JsonElement found = data(server.call("GET", "/api/product/getitembygoodsid?goodsId=" + goodsId, req));
            if (found == null || !found.isJsonObject()) return ApiServer.fail("商品不存在");
            JsonObject goods = found.getAsJsonObject();
            if (nums <= 0) return ApiServer.fail("购买数量不正确");
            if (goods.has("storeNum") && nums > goods.get("storeNum").getAsInt()) {
                return ApiServer.fail(str(goods, "goodsName") + " 库存不足");
            }
            Item item = new Item();
            item.orderId = order.orderId;
            item.oitemId = req.store.ids.incrementAndGet();
            item.goodsId = goodsId;
            item.nums = nums;
            item.goodsName = str(goods, "goodsName");
            item.goodsSn = str(goods, "goodsSn");
            item.imgDefault = str(goods, "imgDefault");
            item.cprice = goods.has("salePrice") ? goods.get("salePrice").getAsDouble() : 0;
            item.refundMoney = round(item.cprice * nums);
            order.itemList.add(item);
            order.totalNums += nums;
            order.totalAmount = round(order.totalAmount + item.cprice * nums);
        }
        order.orderAmount = order.totalAmount;
        order.orderSn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + order.orderId;
        order.createTime = now();
        order.orderRemark = str(body, "orderRemark");
        order.shipName = str(address, "shipName");
        order.shipMobile = str(address, "mobile");
        order.shipAddress = str(address, "provinceName") + str(address, "cityName") + str(address, "regionName")
                + str(address, "address");
        setState(order, UNPAID);
        ordersOf(member).add(0, order);
        if (intOf(body, "orderMode") == 1) removeFromCart(req, order);
        return ApiServer.ok(order, "订单提交成功");
    }

    /** An order made from the cart takes its goods out of the cart. */
    private void removeFromCart(ApiServer.Req req, Order order) throws Exception {
        JsonElement cart = data(server.call("GET", "/api/order/getshoppingcart?pageIndex=1&pageSize=100", req));
        if (cart == null || !cart.isJsonObject()) return;
        for (JsonElement e : array(cart.getAsJsonObject().get("rows"))) {
            int goodsId = intOf(e.getAsJsonObject(), "goodsId");
            for (Item item : order.itemList) {
                if (item.goodsId == goodsId) {
                    server.call("POST", "/api/order/delshoppingcart?cartId=" + intOf(e.getAsJsonObject(), "cartId"), req);
                    break;
                }
            }
        }
    }

    Object list(ApiServer.Req req) {
        Store.Member member = req.member();
        int state = intParam(req, "orderState", -1);
        List<Order> rows = new ArrayList<>();
        for (Order o : ordersOf(member)) {
            if (state == -1 || o.orderState == state) rows.add(o);
        }
        return ApiServer.ok(ApiServer.page(req, rows, 15));
    }

    Object detail(ApiServer.Req req) {
        Order order = order(req);
        return order == null ? ApiServer.fail("订单不存在") : ApiServer.ok(order);
    }

    Object cancel(ApiServer.Req req) {
        Order order = order(req);
        if (order == null) return ApiServer.fail("订单不存在");
        if (order.orderState != UNPAID) return ApiServer.fail("该订单不能取消");
        setState(order, CANCELLED);
        return ApiServer.ok(null, "订单已取消");
    }

    Object receipt(ApiServer.Req req) {
        Order order = order(req);
        if (order == null) return ApiServer.fail("订单不存在");
        if (order.orderState != SHIPPED) return ApiServer.fail("该订单不能确认收货");
        setState(order, FINISHED);
        return ApiServer.ok(null, "确认收货成功");
    }

    // ---------------------------------------------------------------- payment

    Object orderPay(ApiServer.Req req) throws Exception {
        final Order order = order(req);
        if (order == null) return ApiServer.fail("订单不存在");
        if (order.orderState != UNPAID) return ApiServer.fail("该订单不需要付款");
        return ApiServer.pay(req, String.valueOf(req.param("payModeCode")), order.orderSn, "商品订单" + order.orderSn,
                order.orderAmount, () -> setState(order, PAID));
    }

    // ---------------------------------------------------------------- refunds

    Object applyRefund(ApiServer.Req req) {
        Store.Member member = req.member();
        JsonObject body = req.json();
        Order order = find(member, intOf(body, "orderId"));
        Item item = null;
        if (order != null) {
            for (Item i : order.itemList) if (i.oitemId == intOf(body, "oitemId")) item = i;
        }
        if (item == null) return ApiServer.fail("订单商品不存在");
        if (item.isReturn != 1) return ApiServer.fail("该商品不能申请售后");
        String reason = str(body, "reason").trim();
        if (reason.isEmpty()) return ApiServer.fail("请输入退款说明");
        double amount;
        try {
            amount = Double.parseDouble(str(body, "refundAmount"));
        } catch (NumberFormatException e) {
            return ApiServer.fail("退款金额不正确");
        }
        if (amount <= 0 || amount > item.refundMoney) return ApiServer.fail("退款金额不正确");
        Refund refund = new Refund();
        refund.refundId = req.store.ids.incrementAndGet();
        refund.refundSn = "R" + order.orderSn + refund.refundId;
        refund.orderId = order.orderId;
        refund.oitemId = item.oitemId;
        refund.goodsName = item.goodsName;
        refund.goodsSn = item.goodsSn;
        refund.imgDefault = item.imgDefault;
        refund.refundNum = item.nums;
        refund.refundAmount = round(amount);
        refund.reason = reason;
        refund.applyTime = now();
        // Goods that were shipped go back before the money does.
        refund.isReturnProduct = order.orderState >= SHIPPED ? 1 : 0;
        refund.refundStateName = refund.isReturnProduct == 1 ? "待退货" : "退款审核中";
        item.isReturn = 0;
        item.refundStateName = "售后中";
        setState(order, order.orderState);
        refundsOf(member).add(0, refund);
        return ApiServer.ok(refund, "售后申请已提交");
    }

    Object refundList(ApiServer.Req req) {
        return ApiServer.ok(ApiServer.page(req, refundsOf(req.member()), 15));
    }

    Object refundDetail(ApiServer.Req req) {
        Refund refund = refund(req.member(), intParam(req, "refundId", 0));
        return refund == null ? ApiServer.fail("退款记录不存在") : ApiServer.ok(refund);
    }

    Object sendRefund(ApiServer.Req req) {
        JsonObject body = req.json();
        Refund refund = refund(req.member(), intOf(body, "refundId"));
        if (refund == null) return ApiServer.fail("退款记录不存在");
        if (refund.isReturnProduct == 0) return ApiServer.fail("该退款不需要退货");
        if (refund.expresssn != null) return ApiServer.fail("已经填写过物流信息");
        String name = str(body, "expressname").trim(), sn = str(body, "expresssn").trim();
        if (name.isEmpty() || sn.isEmpty()) return ApiServer.fail("请填写物流公司和物流单号");
        refund.expressname = name;
        refund.expresssn = sn;
        refund.deliverytime = str(body, "deliverytime");
        refund.refundStateName = "退货已寄出";
        return ApiServer.ok(null, "物流信息已提交");
    }

    // ---------------------------------------------------------------- helpers

    static void setState(Order order, int state) {
        order.orderState = state;
        order.orderStateName = state == UNPAID ? "待付款" : state == PAID ? "待发货" : state == SHIPPED ? "待收货"
                : state == FINISHED ? "已完成" : "已取消";
        order.isPay = state == UNPAID ? 1 : 0;
        order.isReceipt = state == SHIPPED ? 1 : 0;
        order.isReturn = 0;
        for (Item item : order.itemList) {
            if (state == UNPAID || state == CANCELLED) item.isReturn = 0;
            else if (item.refundStateName == null || item.refundStateName.isEmpty()) item.isReturn = 1;
            if (item.isReturn == 1) order.isReturn = 1;
        }
    }

    private List<Order> ordersOf(Store.Member member) {
        return orders.computeIfAbsent(member, m -> {
            List<Order> list = new ArrayList<>();
            JsonElement seed = Store.data("orders-seed.json");
            if (seed != null && seed.getAsJsonObject().has(m.mobile)) {
                for (JsonElement e : seed.getAsJsonObject().getAsJsonArray(m.mobile)) {
                    Order o = ApiServer.GSON.fromJson(e, Order.class);
                    for (Item item : o.itemList) {
                        item.orderId = o.orderId;
                        item.imgDefault = server.url(ShopApi.picture(item.goodsId, 0));
                    }
                    setState(o, o.orderState);
                    list.add(o);
                }
            }
            return java.util.Collections.synchronizedList(list);
        });
    }

    private List<Refund> refundsOf(Store.Member member) {
        return refunds.computeIfAbsent(member, m -> java.util.Collections.synchronizedList(new ArrayList<>()));
    }

    private Order order(ApiServer.Req req) {
        return find(req.member(), intParam(req, "orderId", 0));
    }

    private Order find(Store.Member member, int orderId) {
        for (Order o : ordersOf(member)) if (o.orderId == orderId) return o;
        return null;
    }

    private Refund refund(Store.Member member, int refundId) {
        for (Refund r : refundsOf(member)) if (r.refundId == refundId) return r;
        return null;
    }

    static JsonElement data(JsonElement reply) {
        if (reply == null || !reply.isJsonObject()) return null;
        JsonObject o = reply.getAsJsonObject();
        return o.has("success") && o.get("success").getAsBoolean() ? o.get("data") : null;
    }

    static JsonArray array(JsonElement e) {
        if (e != null && e.isJsonObject()) e = data(e);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static int intOf(JsonObject o, String name) {
        try {
            return o.get(name).getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
