/*
 * Signs a user in either with a phone number and SMS code or with an account and password, posting
 * to a token endpoint through the app-wide Volley queue. smsLoginMode, toggled by the switch
 * label, picks the endpoint, whether the password is MD5-hashed and whether it is saved. On
 * success it writes the account to UserPrefs, sends a series of action-only broadcasts and
 * finishes with result 1. VersionChecker callbacks trigger an automatic login when a saved account
 * and password exist. A Handler-posted runnable counts the SMS resend button down once per second.
 */
package com.ralmerex.chotel;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.bean.LoginInfo;
import com.ralmerex.chotel.myview.ClearEditText;
import com.ralmerex.chotel.service.DownloadUpdateService;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.Md5Util;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.SmsCodeSender;
import com.ralmerex.chotel.util.UserPrefs;
import com.ralmerex.chotel.util.VersionChecker;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 登陆 <br>
 */
public class LoginActivity extends TitleBarActivity implements View.OnClickListener, VersionChecker.UpdateCallback {

    private static final String[] CONTACT_PROJECTION = {"display_name", "data1", "photo_id", "contact_id"};

    private ClearEditText userNameEdit;
    private ClearEditText passwordEdit;
    /**
     * savedUserName and savedPassword hold the values loaded from UserPrefs; when both are
     * non-empty, the version-check callbacks call login() automatically.
     */
    private String userName, savedPassword, password, savedUserName;
    /**
     * 服务电话
     */
    private final String serverPhone = "400-555-0199";

    private String tokenUrl;


    private static final int         MODE_NONE               = 0;
    private static final int         MODE_ALT                = 1;

    private final int loginMode = MODE_ALT;
    private boolean firstLaunch = true;

    // 登陆标志变量
    private int loginFlag;

    /**
     * 验证码
     */
    private TextView smsButton;

    /**
     * 切换登陆方式
     */
    private TextView switchLoginView, userNameLabel, passwordLabel;

    /**
     * true:验证码登陆，false:密码登陆
     */
    private boolean smsLoginMode = true;

    /**
     * 登陆成功
     */
    private boolean loginSucceeded = false;

    /**
     * Created with no Looper argument during construction on the main thread, so posted runnables
     * run on the UI thread and can update smsButton.
     */
    Handler      handler = new Handler();
    /**
     * Passed as the code type when requesting a login code; the forgot-password screen passes 2
     * instead.
     */
    private int    smsType = 0;

    @Override
    protected void initParams() {
        // If the launching intent has FLAG_ACTIVITY_BROUGHT_TO_FRONT, this instance finishes at
        // once without inflating the layout, and firstLaunch is cleared so loadSavedAccount does
        // not prefill the fields.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            CommonUtils.logMessage("LoginActivity>>>finish");
            finish();
            firstLaunch = false;
        } else {
            setContentView(R.layout.aty_login);
            // When the activity is recreated, loginFlag is read back from the restored state under
            // the key "flag".
            if (savedState != null) {
                loginFlag = savedState.getInt("flag");
                CommonUtils.logMessage("flag>>>" + loginFlag);
            }
            // Storage permission is requested up front with code 1; onRequestPermissionsResult has
            // no case for 1, so that result is only logged.
            requestStoragePermission();
        }

    }

    /**
     * 请求写存储空间权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission() {
        // Runtime permissions only exist from API 23. Below that, the manifest grant applies and
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= 23) {
            // 请求写存储空间权限
            String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permission, 1);

        }
    }

    @Override
    protected void initData() {
        titleView.setText("登录");
        backButton.setVisibility(View.VISIBLE);
        // The title bar's save button is reused as the entry to registration; onClick routes its
        // btnSave id to RegisterInfoActivity.
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText("注册");
        saveButton.setOnClickListener(this);
        userNameEdit = (ClearEditText) findViewById(R.id.etUserName);
        passwordEdit = (ClearEditText) findViewById(R.id.etPassword);
        switchLoginView = (TextView) findViewById(R.id.tvQiehuan);
        userNameLabel = (TextView) findViewById(R.id.tvUserName);
        passwordLabel = (TextView) findViewById(R.id.tvPassword);
        smsButton = (TextView) findViewById(R.id.tvSmsverify);
        loadSavedAccount();
    }

    /**
     * 加载账户信息
     */
    protected void loadSavedAccount() {
        // savedUserName is refreshed on every call. savedPassword is only loaded on the first
        // launch, so on a repeated entry it stays null and the automatic login conditions fail.
        savedUserName = UserPrefs.getUserName();
        if (!firstLaunch) {
            CommonUtils.logMessage("LoginActivity>>>多次进入");
            return;
        }
        if (!TextUtils.isEmpty(savedUserName)) {
            userNameEdit.setText(savedUserName);
        }
        // The stored value is what login() saved after a password login, already hashed.
        // Prefilling it gives a 32-character value that login() sends without hashing again.
        savedPassword = UserPrefs.getString("password");
        if (!TextUtils.isEmpty(savedPassword)) {
            passwordEdit.setText(savedPassword);
        } else {
            passwordEdit.setText("");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:// 跳转到注册界面
                Intent intent = new Intent(activity, RegisterInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.btnLogin:
                // updateStatus holds the updateType last passed to onUpdateConfirmed. While it is
                // 1, a manual login is refused.
                if (updateStatus == 1) {
                    CommonUtils.showToast("请先完成版本更新再登录！");
                } else {
                    login();
                }
                break;
            case R.id.tvFPass:
                startActivity(new Intent(activity, ForgetPasswordActivity.class));
                break;
            case R.id.tvQiehuan:
                // The label's current text decides the direction of the switch. Password mode
                // masks the input; SMS mode shows it in plain text. The field is then cleared, so
                // a value typed for one mode is not submitted under the other.
                if ("密码登录".equals(switchLoginView.getText().toString())) {
                    switchLoginView.setText("验证码登录");
                    userNameLabel.setText("账号");
                    passwordLabel.setText("密码");
                    SpannableString s = new SpannableString("请输入用户名");
                    userNameEdit.setHint(s);
                    SpannableString s2 = new SpannableString("请输入密码");
                    passwordEdit.setHint(s2);
                    smsButton.setVisibility(View.GONE);
                    smsLoginMode = false;
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    switchLoginView.setText("密码登录");
                    userNameLabel.setText("手机号");
                    passwordLabel.setText("验证码");
                    SpannableString s = new SpannableString("请输入手机号");
                    userNameEdit.setHint(s);
                    SpannableString s2 = new SpannableString("请输入验证码");
                    passwordEdit.setHint(s2);
                    smsButton.setVisibility(View.VISIBLE);
                    smsLoginMode = true;
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                passwordEdit.setText("");
                break;
            case R.id.tvSmsverify: // 短信验证码
                requestSmsCode();
                break;
        }
    }

    /**
     * 登陆
     */
    private void login() {
        // The checks run in this order: empty account, then empty password or code, then network.
        // The wording of the toast follows the current mode.
        if (TextUtils.isEmpty(userNameEdit.getText().toString())) {
            if (!smsLoginMode) {
                CommonUtils.showToast("请输入用户名！");
            } else {
                CommonUtils.showToast("请输入手机号码！");
            }
            return;
        } else if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
            if (!smsLoginMode) {
                CommonUtils.showToast("请输入密码！");
            } else {
                CommonUtils.showToast("请输入验证码！");
            }
            return;
        }
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        this.userName = userNameEdit.getText().toString();
        this.password = passwordEdit.getText().toString();
        // For example, in password mode a typed "abc123" (6 characters) is replaced by its
        // 32-character MD5 hex. A 32-character entry, such as the prefilled saved hash, is sent as
        // it is.
        if (password.length() != 32 && !smsLoginMode) {
            password = Md5Util.md5(passwordEdit.getText().toString());
        }
        // The check comes before the progress dialog and the request, so nothing is shown or
        // queued for an activity that is closing.
        if (isFinishing()) {
            CommonUtils.logMessage(">>>已关闭");
            // 对于Activity的已关闭的情况不进行处理，直接return
            return;
        }
        // SMS mode only adds loginType=1 to the query; the form fields sent are the same in both
        // modes.
        if (smsLoginMode) {// 短信登陆
            tokenUrl = "https://api.example/token?loginType=1";
        } else {
            tokenUrl = "https://api.example/token";
        }
        // The progress dialog is shown before queueing, and both the success and the error
        // listener dismiss it first.
        ProgressHelper.showProgress(activity);
        StringRequest request = new StringRequest(Request.Method.POST, tokenUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                ProgressHelper.dismissProgress();
                CommonUtils.logMessage(">>>成功....");
                // A non-null LoginInfo is treated as success. In the else branch loginInfo is
                // null, so the generic failure toast is the one shown.
                LoginInfo loginInfo = JsonParser.parseLoginInfo(response);
                if (null != loginInfo) {
                    loginSucceeded = true;
                    // The preferences are written before the broadcasts go out, so any receiver
                    // that reads UserPrefs on delivery sees the new account and login state.
                    UserPrefs.putString("userName", userName);
                    if (!smsLoginMode) UserPrefs.putString("password", password);// 验证码只能用一次，不存为密码
                    UserPrefs.setLoggedIn(true);
                    CommonUtils.showToast("登录成功");
                    UserPrefs.setUserName(userName);
                    if (!smsLoginMode) UserPrefs.putString("password", password);
                    // Each broadcast carries only an action string and no extras.
                    sendBroadcast(new Intent("chotel.ACTION_CART"));//购物车的广播
                    sendBroadcast(new Intent("czy.ACTION_SET_JIGUANG_SDK"));//极光推送的广播
                    sendBroadcast(new Intent("czy.ACTION_GOODS_INFO"));//商品详情的广播
                    sendBroadcast(new Intent("chotel.ACTION_MEMBER"));//会员详情的广播
                    sendBroadcast(new Intent("czy.ACTION_HOME"));//首页的广播
                    sendBroadcast(new Intent("czy.ACTION_SET"));//设置的广播
                    sendBroadcast(new Intent("czy.ACTION_USER_INFO"));//用户中心详情的广播
                    // Result 1 lets a caller that started this screen for a result tell that a
                    // login succeeded before the screen finished.
                    setResult(1);
                    finish();
                } else {
                    UserPrefs.putBoolean("login", false);
                    if (loginInfo != null && !TextUtils.isEmpty(loginInfo.getMessage())) {
                        CommonUtils.showToast(loginInfo.getMessage());
                    } else {
                        CommonUtils.showToast("登录失败");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every error dismisses the progress dialog and marks login as false. A response
                // body is decoded with the platform default charset. A non-empty body goes to
                // JsonParser.showLoginError, and an empty or missing body shows the no-network
                // toast. When Volley received no HTTP response at all, the error is only logged.
                ProgressHelper.dismissProgress();
                UserPrefs.putBoolean("login", false);
                CommonUtils.logMessage("networkResponse>>>" + error.toString());
                if (error != null) {
                    if (error.networkResponse != null) {
                        CommonUtils.logMessage("code>>>" + error.networkResponse.statusCode);
                        if (error.networkResponse.data != null) {
                            byte[] htmlBodyBytes = error.networkResponse.data;
                            String strMsg = new String(htmlBodyBytes);
                            CommonUtils.logMessage("strMsg>>>" + error);
                            if (TextUtils.isEmpty(strMsg) == true) {
                                CommonUtils.showToast(R.string.not_network);
                            } else {
                                CommonUtils.logMessage("strMsg>>>" + strMsg);
                                JsonParser.showLoginError(strMsg);
                            }
                        } else {
                            CommonUtils.showToast(R.string.not_network);
                        }
                    } else {
                        CommonUtils.logMessage("networkResponse>>>" + error.networkResponse);
                    }
                } else {
                    CommonUtils.showToast(R.string.data_fail);
                }
            }
        }) {
            // Volley form-encodes this map as the POST body. grant_type is "password" in both
            // modes, and the password field carries either the SMS code or the hash. Concatenating
            // with "" turns a null into the text "null".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // the POST parameters:
                params.put("grant_type", "password");
                params.put("username", "" + userName);
                params.put("password", "" + password);
                return params;
            }
        };
        // The request is queued on the application's shared queue; Volley delivers the listener
        // callbacks on the main thread.
        MyApplication.getApp().addToRequestQueue(request);
    }


    private String downloadUrl;
    private int updateStatus;

    /**
     * The URL and update type are kept in fields so the permission result for request code 2 can
     * start the same download later. On API 23+ without storage permission, this only requests it
     * and returns; the download and any automatic login then continue in
     * onRequestPermissionsResult. The automatic login runs only for updateType 0 and when both
     * saved values are non-empty.
     */
    @Override
    public void onUpdateConfirmed(String url, int updateType, String content) {
        downloadUrl = url;
        updateStatus = updateType;
        if (Build.VERSION.SDK_INT >= 23) {
            int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            } else {
                CommonUtils.logMessage(">>>启动服务");
                Intent it = new Intent(getApplicationContext(), DownloadUpdateService.class);
                it.putExtra("url", url);
                startService(it);
                if (updateType == 0 && !TextUtils.isEmpty(savedUserName) && !TextUtils.isEmpty(savedPassword)) {
                    login();
                }
            }
        } else {
            CommonUtils.logMessage(">>>启动服务");
            Intent it = new Intent(getApplicationContext(), DownloadUpdateService.class);
            it.putExtra("url", url);
            startService(it);
            if (updateType == 0 && !TextUtils.isEmpty(savedUserName) && !TextUtils.isEmpty(savedPassword)) {
                login();
            }
        }
    }

    /**
     * login() reads the text fields rather than the saved values, so it relies on loadSavedAccount
     * having prefilled them.
     */
    @Override
    public void onNoUpdate() {
        if (!TextUtils.isEmpty(savedUserName) && !TextUtils.isEmpty(savedPassword)) {
            login();
        }
    }

    /**
     * This behaves the same as onNoUpdate: a cancelled update still lets the saved account sign
     * in.
     */
    @Override
    public void onUpdateCancelled() {
        if (!TextUtils.isEmpty(savedUserName) && !TextUtils.isEmpty(savedPassword)) {
            login();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        CommonUtils.logMessage(">>>权限服务");
        switch(requestCode) {
            case 2://更新
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) // 允许
                {
                    CommonUtils.logMessage(">>>启动服务");
                    Intent it = new Intent(LoginActivity.this, DownloadUpdateService.class);
                    it.putExtra("url", downloadUrl);
                    startService(it);
                    if (updateStatus == 0 && !TextUtils.isEmpty(savedUserName) && !TextUtils.isEmpty(savedPassword)) {
                        login();
                    }
                } else {
                    CommonUtils.showToast("更新失败，请在设置中打开读写权限！");
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) // 允许
                {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 3);
                            break;
                        }
                    }
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4005550199"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    CommonUtils.showToast(R.string.not_call_phone);
                }
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        CommonUtils.logMessage(">>>onSaveInstanceState");
        Bundle data = new Bundle();
        data.putInt("flag", 1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (null != intent) {
            savedUserName = UserPrefs.getString("userName");
            if (!TextUtils.isEmpty(savedUserName)) {
                userNameEdit.setText(savedUserName);
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * The countdown starts at 60. The runnable sets it back to 60 when it reaches zero, so the
     * next code request starts a full countdown again.
     */
    private int countdownSeconds = 60;

    /**
     * 请求验证码
     */
    private void requestSmsCode() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        if (TextUtils.isEmpty(userNameEdit.getText().toString())) {
            CommonUtils.showToast("请输入正确的手机号码");
            return;
        }
        smsButton.setEnabled(false);
        SmsCodeSender.sendVerifyCode(activity,userNameEdit.getText().toString(), smsType, new SmsCodeSender.SmsCallback() {
            @Override
            public void onSuccess() {
                // The button ends up disabled and greyed, showing the starting count. The first
                // tick is posted one second later.
                smsButton.setEnabled(true);
                smsButton.setText(countdownSeconds + "秒后重发");
                smsButton.setEnabled(false);
                smsButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
                smsButton.setBackgroundResource(R.color.txt_xian_gray);
                handler.postDelayed(runnable, 1000);
            }
            @Override
            public void onFailure() {
                smsButton.setEnabled(true);
            }
        });
    }

    //写个runnable来实现定时任务
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            CommonUtils.logMessage("time>>>" + countdownSeconds);
            if (loginSucceeded) { // 已登录则停止计时
                return;
            }
            countdownSeconds--;
            smsButton.setText(countdownSeconds + "秒后重发");
            if (countdownSeconds == 0) {
                smsButton.setEnabled(true);
                smsButton.setText("获取验证码");
                smsButton.setTextColor(ContextCompat.getColor(activity, R.color.txt_red));
                smsButton.setBackgroundResource(R.drawable.bg_selector);
                countdownSeconds = 60;
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };
}
