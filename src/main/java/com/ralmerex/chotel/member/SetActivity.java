/*
 * Settings screen with a logout button and entries for user info, changing the password, the
 * payment password and About. Entries that need an account send logged-out users to LoginActivity
 * for a result, each with its own request code. Logout clears cookies, the chat connection,
 * preferences (except the user name) and notifications, then asks TokenRefresher for a client
 * token. onResult picks the next screen from that outcome. A receiver for "czy.ACTION_SET" keeps
 * the logout button in step with login state. It is registered in initData and unregistered once
 * in onDestroy.
 */
package com.ralmerex.chotel.member;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.udesk.UdeskSDKManager;

import com.ralmerex.chotel.LoginActivity;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.WelcomeActivity;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.myview.ConfirmDialogBuilder;
import com.ralmerex.chotel.util.ActivityStack;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;

public class SetActivity extends TitleBarActivity implements View.OnClickListener, TokenRefresher.TokenCallback {

    /**
     * Request codes that tell apart which entry sent a logged-out user to LoginActivity.
     */
    private final int requestUserInfo = 1;
    private final int requestModifyPwd = 2;
    private final int requestPaymentPwd = 3;
    private Button exitButton;
    private RelativeLayout userInfoLayout, modifyPwdLayout, paymentPwdLayout, aboutLayout;
    /**
     * Lets other screens broadcast "czy.ACTION_SET" so this screen re-checks login state while it
     * stays open.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("czy.ACTION_SET")) {
                updateExitButton();
            }
        }
    };

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_set);
    }

    @Override
    protected void initData() {
        exitButton = (Button) findViewById(R.id.btnExit);
        userInfoLayout = (RelativeLayout) findViewById(R.id.rlUserInfo);
        modifyPwdLayout = (RelativeLayout) findViewById(R.id.rlModifypwd);
        paymentPwdLayout = (RelativeLayout) findViewById(R.id.rlPaymentpwd);
        aboutLayout = (RelativeLayout) findViewById(R.id.rlAbout);
        registerLogoutReceiver();
        // Sets the button once right away, because the receiver only reacts to broadcasts sent
        // later.
        updateExitButton();
    }

    /**
     * The button shows only while UserPrefs reports a login; GONE also removes it from the layout.
     */
    private void updateExitButton() {
        if (UserPrefs.isLoggedIn()) {
            exitButton.setVisibility(View.VISIBLE);
        } else {
            exitButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListener() {
        exitButton.setOnClickListener(this);
        userInfoLayout.setOnClickListener(this);
        modifyPwdLayout.setOnClickListener(this);
        paymentPwdLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every entry, including About and logout, is blocked while offline.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        switch (v.getId()) {
            case R.id.btnExit://退出登录
                new ConfirmDialogBuilder(activity).build().setTitle("确定要注销登录？").setConfirmText("退出").setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 退出登录清空cookie
                        CookieSyncManager.createInstance(CommonUtils.getContext());
                        CookieManager.getInstance().removeAllCookie();
                        CookieSyncManager.getInstance().sync();
                        UdeskSDKManager.getInstance().disConnectXmpp();
                        // The user name is read before clearAll and written back after it, so it
                        // is the only preference kept across logout.
                        String userName = UserPrefs.getUserName();
                        UserPrefs.clearAll();
                        UserPrefs.setUserName(userName);
                        // Sets the logged-in flag explicitly after the clear, so updateExitButton
                        // hides the button in onResult.
                        UserPrefs.setLoggedIn(false);
                        CommonUtils.showToast("已退出登录");
                        sendBroadcast(new Intent("chotel.ACTION_MEMBER"));
                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                        // The progress dialog stays up until onResult dismisses it, whatever the
                        // token request's outcome.
                        ProgressHelper.showProgress(activity);
                        // This activity is the TokenCallback, so the result of the client-token
                        // request comes back to onResult.
                        new TokenRefresher(SetActivity.this).requestClientToken();
                    }
                }).show();
                break;
            case R.id.rlUserInfo://查看用户信息
                // A logged-out user goes to login with requestUserInfo; a logged-in user opens
                // UserInfoActivity directly.
                if (!UserPrefs.isLoggedIn())
                    startActivityForResult(new Intent(activity, LoginActivity.class), requestUserInfo);
                else
                    startActivity(new Intent(activity, UserInfoActivity.class));
                break;
            case R.id.rlModifypwd://修改密码
                if (!UserPrefs.isLoggedIn())
                    startActivityForResult(new Intent(activity, LoginActivity.class), requestModifyPwd);
                else
                    startActivity(new Intent(activity, ModifypwdActivity.class));
                break;
            case R.id.rlPaymentpwd://支付密码
                if (!UserPrefs.isLoggedIn())
                    startActivityForResult(new Intent(activity, LoginActivity.class), requestPaymentPwd);
                else
                    startActivity(new Intent(activity, PaymentPwdActivity.class));
                break;
            case R.id.rlAbout: //关于
                startActivity(new Intent(activity, AboutActivity.class));
                break;
        }
    }

    @Override
    public void onResult(boolean success) {
        ProgressHelper.dismissProgress();
        if (success) {
            updateExitButton();
            activity.sendBroadcast(new Intent("czy.ACTION_HOME"));
            activity.sendBroadcast(new Intent("czy.ACTION_SET_JIGUANG_SDK"));
            startActivity(new Intent(activity, LoginActivity.class));
        } else {
            startActivity(new Intent(activity, WelcomeActivity.class));
            ActivityStack.getInstance().finishAll();
        }
    }

    @Override
    protected void findTitleViews() {
        super.findTitleViews();
        titleView.setText("设置");
    }

    /**
     * 注册广播接收者
     */
    public void registerLogoutReceiver() {
        // Filters only the one action that onReceive checks for.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("czy.ACTION_SET");
        registerReceiver(logoutReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // The null check and reset stop a second unregister. The catch covers the
        // IllegalArgumentException that unregisterReceiver throws for a receiver that is not
        // registered.
        if (null != logoutReceiver) {
            CommonUtils.logMessage(">>>广播被取消了");
            try {
                this.unregisterReceiver(logoutReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            logoutReceiver = null;
        }
        super.onDestroy();
    }
}
