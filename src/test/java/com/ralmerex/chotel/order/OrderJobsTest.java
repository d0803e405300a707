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
import com.ralmerex.chotel.product.GoodsInfoActivity;
import com.ralmerex.chotel.product.GoodsOrderActivity;
import com.ralmerex.chotel.product.OrderSubmitActivity;
import com.ralmerex.chotel.util.UserPrefs;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.AuthApi;
import apiserver.Store;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The goods order jobs, each as a user runs it through the app's screens and the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderJobsTest {
    @Rule
    public ServerRule server = new ServerRule();
    private final AppDriver app = new AppDriver(new File("target/screens/orders"));

    @After
    public void unpaid() {
        PayTask.setPaid(false);
    }

    /** Sends a request to the stand-in as the signed-in member, for the data other areas' screens make. */
    static String call(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("chotel.server") + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + UserPrefs.getAccessToken());
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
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
        call("POST", "/api/member/addshippingaddress", "{\"shipName\":\"李四\",\"mobile\":\"13900010001\","
                + "\"regionId\":10101,\"address\":\"文三路1号\",\"isDefault\":1}");
        GoodsInfoActivity goods = (GoodsInfoActivity) app.open(new Intent(server.context(), GoodsInfoActivity.class)
                .putExtra("goodsId", 1));
        app.settle();
        goods.findViewById(R.id.btnShop).performClick();
        OrderSubmitActivity submit = app.runUntil(OrderSubmitActivity.class, 5000);
        assertEquals("李四", text(submit, R.id.tvRealName));
        assertEquals("￥39.90", text(submit, R.id.tvTotalPrice));
        ((EditText) submit.findViewById(R.id.etIntro)).setText("下午送");
        submit.findViewById(R.id.btnSubOrder).performClick();
        OrderPayActivity pay = app.runUntil(OrderPayActivity.class, 5000);
        assertEquals("￥39.90", text(pay, R.id.tvPrice));
        assertTrue(submit.isFinishing());
        String orders = call("GET", "/api/order/getbuylist?orderState=0", null);
        assertTrue(orders, orders.contains("\"orderRemark\":\"下午送\"") && orders.contains("\"totalAmount\":39.9"));
    }

    /** Taps keys of the pay-password keyboard in the dialog that shows. */
    static void keys(android.app.Dialog dialog, int... ids) {
        for (int id : ids) dialog.findViewById(id).performClick();
    }

    @Test
    public void alipayAnswersUnpaidUntilPaidAndWeixinIsNotInstalled() throws Exception {
        server.signIn("13900010002", "secret2");
        call("POST", "/api/member/addshippingaddress", "{\"shipName\":\"王五\",\"mobile\":\"13900010002\","
                + "\"regionId\":10101,\"address\":\"文三路2号\",\"isDefault\":1}");
        String saved = call("POST", "/api/order/save", "{\"orderMode\":0,\"shipaddressId\":"
                + call("GET", "/api/member/getshippingaddresslist", null).replaceAll(".*\"shipaddressId\":(\\d+).*", "$1")
                + ",\"itemList\":[{\"goodsId\":2,\"nums\":2}]}");
        int orderId = Integer.parseInt(saved.replaceAll(".*\"orderId\":(\\d+).*", "$1"));
        OrderPayActivity pay = (OrderPayActivity) app.open(new Intent(server.context(), OrderPayActivity.class)
                .putExtra("orderId", orderId).putExtra("orderAmount", 138.0));
        assertEquals(View.GONE, pay.findViewById(R.id.rlYuePay).getVisibility());
        pay.findViewById(R.id.rlWxPay).performClick();
        app.settle();
        assertFalse(pay.isFinishing());
        pay.findViewById(R.id.rlAlipay).performClick();
        app.settle();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        PayTask.setPaid(true);
        pay.findViewById(R.id.rlAlipay).performClick();
        GoodsOrderActivity orders = app.runUntil(GoodsOrderActivity.class, 5000);
        assertTrue(pay.isFinishing());
        assertEquals(0, ((ViewPager) orders.findViewById(R.id.vpPurchar)).getCurrentItem());
    }

    @Test
    public void balancePaysABookingWithTheSixDigitPayPassword() throws Exception {
        Store.Member member = server.signIn("13900010003", "secret3");
        member.payPassword = AuthApi.md5("123456");
        String in = java.time.LocalDate.now().plusDays(1).toString(), out = java.time.LocalDate.now().plusDays(2).toString();
        String booked = call("POST", "/api/hotel/save", "{\"hotelId\":1,\"roomId\":101,\"roomnum\":1,\"inDate\":\"" + in
                + "\",\"outDate\":\"" + out + "\",\"bookingmanlist\":[{\"linkname\":\"赵六\",\"linkmobile\":\"13900010003\"}]}");
        int bookingId = Integer.parseInt(booked.replaceAll(".*\"bookingId\":(\\d+).*", "$1"));
        double amount = Double.parseDouble(booked.replaceAll(".*\"totalAmount\":([\\d.]+).*", "$1"));
        OrderPayActivity pay = (OrderPayActivity) app.open(new Intent(server.context(), OrderPayActivity.class)
                .putExtra("bookingId", bookingId).putExtra("totalamount", amount));
        pay.findViewById(R.id.rlYuePay).performClick();
        android.app.Dialog keyboard = ShadowDialog.getLatestDialog();
        keys(keyboard, R.id.pay_keyboard_one, R.id.pay_keyboard_two, R.id.pay_keyboard_three, R.id.pay_keyboard_four,
                R.id.pay_keyboard_five, R.id.pay_sure);
        assertEquals("支付密码必须是6位", ShadowToast.getTextOfLatestToast());
        keys(keyboard, R.id.pay_keyboard_sex);
        app.settle();
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        member.money = amount + 10;
        pay.findViewById(R.id.rlYuePay).performClick();
        keys(ShadowDialog.getLatestDialog(), R.id.pay_keyboard_one, R.id.pay_keyboard_one, R.id.pay_keyboard_one,
                R.id.pay_keyboard_one, R.id.pay_keyboard_one, R.id.pay_keyboard_one);
        app.settle();
        assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast());
        pay.findViewById(R.id.rlYuePay).performClick();
        keys(ShadowDialog.getLatestDialog(), R.id.pay_keyboard_one, R.id.pay_keyboard_two, R.id.pay_keyboard_three,
                R.id.pay_keyboard_four, R.id.pay_keyboard_nine, R.id.pay_keyboard_del, R.id.pay_keyboard_five,
                R.id.pay_keyboard_sex);
        app.runUntil(com.ralmerex.chotel.hotel.HotelOrderActivity.class, 5000);
        assertEquals(10, member.money, 0.001);
        assertTrue(call("GET", "/api/hotel/getbooking?bookingId=" + bookingId, null).contains("余额支付"));
    }
}
