/*
 * checkUpdate fetches the version record with Volley and parses it with JsonParser. It then either
 * reports no update or hands the record to offer, which builds the dialog whose buttons send the
 * final callback. The context passed in also serves as the callback, so it must implement
 * UpdateCallback.
 */
package com.ralmerex.chotel.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.BuildInfo;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.bean.Version;
import com.ralmerex.chotel.myview.ConfirmDialogBuilder;

/**
 * Asks the server for the newest version and, when it is newer than this build, offers it in a
 * dialog. The context is told the outcome through exactly one UpdateCallback call.
 */
public class VersionChecker {
    private static final String VERSION_URL = "https://api.service.example/api/other/getversion";
    private final Context context;
    private final UpdateCallback callback;

    public interface UpdateCallback {
        /** flag: 1 when the update is forced, else 0; versionName: the new version's name. */
        void onUpdateConfirmed(String apkUrl, int flag, String versionName);

        void onNoUpdate();

        void onUpdateCancelled();
    }

    public VersionChecker(Context context) {
        this.context = context;
        // The cast throws ClassCastException at construction when the context does not implement
        // UpdateCallback.
        this.callback = (UpdateCallback) context;
    }

    public String getLocalVersionName() {
        return BuildInfo.VERSION_NAME;
    }

    public void checkUpdate() {
        if (!CommonUtils.isNetworkConnected()) {
            // Offline counts as no update. It is reported at once, before checkUpdate returns, and
            // no request is made.
            callback.onNoUpdate();
            return;
        }
        StringRequest request = new StringRequest(VERSION_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ResultData result = JsonParser.fromJson(response, ResultData.class);
                // A reply that is not JSON, is unsuccessful, or has data that isn't a version
                // record ends as no update.
                Version version = result == null || !result.isSuccess() ? null
                        : JsonParser.convert(result.getData(), Version.class);
                // Only a strictly higher version code is offered: verno 12 against a build of 12
                // gives onNoUpdate.
                if (version == null || version.getVerno() <= BuildInfo.VERSION_CODE) {
                    callback.onNoUpdate();
                } else {
                    offer(version);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CommonUtils.logMessage("version check failed: " + error);
                // A network or server error is also reported as no update, so the caller still
                // hears back.
                callback.onNoUpdate();
            }
        });
        // The request goes on the application's shared queue.
        MyApplication.getApp().addToRequestQueue(request);
    }

    private void offer(final Version version) {
        // A screen that is already closing gets no dialog and receives the cancelled callback
        // instead, so the outcome is still reported.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            callback.onUpdateCancelled();
            return;
        }
        // The update is forced when this build is at or below forciblever: with forciblever 10,
        // build 10 is forced and build 11 is not.
        final int force = BuildInfo.VERSION_CODE <= version.getForciblever() ? 1 : 0;
        ConfirmDialogBuilder dialog = new ConfirmDialogBuilder(context).build()
                .setTitle("发现新版本 " + version.getVername())
                .setContent(version.getVercontent())
                .setConfirmText("立即更新")
                .setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the download path along with the computed force flag and the
                        // version name.
                        callback.onUpdateConfirmed(version.getFilepath(), force, version.getVername());
                    }
                })
                .setOnCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onUpdateCancelled();
                    }
                });
        if (force == 1) {
            // With no cancel button, a forced update leaves only the confirm path.
            dialog.hideCancelButton();
        }
        dialog.setNotCancelable();
        dialog.show();
    }
}
