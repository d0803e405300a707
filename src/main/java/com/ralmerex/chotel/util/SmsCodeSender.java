/*
 * Asks the server to text a verification code to a mobile number and reports the outcome through
 * SmsCallback. The body carries the mobile, app key, Unix timestamp and SMS type in clear, plus a
 * sign field. That field is the MD5 of those values concatenated with the app secret in a fixed
 * order. A progress dialog stays up from just before enqueueing until either listener runs.
 */
package com.ralmerex.chotel.util;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.ResultData;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsCodeSender {

    public interface SmsCallback {
        void onSuccess();
        void onFailure();
    }

    public static void sendVerifyCode(final Context context, String mobile, int smsType, final SmsCallback callback) {
        final String appKey = "YOUR_APP_KEY";
        final String token = "YOUR_APP_SECRET";
        // The timestamp is in seconds, not milliseconds. The same value feeds both the signature
        // and the body, so the two must stay computed from this one variable.
        long timestamp = System.currentTimeMillis() / 1000;
        // Names and values alternate in alphabetical order of name, with the secret appended last.
        // For example, mobile "123", type 1 and timestamp 1000 give
        // "appkey<key>mobile123smsenu1timestamp1000<secret>".
        String signText =  "appkey" + appKey + "mobile" + mobile + "smsenu" + smsType + "timestamp" + timestamp + token;
        String hex = Md5Util.md5(signText);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", mobile);
            jsonObject.put("appkey", appKey);
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("smsenu", smsType);
            jsonObject.put("sign", hex);
            CommonUtils.logMessage(">>>" + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ProgressHelper.showProgress(context);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://api.service.example/api/other/SendVerifyCode", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                handleSendCodeResponse(jsonObject);
            }

            private void handleSendCodeResponse(JSONObject jsonObject) {
                ProgressHelper.dismissProgress();
                CommonUtils.logMessage("jsonObject>>>" + jsonObject.toString());
                if (!TextUtils.isEmpty(jsonObject.toString())) {
                    ResultData result = JsonParser.fromJson(jsonObject.toString(), ResultData.class);
                    // A reply that can't be parsed is reported like an empty one: onFailure plus
                    // the same toast.
                    if (result == null) {
                        callback.onFailure();
                        CommonUtils.showToast("请求发送验证码失败！");
                        return;
                    }
                    if (result.isSuccess()) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                    // The server's message is shown on both success and failure. The "" prefix
                    // turns a null message into the text "null" rather than throwing.
                    CommonUtils.showToast("" + result.getMessage());
                } else {
                    callback.onFailure();
                    CommonUtils.showToast("请求发送验证码失败！");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // onFailure runs before the toast is chosen. A response without a body is shown as
                // no network, the same as no response at all.
                callback.onFailure();
                ProgressHelper.dismissProgress();
                if (error == null) {
                    CommonUtils.showToast(R.string.data_fail);
                } else if (error.networkResponse == null) {
                    CommonUtils.showToast(R.string.not_network);
                } else if (error.networkResponse.data == null) {
                    CommonUtils.showToast(R.string.not_network);
                } else {
                    CommonUtils.showToast(R.string.data_fail);
                }
            }
        });

        MyApplication.getApp().addToRequestQueue(request);
    }
}
