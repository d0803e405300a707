/*
 * Lets a signed-in member set a new login password confirmed by an SMS code. Tapping the code
 * button asks SmsCodeSender to text the stored mobile number. On success the button is disabled,
 * and countdownTask, posted on handler once a second, counts countdownSeconds down and restores
 * the button at zero. Tapping OK checks the network and a 6 to 18 character length, hashes the
 * password with Md5Util, and POSTs it with the typed code and a bearer token through the app's
 * Volley queue. A success reply closes the screen, and every reply's message or a failure text is
 * shown as a toast.
 */
package com.ralmerex.chotel.member;

import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.Md5Util;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.SmsCodeSender;
import com.ralmerex.chotel.util.UserPrefs;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.bean.ResultData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 * 
 * 
 */
public class ModifypwdActivity extends TitleBarActivity implements View.OnClickListener {

    /**
     * Passed unchanged to SmsCodeSender.sendVerifyCode as the kind of code to send.
     */
    private int smsType = 2;

    private EditText newPasswordInput;

    private Button okButton;

    private EditText verifyCodeInput;

    private TextView smsButton;

    /**
     * Created while the activity is built on the main thread, so runnables posted to it run there
     * and countdownTask may touch views directly.
     */
    Handler handler = new Handler();
    // 发送验证码倒计时秒
    private int countdownSeconds = 60;
    /**
     * Each run decrements first, so the first label after the initial 60 reads 59. At zero the
     * button is re-enabled with its idle text, colour and background; otherwise the task reposts
     * itself one second later, and the chain only stops at zero.
     */
    Runnable countdownTask = new Runnable() {

        @Override
        public void run() {
            countdownSeconds--;
            smsButton.setText(countdownSeconds + "秒后重发");
            if (countdownSeconds == 0) {
                smsButton.setEnabled(true);
                smsButton.setText("获取验证码");
                smsButton.setTextColor(ContextCompat.getColor(activity, R.color.txt_red));
                smsButton.setBackgroundResource(R.drawable.bg_selector);
 
                // Resetting here lets the next successful send start a full 60-second countdown,
                // because onSuccess reads countdownSeconds for its first label.
                countdownSeconds = 60;
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_modify_pwd);
    }

    @Override
    protected void initData() {
        titleView.setText("密码修改");
        backButton.setVisibility(View.VISIBLE);

        newPasswordInput = (EditText) findViewById(R.id.etNewPassword);
        okButton = (Button) findViewById(R.id.btnOk);
        okButton.setOnClickListener(this);
        verifyCodeInput = (EditText) findViewById(R.id.etSmsverify);
        smsButton = (TextView) findViewById(R.id.tvSmsverify);
        smsButton.setOnClickListener(this);
    }

    /**
     * 提交新的密码
     */
    private void submitNewPassword() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        // Both limits are inclusive: 6 and 18 characters pass, while 5 or 19 are rejected with a
        // toast before any request is built.
        if (newPasswordInput.getText().toString().length() < 6) {
            CommonUtils.showToast("请输至少6个字符长度的密码！");
            return;
        }
        if (newPasswordInput.getText().toString().length() > 18) {
            CommonUtils.showToast("设置的密码过长，请控制在18个字符以内");
            return;
        }

        // Only the MD5 digest of the typed text goes to the server; the verification code is sent
        // exactly as typed.
        String newPassword = Md5Util.md5(newPasswordInput.getText().toString());
        JSONObject jsonObjectParam = new JSONObject();
        try {
            jsonObjectParam.put("password", newPassword);
            jsonObjectParam.put("verifyCode", verifyCodeInput.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ProgressHelper.showProgress(activity);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                "https://api.example/api/member/updateloginpassword", jsonObjectParam, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        ProgressHelper.dismissProgress();
                        CommonUtils.logMessage("jsonObject>>>" + jsonObject.toString());
                        // An empty body or a reply that parses to null shows the generic failure
                        // toast. Otherwise the server's own message is shown whether or not the
                        // change succeeded.
                        if (!TextUtils.isEmpty(jsonObject.toString())) {
                            ResultData resultData = JsonParser.fromJson(jsonObject.toString(), ResultData.class);
                            if (resultData == null) {
                                CommonUtils.showToast("修改密码失败");
                                return;
                            } 
                            if(resultData.isSuccess())
                            {
                            	// finish only schedules the close, so the toast on the following
                            	// line still appears after a successful change.
                            	finish(); 	
                            }
                            CommonUtils.showToast(resultData.getMessage()); 
                        } else {
                            CommonUtils.showToast("修改密码失败");
                        }

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ProgressHelper.dismissProgress();
                        // A null error, or one with no response or no response body, is reported
                        // as a network problem; a response that carries data is reported as a data
                        // failure.
                        if (volleyError == null) {
                            CommonUtils.showToast(R.string.data_fail);
                        } else if (volleyError.networkResponse == null) {
                            CommonUtils.showToast(R.string.not_network);
                        } else if (volleyError.networkResponse.data == null) {
                            CommonUtils.showToast(R.string.not_network);
                        } else {
                            CommonUtils.showToast(R.string.data_fail);
                        }
                    }

                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // Volley asks for headers when the request is performed, so the token is read from
                // UserPrefs at send time rather than when the request was built.
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnOk:
            submitNewPassword();
            break;
        case R.id.tvSmsverify:
            requestSmsCode();
            break;
        }
    }

    /**
     * 请求验证码
     */
    private void requestSmsCode() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        // Disabled before sending so that repeated taps cannot start several sends; onFailure
        // re-enables it.
        smsButton.setEnabled(false);
        SmsCodeSender.sendVerifyCode(activity, UserPrefs.getMobile(), smsType, new SmsCodeSender.SmsCallback() {
            @Override
            public void onSuccess() {
                smsButton.setEnabled(true);

                // Shows the full count at once; the first countdownTask run one second later shows
                // one less.
                smsButton.setText(countdownSeconds + "秒后重发");
                smsButton.setEnabled(false);
                smsButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
                smsButton.setBackgroundResource(R.color.txt_xian_gray);

                handler.postDelayed(countdownTask, 1000);
            }

            @Override
            public void onFailure() {
                smsButton.setEnabled(true);
            }
        });
    }

}
