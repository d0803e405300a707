package com.ralmerex.chotel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmerex.chotel.util.Md5Util;
import com.ralmerex.chotel.util.UserPrefs;

import cn.jpush.android.api.JPushInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in jobs: SMS-code and password sign-in, registering, and resetting the password. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * No screens directory is given here, unlike StartTest and HotelJobsTest, which pass a folder
     * under target/screens.
     */
    private final AppDriver app = new AppDriver(null);

    /**
     * Sets the whole text at once rather than sending key events.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * settle is called after every click so that work the click queued has run before the caller
     * asserts on its outcome.
     */
    private void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        app.settle();
    }

    /**
     * The key joins mobile and type with "#". For example, the sign-in code for 13800000101 is
     * stored under "13800000101#0", and register and reset codes use types 1 and 2.
     */
    private String code(String mobile, int type) {
        return server.store().smsCodes.get(mobile + "#" + type);
    }

    /** The main screen, open behind the sign-in as the app leaves it; a signed-out user is alias "000". */
    private void openMain() throws Exception {
        app.open(new Intent(server.context(), MainActivity.class));
        app.settle();
        assertEquals("000", JPushInterface.alias());
    }

    /**
     * The member's store id, written as text, must be both the user id kept in UserPrefs and the
     * push alias.
     */
    private void assertAliasIsTheMembers(String mobile) {
        assertEquals(String.valueOf(server.store().members.get(mobile).id), UserPrefs.getUserId());
        assertEquals(UserPrefs.getUserId(), JPushInterface.alias());
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Collects the action of every broadcast the application has sent so far, in the order
        // they were sent.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    @Test
    public void smsCodeSignInStoresTheTokensAndTellsTheScreens() throws Exception {
        server.clientToken();
        openMain();
        Activity login = app.open(new Intent(server.context(), LoginActivity.class));
        type(login, R.id.etUserName, "13800000101");
        click(login, R.id.tvSmsverify);
        // A disabled send-code button is the visible sign that the code request went out.
        assertFalse(login.findViewById(R.id.tvSmsverify).isEnabled());
        // The code typed is the one the store issued under type 0, the type the sign-in screen
        // requests.
        type(login, R.id.etPassword, code("13800000101", 0));
        click(login, R.id.btnLogin);
        assertTrue(login.isFinishing());
        // Result code 1 is what the sign-in screen returns to its caller on success.
        assertEquals(1, shadowOf(login).getResultCode());
        assertTrue(UserPrefs.isLoggedIn());
        assertEquals("13800000101", server.store().memberByToken(UserPrefs.getAccessToken()).mobile);
        // containsAll ignores order and extra broadcasts, so only these three actions must appear
        // among them.
        assertTrue(broadcasts().containsAll(java.util.Arrays.asList("chotel.ACTION_CART", "chotel.ACTION_MEMBER", "czy.ACTION_USER_INFO")));
        assertAliasIsTheMembers("13800000101");
        Activity again = app.open(new Intent(server.context(), LoginActivity.class));
        assertEquals("", ((TextView) again.findViewById(R.id.etPassword)).getText().toString()); // the used code is not kept
    }

    @Test
    public void passwordSignInAndTheServersErrors() throws Exception {
        // The member is seeded with the MD5 of secret1, the plain password that signs in
        // successfully further down.
        server.store().addMember("13800000102", Md5Util.md5("secret1"));
        server.clientToken();
        openMain();
        Activity login = app.open(new Intent(server.context(), LoginActivity.class));
        type(login, R.id.etUserName, "13800000102");
        // The screen starts in code mode and no code was requested in this test, so "000000" is
        // rejected with the wrong-code toast.
        type(login, R.id.etPassword, "000000");
        click(login, R.id.btnLogin);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // tvQiehuan switches to password mode: the label changes to the password text and the
        // send-code button is hidden.
        click(login, R.id.tvQiehuan);
        assertEquals("密码", ((TextView) login.findViewById(R.id.tvPassword)).getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.tvSmsverify).getVisibility());
        type(login, R.id.etPassword, "wrong1");
        click(login, R.id.btnLogin);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        // A wrong password leaves the user signed out; only the correct one below finishes the
        // screen.
        assertFalse(UserPrefs.isLoggedIn());
        type(login, R.id.etPassword, "secret1");
        click(login, R.id.btnLogin);
        assertTrue(login.isFinishing());
        assertTrue(UserPrefs.isLoggedIn());
        assertAliasIsTheMembers("13800000102");
    }

    @Test
    public void registerWithACodeSignsInIntoTheMainScreen() throws Exception {
        server.clientToken();
        Activity login = app.open(new Intent(server.context(), LoginActivity.class));
        // btnSave on the sign-in screen starts the register screen, which is then opened from the
        // intent it started.
        login.findViewById(R.id.btnSave).performClick();
        Activity register = app.open(shadowOf(login).getNextStartedActivity());
        type(register, R.id.etMobile, "13800000103");
        click(register, R.id.tvSmsverify);
        type(register, R.id.etSmsverify, "000000");
        type(register, R.id.etPassword, "12345");
        // The password is checked before the code: "12345" (five characters) gets the
        // 6-to-18-character toast even though the code is also wrong.
        click(register, R.id.btnNextStep);
        assertEquals("请输入6~18位的密码！", ShadowToast.getTextOfLatestToast());
        type(register, R.id.etPassword, "secret3");
        click(register, R.id.btnNextStep);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // Register codes are stored under type 1.
        type(register, R.id.etSmsverify, code("13800000103", 1));
        click(register, R.id.btnNextStep);
        // A successful registration starts the main screen and finishes both the register and
        // sign-in screens.
        assertEquals(MainActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing() && register.isFinishing());
        assertTrue(UserPrefs.isLoggedIn());
        // The store keeps the new password as the MD5 of the plain text typed.
        assertEquals(Md5Util.md5("secret3"), server.store().members.get("13800000103").password);
    }

    @Test
    public void forgottenPasswordIsResetWithACodeThenSignsIn() throws Exception {
        server.store().addMember("13800000104", Md5Util.md5("old123"));
        server.clientToken();
        Activity login = app.open(new Intent(server.context(), LoginActivity.class));
        login.findViewById(R.id.tvFPass).performClick();
        Activity forget = app.open(shadowOf(login).getNextStartedActivity());
        // The number is typed with spaces, and the reset still finds the member; the sign-in
        // screen later shows it without the spaces.
        type(forget, R.id.etUserName, "138 0000 0104");
        click(forget, R.id.btnNextStep);
        Activity reset = app.open(shadowOf(forget).getNextStartedActivity());
        // A wrong reset code is refused, and the stored client token is left in place.
        type(reset, R.id.etSmsverify, "000000");
        type(reset, R.id.etNewPassword, "new123");
        type(reset, R.id.etRePassword, "new123");
        click(reset, R.id.btnNextStep);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(UserPrefs.getAccessToken().isEmpty()); // a failed reset keeps what is stored
        // Reset codes are stored under type 2.
        type(reset, R.id.etSmsverify, code("13800000104", 2));
        click(reset, R.id.btnNextStep);
        assertTrue(reset.isFinishing());
        // After the reset, a sign-in screen is started with the number already filled in.
        Activity again = app.open(shadowOf(reset).getNextStartedActivity());
        assertEquals("13800000104", ((TextView) again.findViewById(R.id.etUserName)).getText().toString());
        // The new password only works in password mode, so the mode is switched before typing it.
        click(again, R.id.tvQiehuan);
        type(again, R.id.etPassword, "new123");
        click(again, R.id.btnLogin);
        assertTrue(again.isFinishing());
        assertTrue(UserPrefs.isLoggedIn());
    }

    @Test
    public void aRejectedTokenIsRefreshedAndAFailedRefreshSignsOut() throws Exception {
        server.signIn("13800000105", "secret5");
        String stale = UserPrefs.getAccessToken();
        // Dropping the token from the store makes the server reject the token the app still holds.
        server.store().tokens.remove(stale);
        MainActivity main = (MainActivity) app.open(new Intent(server.context(), MainActivity.class));
        // btnStore makes a request with the stale token. The wait ends once the app holds a token
        // the store knows, which only a refresh can produce.
        click(main, R.id.btnStore);
        ServerRule.waitFor(() -> server.store().memberByToken(UserPrefs.getAccessToken()) != null);
        assertNotEquals(stale, UserPrefs.getAccessToken());
        assertTrue(UserPrefs.isLoggedIn());

        // With both the access and refresh tokens gone, a refresh cannot succeed; the member
        // broadcast prompts the app to contact the server again.
        server.store().tokens.remove(UserPrefs.getAccessToken());
        server.store().refreshTokens.remove(UserPrefs.getRefreshToken());
        main.sendBroadcast(new Intent("chotel.ACTION_MEMBER"));
        // The failed refresh signs the user out and shows the login-timeout toast.
        ServerRule.waitFor(() -> !UserPrefs.isLoggedIn());
        assertEquals("登录超时，已退出登录", ShadowToast.getTextOfLatestToast());
    }
}
