/*
 * Shows the payment-success screen with a visible back button and a home button; tapping home
 * broadcasts the back-home action and asks ActivityStack to finish every page except MainActivity.
 */
package com.ralmerex.chotel.order;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralmerex.chotel.MainActivity;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.util.ActivityStack;

/**
 * 支付成功页
 */
public class PaySuccessActivity extends TitleBarActivity implements View.OnClickListener {
    private TextView titleView2;
    private TextView homeButton; // 返回首页按钮

    @Override
    protected void initParams() {
        // Sets the layout whose tvHome view initData looks up with findViewById.
        setContentView(R.layout.aty_pay_success);
    }

    @Override
    protected void initData() {
        titleView.setText("支付成功");
        backButton.setVisibility(View.VISIBLE);
        homeButton = (TextView) findViewById(R.id.tvHome);
        homeButton.setOnClickListener(this);
    }

    /**
     * 返回首页按钮的点击事件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvHome:
                sendBroadcast(new Intent("czy.ACTION_BACK_HOME"));//发送返回首页的广播
                ActivityStack.getInstance().finishOthers(MainActivity.class); // 关闭其他页面
                break;
        }
    }
}
