/*
 * Loads one refund record by id from the server and shows its state, amount, goods, reason, apply
 * time and refund number. loadData reads the refund id from the Intent and starts the request. The
 * success callback parses the response into a Refund and calls showRefund to fill the views. Other
 * outcomes show the error page and may close the screen. When the refund needs the goods sent
 * back, a button opens SendRefundActivity with the same id.
 */
package com.ralmerex.chotel.product;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.ImageLoader;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.Refund;
import com.ralmerex.chotel.bean.ResultData;

import java.util.HashMap;
import java.util.Map;

/**
 * 退款详情
 *
 */

public class RefundInfoActivity extends BaseActivity {
    private Refund refund;
    /**
     * Comes from the "refundId" extra (-1 when absent); used both in the request query and as the
     * extra for SendRefundActivity.
     */
    private int refundId;
    private TextView stateText, amountText, goodsNameText,
            goodsSnText, numberText, reasonText, applyTimeText,
            priceText, refundSnText;
    private Button returnButton;
    private ImageView goodsImage;

    @Override
    protected void initViews() {
        titleView.setText("退款详情");
    }

    @Override
    protected View getContentView() {
        View view = CommonUtils.inflateLayout(activityContext,
                R.layout.aty_refund_info);
        // All views are bound here once, before any data arrives; showRefund only fills them.
        bindContentViews(view);
        return view;
    }

    @Override
    protected View getEmptyView() {
        return CommonUtils.inflateLayout(activityContext,
                R.layout.loadpage_empty);
    }

    @Override
    protected void bindContentViews(View view) {
        goodsImage = (ImageView) view.findViewById(R.id.ivPic);
        stateText = (TextView) view.findViewById(R.id.tvRefundState);
        amountText = (TextView) view.findViewById(R.id.tvRefundAmount);
        goodsNameText = (TextView) view.findViewById(R.id.tvGoodsName);
        goodsSnText = (TextView) view.findViewById(R.id.tvGoodsSn);
        numberText = (TextView) view.findViewById(R.id.tvNumber);
        reasonText = (TextView) view.findViewById(R.id.tvReason);
        applyTimeText = (TextView) view.findViewById(R.id.tvApplyTime);
        priceText = (TextView) view.findViewById(R.id.tvAmount);
        refundSnText = (TextView) view.findViewById(R.id.tvRefundSn);
        returnButton = (Button) view.findViewById(R.id.btnReturnProduct);

    }

    /**
     * Needs refund to be non-null; it is only called from the success path after that check.
     */
    private void showRefund() {
        if (!TextUtils.isEmpty(refund.getImgDefault())) {
            ImageLoader.loadImage(activityContext, refund.getImgDefault(), goodsImage);
        }
        stateText.setText(refund.getRefundStateName());
        // Both this label and priceText show refundAmount, formatted the same way.
        amountText.setText("￥" + CommonUtils.formatPrice(refund.getRefundAmount()));
        reasonText.setText(refund.getReason());
        goodsNameText.setText(refund.getGoodsName());
        goodsSnText.setText("编码：" + refund.getGoodsSn());
        numberText.setText("数量：" + refund.getRefundNum());
        priceText.setText("￥" + CommonUtils.formatPrice(refund.getRefundAmount()));
        applyTimeText.setText(refund.getApplyTime());
        refundSnText.setText(refund.getRefundSn());
        // 0 hides the return button; any other value shows it.
        if (refund.getIsReturnProduct() == 0) {// 0：不需要退货
            returnButton.setVisibility(View.GONE);
        } else {
            returnButton.setVisibility(View.VISIBLE);
        }
        // Set on every showRefund call; it reads the refundId field when clicked, not a copied
        // value.
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activityContext, SendRefundActivity.class).putExtra("refundId", refundId));
            }
        });
    }

    @Override
    protected void loadData() {
        // The network check comes before refundId is read, so offline the field stays at its
        // default 0.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showErrorPage();
            return;
        }
        refundId = getIntent().getIntExtra("refundId", -1);
        loadRefundDetail();

    }

    // 退款详情
    private void loadRefundDetail() {
        // The id goes in the query string; a missing extra sends -1.
        String params = "?refundId=" + this.refundId;
        StringRequest stringRequest = new StringRequest("https://api.shop.example/api/order/getrefunddetail" + params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The content page goes up first; the failure branches below replace it
                        // with the error page.
                        showContentPage();
                        if (!TextUtils.isEmpty(response)) {
                            CommonUtils.logMessage("返回结果：" + response);
                            ResultData resultData = JsonParser.fromJson(response,
                                    ResultData.class);
                            // A non-success result keeps the content page with unfilled views and
                            // shows only the server's message.
                            if (resultData.isSuccess()) {
                                refund = JsonParser.fromJson(resultData.getData(),
                                        Refund.class);
                                if (refund != null) {
                                    showRefund();
                                } else {
                                    // Missing data shows the error page, a toast, then closes the
                                    // screen, so the user returns to the previous screen.
                                    showErrorPage();
                                    CommonUtils.showToast("数据不存在！");
                                    finish();
                                }
                            } else {
                                CommonUtils.showToast(resultData.getMessage());
                            }
                        } else {
                            showErrorPage();
                            CommonUtils.showToast("数据不存在！");
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorPage();
                // A 401 starts a token refresh, and the generic failure toast below is shown in
                // every case, including the 401.
                if (error != null && error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 401) {
                        //access token 无效
                        TokenRefresher.refreshToken(activityContext);
                    }
                }
                CommonUtils.showToast(R.string.data_fail);
            }
        }) {
            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        // No retry policy is set, so Volley's default policy applies to this request.
        MyApplication.getApp().addToRequestQueue(stringRequest);
    }
}
