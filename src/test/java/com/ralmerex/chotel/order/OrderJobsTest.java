/*
 * Runs the goods order flows end to end under Robolectric with native graphics, with the app's
 * screens talking to a local test API server whose Store the tests also read and change directly.
 * Data that other screens would create, such as addresses, orders and bookings, is set up with
 * call(). call() sends HTTP requests authorised with the access token that sign-in left in
 * UserPrefs, and unpaidOrder builds on it. Tests tap through screens with AppDriver, wait with
 * settle or runUntil, and check toasts, started intents and server state fetched again through
 * call(). refuseOnce wraps a route so that one page fails once. The @After hook resets the Alipay
 * paid flag so the tests stay independent.
 */
package com.ralmerex.chotel.order;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ralmerex.chotel.AppDriver;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.ServerRule;
import com.ralmerex.chotel.product.ApplyRefundActivity;
import com.ralmerex.chotel.product.GoodsInfoActivity;
import com.ralmerex.chotel.product.GoodsOrderActivity;
import com.ralmerex.chotel.product.OrderInfoActivity;
import com.ralmerex.chotel.product.OrderSubmitActivity;
import com.ralmerex.chotel.product.RefundInfoActivity;
import com.ralmerex.chotel.product.RefundOrderActivity;
import com.ralmerex.chotel.product.SendRefundActivity;
import com.ralmerex.chotel.util.UserPrefs;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import apiserver.AuthApi;
import apiserver.Store;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The goods order jobs, each as a user runs it through the app's screens and the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderJobsTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Screenshots taken with app.screenshot are written under target/screens/orders.
     */
    private final AppDriver app = new AppDriver(new File("target/screens/orders"));

    @After
    public void unpaid() {
        // PayTask's paid flag is set through the class, not an instance, so it would carry into
        // later tests; clearing it puts every test back on unpaid replies.
        PayTask.setPaid(false);
    }

    /**
     * Until the test ends, the stand-in answers the first request of that route for that page (of
     * each orderState) with the refusal, and the rest as it does. Returns the page of each request,
     * after its orderState if it has one.
     */
    List<String> refuseOnce(String route, String page, ApiServer.Route refusal) throws Exception {
        // The route is "METHOD /path"; "GET /api/order/getbuylist" splits into "GET" and the path.
        String[] methodAndPath = route.split(" ");
        // The one-element array lets the lambda reach the route that server.answer returns, which
        // is assigned only after the lambda exists. By the time a request arrives, it holds the
        // route being wrapped.
        ApiServer.Route[] real = new ApiServer.Route[1];
        List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
        real[0] = server.answer(methodAndPath[0], methodAndPath[1], req -> {
            // The key is "orderState:page", or just the page when there is no orderState. For
            // example, orderState 1 and page 2 give "1:2".
            String key = (req.param("orderState") == null ? "" : req.param("orderState") + ":") + req.param("pageIndex");
            asked.add(key);
            // A request is refused only if its page matches and its key has no earlier entry,
            // because indexOf finds the first match, which equals the last index only for a first
            // occurrence. With page "2", asked ["1:1","1:2"] is refused. A later "1:2" has indexOf
            // 1 against last index 2 and goes to the real route.
            return page.equals(req.param("pageIndex")) && asked.indexOf(key) == asked.size() - 1 ? refusal.handle(req) : real[0].handle(req);
        });
        return asked;
    }

    /** Sends a request to the stand-in as the signed-in member, for the data other areas' screens make. */
    static String call(String method, String path, String json) throws Exception {
        // The base URL comes from the system property chotel.server. The bearer token is whatever
        // the latest sign-in stored, so calls act as that member.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("chotel.server") + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + UserPrefs.getAccessToken());
        // With a null body only the method is sent, as for GET; otherwise the JSON is written as
        // UTF-8 with a JSON content type.
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // body. getInputStream throws for error statuses, so a failing call ends the test with an
        // IOException.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void buyNowSubmitsTheOrderWithTheDefaultAddress() throws Exception {
        server.signIn("13900010001", "secret1");
        // The default address is created through the API so the submit screen fills it in on its
        // own.
        call("POST", "/api/member/addshippingaddress", "{\"shipName\":\"李四\",\"mobile\":\"13900010001\","
                + "\"regionId\":10101,\"address\":\"文三路1号\",\"isDefault\":1}");
        GoodsInfoActivity goods = (GoodsInfoActivity) app.open(new Intent(server.context(), GoodsInfoActivity.class)
                .putExtra("goodsId", 1));
        app.settle();
        goods.findViewById(R.id.btnShop).performClick();
        // btnShop buys at once, and runUntil waits up to 5000 for the submit screen to come up.
        OrderSubmitActivity submit = app.runUntil(OrderSubmitActivity.class, 5000);
        assertEquals("李四", text(submit, R.id.tvRealName));
        // Goods 1 is priced 39.90 in the server's data and shown with two decimals.
        assertEquals("￥39.90", text(submit, R.id.tvTotalPrice));
        ((EditText) submit.findViewById(R.id.etIntro)).setText("下午送");
        submit.findViewById(R.id.btnSubOrder).performClick();
        OrderPayActivity pay = app.runUntil(OrderPayActivity.class, 5000);
        assertEquals("￥39.90", text(pay, R.id.tvPrice));
        assertTrue(submit.isFinishing());
        // The unpaid list must carry the remark typed on the submit screen and the total.
        String orders = call("GET", "/api/order/getbuylist?orderState=0", null);
        assertTrue(orders, orders.contains("\"orderRemark\":\"下午送\"") && orders.contains("\"totalAmount\":39.9"));
        // Backing out of payment asks for confirmation. OK opens the new order's info screen and
        // closes the pay screen.
        pay.findViewById(R.id.ibBack).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Intent info = shadowOf(pay).getNextStartedActivity();
        assertEquals(OrderInfoActivity.class.getName(), info.getComponent().getClassName());
        // The greedy leading ".*" makes the regex keep the last orderId in the reply, here the
        // only order; it must match the id passed to OrderInfoActivity.
        assertEquals(orders.replaceAll(".*\"orderId\":(\\d+).*", "$1"), "" + info.getIntExtra("orderId", 0));
        assertTrue(pay.isFinishing());
    }

    /** Taps keys of the pay-password keyboard in the dialog that shows. */
    static void keys(android.app.Dialog dialog, int... ids) {
        // Keys are tapped in the given order, so a digit after pay_keyboard_del replaces the
        // removed one.
        for (int id : ids) dialog.findViewById(id).performClick();
    }

    @Test
    public void alipayAnswersUnpaidUntilPaidAndWeixinIsNotInstalled() throws Exception {
        server.signIn("13900010002", "secret2");
        call("POST", "/api/member/addshippingaddress", "{\"shipName\":\"王五\",\"mobile\":\"13900010002\","
                + "\"regionId\":10101,\"address\":\"文三路2号\",\"isDefault\":1}");
        // The inner call fetches the address list and the regex keeps its last shipaddressId; the
        // order of two of goods 2 is saved against it.
        String saved = call("POST", "/api/order/save", "{\"orderMode\":0,\"shipaddressId\":"
                + call("GET", "/api/member/getshippingaddresslist", null).replaceAll(".*\"shipaddressId\":(\\d+).*", "$1")
                + ",\"itemList\":[{\"goodsId\":2,\"nums\":2}]}");
        int orderId = Integer.parseInt(saved.replaceAll(".*\"orderId\":(\\d+).*", "$1"));
        OrderPayActivity pay = (OrderPayActivity) app.open(new Intent(server.context(), OrderPayActivity.class)
                .putExtra("orderId", orderId).putExtra("orderAmount", 138.0));
        // Opened with orderId and orderAmount, the pay screen hides the balance option.
        assertEquals(View.GONE, pay.findViewById(R.id.rlYuePay).getVisibility());
        // Weixin is not installed here, so the tap leads to no payment and the screen stays.
        pay.findViewById(R.id.rlWxPay).performClick();
        app.settle();
        assertFalse(pay.isFinishing());
        pay.findViewById(R.id.rlAlipay).performClick();
        app.settle();
        // PayTask starts unpaid, so Alipay reports failure and the screen stays open.
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        PayTask.setPaid(true);
        pay.findViewById(R.id.rlAlipay).performClick();
        // Once paid, the screen closes and opens the goods orders on the first tab.
        GoodsOrderActivity orders = app.runUntil(GoodsOrderActivity.class, 5000);
        assertTrue(pay.isFinishing());
        assertEquals(0, ((ViewPager) orders.findViewById(R.id.vpPurchar)).getCurrentItem());
    }

    @Test
    public void balancePaysABookingWithTheSixDigitPayPassword() throws Exception {
        Store.Member member = server.signIn("13900010003", "secret3");
        member.payPassword = AuthApi.md5("123456");
        // The stay is tomorrow to the day after, written as ISO dates by LocalDate.toString.
        String in = java.time.LocalDate.now().plusDays(1).toString(), out = java.time.LocalDate.now().plusDays(2).toString();
        String booked = call("POST", "/api/hotel/save", "{\"hotelId\":1,\"roomId\":101,\"roomnum\":1,\"inDate\":\"" + in
                + "\",\"outDate\":\"" + out + "\",\"bookingmanlist\":[{\"linkname\":\"赵六\",\"linkmobile\":\"13900010003\"}]}");
        int bookingId = Integer.parseInt(booked.replaceAll(".*\"bookingId\":(\\d+).*", "$1"));
        // The class [\\d.]+ takes digits and dots, so a decimal total such as 99.5 is read whole.
        double amount = Double.parseDouble(booked.replaceAll(".*\"totalAmount\":([\\d.]+).*", "$1"));
        OrderPayActivity pay = (OrderPayActivity) app.open(new Intent(server.context(), OrderPayActivity.class)
                .putExtra("bookingId", bookingId).putExtra("totalamount", amount));
        pay.findViewById(R.id.rlYuePay).performClick();
        android.app.Dialog keyboard = ShadowDialog.getLatestDialog();
        // Five digits and then pay_sure: the screen requires six, so nothing is sent.
        keys(keyboard, R.id.pay_keyboard_one, R.id.pay_keyboard_two, R.id.pay_keyboard_three, R.id.pay_keyboard_four,
                R.id.pay_keyboard_five, R.id.pay_sure);
        assertEquals("支付密码必须是6位", ShadowToast.getTextOfLatestToast());
        // The sixth key completes the password and sends the payment without pay_sure; the balance
        // is still too low.
        keys(keyboard, R.id.pay_keyboard_sex);
        app.settle();
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        // The balance becomes ten more than the booking, so a successful payment leaves exactly
        // 10.
        member.money = amount + 10;
        pay.findViewById(R.id.rlYuePay).performClick();
        // Six ones make a wrong pay password, and the server rejects it.
        keys(ShadowDialog.getLatestDialog(), R.id.pay_keyboard_one, R.id.pay_keyboard_one, R.id.pay_keyboard_one,
                R.id.pay_keyboard_one, R.id.pay_keyboard_one, R.id.pay_keyboard_one);
        app.settle();
        assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast());
        pay.findViewById(R.id.rlYuePay).performClick();
        // The delete removes the 9, so the keys enter one, two, three, four, five and the sixth
        // key, the correct password; the booking is paid.
        keys(ShadowDialog.getLatestDialog(), R.id.pay_keyboard_one, R.id.pay_keyboard_two, R.id.pay_keyboard_three,
                R.id.pay_keyboard_four, R.id.pay_keyboard_nine, R.id.pay_keyboard_del, R.id.pay_keyboard_five,
                R.id.pay_keyboard_sex);
        app.runUntil(com.ralmerex.chotel.hotel.HotelOrderActivity.class, 5000);
        // A remaining balance of 10 shows the booking amount was taken exactly once.
        assertEquals(10, member.money, 0.001);
        assertTrue(call("GET", "/api/hotel/getbooking?bookingId=" + bookingId, null).contains("余额支付"));
    }

    /** An address and an unpaid order of one goods for the signed-in member; returns the order id. */
    static int unpaidOrder(String mobile, int goodsId) throws Exception {
        // Every call adds another default address; the order uses the last one in the list.
        call("POST", "/api/member/addshippingaddress", "{\"shipName\":\"张三\",\"mobile\":\"" + mobile
                + "\",\"regionId\":10101,\"address\":\"文三路3号\",\"isDefault\":1}");
        String saved = call("POST", "/api/order/save", "{\"orderMode\":0,\"shipaddressId\":"
                + call("GET", "/api/member/getshippingaddresslist", null).replaceAll(".*\"shipaddressId\":(\\d+).*", "$1")
                + ",\"itemList\":[{\"goodsId\":" + goodsId + ",\"nums\":1}]}");
        return Integer.parseInt(saved.replaceAll(".*\"orderId\":(\\d+).*", "$1"));
    }

    static View row(android.support.v4.app.Fragment page, int position) {
        RecyclerView list = page.getView().findViewById(R.id.recyclerview);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so callers
        // settle first; a missing row ends in a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void orderTabsConfirmReceiptAndPay() throws Exception {
        // This member's seeded data include order 501, which shows in tab 3.
        server.signIn("13800138000", "seed01");
        int unpaid = unpaidOrder("13800138000", 3);
        // With order_type 3 the screen opens on tab 3, so that page is loaded without selecting
        // it.
        UserPrefs.putInt("order_type", 3);
        GoodsOrderActivity orders = (GoodsOrderActivity) app.open(new Intent(server.context(), GoodsOrderActivity.class));
        app.settle();
        app.screenshot(orders);
        android.support.v4.app.FragmentManager fm = orders.getSupportFragmentManager();
        View shipped = row(fm.findFragmentByTag("android:switcher:" + R.id.vpPurchar + ":3"), 0);
        assertEquals("20240301100000501", ((TextView) shipped.findViewById(R.id.tvOrderSn)).getText().toString());
        // Confirming receipt moves order 501 to orderState 4, which the server's detail reply then
        // shows.
        shipped.findViewById(R.id.btnConfirm).performClick();
        app.settle();
        assertEquals("确认收货成功", ShadowToast.getTextOfLatestToast());
        assertTrue(call("GET", "/api/order/getdetail?orderId=501", null).contains("\"orderState\":4"));
        ((ViewPager) orders.findViewById(R.id.vpPurchar)).setCurrentItem(4); // a tab loads when it is opened
        app.settle();
        View finished = row(fm.findFragmentByTag("android:switcher:" + R.id.vpPurchar + ":4"), 0);
        assertEquals("20240301100000501", ((TextView) finished.findViewById(R.id.tvOrderSn)).getText().toString());
        // The after-sales button on the finished order starts a screen for order 501.
        finished.findViewById(R.id.btnCustService).performClick();
        assertEquals(501, shadowOf(orders).getNextStartedActivity().getIntExtra("orderId", 0));
        ((ViewPager) orders.findViewById(R.id.vpPurchar)).setCurrentItem(1);
        app.settle();
        android.support.v4.app.Fragment pending = fm.findFragmentByTag("android:switcher:" + R.id.vpPurchar + ":1");
        // btnLjfk on the pending order opens payment for that order; a tap on the row itself opens
        // its details.
        row(pending, 0).findViewById(R.id.btnLjfk).performClick();
        Intent pay = shadowOf(orders).getNextStartedActivity();
        assertEquals(OrderPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(unpaid, pay.getIntExtra("orderId", 0));
        row(pending, 0).performClick();
        assertEquals(unpaid, shadowOf(orders).getNextStartedActivity().getIntExtra("orderId", 0));
    }

    @Test
    public void orderListPageThatTheServerRefusesIsAskedForAgain() throws Exception {
        server.signIn("13900010006", "secret6");
        // Sixteen unpaid orders fill page 1 with 15 rows and leave one order for page 2.
        for (int i = 0; i < 16; i++) unpaidOrder("13900010006", 1);
        // Page 2 is refused once for each orderState, so both tabs meet the refusal.
        refuseOnce("GET /api/order/getbuylist", "2", req -> ApiServer.fail("服务器繁忙"));
        GoodsOrderActivity orders = (GoodsOrderActivity) app.open(new Intent(server.context(), GoodsOrderActivity.class));
        for (int tab = 0; tab < 2; tab++) { // all orders, then the unpaid ones
            ((ViewPager) orders.findViewById(R.id.vpPurchar)).setCurrentItem(tab);
            app.settle();
            RecyclerView list = orders.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpPurchar + ":" + tab)
                    .getView().findViewById(R.id.recyclerview);
            // Scrolling to the footer under the 15 rows asks for page 2, and the refusal shows its
            // message as a toast.
            list.scrollToPosition(15);
            app.settle();
            assertEquals("服务器繁忙", ShadowToast.getTextOfLatestToast());
            list.findViewHolderForAdapterPosition(15).itemView.performClick(); // the failed footer loads again
            app.settle();
            assertEquals(17, list.getAdapter().getItemCount()); // 16 orders and the footer, not page 3's none
        }
    }

    @Test
    public void orderInfoCancelsAnUnpaidOrder() throws Exception {
        server.signIn("13900010004", "secret4");
        int orderId = unpaidOrder("13900010004", 1);
        OrderInfoActivity info = (OrderInfoActivity) app.open(new Intent(server.context(), OrderInfoActivity.class)
                .putExtra("orderId", orderId));
        app.settle();
        app.screenshot(info);
        // The new order shows as awaiting payment, with the receiver name unpaidOrder gave its
        // address.
        assertEquals("待付款", text(info, R.id.tvOrderState));
        assertEquals("收货人：张三", text(info, R.id.tvRealName));
        info.findViewById(R.id.tvCancel).performClick();
        // Cancelling asks for confirmation; OK cancels the order and closes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        app.settle();
        assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
        assertTrue(info.isFinishing());
        // The server now keeps the order at orderState 5.
        assertTrue(call("GET", "/api/order/getdetail?orderId=" + orderId, null).contains("\"orderState\":5"));
    }

    @Test
    public void refundIsAppliedListedAndTheGoodsSentBack() throws Exception {
        server.signIn("13800138000", "seed02");
        OrderInfoActivity info = (OrderInfoActivity) app.open(new Intent(server.context(), OrderInfoActivity.class)
                .putExtra("orderId", 502));
        app.settle();
        RecyclerView items = info.findViewById(R.id.recyclerview);
        // The apply-refund button sits on the row at adapter position 1.
        items.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnApplyRefund).performClick();
        ApplyRefundActivity apply = app.runUntil(ApplyRefundActivity.class, 3000);
        EditText amount = apply.findViewById(R.id.etRefund);
        // The field starts at the item's refundable maximum. Typed 12.345 is cut to two decimals,
        // 12.34, not rounded.
        assertEquals("25.00", amount.getText().toString());
        amount.setText("12.345");
        assertEquals("12.34", amount.getText().toString());
        ((EditText) apply.findViewById(R.id.etContent)).setText("尺寸不对");
        apply.findViewById(R.id.btnSubmit).performClick();
        app.settle();
        assertEquals("售后申请已提交", ShadowToast.getTextOfLatestToast());
        assertTrue(apply.isFinishing());

        // the first load fails; a tap on the error page asks for the first page again
        List<String> asked = refuseOnce("GET /api/order/getbuyrefundlist", "1", req -> {
            // This refusal throws ApiServer.Fail with status 500 instead of returning a reply.
            throw new ApiServer.Fail(500, ApiServer.fail("服务器繁忙"));
        });
        RefundOrderActivity refunds = (RefundOrderActivity) app.open(new Intent(server.context(), RefundOrderActivity.class));
        app.settle();
        ((android.view.ViewGroup) ((android.view.ViewGroup) refunds.findViewById(R.id.flContent)).getChildAt(0)).getChildAt(1).performClick();
        app.settle();
        // The request has no orderState, so the keys are plain pages: the refused first page and
        // its retry, both "1".
        assertEquals(Arrays.asList("1", "1"), asked);
        app.screenshot(refunds);
        RecyclerView list = refunds.findViewById(R.id.recyclerview);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        RefundInfoActivity refund = app.runUntil(RefundInfoActivity.class, 3000);
        // The refund keeps the cut amount 12.34 and waits for the goods to come back.
        assertEquals("￥12.34", text(refund, R.id.tvRefundAmount));
        assertEquals("待退货", text(refund, R.id.tvRefundState));
        refund.findViewById(R.id.btnReturnProduct).performClick();
        SendRefundActivity send = app.runUntil(SendRefundActivity.class, 3000);
        ((EditText) send.findViewById(R.id.etExpressname)).setText("顺丰");
        ((EditText) send.findViewById(R.id.etExpresssn)).setText("SF1001");
        send.findViewById(R.id.btnSubmit).performClick();
        app.settle();
        assertEquals("物流信息已提交", ShadowToast.getTextOfLatestToast());
        // The server's refund list now holds the express number that was sent.
        assertTrue(call("GET", "/api/order/getbuyrefundlist", null).contains("\"expresssn\":\"SF1001\""));
    }

    @Test
    public void submitWantsAnAddressAndTakesThePickedOne() throws Exception {
        server.signIn("13900010005", "secret5");
        java.util.ArrayList<com.ralmerex.chotel.model.Goods> products = new java.util.ArrayList<>();
        com.ralmerex.chotel.model.Goods towel = new com.ralmerex.chotel.model.Goods();
        towel.setGoodsId(1);
        towel.setNums(2);
        products.add(towel);
        OrderSubmitActivity submit = (OrderSubmitActivity) app.open(new Intent(server.context(), OrderSubmitActivity.class)
                .putExtra("totalamount", 79.8).putExtra("orderMode", 0).putParcelableArrayListExtra("products", products));
        app.settle();
        // Without an address the new-address prompt shows, and submitting only toasts.
        assertEquals(View.VISIBLE, submit.findViewById(R.id.tvNewAdd).getVisibility());
        submit.findViewById(R.id.btnSubOrder).performClick();
        assertEquals("请先添加收货地址", ShadowToast.getTextOfLatestToast());

        call("POST", "/api/member/addshippingaddress", "{\"shipName\":\"钱七\",\"mobile\":\"13900010005\","
                + "\"regionId\":10101,\"address\":\"文三路5号\",\"isDefault\":0}");
        submit.findViewById(R.id.rlAddress).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(submit).getNextStartedActivityForResult();
        android.app.Activity select = app.open(pick.intent);
        app.settle();
        ((RecyclerView) select.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The select screen's result is handed back with receiveResult, since the started screen's
        // result reaches the submit screen only through this call.
        shadowOf(submit).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("钱七", text(submit, R.id.tvRealName));
        submit.findViewById(R.id.btnSubOrder).performClick();
        app.runUntil(OrderPayActivity.class, 5000);
        // The saved order carries the picked receiver's name.
        assertTrue(call("GET", "/api/order/getbuylist", null).contains("\"shipName\":\"钱七\""));
    }

    @Test
    public void refundAmountKeepsTwoDecimalsUnderTheMaximumAndWantsAReason() throws Exception {
        ApplyRefundActivity apply = (ApplyRefundActivity) app.open(new Intent(server.context(), ApplyRefundActivity.class)
                .putExtra("orderId", 1).putExtra("oitemId", 2).putExtra("refundAmount", 25.0));
        EditText amount = apply.findViewById(R.id.etRefund);
        // A value over the maximum resets the field to 25.00, and a toast names the limit.
        amount.setText("30");
        assertEquals("25.00", amount.getText().toString());
        assertEquals("最多只能退款￥25.0", ShadowToast.getTextOfLatestToast());
        amount.setText(".");
        // A lone "." becomes "0.".
        assertEquals("0.", amount.getText().toString());
        amount.setText("3.999");
        // Three decimals are cut to two, not rounded.
        assertEquals("3.99", amount.getText().toString());
        apply.findViewById(R.id.btnSubmit).performClick();
        // With no reason typed, submit only toasts and the screen stays open.
        assertEquals("请输入退款说明", ShadowToast.getTextOfLatestToast());
        assertFalse(apply.isFinishing());
    }

    @Test
    public void weixinResultsOpenTheOrdersOnlyWhenPaid() throws Exception {
        // payType "order" selects the goods-order handling of the Weixin result.
        UserPrefs.putString("payType", "order");
        com.ralmerex.chotel.wxapi.WXPayEntryActivity entry = (com.ralmerex.chotel.wxapi.WXPayEntryActivity) app.open(
                new Intent(server.context(), com.ralmerex.chotel.wxapi.WXPayEntryActivity.class));
        com.tencent.mm.opensdk.modelpay.PayResp resp = new com.tencent.mm.opensdk.modelpay.PayResp();
        // errCode -2 is a cancel: a toast and no screen started.
        resp.errCode = -2;
        entry.onResp(resp);
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(entry).getNextStartedActivity());
        // payType is written again, so the success branch does not depend on what the first result
        // left in it.
        UserPrefs.putString("payType", "order");
        // errCode 0 is success: a toast, the goods orders opened and the entry screen finished.
        resp.errCode = 0;
        entry.onResp(resp);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(GoodsOrderActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void paySuccessGoesBackHome() throws Exception {
        // Only a client token is set up, with no member signed in.
        server.clientToken();
        com.ralmerex.chotel.MainActivity main = (com.ralmerex.chotel.MainActivity) app.open(
                new Intent(server.context(), com.ralmerex.chotel.MainActivity.class));
        PaySuccessActivity done = (PaySuccessActivity) app.open(new Intent(server.context(), PaySuccessActivity.class));
        app.screenshot(done);
        // tvHome closes the success screen, while the MainActivity opened before it stays.
        done.findViewById(R.id.tvHome).performClick();
        app.settle();
        assertTrue(done.isFinishing());
        assertFalse(main.isFinishing());
    }
}
