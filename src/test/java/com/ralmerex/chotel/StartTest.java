/*
 * Runs the app from its launcher entry through the welcome screen into the main screen, and checks
 * the cart tab for a signed-out user. The first test gives AppDriver a screens folder and allows
 * permissions, then waits up to 20 seconds for MainActivity to appear with the hotel tab showing.
 */
package com.ralmerex.chotel;

import android.content.Intent;
import android.widget.TextView;

import com.ralmerex.chotel.fragment.CategoryFragment;
import com.ralmerex.chotel.fragment.HotelFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: from the launcher through the welcome screen into the main screen. Run alone
 * (see README), it is the app's start command: it prints each screen and writes its screenshot
 * to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void welcomeLeadsToTheMainScreenWithItsHotelTab() throws Exception {
        AppDriver app = new AppDriver(new File("target/screens"));
        app.allowPermissions = true;
        assertTrue(app.launch() instanceof WelcomeActivity);
        MainActivity main = app.runUntil(MainActivity.class, 20000);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(HotelFragment.class.getName()).isVisible());
        assertEquals("酒店", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void cartTabAsksASignedOutUserToSignIn() throws Exception {
        AppDriver app = new AppDriver(null);
        MainActivity main = (MainActivity) app.open(new Intent(server.context(), MainActivity.class));
        main.findViewById(R.id.btnCart).performClick();
        // For a signed-out user the cart tab starts the sign-in screen for a result, with request
        // code 2.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(2, login.requestCode);
        // Takes the next plain started intent off the list before switching tabs.
        shadowOf(main).getNextStartedActivity();
        // The commodity tab shows the category fragment with the mall title.
        main.findViewById(R.id.btnCommodity).performClick();
        app.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(CategoryFragment.class.getName()).isVisible());
        assertEquals("商城", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }
}
