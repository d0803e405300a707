/*
 * Wraps three authenticated calls to the member API, all sent through the app's shared Volley
 * queue. Each request adds a Bearer header built from the access token in UserPrefs. Replies
 * arrive in a ResultData envelope, which JsonParser unwraps. An HTTP 401 hands off to
 * TokenRefresher.refreshToken, and the request is not retried. Both load methods report to one
 * MemberCallback without a null check, so setCallback must come first. updateMemberInfo reports
 * instead through broadcasts and toasts while a progress dialog is shown.
 */
package com.ralmerex.chotel.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.IndexInfo;
import com.ralmerex.chotel.bean.Member;
import com.ralmerex.chotel.bean.ResultData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberService {

    private Context context;
    /**
     * One listener shared by both load methods. Listeners read this field when they fire, so a
     * later setCallback also receives replies to requests already in flight.
     */
    private MemberCallback callback;

    public interface MemberCallback {
        void onMemberInfoLoaded(Member member);
        void onIndexInfoLoaded(IndexInfo indexInfo);
        void onFailure();
    }

    public MemberService(Context context) {
        this.context = context;
    }

    public void setCallback(MemberCallback callback) {
        this.callback = callback;
    }

    /**
     * Fetches the signed-in member's profile. The Member reaches the callback only when the
     * envelope reports success; every other outcome ends in onFailure.
     */
    public void loadMemberInfo() {
        StringRequest request = new StringRequest("https://api.service.example/api/member/getmemberinfo",
                new Response.Listener<String>() {
            @Override
            public void onResponse(String strJson) {
                handleMemberInfoResponse(strJson);
            }

            private void handleMemberInfoResponse(String strJson) {
                // An empty body counts as failure before parsing starts, so the parser never
                // receives an empty string.
                if (TextUtils.isEmpty(strJson)) {
                    callback.onFailure();
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }

                CommonUtils.logMessage(">>>" + strJson);
                ResultData result = JsonParser.fromJson(strJson, ResultData.class);
                if (result.isSuccess()) {
                    // The envelope's data field is itself a JSON string, parsed a second time into
                    // Member.
                    Member member = JsonParser.fromJson(result.getData(), Member.class);
                    callback.onMemberInfoLoaded(member);
                } else {
                    CommonUtils.showToast(result.getMessage());
                    callback.onFailure();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // onFailure runs first for every kind of error; the branches below only choose the
                // toast. A null networkResponse means no HTTP status came back, which is shown as
                // no network.
                callback.onFailure();
                if (error == null) {
                    CommonUtils.showToast(R.string.data_fail);
                } else if (error.networkResponse == null) {
                    CommonUtils.showToast(R.string.not_network);
                } else {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401) {
                        // A 401 starts a token refresh but does not reissue this request, so the
                        // caller has to load again later.
                        TokenRefresher.refreshToken(context);
                    } else {
                        CommonUtils.showToast("数据异常");
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };

        MyApplication.getApp().addToRequestQueue(request);
    }

    /**
     * Fetches home-page data. Unlike loadMemberInfo, most failures are reported as
     * onIndexInfoLoaded(null) rather than onFailure.
     */
    public void loadIndexInfo() {
        StringRequest request = new StringRequest("https://api.service.example/api/member/getindexinfo", new Response.Listener<String>() {
            @Override
            public void onResponse(String strJson) {
                handleIndexInfoResponse(strJson);
            }

            private void handleIndexInfoResponse(String strJson) {
                if (TextUtils.isEmpty(strJson)) {
                    // An empty body is the only path in this method that calls onFailure.
                    callback.onFailure();
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }

                CommonUtils.logMessage(">>>" + strJson);
                ResultData result = JsonParser.fromJson(strJson, ResultData.class);
                if (result.isSuccess()) {
                    IndexInfo indexInfo = JsonParser.fromJson(result.getData(), IndexInfo.class);
                    callback.onIndexInfoLoaded(indexInfo);
                } else {
                    // A server-side failure yields null without a toast, so callers must treat
                    // null as "no data".
                    callback.onIndexInfoLoaded(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The callback gets null before the status check, so it has already run by the
                // time a 401 refresh starts.
                callback.onIndexInfoLoaded(null);
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401) {
                        TokenRefresher.refreshToken(context);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };

        MyApplication.getApp().addToRequestQueue(request);
    }

    /**
     * Posts the edited profile as JSON. When offline it only shows a toast and returns, before any
     * dialog appears.
     */
    public void updateMemberInfo(Member member) {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }

        ProgressHelper.showProgress(context);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nickName", member.getNickName());
            jsonObject.put("birthday", member.getBirthday());
            jsonObject.put("sex", member.getSex());
            jsonObject.put("mobile", member.getMobile());
            // Avatar and its file type are sent only when an avatar string is set. A profile
            // without an avatar therefore sends neither key.
            if (!TextUtils.isEmpty(member.getAvatar())) {
                jsonObject.put("avatar", member.getAvatar());
                jsonObject.put("avatarFiletype", member.getAvatarFiletype());
            }
            CommonUtils.logMessage(">>>" + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://api.service.example/api/member/updatememberinfo", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleUpdateResponse(response);
            }

            private void handleUpdateResponse(JSONObject jsonObject) {
                // Dismissing first closes the dialog on every response path, including the early
                // return below.
                ProgressHelper.dismissProgress();
                CommonUtils.logMessage("jsonObject>>>" + jsonObject.toString());
                if (TextUtils.isEmpty(jsonObject.toString())) {
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }

                ResultData result = JsonParser.fromJson(jsonObject.toString(), ResultData.class);
                if (result.isSuccess()) {
                    // Both broadcasts go out only on success. The server's message is shown as a
                    // toast in either case.
                    context.sendBroadcast(new Intent("chotel.ACTION_MEMBER"));
                    context.sendBroadcast(new Intent("czy.ACTION_USER_INFO"));
                }

                CommonUtils.showToast(result.getMessage());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ProgressHelper.dismissProgress();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401) {
                        TokenRefresher.refreshToken(context);
                    }
                }

                // The generic failure toast appears for every error, including after a 401 has
                // started a refresh.
                CommonUtils.showToast(R.string.data_fail);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        // The timeout is 60000 * 3 = 180000 ms. A backoff multiplier of 1.0 keeps every retry at
        // the same 180 s instead of growing.
        request.setRetryPolicy(new DefaultRetryPolicy(60000 * 3, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));

        MyApplication.getApp().addToRequestQueue(request, 0);
    }
}
