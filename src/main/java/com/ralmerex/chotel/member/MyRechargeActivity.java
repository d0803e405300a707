/*
 * Lets a member top up their balance by Alipay or WeChat Pay. On start it loads recharge rules
 * into a three-column grid. Tapping a rule copies its full amount into the amount field, whose
 * watcher trims input to two decimals and shows the gift from the highest rule reached. Pay
 * validates the amount, POSTs it with the chosen payMode and a bearer token, then hands the
 * returned order either to Alipay's PayTask on a worker thread, whose result returns through
 * payHandler, or to the WeChat API as a PayReq. A 401 from either request triggers TokenRefresher.
 */
package com.ralmerex.chotel.member;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.AlipayResult;
import com.ralmerex.chotel.util.AmountCalculator;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.bean.RechargeRule;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.member.adapter.RechargeRuleAdapter;
import com.ralmerex.chotel.myview.SpacingItemDecoration;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我要充值
 * 
 * 
 */
public class MyRechargeActivity extends TitleBarActivity {

    /**
     * Message codes for payHandler: MSG_PAY_RESULT carries the Alipay result map from the payment
     * thread, and MSG_CHECK_RESULT carries any object that is shown in a toast.
     */
    private static final int MSG_PAY_RESULT = 1;

    private static final int MSG_CHECK_RESULT = 2;

    private RecyclerView recyclerView;

    private EditText amountInput;

    private TextView giftText;

    private Button payButton;

    private RadioGroup payTypeGroup;

    private RadioButton alipayRadio;

    private RadioButton weixinRadio;

    // 充值方式
    private String payMode;
    /**
     * Values sent as paymodeCode; payMode always holds one of these two and starts as the Alipay
     * code set in initData.
     */
    private final String weixinPayCode = "weixinapp";
    private final String alipayPayCode = "alipay";

    /**
     * Created with no data; loadRechargeRules fills it once the rules arrive.
     */
    private RechargeRuleAdapter ruleAdapter;
    /**
     * 充值规则
     */
    private List<RechargeRule> rechargeRules;

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_my_recharge);
    }

    @Override
    protected void initData() {
        titleView.setText("我要充值");
        giftText = (TextView) findViewById(R.id.tvGive);

        // The title bar's saveButton is reused as a details button that opens
        // RechargeDetailActivity.
        saveButton.setText("明细");
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, RechargeDetailActivity.class));
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        ruleAdapter = new RechargeRuleAdapter(activity, null, false);
        // amountInput is assigned further down, but it is only read on a click after initData has
        // finished. Setting its text also runs the watcher, so the gift label updates for the
        // chosen rule.
        ruleAdapter.setOnItemClickListener(new OnItemClickListener<RechargeRule>() {

            @Override
            public void onItemClick(ViewHolder viewHolder, RechargeRule rule, int position) {
                amountInput.setText("" + CommonUtils.formatInteger(rule.getFullAmount()));
            }
        });

        // 设置item之间的间隔
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.txt_margin);
        recyclerView.addItemDecoration(new SpacingItemDecoration(spacingInPixels));
        // Three rules per row, laid out vertically.
        GridLayoutManager mLayoutManager = new GridLayoutManager(activity, 3);
        mLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        // 设置布局管理器
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(ruleAdapter);

        amountInput = (EditText) findViewById(R.id.etPrice);
        // onTextChanged trims the text, and afterTextChanged then recomputes the gift from
        // whatever text remains.
        amountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                CommonUtils.logMessage(">>>" + s);
                CommonUtils.logMessage(">>>" + start);
                CommonUtils.logMessage(">>>" + before);
                CommonUtils.logMessage(">>>" + count);
                // 删除“.”后面超过2位后的数据
                if (TextUtils.isEmpty(s)) {
                    return;
                }
                String temp = s.toString();
                // A lone dot becomes "0." so the amount still parses as a number; setText
                // re-enters this watcher, which then finds nothing left to change.
                if (temp.equals(".")) {
                    amountInput.setText("0.");
                    temp = "0.";
                }

                // Keeps at most two digits after the first dot. For "12.345" the dot is at 2 and
                // endPosition is 5; the length of 6 exceeds it, so the text becomes "12.34". The
                // nested call from setText sees length 5, equal to endPosition, and leaves it
                // alone.
                if (temp.contains(".")) {
                    int posDot = temp.indexOf(".");
                    int endPosition = posDot + 3;
                    if (endPosition < temp.length()) {
                        temp = temp.substring(0, endPosition);
                        amountInput.setText(temp);
                    }
                }
                // Moves the cursor back to the end, since setText would otherwise reset it.
                amountInput.setSelection(temp.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 按照充值规则，计算充值赠送的金额
                if (TextUtils.isEmpty(s.toString())) {
                    // Empty text hides the gift label; any other text is parsed as a double and
                    // passed to updateGiftDisplay.
                    giftText.setVisibility(View.GONE);
                } else {
                    CommonUtils.logMessage("after>>>" + s);
                    String amount = s.toString();
                    updateGiftDisplay(Double.parseDouble(amount));
                }
            }
        });
        payButton = (Button) findViewById(R.id.btnPay);
        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitRecharge();
            }
        });

        // Alipay is the default until the radio group reports another choice; an unrecognised
        // checked id leaves payMode unchanged.
        payMode = alipayPayCode;
        payTypeGroup = (RadioGroup) findViewById(R.id.radioGroup);
        alipayRadio = (RadioButton) findViewById(R.id.rbtnAlipay);
        weixinRadio = (RadioButton) findViewById(R.id.rbtnWeixin);
        payTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == alipayRadio.getId()) {
                    payMode = alipayPayCode;
                } else if (checkedId == weixinRadio.getId()) {
                    payMode = weixinPayCode;
                }
            }
        });

        // 获得充值规则
        loadRechargeRules();
    }

    /**
     * 加载充值规则
     */
    private void loadRechargeRules() {
        // Without a network the rules are never loaded, so rechargeRules stays null and no gift is
        // ever shown.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        ProgressHelper.showProgress(activity);
        // A StringRequest built without a method is a GET. Its body is parsed into ResultData, and
        // that object's data into RechargeRule objects.
        StringRequest stringRequest = new StringRequest("https://api.example/api/member/rechargerule", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ProgressHelper.dismissProgress();
                CommonUtils.logMessage(">>>" + response);
                ResultData resultData = JsonParser.fromJson(response, ResultData.class);
                if (resultData != null && resultData.isSuccess()) {

                    rechargeRules = JsonParser.parseRechargeRuleList(resultData.getData());
                    // An empty or unparsable rule list hides the grid; an unsuccessful ResultData
                    // leaves the screen unchanged.
                    if (rechargeRules == null || rechargeRules.size() <= 0) {
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        ruleAdapter.setData(rechargeRules);
                        CommonUtils.logMessage("返回：" + rechargeRules.size());
                    }

                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ProgressHelper.dismissProgress();
                if (volleyError == null) {
                    CommonUtils.showToast(R.string.data_fail);
                } else if (volleyError.networkResponse == null) {
                    CommonUtils.showToast(R.string.not_network);
                } else {
                    CommonUtils.showToast(R.string.data_fail);
                    // After the failure toast, a 401 starts a token refresh through
                    // TokenRefresher; the rule request itself is not retried here.
                    if (volleyError.networkResponse.statusCode == 401) {
                        TokenRefresher.refreshToken(activity);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(stringRequest);
    }

    /**
     * 提交充值到充值端口，并调用支付
     */
    private void submitRecharge() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        // 验证
        if (TextUtils.isEmpty(amountInput.getText().toString())) {
            CommonUtils.showToast("请先输入充值金额");
            return;
        }
        // Zero and negative amounts are rejected. The amount goes out as the typed string, not as
        // the parsed number.
        if (Double.parseDouble(amountInput.getText().toString()) <= 0) {
            CommonUtils.showToast("充值金额必须大于0");
            return;
        }
        JSONObject jsonObjectParam = new JSONObject();
        try {
            jsonObjectParam.put("amount", amountInput.getText().toString());
            jsonObjectParam.put("paymodeCode", payMode);
            CommonUtils.logMessage(">>>" + jsonObjectParam.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProgressHelper.showProgress(activity);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.example/api/member/recharge",
                jsonObjectParam, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        CommonUtils.logMessage("jsonObject>>>" + jsonObject.toString());
                        ProgressHelper.dismissProgress();
                        if (TextUtils.isEmpty(jsonObject.toString())) {
                            CommonUtils.showToast(R.string.data_fail);
                            return;
                        }
                        ResultData resultData = JsonParser.fromJson(jsonObject.toString(), ResultData.class);
                        // On success the data is either an Alipay order string or a WeChat payment
                        // object, chosen by whatever payMode holds when the reply arrives.
                        if (resultData.isSuccess()) {
                            if (alipayPayCode.equals(payMode)) {
                                String alipay = String.valueOf(resultData.getData());
                                startAlipayPay(alipay);
                            } else {
                                // Stores "payType" as "recharge" before handing over to WeChat,
                                // whose result arrives outside this activity.
                                UserPrefs.putString("payType", "recharge");
                                // The response data is converted straight into a PayReq. Its appId
                                // is registered with the WeChat API before sendReq opens the
                                // WeChat payment.
                                PayReq orderInfo = JsonParser.convert(resultData.getData(), PayReq.class);
                                IWXAPI api = WXAPIFactory.createWXAPI(activity, null);
                                api.registerApp(orderInfo.appId);
                                CommonUtils.logMessage("appId>>>" + orderInfo.appId);
                                CommonUtils.logMessage("isture>>>" + api.sendReq(orderInfo));
                            }
                        } else {
                            CommonUtils.showToast(resultData.getMessage());
                        }

                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ProgressHelper.dismissProgress();
                        // 验证Token
                        if (volleyError != null) {
                            if (volleyError.networkResponse != null) {
                                if (volleyError.networkResponse.statusCode == 401) {
                                    TokenRefresher.refreshToken(activity);
                                }
                            }
                        }
                        CommonUtils.showToast(R.string.data_fail);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };

        MyApplication.getApp().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * 发起支付宝支付
     * 
     * @param payInfo
     */
    private void startAlipayPay(final String payInfo) {
        CommonUtils.logMessage("返回结果：" + payInfo);

        // payV2 blocks until the user finishes in Alipay, so it runs on a new thread and posts its
        // result map to payHandler on the main thread.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(MyRechargeActivity.this);
                Map<String, String> result = alipay.payV2(payInfo, true);
                Message msg = new Message();
                msg.what = MSG_PAY_RESULT;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PAY_RESULT:
                // The map from payV2 is wrapped in AlipayResult, and only its result status
                // decides what happens next.
                AlipayResult payResult = new AlipayResult((Map<String, String>) msg.obj);
                payResult.getResult();

                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    onRechargeSuccess();
                    finish();
                } else {
                    // 判断resultStatus 为非“9000”则代表可能支付失败
                    if (TextUtils.equals(resultStatus, "8000")) {
                        // Status "8000" only shows a pending-confirmation toast and keeps the
                        // screen open; any other non-success status shows a failure toast.
                        CommonUtils.showToast("支付结果确认中");
                    } else {

                        CommonUtils.showToast("支付失败");
                    }
                }
                break;
            case MSG_CHECK_RESULT: {
                CommonUtils.showToast("检查结果为：" + msg.obj);
                break;
            }
            default:
                break;
            }
        };
    };

    /**
     * 充值成功
     */
    private void onRechargeSuccess() {
        // Shows the toast, closes the screen, and broadcasts chotel.ACTION_MEMBER so that
        // receivers registered for that action can react to the recharge.
        CommonUtils.showToast("充值成功");
        finish();
        sendBroadcast(new Intent("chotel.ACTION_MEMBER"));
    }

    /**
     * 更新界面上赠送的内容
     * 
     * @param amount
     */
    private void updateGiftDisplay(double amount) {
        // Without loaded rules the gift label is left as it was.
        if (rechargeRules == null || rechargeRules.size() <= 0) {
            return;
        }
        // Counts the rules whose full amount the input reaches and uses the last of them, which is
        // the highest tier only if the list is sorted by ascending full amount. For full amounts
        // 100, 500 and 1000 and an input of 600, two rules match, so index 1 (the 500 rule)
        // supplies the add rate.
        int reachedRuleCount = 0;
        for (int j = 0; j < rechargeRules.size(); j++) {
            reachedRuleCount += (amount >= rechargeRules.get(j).getFullAmount()) ? 1 : 0;
        }
        CommonUtils.logMessage("b>>>" + reachedRuleCount);
        if (reachedRuleCount > 0) {
            int ruleIndex = reachedRuleCount - 1;
            // 计算赠送的值
            double addlAmount = AmountCalculator.calculateGift(amount, rechargeRules.get(ruleIndex).getAddRate());
            // The gift from AmountCalculator is truncated toward zero, so 59.9 displays as "送59".
            int barAddAmount = new Double(addlAmount).intValue();
            CommonUtils.logMessage(">>>" + rechargeRules.get(ruleIndex).getAddRate());
            giftText.setText("送" + barAddAmount);
            giftText.setVisibility(View.VISIBLE);
        } else {
            // An amount below every rule's full amount hides the label.
            giftText.setVisibility(View.GONE);
        }
    }

   

}
