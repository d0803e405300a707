/*
 * Tests drive the app through launch, then runUntil and settle. These pump Robolectric's main
 * looper in small steps, with real sleeps between them, so that Volley and timer threads get time
 * to finish. Every screen opened goes into shown in order, and the last entry is taken as the
 * current screen for permission answers and for the shot taken before the next screen opens.
 * allowPermissions must be set for permission requests to be answered; otherwise runUntil takes
 * them and drops them.
 */
package com.ralmerex.chotel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would: from the launcher activity that the manifest names, opening
 * each screen that a screen starts, with the main looper's clock running on. Prints the name of
 * each screen that shows and, when a folder is given, writes a screenshot of it there.
 */
public class AppDriver {
    /**
     * Screens in the order they were opened; each one's index goes into its screenshot file name.
     */
    public final List<Activity> shown = new ArrayList<>();
    /**
     * Null means no screenshots are written.
     */
    private final File shots;
    /** Whether permission requests are answered (allow) as a user would, while settling. */
    public boolean allowPermissions;

    public AppDriver(File shots) {
        this.shots = shots;
    }

    public Activity launch() throws Exception {
        // The launcher intent is limited to this app's package, so the manifest's launcher
        // activity is the one found.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // The resolved class name is set on the intent so that open can load that class.
        return open(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
    }

    public Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible, so its views are
        // laid out and can be drawn.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shown.add(activity);
        System.out.println("screen: " + type.getSimpleName());
        return activity;
    }

    /**
     * Lets the clock run, opening the screens that are started, until one of the type shows or
     * the time (real time: timers run on their own threads) is up.
     */
    public <T extends Activity> T runUntil(Class<T> type, long maxMillis) throws Exception {
        for (long end = System.currentTimeMillis() + maxMillis; System.currentTimeMillis() < end; ) {
            // Each round advances the looper clock 100 ms and sleeps 50 ms of real time, so a
            // maxMillis of 10000 gives at most about 200 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            // Taking the intent removes it from the queue, so each started screen is opened only
            // once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent without a component is taken as a permission request. When
            // allowPermissions is off, it matches neither branch and is dropped.
            if (next != null && next.getComponent() == null && allowPermissions) {
                allow(shown.get(shown.size() - 1));
            } else if (next != null && next.getComponent() != null) {
                Activity before = shown.get(shown.size() - 1);
                Activity opened = open(next);
                // The screen that started the next one is shot after that start, showing how it
                // was left.
                screenshot(before);
                // A screen of another type stays open, and the loop goes on until it in turn
                // starts another.
                if (type.isInstance(opened)) {
                    // The target gets time for its server replies before its screenshot is taken.
                    settle();
                    screenshot(opened);
                    return type.cast(opened);
                }
            }
        }
        // The message lists every screen that did open, showing where the run stopped.
        throw new AssertionError(type.getSimpleName() + " did not show; shown: " + shown);
    }

    /** Answers the screen's last permission request as a user who taps allow. */
    private void allow(Activity activity) {
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        if (ask == null) return;
        // Granting in the shadow first means that a permission check inside the result callback
        // already sees the permission as granted.
        shadowOf(activity).grantPermissions(ask.requestedPermissions);
        // All zeros, the value of PERMISSION_GRANTED, mark every requested permission as allowed.
        int[] granted = new int[ask.requestedPermissions.length];
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);
    }

    /** Runs the looper for a while, so that replies from the server arrive and are shown. */
    public void settle() throws Exception {
        // The 25 rounds advance 2.5 seconds of looper time and sleep about one second of real
        // time.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
            // Peeking leaves started screens in the queue for the next runUntil; only permission
            // requests are taken here.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (allowPermissions && next != null && next.getComponent() == null) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                allow(shown.get(shown.size() - 1));
            }
        }
    }

    public void screenshot(Activity activity) throws Exception {
        if (shots == null) return;
        View root = activity.getWindow().getDecorView();
        // A view that has not been laid out has no size to draw, so no file is written.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        shots.mkdirs();
        // Names look like screen-2-MainActivity.png; a screen that is not in shown gets index -1.
        File file = new File(shots, "screen-" + shown.indexOf(activity) + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
