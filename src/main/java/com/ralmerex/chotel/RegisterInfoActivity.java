/*
 * Registration screen: checks the mobile number, SMS code and password, sends the MD5 of the
 * password with the number and code as JSON to the register endpoint, and on success logs in
 * through the token endpoint with the same number and hash. A successful login stores the user's
 * state, closes every activity on ActivityStack and starts MainActivity again. The SMS button asks
 * SmsCodeSender for a code and, once it is sent, locks itself for a 60-second countdown driven by
 * countdownHandler.
 */
package com.ralmerex.chotel;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.bean.LoginInfo;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.myview.ClearEditText;
import com.ralmerex.chotel.util.ActivityStack;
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

public class RegisterInfoActivity extends TitleBarActivity implements View.OnClickListener {
	private ClearEditText realNameInput;
	private ClearEditText mobileInput;
	private ClearEditText passwordInput;
	private ClearEditText smsCodeInput;
	private Button nextStepButton;

	private final int registerType = 1;
	private int smsType = 1;
	private TextView smsCodeView;
	/**
	 * Set by submitRegister and read again by loginAfterRegister, both for the token request and
	 * for storage, so it must be filled before the login step runs.
	 */
	private String encryptedPassword;
	android.os.Handler countdownHandler = new android.os.Handler();
	private int countdownRemaining = 60;
	/**
	 * Each run takes one second off and posts itself again after 1000 ms; starting from 60, the
	 * text goes 59, 58 … and at 0 the button is re-enabled, restyled and the counter reset to 60
	 * for the next request.
	 */
	Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			countdownRemaining--;
			smsCodeView.setText(countdownRemaining + "秒后重发");
			if (countdownRemaining == 0) {
				smsCodeView.setEnabled(true);
				smsCodeView.setText("获取验证码");
				smsCodeView.setTextColor(ContextCompat.getColor(activity, R.color.txt_red));
				smsCodeView.setBackgroundResource(R.drawable.bg_selector);
				countdownRemaining = 60;
			} else {
				countdownHandler.postDelayed(this, 1000);
			}
		}
	};
	/**
	 * Captured only after the 11-character check passes; the login request and
	 * UserPrefs.setUserName use this copy rather than the input field.
	 */
	private String mobileNumber;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnNextStep:
				submitRegister();
				break;
			case  R.id.tvSmsverify:
				requestSmsCode();
				break;
		}
	}

	private void submitRegister() {

		//是否有网络
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			return;
		}

		//手机号码必须为11位
		if (mobileInput.getText().toString().length() != 11) {
			CommonUtils.showToast("请输入正确的手机号码");
			return;
		} else {
			mobileNumber = mobileInput.getText().toString();
		}

		if (!TextUtils.isDigitsOnly(smsCodeInput.getText().toString())) {
			CommonUtils.showToast("输入验证码格式错误");
			return;
		}

		if (TextUtils.isEmpty(passwordInput.getText().toString())) {
			CommonUtils.showToast("请输入密码！");

			return;
		} else if (passwordInput.getText().toString().length() < 6 ||
				passwordInput.getText().toString().length() > 18) {
			CommonUtils.showToast("请输入6~18位的密码！");
			return;
		} else {//加密
			encryptedPassword = Md5Util.md5(passwordInput.getText().toString());
		}

		// Disabled to stop a second submission while the request is in flight; both the response
		// and the error listener enable it again.
		nextStepButton.setEnabled(false);

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mobile", mobileInput.getText().toString());
			jsonObject.put("password", encryptedPassword);
			jsonObject.put("verifyCode", smsCodeInput.getText().toString());
		} catch (JSONException e) {
			// A JSONException here only logs the stack trace, and the request still goes out with
			// whatever fields were added.
			e.printStackTrace();
		}

		ProgressHelper.showProgress(activity);
		//注册
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST,
				"https://api.example/api/member/Register",
				jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						nextStepButton.setEnabled(true);
						ProgressHelper.dismissProgress();
						if(response == null) return;
						handleRegisterResponse(response);
					}

					public void handleRegisterResponse(JSONObject jsonObject) {
						CommonUtils.logMessage("jsonObject>>>" + jsonObject.toString());
						if (TextUtils.isEmpty(jsonObject.toString())) {
							CommonUtils.showToast("数据异常，注册失败");
							return;
						}

						ResultData resultData = JsonParser.fromJson(jsonObject.toString(), ResultData.class);
						if (resultData == null) {
							CommonUtils.showToast("数据异常，注册失败");
							return;
						} else {
							// On success the login request is queued as well; the server's message
							// is shown as a toast whether or not registration succeeded.
							if (resultData.isSuccess()) {
								//注册成功后登录
								loginAfterRegister();
							}
							CommonUtils.showToast("" + resultData.getMessage());
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						ProgressHelper.dismissProgress();
						nextStepButton.setEnabled(true);
						// A missing networkResponse or body is reported as no network; any other
						// error with a body is reported as a data failure.
						if (error == null) {
							CommonUtils.showToast(R.string.data_fail);
							return;
						}
						if (error.networkResponse == null) {
							CommonUtils.showToast(R.string.not_network);
							return;
						}
						if (error.networkResponse.data == null) {
							CommonUtils.showToast(R.string.not_network);
							return;
						}
						CommonUtils.showToast(R.string.data_fail);
					}
				}
		);
		MyApplication.getApp().addToRequestQueue(jsonObjectRequest);

	}

	private void requestSmsCode() {
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			return;
		}
		if (mobileInput.getText().toString().length() != 11) {
			CommonUtils.showToast("请输入正确的手机号码");
			return;
		}
		// Disabled until SmsCodeSender reports back; failure re-enables it right away, and success
		// keeps it disabled for the countdown.
		smsCodeView.setEnabled(false);
		SmsCodeSender.sendVerifyCode(activity, mobileInput.getText().toString(), smsType, new SmsCodeSender.SmsCallback() {
			@Override
			public void onSuccess() {
				smsCodeView.setEnabled(true);
				// Shows the full 60 at once, because the first countdown tick only lands a second
				// later.
				smsCodeView.setText(countdownRemaining + "秒后重发");
				smsCodeView.setEnabled(false);

				smsCodeView.setTextColor(ContextCompat.getColor(activity, R.color.white));
				smsCodeView.setBackgroundResource(R.color.txt_xian_gray);
				// Nothing removes this callback, so the countdown keeps posting until it reaches
				// zero.
				countdownHandler.postDelayed(countdownTask, 1000);
			}

			@Override
			public void onFailure() {
				smsCodeView.setEnabled(true);
			}
		});
	}

	private void loginAfterRegister() {
		//是否有网络
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			return;
		}


		ProgressHelper.showProgress(activity);
		//POST请求，自定义
		StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, "https://api.example/token",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						handleLoginResponse(response);
					}

					public void handleLoginResponse(String response) {
						ProgressHelper.dismissProgress();

						CommonUtils.logMessage(">>>成功....");
						// A non-null LoginInfo counts as a successful login; null means the
						// response could not be read as one.
						LoginInfo loginInfo = JsonParser.parseLoginInfo(response);
						//检查LoginInfo,没有报错
						if (loginInfo != null) {
							//保存登录状态
							UserPrefs.setLoggedIn(true);
							CommonUtils.showToast("登录成功");
							//存手机号
							UserPrefs.setUserName(mobileNumber);

							UserPrefs.putString("password", encryptedPassword);

							// All activities on the stack are finished before MainActivity starts,
							// so the new main screen opens with no earlier screens beneath it.
							ActivityStack.getInstance().finishAll();

							Intent intent = new Intent(activity, MainActivity.class);
							startActivity(intent);
						} else {
							//保存登录状态
							UserPrefs.setLoggedIn(false);
							if (loginInfo != null && !TextUtils.isEmpty(loginInfo.getMessage())) {
								CommonUtils.showToast(loginInfo.getMessage());
							} else {
								CommonUtils.showToast("登录失败");
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ProgressHelper.dismissProgress();
						//保存登录状态
						UserPrefs.setLoggedIn(false);
						if (error == null) {
							CommonUtils.showToast(R.string.data_fail);
							return;
						}
						if (error.networkResponse == null) {
							CommonUtils.showToast(R.string.not_network);
							return;
						}
						if (error.networkResponse.data == null) {
							CommonUtils.showToast(R.string.not_network);
							return;
						}
						byte[] htmlBodyBytes = error.networkResponse.data;
						CommonUtils.logMessage("strMsg>>>" + error);
						// An empty error body is shown as no network; otherwise
						// JsonParser.showLoginError is given the body text.
						if (TextUtils.isEmpty(new String(htmlBodyBytes))) {
							CommonUtils.showToast(R.string.not_network);
						} else {
							CommonUtils.logMessage("strMsg>>>" + new String(htmlBodyBytes));
							JsonParser.showLoginError(new String(htmlBodyBytes));
						}

					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<>();
				map.put("grant_type", "password");
				map.put("username", "" + mobileNumber);
				map.put("password", "" + encryptedPassword);
				map.put("ClientId", "" + CommonUtils.getLocalIpAddress());
				return map;
			}
		};
		MyApplication.getApp().addToRequestQueue(stringRequest);
	}

	@Override
	protected void initParams() {
		setContentView(R.layout.aty_register_info);
	}

	@Override
	protected void initData() {
		titleView.setText("注册");
		backButton.setVisibility(View.VISIBLE);

		mobileInput = (ClearEditText) findViewById(R.id.etMobile);
		passwordInput = (ClearEditText) findViewById(R.id.etPassword);
		realNameInput = (ClearEditText) findViewById(R.id.etRealName);
		nextStepButton = (Button) findViewById(R.id.btnNextStep);
		nextStepButton.setOnClickListener(this);
		smsCodeInput = (ClearEditText) findViewById(R.id.etSmsverify);
		smsCodeView = (TextView) findViewById(R.id.tvSmsverify);
		smsCodeView.setOnClickListener(this);
	}

}
