/*
 * Robolectric tests against the in-process API server from ServerRule, which also resets routes
 * and pending requests between tests. They check that a version check answers exactly once, how
 * reply data is read, that a recreated screen keeps its typed text and stays in ActivityStack, and
 * that progress dialogs don't outlive the dismiss.
 */
package com.ralmerex.chotel;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.widget.EditText;

import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.util.ActivityStack;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.VersionChecker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * As a ContextWrapper that implements UpdateCallback, it passes VersionChecker's cast while
     * recording each call in order.
     */
    static class Callbacks extends ContextWrapper implements VersionChecker.UpdateCallback {
        String calls = "";

        Callbacks() {
            // Wraps the application, so no screen is needed.
            super(MyApplication.getApp());
        }

        public void onUpdateConfirmed(String apkUrl, int flag, String s) { calls += "confirmed "; }

        public void onNoUpdate() { calls += "none "; }

        public void onUpdateCancelled() { calls += "cancelled "; }
    }

    @Test
    public void versionCheckReachesTheServerAndAnswersOnce() throws Exception {
        final Callbacks callbacks = new Callbacks();
        new VersionChecker(callbacks).checkUpdate();
        // Waits for the first callback while pumping the main looper, where Volley delivers its
        // replies.
        ServerRule.waitFor(() -> !callbacks.calls.isEmpty());
        Thread.sleep(200);
        // Exactly one onNoUpdate and nothing else; any second callback would append to calls.
        assertEquals("none ", callbacks.calls);
    }

    @Test
    public void replyDataReadsAsTextAndBadInputAsNull() {
        ResultData text = JsonParser.fromJson("{\"success\":true,\"message\":\"m\",\"data\":\"1\"}", ResultData.class);
        ResultData tree = JsonParser.fromJson("{\"success\":true,\"data\":{\"a\":[1,2]}}", ResultData.class);
        // A string data field comes back as its own text.
        assertEquals("1", text.getData());
        // An object data field comes back as compact JSON text, ready to be parsed again.
        assertEquals("{\"a\":[1,2]}", tree.getData());
        // Text that isn't JSON parses to null rather than throwing.
        assertNull(JsonParser.fromJson("<html>", ResultData.class));
    }

    @Test
    public void aRecreatedScreenKeepsTypedTextAndIsFinishedWithItsType() {
        // Clears the stack so that screens left by earlier tests take no part.
        ActivityStack.getInstance().finishAll();
        ActivityController<ForgetPasswordActivity> screen = Robolectric.buildActivity(ForgetPasswordActivity.class).setup();
        ((EditText) screen.get().findViewById(R.id.etUserName)).setText("13900000001");
        // recreate destroys the screen and builds a new one from its saved state; the text
        // survives because the EditText has an id.
        screen.recreate();
        assertEquals("13900000001", ((EditText) screen.get().findViewById(R.id.etUserName)).getText().toString());
        // The new instance must be in the stack for finishing by type to reach it.
        ActivityStack.getInstance().finishActivitiesOf(ForgetPasswordActivity.class);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aSecondProgressDialogLeavesNoneShowingAfterTheDismiss() {
        Activity screen = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        ProgressHelper.showProgress(screen);
        ProgressHelper.showProgressWithMessage("m", screen);
        // One dismiss follows two shows.
        ProgressHelper.dismissProgress();
        // Every dialog shown so far, including the first, must be closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
    }
}
