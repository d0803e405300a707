package com.ralmerex.chotel;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralmerex.chotel.fragment.CategoryFragment;
import com.ralmerex.chotel.fragment.HotelFragment;
import com.ralmerex.chotel.service.DownloadUpdateService;
import com.ralmerex.chotel.product.GoodsList2Activity;
import com.ralmerex.chotel.util.UserPrefs;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The welcome screen's ads, no-network dialog and update offer; the main screen; the web page screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @Rule
    public ServerRule server = new ServerRule();
    private final AppDriver app = new AppDriver(null);

    @After
    public void offerNoUpdate() {
        server.store().version.addProperty("verno", BuildInfo.VERSION_CODE);
        server.store().version.addProperty("vername", BuildInfo.VERSION_NAME);
    }

    /**
     * Opens the welcome screen with a client token and waits until its skip button btnClose
     * becomes visible.
     */
    private Activity welcome() throws Exception {
        server.clientToken();
        Activity welcome = app.open(new Intent(server.context(), WelcomeActivity.class));
        ServerRule.waitFor(() -> welcome.findViewById(R.id.btnClose).getVisibility() == View.VISIBLE);
        return welcome;
    }

    /**
     * Each call pops one started intent and returns its short class name, such as ".MainActivity",
     * or null when none is left.
     */
    private String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void anAdOpensItsTargetOverTheMainScreenAndSkipOpensTheMainScreen() throws Exception {
        Activity welcome = welcome();
        android.widget.AdapterView<?> gallery = welcome.findViewById(R.id.pic_gallery);
        // Clicking item 1 of the ad gallery starts both the main screen and the ad's target, a
        // goods list for category 11; the target is read first and the main screen second.
        gallery.performItemClick(null, 1, 1);
        Intent target = shadowOf(welcome).getNextStartedActivity(); // the last started, over the main screen
        assertEquals(GoodsList2Activity.class.getName(), target.getComponent().getClassName());
        assertEquals(11, target.getIntExtra("cate_id", 0));
        assertEquals(".MainActivity", started(welcome));
        assertTrue(welcome.isFinishing());

        // A fresh welcome screen checks the skip path on its own.
        Activity again = welcome();
        again.findViewById(R.id.btnClose).performClick();
        assertEquals(".MainActivity", started(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void withoutANetworkTheWelcomeScreenOffersSettingsOrLeaves() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) server.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the welcome screen shows its network-error dialog instead of
        // loading.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity welcome = app.open(new Intent(server.context(), WelcomeActivity.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("网络错误", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        // OK in that dialog opens the airplane-mode settings and finishes the welcome screen.
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void aNewerVersionIsOfferedAndItsFileDownloaded() throws Exception {
        server.store().version.addProperty("verno", BuildInfo.VERSION_CODE + 1);
        server.store().version.addProperty("vername", "9.9");
        // Storage permission is granted in advance so the download can start without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity welcome = app.open(new Intent(server.context(), WelcomeActivity.class));
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 9.9", ((TextView) offer.findViewById(R.id.tvTitle)).getText().toString());
        offer.findViewById(R.id.btnOk).performClick();
        // The length of the served APK is the target size for the copy written to the app's
        // external Downloads folder; the wait ends when the two sizes match.
        byte[] served = Files.readAllBytes(Paths.get("stubs/server/data/download/chotel.apk"));
        File file = new File(welcome.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "chotel.apk");
        ServerRule.waitFor(() -> file.length() == served.length);
        // Even after the update is offered and downloaded, the app still reaches the main screen
        // within 15 seconds.
        assertEquals(MainActivity.class, app.runUntil(MainActivity.class, 15000).getClass());
    }

    @Test
    public void withoutStoragePermissionAnOptionalUpdateGoesOnAndALeftSplashOpensNothing() throws Exception {
        server.store().version.addProperty("verno", BuildInfo.VERSION_CODE + 1);
        ActivityController<WelcomeActivity> offered = Robolectric.buildActivity(WelcomeActivity.class).setup();
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // The storage request is answered by hand with a denial under request code 2.
        offered.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // The update is optional, so the screen carries on: a token is stored and the skip button
        // is shown.
        ServerRule.waitFor(() -> !UserPrefs.getAccessToken().isEmpty() && offered.get().findViewById(R.id.btnClose).isShown());
        ActivityController<WelcomeActivity> loading = Robolectric.buildActivity(WelcomeActivity.class).create().start().resume(); // no reply in yet
        for (ActivityController<WelcomeActivity> left : Arrays.asList(offered, loading)) { // back, while counting down or loading
            left.get().onBackPressed();
            left.pause().stop().destroy();
        }
        // Anything started before both screens were left is cleared, so only a later start would
        // be caught.
        shadowOf(offered.get()).clearNextStartedActivities();
        // The app is settled again and again for 8 seconds, long enough for a countdown or a late
        // reply to have started something.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) app.settle();
        assertNull(shadowOf(offered.get()).getNextStartedActivity());
    }

    @Test
    public void theMainScreensUpdateServiceDownloadsInBlocksAndRefusesAFileNotSignedAsTheApp() throws Exception {
        server.store().version.addProperty("verno", BuildInfo.VERSION_CODE + 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get(); // the check runs when it is restored
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(HotelFragment.class.getName()).isVisible());
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // OK in the offer starts DownloadUpdateService with the APK's address in its "url" extra.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(server.server().url("/download/chotel.apk"), start.getStringExtra("url"));
        Robolectric.buildService(DownloadUpdateService.class).create().destroy(); // before any download
        // The service is started and then destroyed at once, so this download is stopped before it
        // can finish.
        Robolectric.buildService(DownloadUpdateService.class, start).create().startCommand(0, 1).destroy();
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) app.settle();
        assertFalse(ShadowToast.showedToast("下载完成")); // a stopped download shows and installs nothing
        // A missing file produces the download-failed toast, and the service then stops itself.
        ServiceController<DownloadUpdateService> update = Robolectric.buildService(DownloadUpdateService.class,
                new Intent().putExtra("url", server.server().url("/download/missing.apk"))).create().startCommand(0, 1);
        ServerRule.waitFor(() -> ShadowToast.showedToast("下载失败"));
        assertTrue(shadowOf(update.get()).isStoppedBySelf());
        DownloadUpdateService service = update.withIntent(start).startCommand(0, 2).get(); // asked again, it downloads
        // This time the download completes, but the file is not signed like the app, so the update
        // fails and no jianyang.apk is left in the service's downloadDir.
        ServerRule.waitFor(() -> ShadowToast.showedToast("更新失败"));
        assertTrue(ShadowToast.showedToast("下载完成"));
        assertFalse(new File(service.downloadDir, "jianyang.apk").exists());
    }

    @Test
    public void backTwiceLeavesAndBroadcastsSwitchTabs() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Each broadcast switches tabs: the first shows the category tab, the second shows the
        // hotel tab again.
        main.sendBroadcast(new Intent("czy.ACTION_BACK_CATERY"));
        app.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(CategoryFragment.class.getName()).isVisible());
        main.sendBroadcast(new Intent("czy.ACTION_BACK_HOME"));
        app.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(HotelFragment.class.getName()).isVisible());
        // The first back press only shows the exit hint and keeps the screen open; the second
        // press finishes it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void thePagePreviewLoadsItsAddressAndAsksBeforeCalling() throws Exception {
        String url = server.server().url("/api/other/register");
        // The address to show is passed in the "urlStr" extra and loaded into the WebView
        // unchanged.
        Activity page = app.open(new Intent(server.context(), WebPreviewActivity.class).putExtra("urlStr", url));
        WebView web = page.findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // A tel: link is answered with a confirm dialog naming the number, rather than being
        // loaded.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:4005550199");
        assertEquals("是否拨打该联系人电话4005550199",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString());

        // Without a "urlStr" extra the screen finishes at once and shows the data-failure toast.
        Activity empty = app.open(new Intent(server.context(), WebPreviewActivity.class));
        assertTrue(empty.isFinishing());
        assertEquals(empty.getString(R.string.data_fail), ShadowToast.getTextOfLatestToast());
    }
}
