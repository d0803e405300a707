/*
 * Collects a phone number and asks SmsCodeSender to send a verification code of type codeType. On
 * success it opens ResetPasswordActivity with the number under "user_name" and closes itself.
 * initParams sets the layout before initData looks up the views, and a tap on the next button goes
 * through onClick to requestResetCode.
 */
package com.ralmerex.chotel;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.myview.ClearEditText;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.SmsCodeSender;

/**
 * 忘记密码
 */
public class ForgetPasswordActivity extends TitleBarActivity implements View.OnClickListener {

    private ClearEditText userNameEdit;

    /**
     * 下一步
     */
    private Button nextButton;

    // 发送验证码的类型
    private int codeType = 2;

    /**
     * Spaces are stripped so a number typed in groups is sent as plain digits. Empty input or no
     * network stops before any request is made. The button stays disabled while the request is in
     * flight, so repeated taps cannot send several codes, and both callbacks enable it again.
     */
    private void requestResetCode() {
        String user = userNameEdit.getText().toString().replaceAll(" ", "");
        if (TextUtils.isEmpty(user)) {
            CommonUtils.showToast("请输入手机号");
            return;
        }
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        nextButton.setEnabled(false);
        SmsCodeSender.sendVerifyCode(activity, userNameEdit.getText().toString().replaceAll(" ", ""), codeType, new SmsCodeSender.SmsCallback() {
            @Override
            public void onSuccess() {
                nextButton.setEnabled(true);
                Intent intent = new Intent(activity, ResetPasswordActivity.class);
                // The spaceless number captured before the request is passed on, so the next
                // screen gets the same value the code was sent to.
                intent.putExtra("user_name", user);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure() {
                nextButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNextStep:
                requestResetCode();
                break;
        }
    }

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_forget_password);
    }

    @Override
    protected void initData() {
        titleView.setText("忘记密码");
        backButton.setVisibility(View.VISIBLE);
        userNameEdit = (ClearEditText) findViewById(R.id.etUserName);
        nextButton = (Button) findViewById(R.id.btnNextStep);
        nextButton.setOnClickListener(this);
    }
}
