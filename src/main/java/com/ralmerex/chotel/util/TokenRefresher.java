/*
 * Renews tokens against the token endpoint and stores the new pair in UserPrefs. The static
 * refreshToken is fired by API helpers after a 401 and reports nothing back. It signs the user out
 * on failure, unless another refresh has already replaced the token. Instances wrap an Activity or
 * Fragment that implements TokenCallback. refreshTokenAndNotify reports through onResult and falls
 * back to requestClientToken, which fetches a client-credentials token.
 */
package com.ralmerex.chotel.util;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.LoginInfo;

import java.util.HashMap;
import java.util.Map;

public class TokenRefresher {
    private static boolean refreshing = false;
    /**
     * Set only by the constructors. The cast throws ClassCastException if the Activity or Fragment
     * does not implement TokenCallback.
     */
    private TokenCallback callback = null;

    public interface TokenCallback {
        void onResult(boolean isSuccess);
    }

    public TokenRefresher(Activity activity) {
        callback = (TokenCallback)activity;
    }

    public TokenRefresher(Fragment fragment) {
        callback = (TokenCallback)fragment;
    }

    /**
     * When offline it only shows a toast and leaves both stored tokens as they are.
     */
    public static void refreshToken(final Context context) {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        // The token is captured once, so the request body and the error check refer to the same
        // value even if a parallel refresh stores a new one meanwhile.
        final String sentToken = UserPrefs.getRefreshToken();

        StringRequest request = new StringRequest(Request.Method.POST,
                "https://api.service.example/token", new Response.Listener<String>() {
            @Override
            public void onResponse(String strJson) {
                handleRefreshResponse(strJson);
            }

            private void handleRefreshResponse(String strJson) {
                if (!TextUtils.isEmpty(strJson)) {
                    refreshing = true;
                    CommonUtils.logMessage("返回结果：已收到");
                    // A logged-in user's reply goes entirely to JsonParser.parseLoginInfo.
                    // Otherwise it is parsed quietly, and the pair is stored only when success
                    // equals the string "true".
                    if (UserPrefs.isLoggedIn()) {
                        JsonParser.parseLoginInfo(strJson);
                    } else {
                        LoginInfo loginInfo = JsonParser.parseLoginInfoQuiet(strJson);
                        // success is compared as the exact string "true"; a missing value counts
                        // as failure.
                        if (loginInfo == null || !"true".equals(loginInfo.getSuccess())) {
                            CommonUtils.showToast("服务器异常，请求刷新token失败");
                        } else {
                            UserPrefs.setAccessToken(loginInfo.getAccess_token());
                            UserPrefs.setRefreshToken(loginInfo.getRefresh_token());
                        }
                    }
                } else {
                    refreshing = false;
                    CommonUtils.showToast("服务器异常，请求刷新token失败");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Requests rejected at once each ask for a refresh with the same token, which the
                // server takes once: when another refresh has already replaced it, stay signed in.
                if (!TextUtils.equals(sentToken, UserPrefs.getRefreshToken())) {
                    return;
                }
                // The timeout toast is shown only to logged-in users. clearAll still wipes every
                // stored value in both cases, including tokens and the saved address.
                if (UserPrefs.isLoggedIn()) {
                    CommonUtils.showToast("登录超时，已退出登录");
                }
                UserPrefs.clearAll();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("grant_type", "refresh_token");
                // Sends the captured token rather than a fresh read, keeping the request in step
                // with the check in the error listener.
                params.put("refresh_token", sentToken);
                return params;
            }
        };

        MyApplication.getApp().addToRequestQueue(request);
    }

    /**
     * Same refresh, but with a reported result. When a user id is stored, the reply goes to
     * parseLoginInfo and onResult(true) follows. Otherwise an empty or unsuccessful reply falls
     * through to requestClientToken.
     */
    public void refreshTokenAndNotify(final Context context) {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }

        StringRequest request = new StringRequest(Request.Method.POST,
                "https://api.service.example/token", new Response.Listener<String>() {
            @Override
            public void onResponse(String strJson) {
                handleTokenResponse(strJson);
            }

            private void handleTokenResponse(String strJson) {
                if (!TextUtils.isEmpty(strJson)) {
                    CommonUtils.logMessage("返回结果：已收到");
                    // This checks the stored user id, whereas refreshToken checks the login flag.
                    if (!TextUtils.isEmpty(UserPrefs.getUserId())) {
                        JsonParser.parseLoginInfo(strJson);
                        callback.onResult(true);
                    } else {
                        LoginInfo loginInfo = JsonParser.parseLoginInfoQuiet(strJson);
                        // An unparseable reply ends at once with onResult(false). A parsed reply
                        // without success "true" tries a client token instead.
                        if (loginInfo == null) {
                            callback.onResult(false);
                        } else {
                            if ("true".equals(loginInfo.getSuccess())) {
                                UserPrefs.setAccessToken(loginInfo.getAccess_token());
                                UserPrefs.setRefreshToken(loginInfo.getRefresh_token());
                                callback.onResult(true);
                            } else {
                                requestClientToken();
                            }
                        }
                    }
                } else {
                    requestClientToken();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any transport error signs the user out, then requests a client token. onResult
                // therefore comes from requestClientToken.
                refreshing = false;
                if (!TextUtils.isEmpty(UserPrefs.getUserId())) {
                    CommonUtils.showToast("登录超时，已退出登录");
                }
                UserPrefs.clearAll();
                requestClientToken();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("grant_type", "refresh_token");
                // The refresh token is read when Volley builds the body, not when this method
                // starts.
                params.put("refresh_token", UserPrefs.getRefreshToken());
                return params;
            }
        };

        MyApplication.getApp().addToRequestQueue(request);
    }

    /**
     * The client-credentials reply is stored under the same access and refresh keys as user
     * tokens, replacing whatever pair was there.
     */
    public void requestClientToken() {
        StringRequest accessRequest = new StringRequest(Request.Method.POST,
                "https://api.service.example/token", new Response.Listener<String>() {
            @Override
            public void onResponse(String strJson) {
                handleClientTokenResponse(strJson);
            }

            private void handleClientTokenResponse(String strJson) {
                CommonUtils.logMessage(">>>成功....");
                LoginInfo loginInfo = JsonParser.parseLoginInfoQuiet(strJson);
                if (loginInfo == null || !"true".equals(loginInfo.getSuccess())) {
                    callback.onResult(false);
                } else {
                    UserPrefs.setAccessToken(loginInfo.getAccess_token());
                    UserPrefs.setRefreshToken(loginInfo.getRefresh_token());
                    callback.onResult(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // onResult(false) runs first; the branches only decide what to show. Only a
                // non-empty error body reaches JsonParser.showLoginError; every other case gets
                // the generic toast.
                callback.onResult(false);
                if (error == null) {
                    CommonUtils.showToast(R.string.data_fail);
                } else if (error.networkResponse == null) {
                    CommonUtils.showToast(R.string.data_fail);
                } else if (error.networkResponse.data == null) {
                    CommonUtils.showToast(R.string.data_fail);
                } else {
                    byte[] data = error.networkResponse.data;
                    CommonUtils.logMessage("strMsg>>>" + error);
                    // new String(byte[]) decodes with the platform default charset.
                    if (TextUtils.isEmpty(new String(data)))
                        CommonUtils.showToast(R.string.data_fail);
                    else {
                        CommonUtils.logMessage("strMsg>>>" + new String(data));
                        JsonParser.showLoginError(new String(data));
                    }
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("grant_type", "client_credentials");
                params.put("client_id", "YOUR_APP_KEY");
                params.put("client_secret", "YOUR_APP_SECRET");
                return params;
            }
        };

        MyApplication.getApp().addToRequestQueue(accessRequest);
    }
}
