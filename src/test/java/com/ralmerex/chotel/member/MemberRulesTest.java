/*
 * Drives the member screens under Robolectric against a local test API server and checks the
 * validation messages, server rules and failure paths that the member flows depend on. Each test
 * first signs in through ServerRule, or takes only a client token. It then opens activities with
 * AppDriver and types and taps with helpers shared from MemberJobsTest. Each step ends with
 * app.settle(), so replies and toasts arrive before the assertions. Results are read from the
 * latest toast, from the Store.Member the server keeps and from UserPrefs. Several tests swap
 * routes with server.answer, so the same screens meet HTML bodies, 503 replies or refusals.
 */
package com.ralmerex.chotel.member;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ralmerex.chotel.AppDriver;
import com.ralmerex.chotel.LoginActivity;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.ServerRule;
import com.ralmerex.chotel.model.Address;
import com.ralmerex.chotel.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import apiserver.Store;

import static com.ralmerex.chotel.member.MemberJobsTest.addAddress;
import static com.ralmerex.chotel.member.MemberJobsTest.row;
import static com.ralmerex.chotel.member.MemberJobsTest.text;
import static com.ralmerex.chotel.member.MemberJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules and error paths that the member jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MemberRulesTest {
    @Rule
    public ServerRule server = new ServerRule();
    final AppDriver app = new AppDriver(null);

    /**
     * Clicks a button and returns the newest toast's text. ShadowToast.reset first drops toasts
     * from earlier steps, so a click that shows nothing cannot pass on an old message. settle lets
     * a toast raised after a server reply arrive before it is read.
     */
    String toastAfter(Activity a, int button) throws Exception {
        ShadowToast.reset();
        a.findViewById(button).performClick();
        app.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void addressFormChecksItsFieldsAndTheRegion() throws Exception {
        server.signIn("13900000201", "secret1");
        Activity form = app.open(new Intent(server.context(), AddressEditActivity.class));
        // Saving the empty form stops at the first unmet rule, so each later step fills one field
        // and expects the message for the next rule: receiver, then mobile, detail address and
        // region.
        assertEquals("收货人不能为空", toastAfter(form, R.id.btnSave));
        type(form, R.id.etRealName, "王五");
        // Ten digits fail the mobile check; the eleven-digit number typed next passes it.
        type(form, R.id.etMobile, "1381111222");
        assertEquals("请输入正确的手机号码", toastAfter(form, R.id.btnSave));
        type(form, R.id.etMobile, "13811112222");
        assertEquals("详细地址不能为空", toastAfter(form, R.id.btnSave));
        type(form, R.id.etAddr, "解放路1号");
        assertEquals("请选择所在地区", toastAfter(form, R.id.btnSave));
        // Every check failed in the form itself, so the screen never closes.
        assertFalse(form.isFinishing());
    }

    @Test
    public void oneDefaultAddressAndDeletingTheStoredOneClearsIt() throws Exception {
        Store.Member m = server.signIn("13900000202", "secret1");
        // Both addresses are added with the same last argument 1, yet the list shows only the
        // second as default. Row 0 reads as the set-as-default action and row 1 as the default
        // label.
        addAddress(server, m, "甲", 1);
        addAddress(server, m, "乙", 1);
        Activity admin = app.open(new Intent(server.context(), AddressAdminActivity.class));
        app.settle();
        assertEquals("设为默认", ((android.widget.TextView) row(admin, 0).findViewById(R.id.cbDefault)).getText().toString());
        assertEquals("默认地址", ((android.widget.TextView) row(admin, 1).findViewById(R.id.cbDefault)).getText().toString());

        row(admin, 1).findViewById(R.id.btnEdit).performClick();
        // The edit button starts the form for a result; the test takes that intent instead of
        // running it, to read the address it carries.
        Intent edit = shadowOf(admin).getNextStartedActivityForResult().intent;
        Address stored = edit.getParcelableExtra("address");
        // Storing the same address as the saved ship address sets up the rule under test: deleting
        // the address UserPrefs holds must clear it.
        UserPrefs.saveShipAddress(stored);
        Activity form = app.open(edit);
        form.findViewById(R.id.btnDelete).performClick();
        // Delete asks for confirmation, and only the dialog's OK button sends it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        app.settle();
        assertTrue(form.isFinishing());
        assertNull(UserPrefs.getShipAddress());
        ((AddressAdminActivity) admin).onActivityResult(1, shadowOf(form).getResultCode(), null);
        app.settle();
        // The form's result code is handed back to the list by calling onActivityResult directly.
        // The reload leaves one address, which row 0 now shows as the default.
        assertEquals("默认地址", ((android.widget.TextView) row(admin, 0).findViewById(R.id.cbDefault)).getText().toString());
    }

    @Test
    public void loginPasswordRulesAndAWrongSmsCode() throws Exception {
        Store.Member m = server.signIn("13900000203", "secret1");
        // The screen requests its SMS code for the mobile in UserPrefs, which is also the key
        // under which the server stores the code.
        UserPrefs.setMobile(m.mobile);
        Activity pwd = app.open(new Intent(server.context(), ModifypwdActivity.class));
        type(pwd, R.id.etNewPassword, "12345");
        // Five characters fail the six-character minimum before any SMS code is looked at.
        assertEquals("请输至少6个字符长度的密码！", toastAfter(pwd, R.id.btnOk));
        MemberJobsTest.tap(app, pwd, R.id.tvSmsverify);
        // The tap on tvSmsverify makes the server store a code under the mobile plus "#2"; the
        // test reads it only to type something different.
        String code = server.store().smsCodes.get(m.mobile + "#2");
        type(pwd, R.id.etNewPassword, "newpass1");
        // Whatever code was stored, the typed one differs: a stored "000000" gets "111111" and
        // anything else gets "000000". The server must therefore answer with the wrong-code
        // message.
        type(pwd, R.id.etSmsverify, code.equals("000000") ? "111111" : "000000");
        assertEquals("验证码错误", toastAfter(pwd, R.id.btnOk));
        assertFalse(pwd.isFinishing());
        // The stored password is still the MD5 of the sign-in password, so the rejected change
        // left the member untouched.
        assertEquals(apiserver.AuthApi.md5("secret1"), m.password);
    }

    @Test
    public void payPasswordRules() throws Exception {
        Store.Member m = server.signIn("13900000204", "secret1");
        UserPrefs.setMobile(m.mobile);
        Activity pwd = app.open(new Intent(server.context(), PaymentPwdActivity.class));
        type(pwd, R.id.etNewPassword, "12345");
        // Five digits fail the rule of exactly six digits.
        assertEquals("请输入6位数字作为密码！", toastAfter(pwd, R.id.btnOk));
        type(pwd, R.id.etNewPassword, "123456");
        type(pwd, R.id.etRePassword, "123465");
        // The confirmation differs from the new password only by two swapped digits, and the
        // screen still rejects it.
        assertEquals("两次输入的密码不一样！", toastAfter(pwd, R.id.btnOk));
        type(pwd, R.id.etRePassword, "123456");
        // With both passwords equal, the still-empty SMS field fails the code-format check.
        // Nothing reaches the server, so payPassword stays null.
        assertEquals("输入验证码格式错误", toastAfter(pwd, R.id.btnOk));
        assertNull(m.payPassword);
    }

    @Test
    public void giftCardErrorsAndABindingWithAPayPasswordSet() throws Exception {
        Store.Member m = server.signIn("13900000205", "secret1");
        // The member already has a pay password, which lets binding finish without the screen
        // asking for one to be set; the dialog loop below checks this.
        m.payPassword = apiserver.AuthApi.md5("123456");
        UserPrefs.setMobile(m.mobile);
        Activity card = app.open(new Intent(server.context(), GiftCardActivity.class));
        // Each entry holds a card number, a card password and the expected message: an unknown
        // number first, then a wrong password.
        String[][] tries = {{"8800000009", "123456", "礼品卡卡号不存在"}, {"8800000002", "000000", "礼品卡密码错误"}};
        for (String[] t : tries) {
            // A fresh SMS code is requested for every try, so the card data is the only thing the
            // server can reject.
            MemberJobsTest.tap(app, card, R.id.tvSmsverify);
            type(card, R.id.etCardNo, t[0]);
            type(card, R.id.etCardPwd, t[1]);
            type(card, R.id.etSmsverify, server.store().smsCodes.get(m.mobile + "#3"));
            assertEquals(t[2], toastAfter(card, R.id.btnNextStep));
        }
        // Submitting again with the code already used on the last try is expected to fail as a
        // wrong code.
        assertEquals("验证码错误", toastAfter(card, R.id.btnNextStep));
        // The same card number with the password "654321" and a new code binds the card.
        type(card, R.id.etCardPwd, "654321");
        MemberJobsTest.tap(app, card, R.id.tvSmsverify);
        type(card, R.id.etSmsverify, server.store().smsCodes.get(m.mobile + "#3"));
        assertEquals("绑定成功", toastAfter(card, R.id.btnNextStep));
        // No shown dialog may have a title containing the pay-password text; dialogs without a
        // tvTitle view are passed over.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            android.widget.TextView title = d.findViewById(R.id.tvTitle);
            assertTrue(title == null || !title.getText().toString().contains("支付密码"));
        }
        assertTrue(card.isFinishing());
        // Binding this card leaves the member's balance at 200.
        assertEquals(200, m.money, 0.001);
    }

    @Test
    public void settingsSendASignedOutUserToSignIn() throws Exception {
        // Only a client token is set up, so no member is signed in.
        server.clientToken();
        Activity set = app.open(new Intent(server.context(), SetActivity.class));
        assertEquals(android.view.View.GONE, set.findViewById(R.id.btnExit).getVisibility());
        set.findViewById(R.id.rlPaymentpwd).performClick();
        // For a signed-out user, the pay-password row starts LoginActivity for a result with
        // request code 3 instead of the pay-password screen.
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(set).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(3, login.requestCode);
    }

    @Test
    public void aReplyThatIsNotJsonIsReportedAndNoScreenFails() throws Exception {
        Store.Member m = server.signIn("13900000206", "secret1");
        // One address and one favourite give both lists a row with a delete button.
        addAddress(server, m, "甲", 1);
        MemberJobsTest.post(server, m, "/api/order/addfavorites", "{goodsId:1}");
        Activity admin = app.open(new Intent(server.context(), AddressAdminActivity.class));
        Activity fav = app.open(new Intent(server.context(), CollectionActivity.class));
        app.settle();
        row(admin, 0).findViewById(R.id.btnEdit).performClick();
        Activity form = app.open(shadowOf(admin).getNextStartedActivityForResult().intent);
        // The status is 200 but the body is HTML, so the failure has to come from the body not
        // parsing as JSON.
        ApiServer.Route html = req -> new ApiServer.Reply(200, "text/html", "<html>502 Bad Gateway</html>".getBytes());
        // Only the delete routes are replaced at first; the lists already loaded with real data.
        server.answer("POST", "/api/member/delshippingaddress", html);
        server.answer("POST", "/api/order/delfacorites", html);
        // Every failure below is expected to show this same data_fail string.
        String failed = server.context().getString(R.string.data_fail);
        row(admin, 0).findViewById(R.id.btnDel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        app.settle();
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // The edit form opened earlier deletes through the same replaced route and must report the
        // same failure.
        form.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        app.settle();
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // The reset keeps the favourites check from passing on the toast the form left.
        ShadowToast.reset();
        // Deleting a favourite has no confirmation dialog; the click goes straight to the server.
        row(fav, 0).findViewById(R.id.btnDel).performClick();
        app.settle();
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        // Every list and lookup route these screens load on start now answers with the same HTML.
        for (String path : new String[]{"other/getshareurl", "member/getshippingaddresslist", "member/rechargelist", "order/getfacorites",
                "config/getregionslist", "member/rechargerule", "coupon/getusercoupon"}) {
            server.answer("GET", "/api/" + path, html);
        }
        ShadowToast.reset();
        // Only PromotionActivity is checked for the toast. The screens in the next loop are just
        // opened and settled, so they fail the test only by throwing.
        app.open(new Intent(server.context(), PromotionActivity.class));
        app.settle();
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        for (Class<?> screen : new Class<?>[]{AddressAdminActivity.class, AddressSelectActivity.class, RechargeDetailActivity.class,
                CollectionActivity.class, SelectRegionActivity.class, MyRechargeActivity.class, CouponActivity.class}) {
            app.open(new Intent(server.context(), screen));
            app.settle();
        }
        // app.shown keeps the opened screens in order, so the last one is CouponActivity. Its tabs
        // 1 and 2 load their own pages, each against the HTML reply.
        android.support.design.widget.TabLayout tabs = app.shown.get(app.shown.size() - 1).findViewById(R.id.tl);
        tabs.getTabAt(1).select();
        app.settle();
        tabs.getTabAt(2).select();
        app.settle();
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsAskForTheRightPageAfterAFailedOne() throws Exception {
        server.signIn("13900000207", "secret1");
        // asked records each request as list key plus page, and expected is built per list. Both
        // are sorted because the test does not fix the order of requests across lists.
        java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>(), expected = new java.util.ArrayList<>();
        java.util.Set<String> busy = java.util.concurrent.ConcurrentHashMap.newKeySet();
        for (String path : new String[]{"/api/coupon/getusercoupon", "/api/order/getfacorites", "/api/member/rechargelist"}) {
            // Each list's first request finds the server busy; then page 1 is full and page 2 is refused.
            server.answer("GET", path, req -> {
                // The key appends cstate. The coupon tabs send 0, 1 or 2, while the other lists
                // send none, and concatenation turns that null into "null"; that is why their
                // expected paths end in "null".
                String list = path + req.param("cstate");
                asked.add(list + ":" + req.param("pageIndex"));
                // busy.add returns true only the first time a list key is seen, so that request
                // gets a 503. After that, page "1" gets 15 empty rows and any other page the
                // refusal.
                return busy.add(list) ? new ApiServer.Reply(503, "text/html", "<html>503</html>".getBytes())
                        : "1".equals(req.param("pageIndex")) ? ApiServer.ok(java.util.Collections.singletonMap("rows",
                        java.util.Collections.nCopies(15, new com.google.gson.JsonObject()))) : ApiServer.fail("系统繁忙");
            });
        }
        android.support.v4.app.FragmentActivity coupons = (android.support.v4.app.FragmentActivity) app.open(new Intent(server.context(), CouponActivity.class));
        for (int list = 0; list < 5; list++) {
            View shown;
            // Lists 0 to 2 are the CouponActivity tabs; 3 is the favourites screen and 4 the
            // recharge detail screen.
            if (list < 3) {
                ((android.support.design.widget.TabLayout) coupons.findViewById(R.id.tl)).getTabAt(list).select();
                app.settle();
                // FragmentPagerAdapter tags its pages "android:switcher:" + pager id + ":" +
                // position, which is how the tab's fragment is found.
                com.ralmerex.chotel.base.LoadPageFragment tab = (com.ralmerex.chotel.base.LoadPageFragment) coupons.getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.vpPurchar + ":" + list);
                // The first load got the 503, so the tab shows its load page; clicking it asks for
                // page 1 again.
                tab.loadPage.performClick();
                shown = tab.getView();
            } else {
                com.ralmerex.chotel.base.BaseActivity a = (com.ralmerex.chotel.base.BaseActivity) app.open(new Intent(server.context(),
                        list == 3 ? CollectionActivity.class : RechargeDetailActivity.class));
                app.settle();
                // Every visible child of the activity's load page is clicked, so whichever retry
                // view the error shows gets tapped.
                for (int i = 0; i < a.loadPage.getChildCount(); i++) {
                    if (a.loadPage.getChildAt(i).getVisibility() == View.VISIBLE) a.loadPage.getChildAt(i).performClick();
                }
                shown = a.getWindow().getDecorView();
            }
            app.settle();
            // The footer under the 15 rows asks for page 2, which is refused; a tap on the footer asks for it again.
            MemberJobsTest.find(shown).scrollToPosition(15);
            app.settle();
            row(shown, 15).performClick();
            app.settle();
            String path = list < 3 ? "/api/coupon/getusercoupon" + list : list == 3 ? "/api/order/getfacoritesnull" : "/api/member/rechargelistnull";
            // Each list asks for page 1 twice (the 503, then the rows) and page 2 twice (the
            // refusal, then the footer tap). For favourites that is getfacoritesnull:1 twice and
            // getfacoritesnull:2 twice.
            for (String page : new String[]{"1", "1", "2", "2"}) expected.add(path + ":" + page);
        }
        java.util.Collections.sort(expected);
        asked.sort(null);
        assertEquals(expected, asked);
    }

    @Test
    public void profileOpenedOfflineAndAnAvatarThatCannotBeSaved() throws Exception {
        Store.Member m = server.signIn("13900000208", "secret1");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) server.context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the profile screen opens into its error state. The network is
        // restored right after, so the reload that the broadcast triggers can reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity offline = app.open(new Intent(server.context(), UserInfoActivity.class));
        shadowOf(cm).setActiveNetworkInfo(online);
        // Another screen changed the member (a sign-in or a profile edit) while this one showed its error page.
        server.context().sendBroadcast(new Intent("czy.ACTION_USER_INFO"));
        app.settle();
        // The screen handles the broadcast and stays open.
        assertFalse(offline.isFinishing());

        Activity info = app.open(new Intent(server.context(), UserInfoActivity.class));
        app.settle();
        java.io.File photo = MemberJobsTest.photo();
        // A file stands where the avatar folder should be, so the compressed avatar cannot be written.
        java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Chotel/myimg");
        folder.getParentFile().mkdirs();
        // createNewFile returns false if anything already exists at the path, so the assertion
        // proves a plain file made here now blocks the folder.
        assertTrue(folder.createNewFile());
        ((UserInfoActivity) info).onActivityResult(UserInfoActivity.REQUEST_GALLERY, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        app.settle();
        // The failed save ends in this toast, and the member's avatar on the server is left empty.
        assertEquals("该图片无法设置为头像", ShadowToast.getTextOfLatestToast());
        assertEquals("", m.avatar);
    }
}
