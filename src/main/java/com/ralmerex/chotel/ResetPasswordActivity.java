/*
 * Resets the login password for the mobile number passed in the intent, using an SMS verification
 * code. A 60-second resend countdown starts as soon as the screen is built. It is driven by a
 * Handler that reposts countdownRunnable every second and shares the countdownSeconds field with
 * the SMS callback. Tapping the code label asks SmsCodeSender for a new code and restarts the
 * countdown on success. Tapping next checks the input locally, hashes the new password with MD5
 * and posts it with the code to the reset endpoint through the application's Volley queue, then
 * returns to the login screen on success.
 */
package com.ralmerex.chotel;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.myview.ClearEditText;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.Md5Util;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.SmsCodeSender;
import com.ralmerex.chotel.util.UserPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重置登录密码
 */
public class ResetPasswordActivity extends TitleBarActivity implements View.OnClickListener{

    private String mobile;
    /**
     * Passed unchanged to SmsCodeSender as the code type; nothing in this screen changes it.
     */
    private int smsCodeType = 2;
    private ClearEditText smsCodeEdit,newPasswordEdit,rePasswordEdit;
    private TextView smsCodeButton;
    private Button nextStepButton;

    Handler handler = new Handler();
    /**
     * Seconds left before a new code may be requested; shown in the label, decremented by
     * countdownRunnable and put back to 60 when it reaches zero.
     */
    private int countdownSeconds = 60;

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_reset_pwd);
    }


    @Override
    protected void initData() {


        titleView.setText("重置登录密码");
        backButton.setVisibility(View.VISIBLE);

        // The number used both to request the code and in the reset payload; it is null if the
        // extra is absent.
        mobile = getIntent().getStringExtra("user_name");
        smsCodeEdit = (ClearEditText) findViewById(R.id.etSmsverify);
        smsCodeButton = (TextView) findViewById(R.id.tvSmsverify);
        newPasswordEdit = (ClearEditText) findViewById(R.id.etNewPassword);
        rePasswordEdit = (ClearEditText) findViewById(R.id.etRePassword);
        nextStepButton = (Button) findViewById(R.id.btnNextStep);

        nextStepButton.setOnClickListener(this);
        smsCodeButton.setOnClickListener(this);

        // The label starts grey and unclickable and the first tick is one second away, so no new
        // code can be requested for 60 seconds after the screen opens.
        smsCodeButton.setText(countdownSeconds+"秒后重发");
        smsCodeButton.setClickable(false);
        smsCodeButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
        smsCodeButton.setBackgroundResource(R.color.txt_xian_gray);
        handler.postDelayed(countdownRunnable, 1000);
    }

    /**
     * 重置密码
     */
    private void resetPassword(){

        // Checks run in order: network, password length, matching confirmation, then code format,
        // and the first failure shows its toast and stops.
        if(!CommonUtils.isNetworkConnected()){
            CommonUtils.showToast(R.string.not_network);
            return;
        }

        // Length is allowed from 6 to 18 inclusive, so a 5-character password is rejected and an
        // 18-character one is accepted.
        if(newPasswordEdit.getText().toString().length()<6||newPasswordEdit.getText().toString().length()>18){
            CommonUtils.showToast("请输入6~18位的登录密码！");
            return;
        }
        if(!rePasswordEdit.getText().toString().equals(newPasswordEdit.getText().toString())){
            CommonUtils.showToast("两次输入的密码不一样！");
            return;
        }
        if(!TextUtils.isDigitsOnly(smsCodeEdit.getText().toString())){
            CommonUtils.showToast("输入验证码格式错误");
            return;
        }

        // Disabled so repeated taps cannot send duplicate requests; both Volley listeners enable
        // it again.
        nextStepButton.setEnabled(false);

        // Only the MD5 hash of the new password goes into the request body.
        String pwd = Md5Util.md5(newPasswordEdit.getText().toString());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile",mobile);
            jsonObject.put("verifyCode", smsCodeEdit.getText().toString());
            jsonObject.put("password", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ProgressHelper.showProgress(activity);
        String url = "https://api.example/api/other/forgetpassword";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Each response path first restores the button and closes the progress dialog, so
                // the screen is usable again whatever the outcome.
                nextStepButton.setEnabled(true);
                ProgressHelper.dismissProgress();
                CommonUtils.logMessage("jsonObject>>>"+response.toString());
                if(!TextUtils.isEmpty(response.toString())){
                    ResultData resultData = JsonParser.fromJson(response.toString(),ResultData.class);
                    if(resultData==null){
                        CommonUtils.showToast(R.string.data_fail);
                        return;
                    }
                    // On success the stored preferences are cleared and only the user name is
                    // written back, so the login screen can use it.
                    if(resultData.isSuccess()){
                        UserPrefs.clearAll();
                        finish();
                        UserPrefs.putString("userName",mobile);
                        Intent intent = new Intent(activity,LoginActivity.class);
                        startActivity(intent);
                    }
                    // Shown for both success and failure, so the server's own message explains the
                    // result.
                    CommonUtils.showToast(resultData.getMessage());
                }else {
                    CommonUtils.showToast(R.string.data_fail);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                nextStepButton.setEnabled(true);
                ProgressHelper.dismissProgress();
                if(error==null){
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }
                // A missing networkResponse means no HTTP reply came back, so the network message
                // is shown; a reply with data gets the generic data-failure message.
                if(error.networkResponse==null){
                    CommonUtils.showToast(R.string.not_network);
                    return;
                }
                if(error.networkResponse.data==null){
                    CommonUtils.showToast(R.string.not_network);
                    return;
                }
                CommonUtils.showToast(R.string.data_fail);
            }
        });
        MyApplication.getApp().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * 发送短信验证码
     */
    private void sendSmsCode(){

        if(!CommonUtils.isNetworkConnected()){
            CommonUtils.showToast(R.string.not_network);
            return;
        }

        // Disabled while the request is pending; either callback enables it again.
        smsCodeButton.setEnabled(false);
        SmsCodeSender.sendVerifyCode(activity, mobile, smsCodeType, new SmsCodeSender.SmsCallback() {
            @Override
            public void onSuccess() {
                // Restores the grey, unclickable countdown state. countdownSeconds is 60 here
                // because the runnable resets it when it reaches zero.
                smsCodeButton.setEnabled(true);
                smsCodeButton.setText(countdownSeconds+"秒后重发");
                smsCodeButton.setClickable(false);
                smsCodeButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
                smsCodeButton.setBackgroundResource(R.color.txt_xian_gray);

                handler.postDelayed(countdownRunnable, 1000);
            }

            @Override
            public void onFailure() {
                smsCodeButton.setEnabled(true);
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Routes taps from the two views registered in initData.
        switch (v.getId()){
            case R.id.tvSmsverify:
                sendSmsCode();
                break;
            case R.id.btnNextStep:
                resetPassword();
                break;
        }
    }

    /**
     * Each tick decrements the count and updates the label. Starting from 60, the first tick shows
     * 59. On the sixtieth tick the count hits 0, and the label turns red, clickable and reads get
     * code. The count returns to 60 and no further tick is posted, so the loop stops until the
     * next successful send.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {

            countdownSeconds--;
            smsCodeButton.setText(countdownSeconds+"秒后重发");
            if(countdownSeconds==0){
                smsCodeButton.setClickable(true);
                smsCodeButton.setText("获取验证码");
                smsCodeButton.setTextColor(ContextCompat.getColor(activity, R.color.txt_red));
                smsCodeButton.setBackgroundResource(R.drawable.bg_selector);
                countdownSeconds = 60;
            }else {
                handler.postDelayed(this,1000);
            }
        }
    };
}
