/*
 * Binds a gift card to the signed-in account. The user first asks for an SMS code for the mobile
 * in UserPrefs, then sends card number, card password and code as a JSON POST with a bearer token.
 * sendVerifyCode disables the code button, and once SmsCodeSender reports success it starts
 * countdownTask on handler, which ticks each second until the button works again. bindCard checks
 * the input locally, then on a successful result either finishes or, when the server's data is
 * "1", shows a dialog leading to PaymentPwdActivity; both cases broadcast a member-change action.
 */
package com.ralmerex.chotel.member;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.myview.ClearEditText;
import com.ralmerex.chotel.myview.ConfirmDialogBuilder;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.SmsCodeSender;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCardActivity extends TitleBarActivity implements View.OnClickListener {
    private ClearEditText passwordInput, cardNoInput;
    private TextView mobileText;
    private Button submitButton;
    private String mobile;
    private ClearEditText verifyCodeInput;
    private TextView sendCodeButton;
    private final int bindType = 1;
    private int codeType = 3;
    /**
     * Created on the main thread along with the activity, so countdownTask runs on the UI thread
     * and can update views.
     */
    Handler handler = new Handler();
    /**
     * Seconds left before another code can be requested; reset to 60 when the countdown ends.
     */
    private int countdown = 60;

    /**
     * Each run takes one second off and shows the rest. At 0 it restores the button's text, colour
     * and background and resets countdown; otherwise it posts itself again. Example: from 60 it
     * shows 59, 58 and so on, reaching 0 after 60 one-second ticks.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdown--;
            sendCodeButton.setText(countdown + "秒后重发");
            if (countdown == 0) {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText("获取验证码");
                sendCodeButton.setTextColor(ContextCompat.getColor(activity, R.color.txt_red));
                sendCodeButton.setBackgroundResource(R.drawable.bg_selector);
                countdown = 60;
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * 绑定卡
     */
    private void bindCard() {
        // Checks run in order and stop at the first failure: network, card number, password, then
        // code format.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        if (TextUtils.isEmpty(cardNoInput.getText().toString())) {
            CommonUtils.showToast("请输入卡号！");
            return;
        }
        if (TextUtils.isEmpty(passwordInput.getText().toString())) {
            CommonUtils.showToast("请输入密码！");
            return;
        }
        // Rejects only a code that contains a non-digit character; the code's length is not
        // checked here.
        if (!TextUtils.isDigitsOnly(verifyCodeInput.getText().toString())) {
            CommonUtils.showToast("输入验证码格式错误");
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cardNo", cardNoInput.getText().toString());
            jsonObject.put("cardPwd", passwordInput.getText().toString());
            jsonObject.put("verifyCode", verifyCodeInput.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The progress dialog is dismissed in both the response and error listeners.
        ProgressHelper.showProgress(activity);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.service.example/api/member/bandingcart", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                CommonUtils.logMessage("jsonObject>>>" + jsonObject.toString());
                ProgressHelper.dismissProgress();
                if (TextUtils.isEmpty(jsonObject.toString())) {
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }
                ResultData result = JsonParser.fromJson(jsonObject.toString(), ResultData.class);
                if (result.isSuccess()) {
                    // Data "1" opens a dialog with no cancel button that can't be dismissed, so
                    // the only way on is the confirm action, which closes this screen and opens
                    // PaymentPwdActivity.
                    if ("1".equals(result.getData())) {
                        ConfirmDialogBuilder dialog = new ConfirmDialogBuilder(activity).build()
                                .setTitle("您已绑定成功，请先设置支付密码")
                                .setConfirmText("前往设置")
                                .setOnConfirmListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                        startActivity(new Intent(activity, PaymentPwdActivity.class));
                                    }
                                }).hideCancelButton();
                        dialog.setNotCancelable();
                        dialog.show();
                    } else {
                        finish();
                    }
                    // Sent after every successful bind, whichever branch ran above.
                    sendBroadcast(new Intent("chotel.ACTION_MEMBER"));
                }
                // The server's message is shown for both successful and failed results.
                CommonUtils.showToast(result.getMessage());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ProgressHelper.dismissProgress();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // A 401 also asks TokenRefresher for a new token; the failure toast is shown
                    // for every error.
                    if (statusCode == 401) {
                        TokenRefresher.refreshToken(activity);
                    }
                }
                CommonUtils.showToast(R.string.data_fail);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap();
                headers.put("Authorization", "Bearer "
                        + UserPrefs.getAccessToken());
                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * 发送验证码
     */
    private void sendVerifyCode() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        // Disabled before sending so repeated taps don't send again while the request is pending;
        // onFailure enables it again.
        sendCodeButton.setEnabled(false);
        SmsCodeSender.sendVerifyCode(activity, UserPrefs.getMobile(), codeType, new SmsCodeSender.SmsCallback() {
            @Override
            public void onSuccess() {
                sendCodeButton.setEnabled(true);
                // Shows the full count first; countdownTask lowers it one second later.
                sendCodeButton.setText(countdown + "秒后重发");
                sendCodeButton.setEnabled(false);
                sendCodeButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
                sendCodeButton.setBackgroundResource(R.color.txt_xian_gray);
                handler.postDelayed(countdownTask, 1000);
            }

            @Override
            public void onFailure() {
                sendCodeButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNextStep:
                bindCard();
                break;
            case R.id.tvSmsverify:
                sendVerifyCode();
                break;
        }
    }

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_gift_card);
    }

    @Override
    protected void initData() {
        titleView.setText("绑定礼品卡");
        backButton.setVisibility(View.VISIBLE);
        mobileText = (TextView) findViewById(R.id.tvMobile);
        passwordInput = (ClearEditText) findViewById(R.id.etCardPwd);
        cardNoInput = (ClearEditText) findViewById(R.id.etCardNo);
        submitButton = (Button) findViewById(R.id.btnNextStep);
        submitButton.setOnClickListener(this);
        verifyCodeInput = (ClearEditText) findViewById(R.id.etSmsverify);
        sendCodeButton = (TextView) findViewById(R.id.tvSmsverify);
        sendCodeButton.setOnClickListener(this);
        if (!TextUtils.isEmpty(UserPrefs.getMobile())) {
            // Masks the middle four of eleven digits, so 12345678901 shows as 123****8901; a value
            // that doesn't match the pattern is shown unchanged.
            mobileText.setText(UserPrefs.getMobile().replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
        }
    }
}
