/*
 * Keeps at most one app-wide progress dialog in a static field. Every show call first dismisses
 * any dialog already open. dismissProgress clears the field even when dismiss throws, so a stale
 * dialog is never dismissed twice. Request helpers show it before enqueueing and dismiss it in
 * both their success and error listeners.
 */
package com.ralmerex.chotel.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.ralmerex.chotel.myview.ProgressDialog;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ProgressHelper {

    private static ProgressDialog progressDialog;

    public static void showProgressWithMessage(String message, Context context) {
        dismissProgress();
        // This variant can't be cancelled by the user; showProgress below can.
        progressDialog = ProgressDialog.createAltDialog(context);
        if (progressDialog != null) {
            progressDialog.setMessage(message);
            progressDialog.show();
            progressDialog.setCancelable(false);
        }
    }

    public static void showProgress(Context context) {
        dismissProgress();
        progressDialog = ProgressDialog.createDialog(context);
        if (progressDialog != null) {
            // If show throws, the exception is logged and the dialog stays referenced until the
            // next dismissProgress.
            try {
                progressDialog.show();
                progressDialog.setCancelable(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            CommonUtils.logMessage(">>>>>滚动条关闭");
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                progressDialog = null;
                e.printStackTrace();
            }
        }
    }

    public static void setProgressCancelable(boolean isEnable) {
        if (progressDialog != null) {
            CommonUtils.logMessage(">>>>>滚动条关闭");
            progressDialog.setCancelable(isEnable);
        }
    }
}
