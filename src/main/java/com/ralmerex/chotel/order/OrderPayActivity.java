/*
 * Lets the user pay one goods order or hotel booking by WeChat, Alipay or account balance.
 * bindContentViews reads the ids and the amount from the launching intent, and those ids later
 * pick the server endpoint, the quit target and the order list opened on success. Each method
 * sends a GET through the app's Volley queue with a Bearer token header. Alipay then runs the SDK
 * pay call on a worker thread and posts the result map to payHandler on the main thread, while
 * balance payment first collects a password in a bottom dialog. Successful Alipay and balance
 * payments end in onPaySuccess followed by finish.
 */
package com.ralmerex.chotel.order;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.hotel.BookingDetailActivity;
import com.ralmerex.chotel.hotel.HotelOrderActivity;
import com.ralmerex.chotel.member.PaymentPwdActivity;
import com.ralmerex.chotel.myview.BottomDialog;
import com.ralmerex.chotel.myview.ConfirmDialogBuilder;
import com.ralmerex.chotel.myview.PayPasswordKeyboard;
import com.ralmerex.chotel.product.GoodsOrderActivity;
import com.ralmerex.chotel.product.OrderInfoActivity;
import com.ralmerex.chotel.util.AlipayResult;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.Md5Util;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 订单支付页
 */
public class OrderPayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * What codes for payHandler: ALIPAY_RESULT_WHAT carries the result map from the worker thread
     * in payWithAlipay, and CHECK_RESULT_WHAT carries an object that is only shown in a toast.
     */
    private static final int ALIPAY_RESULT_WHAT = 1;
    private static final int CHECK_RESULT_WHAT = 2;
    private final String DEFAULT_CODE = "00";
    /**
     * Values for the payModeCode query parameter; the balance request writes its mode inline in
     * its URL instead of using BALANCE_MODE.
     */
    private final String WX_PAY_MODE = "weixinapp"; // 微信支付码
    private final String ALIPAY_MODE = "alipay"; // 支付宝支付码
    private final String BALANCE_MODE = "balance"; // 余额支付码
    //显示支付金额控件，微信支付，支付宝支付，余额支付
    private TextView priceText;
    private RelativeLayout wxPayLayout, alipayLayout, balancePayLayout;
    private BottomDialog payDialog;
    /**
     * Both default to -1 when the intent lacks them; bindContentViews and showQuitDialog branch on
     * orderId > 0, while the pay methods and onPaySuccess branch on bookingId != -1.
     */
    private int orderId; // 订单ID
    private int bookingId; // 预订单ID
    private double payAmount; // 支付金额
    /**
     * Rebuilt on every Alipay or WeChat tap, so they hold only the most recent endpoint and query
     * string.
     */
    private String payUrl; // 支付请求地址
    private String requestParams; // 拼接请求的参数
    private String payFlag; // 支付标识
    private int prepayState; // 是否预付款的状态
    /**
     * Completes the quit dialog title, so the prompt reads as giving up this payment.
     */
    private String payLabel = "付款"; // 对话框提示的支付语句
    private int payType; // 货到付款支付类型
    private double prepayAmount; // 预付金额
    private double currentPayAmount; // 当前支付金额
    private String prepayTip = "由于发货时间超过下单时间9天，因此需先预付订单总金额的30%"; //显示预付多少的提示语句
    private String payTip = "由于您选择货到付款，因此必须预付订单总金额的 "; // 货到付款的提示语句


    /**
     * Built without a Looper argument, the handler binds to the thread that creates the activity,
     * the main thread, so handleMessage may show toasts and call finish.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ALIPAY_RESULT_WHAT: {
                    // msg.obj is the map returned by payV2; the cast is only valid for
                    // ALIPAY_RESULT_WHAT messages.
                    AlipayResult result = new AlipayResult((Map<String, String>) msg.obj);
                    result.getResult();
                    String resultStatus = result.getResultStatus();
                    // Only the success status leaves the page; pending and failed results just
                    // show a toast and keep the page open so the user can pay again.
                    if (TextUtils.equals(resultStatus, "9000")) { // 支付成功
                        onPaySuccess();
                        finish();
                    } else {
                        if (TextUtils.equals(resultStatus, "8000")) { // 支付结果确认中
                            CommonUtils.showToast("支付结果确认中");
                        } else { // 支付失败
                            CommonUtils.showToast("支付失败");
                        }
                    }
                }
                break;
                case CHECK_RESULT_WHAT: {
                    Toast.makeText(OrderPayActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    };

    @Override
    protected void initViews() {
        // The stored payFlag picks the title; any value other than the two known flags gets the
        // generic order-payment title.
        payFlag = UserPrefs.getString("payFlag");
        if (payFlag.equals("mypay")) {
            titleView.setText("我要付款");
        } else {
            if (payFlag.equals("myRecharge")) {
                titleView.setText("我要充值");
            } else {
                titleView.setText("订单付款");
            }
        }
    }

    @Override
    protected View getContentView() {
        View view = CommonUtils.inflateLayout(R.layout.aty_order_pay);
        bindContentViews(view);
        return view;
    }

    @Override
    protected void bindContentViews(View view) {
        // Resets the stored "type" value to -1 each time the content is bound; onPaySuccess writes
        // the same value again.
        UserPrefs.putInt("type", -1);
        priceText = view.findViewById(R.id.tvPrice);

        // Extras that are absent fall back to 0 or 0.0.
        currentPayAmount = getIntent().getDoubleExtra("currentpayamount", 0.0);
        prepayAmount = getIntent().getDoubleExtra("prepay_amount", 0.0);
        prepayState = getIntent().getIntExtra("prepay_state", 0);
        payType = getIntent().getIntExtra("pay_type", 0);

        //获取页面元素
        wxPayLayout = view.findViewById(R.id.rlWxPay);
        alipayLayout = view.findViewById(R.id.rlAlipay);
        balancePayLayout = view.findViewById(R.id.rlYuePay);

        //设置点击监听
        wxPayLayout.setOnClickListener(this);
        alipayLayout.setOnClickListener(this);
        balancePayLayout.setOnClickListener(this);

        // A goods page passes a positive orderId, for example 57, so the amount comes from
        // orderAmount and balance payment is hidden; a hotel launch omits orderId, leaving -1, so
        // totalamount is used and balance is offered.
        orderId = getIntent().getIntExtra("orderId", -1); // 获取订单id
        bookingId = getIntent().getIntExtra("bookingId", -1); // 获取预订单ID
        if (orderId > 0) { // 当订单ID大于0时，说明是商品页面跳转支付页
            payAmount = getIntent().getDoubleExtra("orderAmount", 0.0); // 获取支付金额
            balancePayLayout.setVisibility(View.GONE); // 隐藏余额支付
            // Records the kind of payment in progress under the payType preference key, either
            // "order" or "booking".
            UserPrefs.putString("payType", "order"); // 保存支付方式为order
        } else { // 否则就是酒店页面跳转支付页
            payAmount = getIntent().getDoubleExtra("totalamount", 0.0); // 获取支付金额
            balancePayLayout.setVisibility(View.VISIBLE); // 显示余额支付
            UserPrefs.putString("payType", "booking"); // 保存支付方式为booking
        }
        // The amount goes through CommonUtils.formatPrice and is shown with a currency sign in
        // front.
        priceText.setText("\uffe5" + CommonUtils.formatPrice(payAmount));
        CommonUtils.logMessage("orderId>>>>" + orderId);

        // The title-bar back button opens the same quit dialog as the hardware back key.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQuitDialog();
            }
        });
    }

    @Override
    protected void loadData() {
        // No data has to be fetched before this page can be shown, so the content page is
        // displayed at once.
        showContentPage();
    }

    @Override
    protected View getEmptyView() {
        return CommonUtils.inflateLayout(R.layout.loadpage_empty);
    }

    /**
     * 每个按钮的点击事件
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlWxPay://微信支付
                payWithWeixin();
                break;
            case R.id.rlAlipay: // 支付宝支付
                payWithAlipay();
                break;
            case R.id.rlYuePay: // 余额支付
                // A new dialog is created on every tap; the keyboard's listener dismisses it and
                // clears payDialog again.
                payDialog = new BottomDialog(this, createPasswordKeyboard());
                payDialog.show();
                break;
        }
    }

    /**
     * 按返回键显示是否放弃付款的退出对话框
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Opens the quit dialog for the back key and returns false for every key code.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 按的返回键
            showQuitDialog();
        }
        return false;
    }

    /**
     * 显示退出对话框
     */
    private void showQuitDialog() {
        // The page is left only when the user confirms: they land on the goods order detail when
        // orderId > 0, otherwise on the booking detail, and this activity then finishes.
        new ConfirmDialogBuilder(this).build().setTitle("是否放弃" + payLabel).setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderId > 0) {
                    startActivity(new Intent(activityContext, OrderInfoActivity.class).putExtra("orderId", orderId)); // 跳转订单详情页
                } else {
                    startActivity(new Intent(activityContext, BookingDetailActivity.class).putExtra("bookingId", bookingId));
                }
                finish();
            }
        }).show();
    }

    /**
     * 加载输入密码的键盘页面
     */
    protected View createPasswordKeyboard() {
        // onSure and onCancel both dismiss and clear payDialog; onSure then hands the entered
        // password to payWithBalance, while onForget opens the payment-password screen and leaves
        // the dialog open.
        return PayPasswordKeyboard.create(activityContext, new PayPasswordKeyboard.PasswordListener() {
            @Override
            public void onSure(String pwd) {//确定支付
                payDialog.dismiss();
                payDialog = null;
                payWithBalance(pwd);
            }

            @Override
            public void onCancel() {
                payDialog.dismiss();
                payDialog = null;
            }

            @Override
            public void onForget() {//忘记密码
                startActivity(new Intent(activityContext, PaymentPwdActivity.class));
            }
        }).getView();
    }

    /**
     * 余额支付
     */
    private void payWithBalance(String pwd) {
        // The network check runs before the progress dialog is shown, so no spinner is left behind
        // when offline.
        if (!CommonUtils.isNetworkConnected()) { //判断是否有网
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        // The server receives the MD5 digest of the entered password in the query string, never
        // the text as typed.
        String payPwd = Md5Util.md5(pwd);
        ProgressHelper.showProgress(activityContext);
        // Balance payment always goes to the hotel endpoint with bookingId, because the balance
        // option is visible only when the page was opened without a positive orderId.
        String postfix = "?bookingId=" + bookingId + "&payModeCode=balance&payPassword=" + payPwd;
        StringRequest payRequest = new StringRequest(Request.Method.GET, "https://api.example/api/hotel/pay" + postfix, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ProgressHelper.dismissProgress();
                // An empty body shows a generic failure, an unparsable body shows data_fail,
                // success runs onPaySuccess and closes the page, and any other result shows the
                // server's message.
                if (!TextUtils.isEmpty(response)) {
                    CommonUtils.logMessage("返回结果：" + response);
                    ResultData resultData = JsonParser.fromJson(response, ResultData.class);
                    if (resultData == null) { // 结果为空，表示数据解析失败
                        CommonUtils.showToast(R.string.data_fail);
                        return;
                    }
                    if (resultData.isSuccess()) {
                        onPaySuccess();
                        finish();
                    } else {
                        CommonUtils.showToast("" + resultData.getMessage());
                    }
                } else {
                    CommonUtils.showToast("支付失败！");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ProgressHelper.dismissProgress();
                // On HTTP 401 the token is refreshed through TokenRefresher, but the payment is
                // not sent again; the data_fail toast appears for every error.
                if (volleyError != null) {
                    if (volleyError.networkResponse != null) {
                        if(volleyError.networkResponse.statusCode == 401 ) {
                            TokenRefresher.refreshToken(activityContext);
                        }
                    }
                }
                CommonUtils.showToast(R.string.data_fail);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders when it sends the request, so the access token is read
                // at send time rather than when the request is built.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());//授权
                return headers;
            }
        };
        // Volley delivers both listeners on the main thread, so they can dismiss the progress
        // dialog and show toasts directly.
        MyApplication.getApp().addToRequestQueue(payRequest);
    }

    /**
     * 支付宝支付
     */
    private void payWithAlipay() {
        if (!CommonUtils.isNetworkConnected()) { //判断是否有网
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        ProgressHelper.showProgress(activityContext);
        // For example bookingId 12 gives hotel/pay?bookingId=12&payModeCode=alipay, while
        // bookingId -1 with orderId 57 gives order/orderPay?orderId=57&payModeCode=alipay.
        if (bookingId != -1) { // 如果不为-1，表示是酒店支付页跳转支付，否则是商品支付页跳转支付
            payUrl = "https://api.example/api/hotel/pay";
            requestParams = "?bookingId=" + bookingId + "&payModeCode=" + ALIPAY_MODE; // 拼接请求参数
        } else {
            payUrl = "https://api.example/api/order/orderPay";
            requestParams = "?orderId=" + orderId + "&payModeCode=" + ALIPAY_MODE; // 拼接请求参数
        }
        StringRequest alipayRequest = new StringRequest(Request.Method.GET, payUrl + requestParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ProgressHelper.dismissProgress();
                if (!TextUtils.isEmpty(response)) {
                    CommonUtils.logMessage("返回结果：" + response);
                    ResultData resultData = JsonParser.fromJson(response, ResultData.class);
                    if (resultData == null) { // 结果为空，表示数据解析失败
                        CommonUtils.showToast(R.string.data_fail);
                        return;
                    }
                    if (resultData.isSuccess()) { // 请求后台生成订单成功
                        // The server's data field, turned into a string, is the signed order
                        // string that PayTask expects.
                        final String payInfo = String.valueOf(resultData.getData()); //获取返回的订单信息
                        CommonUtils.logMessage("返回结果：" + payInfo);
                        // payV2 blocks until the Alipay flow ends, so it runs on a new thread and
                        // hands its result to payHandler, which does the UI work on the main
                        // thread.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask payTask = new PayTask(OrderPayActivity.this); // 构造PayTask 对象
                                Map<String, String> alipayResult = payTask.payV2(payInfo, true); //获取支付结果
                                Message message = new Message();
                                message.what = ALIPAY_RESULT_WHAT;
                                message.obj = alipayResult;
                                payHandler.sendMessage(message);
                            }
                        };
                        Thread thread = new Thread(runnable);
                        thread.start();
                    } else {
                        CommonUtils.showToast(resultData.getMessage());
                    }
                } else {
                    CommonUtils.showToast("支付失败！");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ProgressHelper.dismissProgress();
                if (volleyError != null) {
                    if (volleyError.networkResponse != null) {
                        if(volleyError.networkResponse.statusCode == 401 ) {
                            TokenRefresher.refreshToken(activityContext);
                        }
                    }
                }
                CommonUtils.showToast(R.string.data_fail);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());//授权
                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(alipayRequest);
    }

    /**
     * 微信支付
     */
    private void payWithWeixin() {
        if (!CommonUtils.isNetworkConnected()) { // 判断是否有网络连接
            CommonUtils.showToast(R.string.not_network); // 提示没有网络连接
            return;
        }
        if (bookingId != -1) { // 如果不为-1，表示是酒店支付页跳转支付，否则是商品支付页跳转支付
            payUrl = "https://api.example/api/hotel/pay";
            // Same endpoint choice as payWithAlipay, with the device address from
            // getLocalIpAddress added as the first parameter.
            requestParams = "?ip=" + CommonUtils.getLocalIpAddress() + "&bookingId=" + bookingId + "&payModeCode=" + WX_PAY_MODE;
        } else {
            payUrl = "https://api.example/api/order/orderPay";
            requestParams = "?ip=" + CommonUtils.getLocalIpAddress() + "&orderId=" + orderId + "&payModeCode=" + WX_PAY_MODE;
        }
        ProgressHelper.showProgress(activityContext); // 显示进度条
        // This constructor form, without a method argument, sends a GET like the other two
        // requests.
        StringRequest wxPayRequest = new StringRequest(payUrl + requestParams, new Response.Listener<String>() {//onResponse配置参数，通过字符串方式回调
            @Override
            public void onResponse(String response) {
                ProgressHelper.dismissProgress();
                if (!TextUtils.isEmpty(response)) {
                    CommonUtils.logMessage("返回结果：" + response);
                    ResultData resultData = JsonParser.fromJson(response, ResultData.class);
                    // A null parse result returns without any toast.
                    if (resultData == null) {
                        return;
                    }
                    if (resultData.isSuccess()) {
                        // The data field is mapped onto a PayReq; its server-supplied appId is
                        // registered before sendReq opens WeChat, and the outcome of the payment
                        // is not handled in this method.
                        PayReq payRequest = JsonParser.convert(resultData.getData(), PayReq.class);
                        IWXAPI iwxapi = WXAPIFactory.createWXAPI(activityContext, null); // 通过WXAPIFactory获取IWXAPI实例
                        iwxapi.registerApp(payRequest.appId);
                        CommonUtils.logMessage("appId>>>" + payRequest.appId);
                        boolean sent = iwxapi.sendReq(payRequest); // 发送请求调起微信
                        CommonUtils.logMessage("isture>>>" + sent);
                    } else {
                        CommonUtils.showToast(resultData.getMessage());
                    }
                } else {
                    CommonUtils.showToast("支付失败！");
                }
            }
        }, new Response.ErrorListener() { //请求异常之后调用
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ProgressHelper.dismissProgress();
                if (volleyError != null) {
                    if (volleyError.networkResponse != null) {
                        if(volleyError.networkResponse.statusCode == 401 ) {
                            TokenRefresher.refreshToken(activityContext);
                        }
                    }
                }
                CommonUtils.showToast(R.string.data_fail);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());//授权
                return headers;
            }
        };
        // A 60-second timeout with one retry and a backoff multiplier of 1.0, so the retry also
        // waits 60 seconds; the other two requests keep Volley's default policy.
        wxPayRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        MyApplication.getApp().addToRequestQueue(wxPayRequest);
    }

    /**
     * 支付成功后续处理，提示付款成功，跳转订单页，发送刷新订单页的广播
     */
    private void onPaySuccess() {
        // Picks the hotel or goods order list by bookingId, resets the order_type and type
        // preferences, starts that list and sends three broadcasts so open order lists refresh;
        // finishing this page is left to the caller.
        CommonUtils.showToast("订单付款成功");
        Intent intent;
        if (bookingId != -1) {
            intent = new Intent(activityContext, HotelOrderActivity.class);
        } else {
            intent = new Intent(activityContext, GoodsOrderActivity.class);
        }
        UserPrefs.putInt("order_type", 0);
        UserPrefs.putInt("type", -1);
        startActivity(intent); // 跳转订单页
        sendBroadcast(new Intent("czy.ACTION_ORDER_ALL"));//发送刷新订单的广播
        sendBroadcast(new Intent("czy.ACTION_PAYMENT_WAIT"));//发送刷新订单的广播
        sendBroadcast(new Intent("czy.ACTION_DELIVER_WAIT"));//发送刷新订单的广播
    }

    /**
     * Activity跳转回来的回调函数
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing result intent only shows a toast asking the user to check the order; the
        // pay_result extra is then compared ignoring case, "success" is only logged and any value
        // other than the three known ones is ignored.
        if (data == null) {
            CommonUtils.showToast("支付异常，请重新订单，查看订单状态！");
            return;
        }
        String payResult = data.getExtras().getString("pay_result");
        CommonUtils.logMessage("str>>>" + payResult);
        if (payResult.equalsIgnoreCase("success")) {
            CommonUtils.logMessage(">>>success");
        } else if (payResult.equalsIgnoreCase("fail")) {
            CommonUtils.showToast("支付失败！");
        } else if (payResult.equalsIgnoreCase("cancel")) {
            CommonUtils.showToast("用户取消了支付");
        }
    }
}
