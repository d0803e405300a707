/*
 * Stand-in for the Alipay SDK's PayTask (a payment service, served by no registry and not
 * rebuilt). It answers unpaid: every payV2 call returns the user-cancelled result (6001), unless
 * a test's own call to setPaid(true) makes it answer paid (9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    /** For tests only: true makes later payV2 calls answer paid, false (the default) cancelled. */
    public static void setPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    /** Returns the result map that the SDK gives: resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        // The real payV2 blocks while Alipay's checkout shows, but this returns at once, shows
        // nothing and ignores showLoading.
        Map<String, String> result = new HashMap<>();
        if (paid) {
            result.put("resultStatus", "9000");
            result.put("result", orderInfo);
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户取消");
        }
        return result;
    }
}
