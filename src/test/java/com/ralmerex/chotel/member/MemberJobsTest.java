/*
 * Robolectric tests that run the member's jobs through the app's screens against the ServerRule's
 * API server: addresses, profile fields, login and pay passwords, gift cards, coupons, recharge,
 * the invite code, the about screen, favourites, the My tab and sign-out. Each test signs in a
 * member or takes a client token, then mixes screen taps with direct posts that set up server
 * state, and reads both the screens and the server's Store.Member to check the result. Where
 * Robolectric does not route activity results or new intents, the tests deliver them by hand
 * through onActivityResult or an ActivityController. Shared static helpers find started screens,
 * lay out lists to reach their rows, and read SMS codes from the server's store. Views are
 * rendered with native graphics, and screens are captured through the AppDriver.
 */
package com.ralmerex.chotel.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmerex.chotel.AppDriver;
import com.ralmerex.chotel.LoginActivity;
import com.ralmerex.chotel.MainActivity;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.ServerRule;
import com.ralmerex.chotel.fragment.MyFragment;
import com.ralmerex.chotel.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import apiserver.Store;
import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The member jobs, each run as a user runs it: through the app's screens and the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberJobsTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Every app.screenshot call in this class goes through this driver, which is given the folder
     * under target.
     */
    final AppDriver app = new AppDriver(new File("target/screens/member"));

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps a view of the screen and lets the reply arrive. */
    static void tap(AppDriver app, Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        app.settle();
    }

    /**
     * Only sets the text and waits for nothing, so a following tap or settle is what sends any
     * request.
     */
    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Opens the next screen of this app that was started (system screens such as permission requests are passed by). */
    static Activity next(AppDriver app) throws Exception {
        // Intents without a component are implicit system requests, such as permission dialogs,
        // and are passed by. An activity of this app must have been started, because the loop has
        // no stop for an empty queue.
        Intent i;
        do {
            i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (i.getComponent() == null);
        Activity a = app.open(i);
        app.settle();
        return a;
    }

    /** Row pos of the first list on a screen or dialog. */
    static View row(View root, int pos) {
        // A RecyclerView only creates holders for positions that are laid out. Measuring it 320
        // wide and up to 2000 tall, then laying it out, makes those holders exist. A position
        // beyond that height, or past the end of the list, has no holder, and itemView then fails.
        android.support.v7.widget.RecyclerView rv = find(root);
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 320, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /**
     * Depth first, returns the first RecyclerView that is shown, so the lists of hidden tabs are
     * passed by. Returns null when none is shown.
     */
    static android.support.v7.widget.RecyclerView find(View v) {
        if (v instanceof android.support.v7.widget.RecyclerView && v.isShown()) return (android.support.v7.widget.RecyclerView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.support.v7.widget.RecyclerView r = find(((android.view.ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    static View row(Activity a, int pos) {
        // The decor view covers the whole window, so any shown list on the screen is found.
        return row(a.getWindow().getDecorView(), pos);
    }

    String code(String mobile, int type) {
        // The server keys sent codes as "mobile#type". These tests use type 2 for password changes
        // and type 3 for gift cards. The result is null if no code was sent.
        return server.store().smsCodes.get(mobile + "#" + type);
    }

    @Test
    public void addressIsAddedThroughTheRegionPickersMadeDefaultEditedAndDeleted() throws Exception {
        server.signIn("13900000103", "secret1");
        Activity admin = app.open(new Intent(server.context(), AddressAdminActivity.class));
        app.settle();
        app.screenshot(admin);
        // btnSave on the address list opens an empty address form for result.
        admin.findViewById(R.id.btnSave).performClick();
        ShadowActivity.IntentForResult add = shadowOf(admin).getNextStartedActivityForResult();
        // Built through an ActivityController rather than app.open, so the same form can later
        // receive the region picker's intent through newIntent.
        ActivityController<AddressEditActivity> edit = Robolectric.buildActivity(AddressEditActivity.class, add.intent).setup();
        edit.get().findViewById(R.id.rlAddress).performClick();
        // Province, city and area pickers are each opened as the previous one starts them.
        // Choosing the area finishes all three and starts the form again with the region.
        Activity region = next(app);
        row(region, 0).findViewById(R.id.rlRegion).performClick();
        Activity city = next(app);
        row(city, 0).findViewById(R.id.rlRegion).performClick();
        Activity area = next(app);
        app.screenshot(area);
        row(area, 1).findViewById(R.id.rlRegion).performClick();
        assertTrue(region.isFinishing() && city.isFinishing() && area.isFinishing());
        Intent back = shadowOf(area).getNextStartedActivity();
        assertEquals(AddressEditActivity.class.getName(), back.getComponent().getClassName());
        // newIntent hands the region to the form already filled in, instead of creating a second
        // one.
        edit.newIntent(back);
        AddressEditActivity form = edit.get();
        assertEquals("浙江省杭州市上城区", text(form, R.id.tvAddress));
        type(form, R.id.etRealName, "王五");
        type(form, R.id.etMobile, "13811112222");
        type(form, R.id.etAddr, "解放路1号");
        type(form, R.id.etZip, "310000");
        app.screenshot(form);
        tap(app, form, R.id.btnSave);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        ((AddressAdminActivity) admin).onActivityResult(add.requestCode, shadowOf(form).getResultCode(), null);
        app.settle();
        app.screenshot(admin);
        View first = row(admin, 0);
        assertEquals("浙江省杭州市上城区解放路1号", ((TextView) first.findViewById(R.id.tvAddress)).getText().toString());
        // Tapping the checkbox makes the address the default, and after settle its label reads as
        // the default address.
        first.findViewById(R.id.cbDefault).performClick();
        app.settle();
        assertEquals("默认地址", ((TextView) row(admin, 0).findViewById(R.id.cbDefault)).getText().toString());

        row(admin, 0).findViewById(R.id.btnEdit).performClick();
        ShadowActivity.IntentForResult change = shadowOf(admin).getNextStartedActivityForResult();
        AddressEditActivity editForm = (AddressEditActivity) app.open(change.intent);
        assertEquals("王五", text(editForm, R.id.etRealName));
        type(editForm, R.id.etAddr, "解放路2号");
        tap(app, editForm, R.id.btnSave);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Only the street was edited, so the zip code saved when the address was added must still
        // be on the server.
        assertTrue(com.ralmerex.chotel.hotel.HotelJobsTest.call(server, "GET", "/api/member/getshippingaddresslist", null).contains("\"zipcode\":\"310000\""));
        ((AddressAdminActivity) admin).onActivityResult(change.requestCode, shadowOf(editForm).getResultCode(), null);
        app.settle();
        assertEquals("浙江省杭州市上城区解放路2号", ((TextView) row(admin, 0).findViewById(R.id.tvAddress)).getText().toString());

        row(admin, 0).findViewById(R.id.btnDel).performClick();
        // Deleting asks for confirmation. After the last address goes, the empty view shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        app.settle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, admin.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void orderScreenPicksAnAddress() throws Exception {
        Store.Member m = server.signIn("13900000104", "secret1");
        addAddress(server, m, "赵六", 1);
        Activity select = app.open(new Intent(server.context(), AddressSelectActivity.class).putExtra("flag", -5));
        app.settle();
        app.screenshot(select);
        // Tapping a row finishes the picker with the chosen Address as the "address" extra of its
        // result.
        row(select, 0).performClick();
        assertTrue(select.isFinishing());
        com.ralmerex.chotel.model.Address a = shadowOf(select).getResultIntent().getParcelableExtra("address");
        assertEquals("赵六", a.getShipName());
    }

    /** Posts to the API stand-in as the member, as another screen of the app would. */
    static void post(ServerRule server, Store.Member m, String path, String json) throws Exception {
        // Issues a fresh token for the member straight from the store and sends the body as JSON.
        // Only a 200 status is checked; the reply body is not read.
        String token = server.store().issueTokens(m.mobile)[0];
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.server().url(path)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }

    static void addAddress(ServerRule server, Store.Member m, String name, int isDefault) throws Exception {
        // The body uses unquoted keys and single-quoted strings, and the name is pasted in as it
        // is, so a name must not contain a single quote.
        post(server, m, "/api/member/addshippingaddress", "{regionId:10101,shipName:'" + name
                + "',address:'文三路9号',zipcode:'',mobile:'13811113333',isDefault:" + isDefault + "}");
    }

    @Test
    public void profileNameAndSexAreChanged() throws Exception {
        Store.Member m = server.signIn("13900000105", "secret1");
        Activity info = app.open(new Intent(server.context(), UserInfoActivity.class));
        app.settle();
        app.screenshot(info);
        assertEquals("13900000105", text(info, R.id.tvMobile));
        info.findViewById(R.id.rlRealName).performClick();
        Activity name = next(app);
        type(name, R.id.etNikeName, "阿花");
        tap(app, name, R.id.btnNextStep);
        // The nickname is checked both in the server's record and on the info screen, which must
        // update once the name screen is done.
        assertEquals("阿花", m.nickName);
        assertEquals("阿花", text(info, R.id.tvRealName));
        info.findViewById(R.id.rlSex).performClick();
        // The third row of the sex dialog is the value checked below.
        row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 2).performClick();
        app.settle();
        assertEquals("女", m.sex);
        info.findViewById(R.id.rlBirthday).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (1990, 2, 7) is 7 March. It is saved without zero
        // padding as "1990-3-7".
        picker.updateDate(1990, 2, 7);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals("1990-3-7", m.birthday);

        File photo = photo();
        info.findViewById(R.id.rlAvatar).performClick();
        // The second row of the avatar dialog starts a gallery pick. Its result, the photo's file
        // Uri, is delivered by hand.
        row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        ((UserInfoActivity) info).onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        app.settle();
        assertTrue(m.avatar.contains("/api/member/avatar"));
        // A stay booked 3 to 4 days ahead under the current mobile, so the booking list can be
        // checked after the mobile is changed.
        String in = java.time.LocalDate.now().plusDays(3).toString(), out = java.time.LocalDate.now().plusDays(4).toString();
        post(server, m, "/api/hotel/save", "{hotelId:1,roomId:101,roomnum:1,inDate:'" + in + "',outDate:'" + out
                + "',bookingmanlist:[{linkname:'阿花',linkmobile:'13900000105'}]}");
        info.findViewById(R.id.rlMobile).performClick();
        Activity mobile = next(app);
        type(mobile, R.id.etMobile, "13900000195");
        tap(app, mobile, R.id.btnNextStep);
        assertEquals("13900000195", m.mobile);
        assertEquals("13900000195", text(info, R.id.tvMobile));
        Activity bookings = app.open(new Intent(server.context(), com.ralmerex.chotel.hotel.HotelOrderActivity.class));
        app.settle();
        // After the mobile change the member's booking still lists first, so bookings follow the
        // member and not the old number.
        assertEquals("福州三坊七巷客栈", ((TextView) row(bookings, 0).findViewById(R.id.tvHotelTitle)).getText().toString());
    }

    /** A photo on the mounted external storage, as the gallery hands one out. */
    static File photo() throws Exception {
        // Mounting external storage gives a directory to write into. The 400 × 300 bitmap is
        // filled with one colour and written as a PNG at full quality.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File photo = new File(android.os.Environment.getExternalStorageDirectory(), "photo.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    @Test
    public void loginPasswordIsChangedWithAnSmsCode() throws Exception {
        Store.Member m = server.signIn("13900000106", "secret1");
        // The test stores the member's mobile in prefs before opening the screen.
        UserPrefs.setMobile(m.mobile);
        Activity pwd = app.open(new Intent(server.context(), ModifypwdActivity.class));
        tap(app, pwd, R.id.tvSmsverify);
        // Once a code is sent, the button counts down to a resend.
        assertTrue(text(pwd, R.id.tvSmsverify).endsWith("秒后重发"));
        type(pwd, R.id.etNewPassword, "newpass1");
        type(pwd, R.id.etSmsverify, code(m.mobile, 2));
        app.screenshot(pwd);
        tap(app, pwd, R.id.btnOk);
        assertTrue(pwd.isFinishing());
        // The stored hash is lowercased before comparison, so its letter case does not matter.
        assertEquals(apiserver.AuthApi.md5("newpass1"), m.password.toLowerCase());
    }

    @Test
    public void payPasswordIsResetWithAnSmsCode() throws Exception {
        Store.Member m = server.signIn("13900000107", "secret1");
        UserPrefs.setMobile(m.mobile);
        Activity pwd = app.open(new Intent(server.context(), PaymentPwdActivity.class));
        tap(app, pwd, R.id.tvSmsverify);
        type(pwd, R.id.etNewPassword, "246810");
        type(pwd, R.id.etRePassword, "246810");
        // The pay password reset uses the same code type as the login password change.
        type(pwd, R.id.etSmsverify, code(m.mobile, 2));
        tap(app, pwd, R.id.btnOk);
        assertTrue(pwd.isFinishing());
        assertEquals(apiserver.AuthApi.md5("246810"), m.payPassword.toLowerCase());
    }

    @Test
    public void giftCardIsBoundAndAsksForAPayPassword() throws Exception {
        Store.Member m = server.signIn("13900000108", "secret1");
        UserPrefs.setMobile(m.mobile);
        addAddress(server, m, "赵六", 1);
        java.util.ArrayList<com.ralmerex.chotel.model.Goods> products = new java.util.ArrayList<>();
        products.add(new com.ralmerex.chotel.model.Goods());
        // Opening an order with one empty Goods makes the app load the member's default address
        // into prefs, which the assertion below reads back.
        app.open(new Intent(server.context(), com.ralmerex.chotel.product.OrderSubmitActivity.class)
                .putExtra("totalamount", 39.9).putParcelableArrayListExtra("products", products));
        app.settle();
        assertEquals("13811113333", UserPrefs.getShipAddress().getMobile());
        Activity card = app.open(new Intent(server.context(), GiftCardActivity.class));
        // The card screen shows the member's mobile masked in its middle digits.
        assertEquals("139****0108", text(card, R.id.tvMobile));
        tap(app, card, R.id.tvSmsverify);
        type(card, R.id.etCardNo, "8800000001");
        type(card, R.id.etCardPwd, "123456");
        type(card, R.id.etSmsverify, code(m.mobile, 3));
        app.screenshot(card);
        tap(app, card, R.id.btnNextStep);
        // Binding the card adds 100 to the balance.
        assertEquals(100, m.money, 0.001);
        Dialog d = ShadowDialog.getLatestDialog();
        // This member has no pay password, so binding ends with a prompt. Its OK finishes the card
        // screen and opens the pay password screen.
        assertEquals("您已绑定成功，请先设置支付密码", ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
        d.findViewById(R.id.btnOk).performClick();
        assertTrue(card.isFinishing());
        assertTrue(next(app) instanceof PaymentPwdActivity);
    }

    @Test
    public void couponsShowByState() throws Exception {
        server.signIn("13900000109", "secret1");
        Activity coupons = app.open(new Intent(server.context(), CouponActivity.class));
        app.settle();
        app.screenshot(coupons);
        assertEquals("新客立减券", ((TextView) row(coupons, 0).findViewById(R.id.tvCouponName)).getText().toString());
        android.support.v4.view.ViewPager pager = coupons.findViewById(R.id.vpPurchar);
        // Gets the second tab's load page view before that tab is opened. Its first child is
        // visible while the tab has not loaded.
        View used = ((com.ralmerex.chotel.base.LoadPageFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1)).loadPage.getChildAt(0);
        assertEquals(View.VISIBLE, used.getVisibility()); // the next tab loads only when it is opened
        android.support.design.widget.TabLayout tabs = coupons.findViewById(R.id.tl);
        tabs.getTabAt(1).select();
        app.settle();
        assertEquals(1, ((android.support.v4.view.ViewPager) coupons.findViewById(R.id.vpPurchar)).getCurrentItem());
        assertEquals(View.INVISIBLE, used.getVisibility());
    }

    @Test
    public void rechargeShowsRulesAndBooksARecharge() throws Exception {
        Store.Member m = server.signIn("13900000110", "secret1");
        Activity recharge = app.open(new Intent(server.context(), MyRechargeActivity.class));
        app.settle();
        app.screenshot(recharge);
        // Tapping a rule row fills the amount field from that rule.
        row(recharge, 0).performClick();
        String amount = text(recharge, R.id.etPrice);
        assertFalse(amount.isEmpty());
        tap(app, recharge, R.id.btnPay);
        // Payment fails here, with a toast, and the recharge screen stays open.
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(recharge.isFinishing());
        recharge.findViewById(R.id.btnSave).performClick();
        // btnSave opens the recharge records. The first one is still awaiting payment.
        Activity detail = next(app);
        app.screenshot(detail);
        assertTrue(((TextView) row(detail, 0).findViewById(R.id.tvState)).getText().toString().contains("待支付"));
    }

    @Test
    public void promotionShowsTheInviteQrCode() throws Exception {
        server.signIn("13900000111", "secret1");
        Activity promo = app.open(new Intent(server.context(), PromotionActivity.class));
        app.settle();
        app.screenshot(promo);
        assertTrue(((android.widget.ImageView) promo.findViewById(R.id.ivQRcode)).getDrawable() != null);
        promo.findViewById(R.id.ivQRcode).performLongClick();
        // Without storage permission, a long press first asks for WRITE_EXTERNAL_STORAGE.
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(promo).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        promo.findViewById(R.id.ivQRcode).performLongClick();
        assertEquals("二维码保存失败！", ShadowToast.getTextOfLatestToast()); // no folder to save in here
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        server.clientToken();
        Activity about = app.open(new Intent(server.context(), AboutActivity.class));
        app.settle();
        app.screenshot(about);
        assertFalse(text(about, R.id.tvVersion).isEmpty());
        // The share button must be laid out to the right of the back button.
        assertTrue(about.findViewById(R.id.ibShare).getLeft() > about.findViewById(R.id.ibBack).getRight());
        // Checking for updates reports that the version is already the latest.
        tap(app, about, R.id.rlUpdate);
        assertEquals("当前版本已经是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void collectionListsAndDeletesFavourites() throws Exception {
        Store.Member m = server.signIn("13900000112", "secret1");
        // Two favourites are added before the screen opens. Row 0 holds goods 1, as the tap at the
        // end shows.
        post(server, m, "/api/order/addfavorites", "{goodsId:1}");
        post(server, m, "/api/order/addfavorites", "{goodsId:2}");
        Activity fav = app.open(new Intent(server.context(), CollectionActivity.class));
        app.settle();
        app.screenshot(fav);
        assertTrue(row(fav, 1).findViewById(R.id.tvGoodsName) != null);
        row(fav, 1).findViewById(R.id.btnDel).performClick();
        app.settle();
        // After the delete, position 1 holds a row without a goods name, so only one favourite is
        // left.
        assertTrue(row(fav, 1).findViewById(R.id.tvGoodsName) == null);
        row(fav, 0).performClick();
        Intent goods = shadowOf(fav).getNextStartedActivity();
        assertEquals(1, goods.getIntExtra("goodsId", 0));
    }

    @Test
    public void myTabShowsTheMemberAndReloadsOnMemberChange() throws Exception {
        Store.Member m = server.signIn("13900000101", "secret1");
        m.nickName = "小明";
        m.money = 12.5;
        MainActivity main = (MainActivity) app.open(new Intent(server.context(), MainActivity.class));
        // Tapping btnStore switches to the My tab, which shows the member's name and balance.
        tap(app, main, R.id.btnStore);
        app.screenshot(main);
        assertEquals("小明", text(main, R.id.tvNickName));
        // The balance is shown with two decimals, so 12.5 reads "12.50".
        assertEquals("余额：12.50元", text(main, R.id.tvMoney));
        assertEquals("13900000101", UserPrefs.getMobile());
        m.money = 30;
        // The member broadcast makes the tab reload the member from the server, so a balance of 30
        // changed on the server shows as "30.00".
        server.context().sendBroadcast(new Intent("chotel.ACTION_MEMBER"));
        app.settle();
        assertEquals("余额：30.00元", text(main, R.id.tvMoney));
        main.getSupportFragmentManager().findFragmentByTag(MyFragment.class.getName()).getView().findViewById(R.id.tvAddress).performClick();
        assertTrue(next(app) instanceof AddressAdminActivity);
    }

    @Test
    public void myTabAsksASignedOutUserToSignIn() throws Exception {
        server.clientToken();
        MainActivity main = (MainActivity) app.open(new Intent(server.context(), MainActivity.class));
        tap(app, main, R.id.btnStore);
        assertEquals("登录/注册", text(main, R.id.tvNickName));
        main.findViewById(R.id.tvCoupon).performClick();
        // A signed-out user's tap on coupons starts the login screen for result instead of the
        // coupon list.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void signOutClearsTheSession() throws Exception {
        Store.Member member = server.signIn("13900000102", "secret1");
        UserPrefs.setUserName("13900000102");
        app.open(new Intent(server.context(), MainActivity.class));
        app.settle();
        // Opening the main screen sets the push alias to the member's id.
        assertEquals(String.valueOf(member.id), JPushInterface.alias());
        Activity set = app.open(new Intent(server.context(), SetActivity.class));
        app.screenshot(set);
        set.findViewById(R.id.btnExit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        // Confirming sign-out clears the login and the app goes on to the login screen within five
        // seconds.
        assertFalse(UserPrefs.isLoggedIn());
        assertTrue(app.runUntil(LoginActivity.class, 5000) instanceof LoginActivity);
        // The server no longer holds a member for the access token still in prefs.
        assertEquals("", server.store().tokens.get(UserPrefs.getAccessToken()));
        // The saved user name is kept for the next sign-in, and the exit button is hidden.
        assertEquals("13900000102", UserPrefs.getUserName());
        assertEquals(View.GONE, set.findViewById(R.id.btnExit).getVisibility());
        assertEquals("000", JPushInterface.alias());
    }
}
