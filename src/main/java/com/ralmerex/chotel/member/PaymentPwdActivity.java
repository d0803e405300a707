/*
 * Lets a signed-in member set a new payment password after proving control of their phone with an
 * SMS code. The code link calls SmsCodeSender for the stored mobile number. On success it starts a
 * one-second countdown on handler that keeps the link disabled until it reaches zero. The confirm
 * button checks the three inputs, hashes the password with MD5 and POSTs it with the SMS code
 * under a bearer token. Both taps reach their methods through onClick, and initData must run first
 * because it looks up every view those methods touch.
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
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.Md5Util;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.SmsCodeSender;
import com.ralmerex.chotel.util.UserPrefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重置支付密码
 *
 */
public class PaymentPwdActivity extends TitleBarActivity implements View.OnClickListener {
    private EditText smsCodeInput;
    private EditText newPwdInput,rePwdInput;
    private TextView sendCodeView;
    private Button submitButton;
    /**
     * 请求验证码类型
     */
    private int smsType = 2;
    //////////////计时器///////////////////////
    Handler handler = new Handler();
    /**
     * Seconds left before the code link is enabled again. countdownTask and the text set in
     * requestSmsCode both read it, and it is put back to 60 when a run finishes, so the next send
     * starts from a full minute.
     */
    private int countdown = 60;
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The value is decremented before it is shown. After a send the link reads 60, then 59
            // a second later, and so on. At 0 the countdown text is replaced at once by the reset
            // below.
            countdown = countdown - 1;
            // 显示倒计时
            sendCodeView.setText(countdown + "秒后重发");
            if (countdown == 0) {
                sendCodeView.setEnabled(true);
                sendCodeView.setText("获取验证码");
                sendCodeView.setTextColor(ContextCompat.getColor(activity, R.color.txt_red));
                sendCodeView.setBackgroundResource(R.drawable.bg_selector);
                countdown = 60;
            } else {
                // The task reposts itself only while time remains, so 60 ticks run per send and
                // the chain stops by itself at zero.
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
    * 提交新的支付密码
    *
    */
    private void resetPayPwd(){
        if (!CommonUtils.isNetworkConnected()){
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        // Only the length is checked here: '12345' or '1234567' stops with a toast, and six
        // characters go on.
        if(newPwdInput.getText().toString().length()!=6){
            CommonUtils.showToast("请输入6位数字作为密码！");
            return;
        }
        // The confirmation must match exactly. It is compared after the length check, so a
        // mismatch is reported only once the first entry has six characters.
        if(!rePwdInput.getText().toString().equals(newPwdInput.getText().toString())){
            CommonUtils.showToast("两次输入的密码不一样！");
            return;
        }
        // An empty code fails first. Otherwise every character must be a digit, so '12a4' is
        // rejected before any request is built.
        if(TextUtils.isEmpty(smsCodeInput.getText().toString())
                ||!TextUtils.isDigitsOnly(smsCodeInput.getText().toString())){
            CommonUtils.showToast("输入验证码格式错误");
            return;
        }
        // Only the MD5 digest of the new password is sent, under the paypwd key, together with the
        // raw SMS code.
        String newPayPwd = Md5Util.md5(newPwdInput.getText().toString());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("verifyCode",smsCodeInput.getText().toString());
            jsonObject.put("paypwd",newPayPwd);
            CommonUtils.logMessage(">>>"+jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both the success and error listeners dismiss this progress dialog, so every path out of
        // the request closes it.
        ProgressHelper.showProgress(activity);
        JsonObjectRequest resetPwdRequest = new JsonObjectRequest(Request.Method.POST, "https://api.hotelapp.example/api/member/resetpaypwd", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ProgressHelper.dismissProgress();
                        CommonUtils.logMessage("jsonObject>>>"+response.toString());
                        if (!TextUtils.isEmpty(response.toString())){
                            ResultData resultData = JsonParser.fromJson(response.toString(), ResultData.class);
                            if(resultData==null){
                                CommonUtils.showToast(R.string.data_fail);
                                return;
                            }
                            // On success the screen is finished, but the server message below is
                            // still toasted, so the user sees it either way.
                            if(resultData.isSuccess()){
                                finish();
                            }
                            CommonUtils.showToast(resultData.getMessage());
                        }else {
                            CommonUtils.showToast(R.string.data_fail);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ProgressHelper.dismissProgress();
                // An error with no network response, or with a response that has no body, is
                // reported as no network. Any other failure shows the generic data failure text.
                if(error==null){
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }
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
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The access token is read each time Volley asks for headers, so the request uses
                // whatever UserPrefs holds when it is sent.
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        // Adding to the app-wide queue makes the call asynchronous, so the listeners run later,
        // after this method has returned.
        MyApplication.getApp().addToRequestQueue(resetPwdRequest);
    }

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_payment_pwd);
    }

    @Override
    protected void initData() {
        titleView.setText("重置支付密码");
        backButton.setVisibility(View.VISIBLE);
        smsCodeInput = (EditText) findViewById(R.id.etSmsverify);
        sendCodeView = (TextView) findViewById(R.id.tvSmsverify);
        newPwdInput = (EditText) findViewById(R.id.etNewPassword);
        rePwdInput = (EditText) findViewById(R.id.etRePassword);
        sendCodeView.setOnClickListener(this);
        submitButton = (Button) findViewById(R.id.btnOk);
        submitButton.setOnClickListener(this);
    }

    /////////////验证码/////////////////////////
    /**
    * 发送验证码
    *
    */
    private void requestSmsCode() {
        if (!CommonUtils.isNetworkConnected()){
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        // 按钮不可点击
        sendCodeView.setEnabled(false);
        // 发送验证码，成功后开始计时
        SmsCodeSender.sendVerifyCode(activity, UserPrefs.getMobile(), smsType, new SmsCodeSender.SmsCallback() {
            @Override
            public void onSuccess() {
                //开始计时
                sendCodeView.setEnabled(true);
                // The link stays disabled while the countdown runs. The first tick is posted one
                // second later, so 60 is shown until then.
                sendCodeView.setText(countdown + "秒后重发");
                sendCodeView.setEnabled(false);
                sendCodeView.setTextColor(ContextCompat.getColor(activity, R.color.white));
                sendCodeView.setBackgroundResource(R.color.txt_xian_gray);
                handler.postDelayed(countdownTask, 1000);
            }

            @Override
            public void onFailure() {
                // On failure the link is enabled again at once, so the user can retry without
                // waiting.
                sendCodeView.setEnabled(true);
            }
        });
    }

	@Override
	public void onClick(View v) {
		// initData registered both clickable views with this listener; any other id is ignored.
		switch (v.getId()){
		case R.id.btnOk:
		    resetPayPwd();
		    break;
        case R.id.tvSmsverify:
            requestSmsCode();
            break;
		default:
			break;
		}

	}
}
