/*
 * Shows an after-sale refund form for one order item, taking the order id, item id and maximum
 * refundable amount from the launching intent. The layout's views are bound while the content view
 * is built. The amount field is prefilled with that maximum, and a text watcher trims it to two
 * decimals and caps it. Tapping the matter label opens a picker of two refund types. Tapping
 * submit checks connectivity and both inputs, then posts a JSON body with a bearer token and
 * closes the screen when the server reports success.
 */
package com.ralmerex.chotel.product;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.model.ItemClickListener;
import com.ralmerex.chotel.myview.SelectDialogBuilder;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyRefundActivity extends BaseActivity implements View.OnClickListener {

    private TextView maxRefundView, saleMatterView;
    private EditText refundInput, contentInput;
    private Button submitButton;
    /**
     * Upper bound for the typed amount and the value prefilled; it is 0 when the intent lacks the
     * extra, in which case any entry above 0 is reset.
     */
    private double refundAmount;
    private int count = 0, orderId, orderItemId;
    private List<String> refundTypes;

    @Override
    protected void initViews() {
        titleView.setText("申请售后");
        // The two choices offered by the refund type picker, looked up by the position the picker
        // reports.
        refundTypes = new ArrayList<>();
        refundTypes.add("仅退款");
        refundTypes.add("退货退款");
        // Missing extras default to 0 and are sent to the server as they are.
        orderId = getIntent().getIntExtra("orderId", 0);
        orderItemId = getIntent().getIntExtra("oitemId", 0);
        refundAmount = getIntent().getDoubleExtra("refundAmount", 0);
    }

    @Override
    protected View getContentView() {
        // The form layout is inflated here, and its views are bound by calling bindContentViews on it.
        View errorPage = CommonUtils.inflateLayout(R.layout.aty_apply_refund);
        bindContentViews(errorPage);
        return errorPage;
    }

    @Override
    protected void bindContentViews(View view) {
        saleMatterView = (TextView) view.findViewById(R.id.tvSaleMatter);
        submitButton = (Button) view.findViewById(R.id.btnSubmit);
        maxRefundView = (TextView) view.findViewById(R.id.tvRefund);
        refundInput = (EditText) view.findViewById(R.id.etRefund);
        contentInput = (EditText) view.findViewById(R.id.etContent);
        saleMatterView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        refundInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Keeps at most two decimal places and caps the input at the refundable amount
            @Override
            public void onTextChanged(CharSequence str, int start, int before, int after) {
                CommonUtils.logMessage(">>>" + str);
                CommonUtils.logMessage(">>>" + start);
                CommonUtils.logMessage(">>>" + before);
                CommonUtils.logMessage(">>>" + after);
                // A cleared field returns early so parseDouble is never given an empty string.
                if (TextUtils.isEmpty(str))
                    return;
                String temp = str.toString();
                // A lone dot becomes "0." so the parse below succeeds; the setText call re-enters
                // this watcher with the new text before this pass continues.
                if (temp.equals(".")) {
                    temp = "0.";
                    refundInput.setText("0.");
                    refundInput.setSelection("0.".length());
                }
                if (temp.contains(".")) {
                    // Cuts the text two digits after the dot: for "12.345" the dot is at 2, so
                    // index is 5, which is below the length 6, and the text becomes "12.34".
                    int index = temp.indexOf(".") + 3;
                    if (index < temp.length()) {
                        temp = temp.substring(0, index);
                        refundInput.setText(temp);
                        refundInput.setSelection(temp.length());
                    }
                }
                // With refundAmount 50, typing 60 shows a toast and replaces the text with the
                // formatted maximum; that replacement fires this watcher again.
                if ((Double.parseDouble(temp) > refundAmount)) {
                    CommonUtils.showToast("最多只能退款￥" + refundAmount);
                    refundInput.setText("" + CommonUtils.formatPrice(refundAmount));
                    refundInput.setSelection(refundInput.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Runs after the watcher is attached, so the prefilled text also passes through the
        // decimal and cap checks.
        prefillRefundAmount();
    }

    private void prefillRefundAmount() {
        refundInput.setText(CommonUtils.formatPrice(refundAmount));
        maxRefundView.setText("最多可退￥" + CommonUtils.formatPrice(refundAmount));
    }


    @Override
    protected void loadData() {
        showContentPage();
    }

    @Override
    protected View getEmptyView() {
        return CommonUtils.inflateLayout(R.layout.loadpage_empty);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmit:
                // Connectivity is checked before any input validation, so an offline tap shows
                // only the network message.
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToast(R.string.not_network);
                    return;
                }
                submitRefund();
                break;
            case R.id.tvSaleMatter:
                // The builder is final so the item listener can dismiss the same dialog it belongs
                // to.
                final SelectDialogBuilder builder = new SelectDialogBuilder(activityContext).build().setTitle("选择退款类型");
                builder.setItems(refundTypes);
                builder.setOnItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        builder.dismiss();
                        // Only the label text changes here; the request body built in submitRefund
                        // does not include this choice.
                        saleMatterView.setText(refundTypes.get(position));
                    }
                });
                builder.show();
                break;
        }
    }

    private void submitRefund() {
        // The reason is checked before the amount, so when both are empty only the reason prompt
        // appears.
        if (TextUtils.isEmpty(contentInput.getText().toString())) {
            CommonUtils.showToast("请输入退款说明");
            return;
        }

        if (TextUtils.isEmpty(refundInput.getText())) {
            CommonUtils.showToast("请输入退款金额");
            return;
        }

        // The progress dialog shown here is dismissed in both the response listener and the error
        // listener.
        ProgressHelper.showProgress(activityContext);
        JSONObject body = new JSONObject();
        try {
            body.put("orderId", orderId);
            body.put("oitemId", orderItemId);
            // The amount is sent as the typed string rather than as a number.
            body.put("refundAmount", refundInput.getText().toString());
            body.put("reason", contentInput.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommonUtils.logMessage("" + body.toString());
        JsonObjectRequest request = new JsonObjectRequest("https://api.shop.example/api/order/applyrefund", body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse(response);
                    }

                    public void handleResponse(JSONObject response) {
                        ProgressHelper.dismissProgress();
                        // A null response leaves the screen open and shows no message.
                        if (response != null) {
                            CommonUtils.logMessage("返回结果：" + response.toString());
                            ResultData data = JsonParser.fromJson(response.toString(), ResultData.class);
                            // On success the activity finishes, and the server's message is shown
                            // as a toast in both outcomes.
                            if (data.isSuccess()) {
                                finish();
                            }
                            CommonUtils.showToast(data.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ProgressHelper.dismissProgress();
                if (error != null && error.networkResponse != null) {
                    // A 401 calls TokenRefresher to refresh the token; other status codes, and
                    // errors without a network response, show the generic failure message.
                    if (error.networkResponse.statusCode == 401) {
                        TokenRefresher.refreshToken(activityContext);

                    } else
                        CommonUtils.showToast(R.string.data_fail);

                } else
                    CommonUtils.showToast(R.string.data_fail);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built each time Volley asks for them, so the access token currently
                // stored in UserPrefs is used.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());

                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(request);
    }
}
