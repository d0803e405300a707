/*
 * Robolectric tests that drive the hotel screens against the ServerRule's API server and check the
 * rules behind booking. They cover the calendar's date range, totals as nightly prices times rooms
 * less one coupon, a room count chosen when no price came back, prices arriving late, list rows
 * reused, order tabs retried after a refused first load, and what each booking state lets the user
 * do. Each test signs in its own member, opens screens through the AppDriver, and calls settle so
 * queued replies reach the views before the assertions read them. Calendar days, rows, dialogs and
 * reservation intents come from HotelJobsTest's static helpers.
 */
package com.ralmerex.chotel.hotel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.ralmerex.chotel.AppDriver;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.ServerRule;
import com.ralmerex.chotel.base.LoadPageFragment;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.model.Coupon;
import com.ralmerex.chotel.order.OrderPayActivity;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.UserPrefs;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import apiserver.AuthApi;
import apiserver.Store;

import static com.ralmerex.chotel.hotel.HotelJobsTest.call;
import static com.ralmerex.chotel.hotel.HotelJobsTest.day;
import static com.ralmerex.chotel.hotel.HotelJobsTest.reserve;
import static com.ralmerex.chotel.hotel.HotelJobsTest.find;
import static com.ralmerex.chotel.hotel.HotelJobsTest.latestDialog;
import static com.ralmerex.chotel.hotel.HotelJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the hotel jobs rest on: the calendar's range, totals over nights and rooms, coupons, booking states. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class HotelRulesTest {
    /**
     * JUnit applies this rule around every test, so each test starts against its own ServerRule
     * and has to sign in again.
     */
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Built with null, where MemberJobsTest passes a folder. This class never calls screenshot.
     */
    private final AppDriver app = new AppDriver(null);

    /**
     * Throws ClassCastException if the id is not a TextView on that screen.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Month and day without zero padding, so 5 March gives "3月5日", the form the screens show.
     * There is no year; callers prepend it where the order intent carries one.
     */
    private static String md(LocalDate d) {
        return d.getMonthValue() + "月" + d.getDayOfMonth() + "日";
    }

    @Test
    public void calendarPicksARangeAcrossMonthsAndStartsAgainOnAThirdTap() throws Exception {
        server.signIn("13911110011", "secret");
        Activity rooms = app.open(new Intent(server.context(), HotelRoomActivity.class).putExtra("hotelId", 1));
        app.settle();
        // Kept so the test can show that the first two taps leave the screen's dates unchanged
        // until a range is complete.
        String firstNight = text(rooms, R.id.tvStarTime);
        rooms.findViewById(R.id.rlSeleDate).performClick();
        Dialog calendar = latestDialog();
        LocalDate today = LocalDate.now();
        // day(calendar, m, d) is day d of the m-th month shown, counting from 0. Days before today
        // in the current month must be disabled. The check is skipped on the 1st, which has no
        // earlier day.
        if (today.getDayOfMonth() > 1) assertFalse(day(calendar, 0, today.getDayOfMonth() - 1).isEnabled());
        // plusMonths clamps the day before withDayOfMonth(1) moves to the first, so 31 January
        // gives 1 February and 1 March.
        LocalDate next = today.plusMonths(1).withDayOfMonth(1), after = today.plusMonths(2).withDayOfMonth(1);
        // The 10th opens a range. A later, earlier tap replaces the check-in rather than closing
        // the range, so nothing is written to the screen yet.
        day(calendar, 1, 10).performClick();
        day(calendar, 1, 5).performClick();          // an earlier day moves the check-in
        assertEquals(firstNight, text(rooms, R.id.tvStarTime));
        day(calendar, 2, 5).performClick();          // check-out in the month after
        LocalDate in = next.withDayOfMonth(5), out = after.withDayOfMonth(5);
        assertEquals(md(in), text(rooms, R.id.tvStarTime));
        assertEquals(md(out), text(rooms, R.id.tvEndTime));
        // Nights are the days between check-in and check-out. For example, 5 March to 5 April
        // gives 31, and the label reads "共31晚".
        assertEquals("共" + ChronoUnit.DAYS.between(in, out) + "晚", text(rooms, R.id.tvSumday));
        // The dialog closes only after queued work runs, so settle is needed before isShowing is
        // checked.
        app.settle();
        assertFalse(calendar.isShowing());

        // The test goes on using the same calendar instance, so the room screen must show that
        // dialog again rather than a new one.
        rooms.findViewById(R.id.rlSeleDate).performClick();
        day(calendar, 1, 7).performClick();           // a third tap starts a new range
        day(calendar, 1, 7).performClick();           // the same day is no check-out
        // Until the new range closes, the screen still shows the old check-in.
        assertEquals(md(in), text(rooms, R.id.tvStarTime));
        // The 7th to the 8th is one night.
        day(calendar, 1, 8).performClick();
        assertEquals("共1晚", text(rooms, R.id.tvSumday));
        app.settle();
        // The order intent carries the last chosen range with the year prepended, e.g. "2025年3月7日"
        // for next month's 7th.
        row(rooms.findViewById(R.id.recyclerview), 1).findViewById(R.id.btnReservation).performClick();
        Intent order = shadowOf(rooms).getNextStartedActivity();
        assertEquals(next.getYear() + "年" + md(next.withDayOfMonth(7)), order.getStringExtra("startTime"));
        assertEquals(next.getYear() + "年" + md(next.withDayOfMonth(8)), order.getStringExtra("endTime"));
    }

    /**
     * Reads the plain number tvPrice shows. It fails with NumberFormatException if the field holds
     * anything else.
     */
    private double total(Activity submit) {
        return Double.parseDouble(text(submit, R.id.tvPrice));
    }

    /**
     * Robolectric does not deliver activity results by itself. This helper opens the coupon list
     * from the intent the submit screen started for result, taps the row whose name matches, and
     * hands that list's result code and intent back to the submit screen. It returns the list so
     * callers can look at its selection marks.
     */
    private Activity pickCoupon(Activity submit, String name) throws Exception {
        submit.findViewById(R.id.rlCoupon).performClick();
        Intent pick = shadowOf(submit).getNextStartedActivityForResult().intent;
        Activity coupons = app.open(pick);
        app.settle();
        HotelJobsTest.rowOf(find(coupons.findViewById(R.id.recyclerview), name)).performClick();
        shadowOf(submit).receiveResult(pick, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
        return coupons;
    }

    private void chooseRooms(Activity submit, int count) {
        submit.findViewById(R.id.rlRooms).performClick();
        // Row count - 1 of the room count dialog, so a count of 2 taps the second row.
        row(latestDialog().findViewById(R.id.recyclerview), count - 1).performClick();
    }

    /** A booking of the first room for the three nights from next Friday: 924 a room. */
    private Intent weekend() throws Exception {
        // plusDays(1) before nextOrSame makes the Friday strictly after today, so a test run on a
        // Friday books the following week's. Check-out takes its own year in case the three nights
        // cross a year's end.
        LocalDate friday = LocalDate.now().plusDays(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));
        return reserve(app, server)
                .putExtra("startTime", friday.getYear() + "年" + md(friday))
                .putExtra("endTime", friday.plusDays(3).getYear() + "年" + md(friday.plusDays(3)));
    }

    @Test
    public void totalsAddEachNightTimesRoomsAndOneCouponAtATime() throws Exception {
        server.signIn("13911110012", "secret");
        Activity submit = app.open(weekend());
        app.settle();
        // 328 + 328 + 268 = 924 for one room.
        assertEquals(328 + 328 + 268, total(submit), 0.001);       // Friday, Saturday, Sunday nights
        submit.findViewById(R.id.tvPriceDetail).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("￥924.00", ((TextView) popup.findViewById(R.id.tvTotalAmount)).getText().toString());
        RecyclerView nights = popup.findViewById(R.id.recyclerview);
        // The price detail popup lists one row per night.
        assertEquals(3, nights.getAdapter().getItemCount());
        chooseRooms(submit, 2);
        // Two rooms double each night: 924 × 2 = 1848.
        assertEquals(1848, total(submit), 0.001);

        pickCoupon(submit, "豪华房型券");
        // This coupon takes 100 off: 1848 − 100 = 1748. The detail popup, still open, gains a
        // fourth row.
        assertEquals(1748, total(submit), 0.001);
        assertEquals(4, nights.getAdapter().getItemCount());
        pickCoupon(submit, "周末酒店券");                           // another coupon replaces it
        // Only one coupon counts at a time. The new one takes 50 off the room total, 1848 − 50 =
        // 1798, not off 1748.
        assertEquals(1798, total(submit), 0.001);
        Activity again = pickCoupon(submit, "周末酒店券");          // the chosen one, tapped again, is taken off
        // The list opened showing the chosen coupon as selected. Tapping it returns a result that
        // removes it, so the total goes back to 1848 and the no-coupon label shows again.
        assertEquals(View.VISIBLE, HotelJobsTest.rowOf(find(again.findViewById(R.id.recyclerview), "周末酒店券")).findViewById(R.id.ivSelected).getVisibility());
        assertEquals(1848, total(submit), 0.001);
        assertEquals(View.VISIBLE, submit.findViewById(R.id.tvUnCoupon).getVisibility());

        pickCoupon(submit, "豪华房型券");
        // Changing the room count removes any coupon already chosen, so one room totals 924 with
        // no discount.
        chooseRooms(submit, 1);                                    // a new room count drops the coupon
        assertEquals(924, total(submit), 0.001);
        assertEquals(View.VISIBLE, submit.findViewById(R.id.tvUnCoupon).getVisibility());
        submit.findViewById(R.id.rlCoupon).performClick();
        Activity usable = app.open(shadowOf(submit).getNextStartedActivityForResult().intent);
        app.settle();
        assertNull(find(usable.findViewById(R.id.recyclerview), "豪华房型券"));  // 924 is under its 1000
    }

    @Test
    public void roomCountIsChosenWhenTheRoomsPricesFailed() throws Exception {
        server.signIn("13911110014", "secret");
        Intent order = reserve(app, server);
        // With check-out equal to check-in there are zero nights, so the price request yields
        // nothing to total.
        Activity submit = app.open(order.putExtra("endTime", order.getStringExtra("startTime")));  // no night: no price
        app.settle();
        chooseRooms(submit, 2);
        // llRooms holds one child per room, so choosing 2 gives two children and the label "2间"
        // even with no prices.
        assertEquals(2, ((android.view.ViewGroup) submit.findViewById(R.id.llRooms)).getChildCount());
        assertEquals("2间", text(submit, R.id.tvRooms));
        submit.findViewById(R.id.rlCoupon).performClick();                // a coupon with no total to take it off
        Intent pick = shadowOf(submit).getNextStartedActivityForResult().intent;
        // The coupon is built directly and returned with result code 1, as the coupon list would
        // return it. With no total to reduce it is not applied and the no-coupon label stays.
        Coupon coupon = JsonParser.fromJson("{\"recordId\":7,\"price\":50}", Coupon.class);
        shadowOf(submit).receiveResult(pick, 1, new Intent().putExtra("coupon", coupon));
        assertEquals(View.VISIBLE, submit.findViewById(R.id.tvUnCoupon).getVisibility());
    }

    @Test
    public void pricesArrivingLateTotalTheRoomsChosenAndFillTheOpenedDetail() throws Exception {
        server.signIn("13921210021", "secret");
        Intent order = weekend();
        RequestQueue queue = MyApplication.getApp().getRequestQueue();
        // Stopping the Volley queue holds the price request, so the detail popup and the room
        // count are set before any price exists.
        queue.stop();                                                    // the room's prices are on their way
        Activity submit = app.open(order);
        submit.findViewById(R.id.tvPriceDetail).performClick();
        chooseRooms(submit, 2);
        queue.start();
        app.settle();
        // Once the queue runs, the late prices are totalled over the two rooms already chosen: 924
        // × 2 = 1848.
        assertEquals(1848, total(submit), 0.001);
        submit.findViewById(R.id.tvPriceDetail).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("￥1848.00", ((TextView) popup.findViewById(R.id.tvTotalAmount)).getText().toString());
    }

    @Test
    public void aRowReusedForARoomWithoutPicturesDropsTheOldPicture() throws Exception {
        server.signIn("13921210022", "secret");
        Activity rooms = app.open(new Intent(server.context(), HotelRoomActivity.class).putExtra("hotelId", 2));
        app.settle();
        RecyclerView list = rooms.findViewById(R.id.recyclerview);
        // Position 1 is a room with a picture. waitFor holds the test until the image loader has
        // set it on the ImageView.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        ImageView picture = row.itemView.findViewById(R.id.ivPic);
        ServerRule.waitFor(() -> picture.getDrawable() != null);
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(row, 2);  // as the list reuses it on a scroll
        assertNull(picture.getDrawable());
    }

    @Test
    public void orderTabsRetriedAfterAFailedFirstLoadAskForTheFirstPage() throws Exception {
        server.signIn("13921210023", "secret");
        // The list is filled by the queue's finished-request callbacks and read by waitFor's
        // polling, so a list safe for both is used.
        List<String> pages = new CopyOnWriteArrayList<>();
        RequestQueue.RequestFinishedListener<Object> asked = r -> {
            // Records the pageIndex of every booking-list request that finished, including the
            // refused one.
            if (r.getUrl().contains("getbookinglist")) pages.add(Uri.parse(r.getUrl()).getQueryParameter("pageIndex"));
        };
        MyApplication.getApp().getRequestQueue().addRequestFinishedListener(asked);
        for (int tab = 0; tab < 5; tab++) {                               // the tab opened loads, the ones beside it wait
            UserPrefs.setAccessToken("expired");                          // the first load is refused, the token renewed
            // Chooses which tab the order screen opens on, 0 to 4.
            UserPrefs.putInt("order_type", tab);
            int before = pages.size();
            FragmentActivity orders = (FragmentActivity) app.open(new Intent(server.context(), HotelOrderActivity.class));
            // The first finished request is the load refused with the expired token. The wait also
            // requires a renewed token, so the retry will not be refused again.
            ServerRule.waitFor(() -> pages.size() == before + 1 && !"expired".equals(UserPrefs.getAccessToken()));
            for (Fragment f : orders.getSupportFragmentManager().getFragments()) {
                // Only the visible tab's fragment has loaded and shown its error page. Tapping it
                // triggers the retry.
                if (f.getUserVisibleHint()) ((LoadPageFragment) f).loadPage.performClick();  // a tap on the error page
            }
            ServerRule.waitFor(() -> pages.size() == before + 2);
        }
        // Five tabs, two requests each, gives 10. Every one must ask for page 1, so a failed first
        // load must not have advanced the page.
        assertEquals(Collections.nCopies(10, "1"), pages);
    }

    @Test
    public void bookingStatesGateWhatTheUserCanDo() throws Exception {
        Store.Member member = server.signIn("13911110013", "secret");
        // The pay password is the MD5 of six ones, the digits the keyboard taps below, and the
        // balance of 100 cannot cover the booking.
        member.payPassword = AuthApi.md5("111111");
        member.money = 100;
        Activity submit = app.open(reserve(app, server));
        app.settle();
        ((EditText) submit.findViewById(R.id.etMobile)).setText("1391111001");
        submit.findViewById(R.id.tvSumbitOrder).performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        ((EditText) submit.findViewById(R.id.etMobile)).setText("13911110013");
        submit.findViewById(R.id.tvSumbitOrder).performClick();
        // A valid mobile passes the first check, and the next toast asks for the guest name.
        // waitFor is used because the toast may come after a reply.
        ServerRule.waitFor(() -> "请填写入住人姓名".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(submit.isFinishing());
        ((EditText) submit.findViewById(R.id.etLinkName)).setText("钱七");
        submit.findViewById(R.id.tvSumbitOrder).performClick();
        // A complete form finishes the submit screen and starts payment with the new booking's id,
        // 0 if absent.
        ServerRule.waitFor(submit::isFinishing);
        Intent payIntent = shadowOf(submit).getNextStartedActivity();
        int bookingId = payIntent.getIntExtra("bookingId", 0);

        Activity pay = app.open(payIntent);
        pay.findViewById(R.id.rlYuePay).performClick();
        Dialog keyboard = latestDialog();
        // Six taps of the "one" key enter the pay password. The server then refuses for lack of
        // balance, and the pay screen stays open.
        for (int i = 0; i < 6; i++) keyboard.findViewById(R.id.pay_keyboard_one).performClick();
        ServerRule.waitFor(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pay.isFinishing());
        assertTrue(pay instanceof OrderPayActivity);

        Activity detail = app.open(new Intent(server.context(), BookingDetailActivity.class).putExtra("bookingId", bookingId));
        app.settle();
        assertEquals("待付款", text(detail, R.id.tvOrderState));
        // An unpaid booking shows the bottom action bar and hides the refund price.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rlBottom).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.tvReturnPrice).getVisibility());
        detail.findViewById(R.id.btnCancelOrder).performClick();
        // The cancel confirmation's OK sends the cancel, and the detail screen finishes when it
        // succeeds.
        latestDialog().findViewById(R.id.btnOk).performClick();
        ServerRule.waitFor(detail::isFinishing);

        // A new detail screen is opened, so the state is read from the server, not from the
        // finished screen.
        Activity cancelled = app.open(new Intent(server.context(), BookingDetailActivity.class).putExtra("bookingId", bookingId));
        app.settle();
        assertEquals("已取消", text(cancelled, R.id.tvOrderState));
        assertEquals(View.GONE, cancelled.findViewById(R.id.rlBottom).getVisibility());
        assertEquals(View.GONE, cancelled.findViewById(R.id.tvWriteComment).getVisibility());
        // A refund request sent straight to the API is refused for a cancelled booking.
        assertEquals("该订单不能退款", new JSONObject(call(server, "POST", "/api/hotel/refundpay?bookingId=" + bookingId, "")).getString("message"));
        // Neither the failed payment nor the cancellation changed the balance of 100.
        assertEquals(100, member.money, 0.001);
    }
}
