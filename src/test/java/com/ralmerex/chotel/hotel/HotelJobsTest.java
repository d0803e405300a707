package com.ralmerex.chotel.hotel;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmerex.chotel.AppDriver;
import com.ralmerex.chotel.MainActivity;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.ServerRule;
import com.ralmerex.chotel.fragment.HotelFragment;
import com.ralmerex.chotel.order.OrderPayActivity;
import com.ralmerex.chotel.util.UserPrefs;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Scanner;
import java.util.Calendar;

import apiserver.AuthApi;
import apiserver.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hotel jobs as a user runs them, through the app's screens and the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
public class HotelJobsTest {
    @Rule
    public ServerRule server = new ServerRule();
    private final AppDriver app = new AppDriver(new File("target/screens/hotel"));

    /**
     * Searches depth first from root for the first TextView whose text equals text exactly, and
     * returns null when none matches. Only attached children are searched, so RecyclerView rows
     * that are not bound are never found.
     */
    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /**
     * The row must already be bound: findViewHolderForAdapterPosition returns null otherwise, and
     * taking itemView then throws.
     */
    static View row(View list, int position) {
        return ((RecyclerView) list).findViewHolderForAdapterPosition(position).itemView;
    }

    static Dialog latestDialog() {
        // Idles the main looper first, so a dialog shown from a queued post is already there.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Climbs the parents to the direct child of a RecyclerView, which is the row holding v; v must
     * sit inside a RecyclerView.
     */
    static View rowOf(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /**
     * Pops the next started intent, failing with the source screen in the message when there is
     * none, then opens, settles and screenshots the new screen.
     */
    private Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from, intent);
        Activity opened = app.open(intent);
        app.settle();
        app.screenshot(opened);
        return opened;
    }

    @Test
    public void hotelTabListsTheLocatedCitysHotelsAndOpensOne() throws Exception {
        // The location value is read as latitude, longitude and city name; the hotel tab then
        // shows that city.
        System.setProperty("chotel.location", "26.07,119.30,福州");
        server.clientToken();
        MainActivity main = (MainActivity) app.open(new Intent(server.context(), MainActivity.class));
        // The main screen asks for coarse location. The test grants it and delivers the result by
        // hand, using the request's own code and permissions.
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, ask.requestedPermissions[0]);
        shadowOf(main).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        app.settle();
        app.screenshot(main);
        View tab = main.getSupportFragmentManager().findFragmentByTag(HotelFragment.class.getName()).getView();
        assertEquals("福州", ((TextView) tab.findViewById(R.id.tvAddress)).getText().toString());
        View list = tab.findViewById(R.id.recyclerview);
        assertNotNull(find(list, "福州三坊七巷客栈"));
        tab.findViewById(R.id.tvAddress).performClick();
        ((View) find(latestDialog().getWindow().getDecorView(), "深圳")).performClick();
        app.settle();
        assertEquals("该地区无相关酒店！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, find(list, "福州三坊七巷客栈"));
        tab.findViewById(R.id.tvAddress).performClick();
        ((View) find(latestDialog().getWindow().getDecorView(), "福州")).performClick();
        app.settle();
        // After switching back, the first row opens the room screen with a positive hotelId.
        row(list, 0).performClick();
        Intent room = shadowOf(main).getNextStartedActivity();
        assertEquals(HotelRoomActivity.class.getName(), room.getComponent().getClassName());
        assertTrue(room.getIntExtra("hotelId", 0) > 0);
    }

    @Test
    public void searchShowsTheMatchingHotels() throws Exception {
        server.clientToken();
        Activity search = app.open(new Intent(server.context(), HotelSearchActivity.class));
        ((EditText) search.findViewById(R.id.etSearch)).setText("江滨");
        search.findViewById(R.id.btnSearch).performClick();
        // Search sets result code 1 with the term in "strSearch", and also starts the list screen
        // that next() opens.
        assertEquals(1, shadowOf(search).getResultCode());
        assertEquals("江滨", shadowOf(search).getResultIntent().getStringExtra("strSearch"));
        Activity list = next(search);
        assertTrue(list instanceof HotelListActivity);
        View rows = list.findViewById(R.id.recyclerview);
        assertNotNull(find(rows, "福州江滨商务酒店"));
        assertEquals(null, find(rows, "福州三坊七巷客栈"));
    }

    /** The cell of a day in the calendar dialog: month 0 is this month. */
    static View day(Dialog dialog, int month, int day) {
        // Scrolls to the month, then measures and lays out the list by hand at 480 by 2000 px so
        // that month's holder exists. The cell is the parent of the TextView showing the day
        // number, and month 1 is next month.
        RecyclerView months = (RecyclerView) dialog.findViewById(R.id.plan_time_calender);
        months.scrollToPosition(month);
        months.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        months.layout(0, 0, 480, 2000);
        View grid = months.findViewHolderForAdapterPosition(month).itemView.findViewById(R.id.plan_time_recycler_content);
        return (View) find(grid, String.valueOf(day)).getParent();
    }

    /** Opens the first hotel's rooms and reserves its first room: the booking screen's intent. */
    static Intent reserve(AppDriver app, ServerRule server) throws Exception {
        Activity rooms = app.open(new Intent(server.context(), HotelRoomActivity.class).putExtra("hotelId", 1));
        app.settle();
        // Row 1 holds the first room, so position 0 is not a room row.
        row(rooms.findViewById(R.id.recyclerview), 1).findViewById(R.id.btnReservation).performClick();
        return shadowOf(rooms).getNextStartedActivity();
    }

    @Test
    public void roomScreenTakesTheDatesOfTheCalendarIntoTheBooking() throws Exception {
        server.signIn("13911110001", "secret1");
        Activity rooms = app.open(new Intent(server.context(), HotelRoomActivity.class).putExtra("hotelId", 1));
        app.settle();
        app.screenshot(rooms);
        assertEquals("福州三坊七巷客栈", ((TextView) rooms.findViewById(R.id.tvRoomName)).getText().toString());
        rooms.findViewById(R.id.rlSeleDate).performClick();
        Dialog calendar = latestDialog();
        // Check-in is tomorrow and check-out two days after that, giving two nights. Each date is
        // looked up in month 0 or 1; for example, on the 31st tomorrow is the 1st, found in month
        // 1.
        Calendar in = Calendar.getInstance();
        in.add(Calendar.DAY_OF_MONTH, 1);
        Calendar out = (Calendar) in.clone();
        out.add(Calendar.DAY_OF_MONTH, 2);
        int thisMonth = Calendar.getInstance().get(Calendar.MONTH);
        day(calendar, in.get(Calendar.MONTH) == thisMonth ? 0 : 1, in.get(Calendar.DAY_OF_MONTH)).performClick();
        day(calendar, out.get(Calendar.MONTH) == thisMonth ? 0 : 1, out.get(Calendar.DAY_OF_MONTH)).performClick();
        app.settle();
        assertFalse(calendar.isShowing());
        assertEquals("共2晚", ((TextView) rooms.findViewById(R.id.tvSumday)).getText().toString());
        // Calendar months start at 0, so March 5 is shown as 3月5日.
        String inText = (in.get(Calendar.MONTH) + 1) + "月" + in.get(Calendar.DAY_OF_MONTH) + "日";
        assertEquals(inText, ((TextView) rooms.findViewById(R.id.tvStarTime)).getText().toString());

        rooms.findViewById(R.id.rlHotelIntroduce).performClick();
        Activity introduce = next(rooms);
        assertNotNull(find(introduce.findViewById(android.R.id.content), "距地铁1号线南门兜站步行8分钟"));

        // Row 1 opens the room detail dialog. Reserving from it starts the booking screen with the
        // year-prefixed start date and a time text ending in the night count.
        row(rooms.findViewById(R.id.recyclerview), 1).performClick();
        Dialog detail = latestDialog();
        detail.findViewById(R.id.btnReserve).performClick();
        Intent order = shadowOf(rooms).getNextStartedActivity();
        assertEquals(SubmitHotelOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(in.get(Calendar.YEAR) + "年" + inText, order.getStringExtra("startTime"));
        assertTrue(order.getStringExtra("strTime").endsWith("共2晚"));
    }

    @Test
    public void bookingWithACouponIsPaidFromTheBalance() throws Exception {
        Store.Member member = server.signIn("13911110002", "secret2");
        // The pay password is stored as the MD5 of 123456, the digits typed on the keypad further
        // down.
        member.payPassword = AuthApi.md5("123456");
        member.money = 5000;
        Activity submit = app.open(reserve(app, server));
        app.settle();
        app.screenshot(submit);
        // The price shown for a single room, the base for every total checked below.
        double one = Double.parseDouble(((TextView) submit.findViewById(R.id.tvPrice)).getText().toString());
        assertTrue(one > 0);

        submit.findViewById(R.id.rlRooms).performClick();
        Dialog count = latestDialog();
        // Picking row 1 in the count dialog means two rooms: two guest rows appear and the price
        // doubles, for example 300 becomes 600.
        row(count.findViewById(R.id.recyclerview), 1).performClick();
        assertEquals(2, ((ViewGroup) submit.findViewById(R.id.llRooms)).getChildCount());
        assertEquals(2 * one, Double.parseDouble(((TextView) submit.findViewById(R.id.tvPrice)).getText().toString()), 0.001);
        ViewGroup guests = submit.findViewById(R.id.llRooms);
        ((EditText) guests.getChildAt(0).findViewById(R.id.etLinkName)).setText("李四");
        ((EditText) guests.getChildAt(1).findViewById(R.id.etLinkName)).setText("王五");
        ((EditText) submit.findViewById(R.id.etMobile)).setText("13911110002");

        submit.findViewById(R.id.rlCoupon).performClick();
        // The coupon start is peeked rather than popped, so next() can still open it, while pick
        // keeps the intent for returning the result.
        Intent pick = shadowOf(submit).peekNextStartedActivityForResult().intent;
        Activity coupons = next(submit);
        View list = coupons.findViewById(R.id.recyclerview);
        View first = row(list, 0);
        // The discount is read by stripping everything but digits and dots from the coupon's price
        // text.
        double off = Double.parseDouble(((TextView) first.findViewById(R.id.tvPrice)).getText().toString().replaceAll("[^0-9.]", ""));
        first.performClick();
        assertTrue(coupons.isFinishing());
        // The coupon screen's result is handed back to submit by hand. The total becomes two rooms
        // less the discount, for example 600 − 50 = 550.
        shadowOf(submit).receiveResult(pick, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
        assertEquals(2 * one - off, Double.parseDouble(((TextView) submit.findViewById(R.id.tvPrice)).getText().toString()), 0.001);

        submit.findViewById(R.id.tvSumbitOrder).performClick();
        // The booking screen finishes once the order is placed, and then starts the payment
        // screen.
        ServerRule.waitFor(() -> submit.isFinishing());
        Activity pay = next(submit);
        assertTrue(pay instanceof OrderPayActivity);
        // Balance pay opens the keypad, and the six key ids pressed in order enter 123456, the
        // member's pay password.
        pay.findViewById(R.id.rlYuePay).performClick();
        Dialog keyboard = latestDialog();
        for (int id : new int[]{R.id.pay_keyboard_one, R.id.pay_keyboard_two, R.id.pay_keyboard_three,
                R.id.pay_keyboard_four, R.id.pay_keyboard_five, R.id.pay_keyboard_sex}) {
            keyboard.findViewById(id).performClick();
        }
        ServerRule.waitFor(() -> pay.isFinishing());
        assertEquals("订单付款成功", ShadowToast.getTextOfLatestToast());
        // Paying from the balance takes exactly the discounted total off the member's 5000.
        assertEquals(5000 - (2 * one - off), member.money, 0.001);
        Activity orders = next(pay);
        assertTrue(orders instanceof HotelOrderActivity);
        assertNotNull(find(orders.findViewById(R.id.vpPurchar), "已接单"));
    }

    @Test
    public void orderListLeadsToTheBookingWhichIsCancelled() throws Exception {
        server.signIn("13800000000", "secret0");
        // order_type picks which tab the order list opens on, here the one holding the unpaid
        // booking.
        UserPrefs.putInt("order_type", 1);
        Activity orders = app.open(new Intent(server.context(), HotelOrderActivity.class));
        app.settle();
        app.screenshot(orders);
        View page = orders.findViewById(R.id.vpPurchar);
        View waiting = find(page, "待付款");
        assertNotNull(waiting);
        rowOf(waiting).performClick();
        Activity detail = next(orders);
        assertTrue(detail instanceof BookingDetailActivity);
        // An unpaid booking shows the bottom bar that holds the cancel button.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rlBottom).getVisibility());
        detail.findViewById(R.id.btnCancelOrder).performClick();
        latestDialog().findViewById(R.id.btnOk).performClick();
        ServerRule.waitFor(() -> detail.isFinishing());
        assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
    }

    /** A call to the API stand-in with the app's token, as a second device of the member would make it. */
    public static String call(ServerRule server, String method, String path, String body) throws Exception {
        // Sends the request with the app's current access token as a bearer header, and writes any
        // body as UTF-8 JSON. The \A delimiter makes next() return the whole reply, and an error
        // status throws from getInputStream.
        HttpURLConnection c = (HttpURLConnection) new URL(server.server().url(path)).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + UserPrefs.getAccessToken());
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void paidBookingIsRefundedFromItsDetail() throws Exception {
        Store.Member member = server.signIn("13911110003", "secret3");
        member.payPassword = AuthApi.md5("654321");
        member.money = 3000;
        String in = LocalDate.now().plusDays(5).toString(), out = LocalDate.now().plusDays(6).toString();
        String saved = call(server, "POST", "/api/hotel/save", "{\"hotelId\":1,\"roomId\":101,\"roomnum\":1,\"inDate\":\"" + in
                + " 00:00:00\",\"outDate\":\"" + out + " 00:00:00\",\"bookingmanlist\":[{\"linkname\":\"赵六\",\"linkmobile\":\"13911110003\"}]}");
        int bookingId = new JSONObject(saved).getJSONObject("data").getInt("bookingId");
        call(server, "GET", "/api/hotel/pay?payModeCode=balance&payPassword=" + AuthApi.md5("654321") + "&bookingId=" + bookingId, null);
        double paid = member.money;
        Activity detail = app.open(new Intent(server.context(), BookingDetailActivity.class).putExtra("bookingId", bookingId));
        app.settle();
        app.screenshot(detail);
        // A paid booking shows the pending state with no bottom bar, and the refund is started
        // from tvReturnPrice instead.
        assertEquals("待处理", ((TextView) detail.findViewById(R.id.tvOrderState)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.rlBottom).getVisibility());
        assertEquals("赵六", ((TextView) detail.findViewById(R.id.tvLinkName)).getText().toString());
        detail.findViewById(R.id.tvReturnPrice).performClick();
        latestDialog().findViewById(R.id.btnOk).performClick();
        ServerRule.waitFor(() -> detail.isFinishing());
        assertEquals("退款申请已提交", ShadowToast.getTextOfLatestToast());
        // The refund is credited straight back, so the balance rises above what was left after
        // paying.
        assertTrue(member.money > paid);
    }

    /** The device's pictures, as the media store lists them. */
    public static class Media extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{path, "stay.jpg", 1L, 1L});
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void finishedStayIsReviewedWithAPhotoFromTheGallery() throws Exception {
        server.signIn("13800000000", "secret0");
        // Writes a 300 by 200 JPEG into the cache directory as the device's only picture.
        File photo = new File(server.context().getCacheDir(), "stay.jpg");
        try (FileOutputStream o = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, o);
        }
        Media.path = photo.getPath();
        // Registers the provider under the authority "media" so the gallery's query reaches it.
        Robolectric.setupContentProvider(Media.class, "media");
        UserPrefs.putInt("order_type", 4);
        Activity orders = app.open(new Intent(server.context(), HotelOrderActivity.class));
        app.settle();
        rowOf(find(orders.findViewById(R.id.vpPurchar), "已成交")).performClick();
        Activity detail = next(orders);
        detail.findViewById(R.id.tvWriteComment).performClick();
        Activity write = next(detail);
        AdapterView<?> grid = write.findViewById(R.id.gridGallery);
        // Clicking the first grid cell starts the picture picker for a result.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(write).getNextStartedActivityForResult();
        // The picker's intent is pointed at CustomGalleryActivity so the test can open it itself.
        Activity gallery = app.open(new Intent(pick.intent).setClass(server.context(), CustomGalleryActivity.class));
        app.settle();
        assertEquals(0, ((AdapterView<?>) gallery.findViewById(R.id.gridGallery)).getChildCount());  // not before it may read them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Storage permission is granted and delivered by hand under request code 1, after which
        // the gallery loads the pictures.
        gallery.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ServerRule.waitFor(() -> gallery.findViewById(R.id.gridGallery).getVisibility() == View.VISIBLE);
        app.settle();
        AdapterView<?> pictures = gallery.findViewById(R.id.gridGallery);
        // Cells are 110dp high; at density 2.0 that is 220 px, and both the gallery cells and the
        // review grid must match it.
        int cell = Math.round(110 * gallery.getResources().getDisplayMetrics().density);
        assertEquals(cell, pictures.getChildAt(0).getHeight());
        assertEquals(cell, pictures.getChildAt(1).getHeight());
        pictures.performItemClick(pictures.getChildAt(1), 1, 1);
        gallery.findViewById(R.id.btnGalleryOk).performClick();
        // The picked photo comes back as a single path in "all_path".
        assertArrayEquals(new String[]{photo.getPath()}, shadowOf(gallery).getResultIntent().getStringArrayExtra("all_path"));
        shadowOf(write).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        app.settle();
        // After the result is delivered, the review grid holds two cells, each the same height as
        // the gallery's cells.
        assertEquals(2, grid.getCount());
        assertEquals(cell, grid.getChildAt(1).getHeight());
        ((EditText) write.findViewById(R.id.etReviewcontent)).setText("临街有点吵，早餐不错");
        write.findViewById(R.id.btnSave).performClick();
        ServerRule.waitFor(() -> write.isFinishing());
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
        // The hotel's comment page must now show both the review text and an image.
        String page = call(server, "GET", "/hotel/comments?hotelId=1", null);
        assertTrue(page.contains("临街有点吵，早餐不错") && page.contains("<img"));
    }
}
