/*
 * Collects return-shipment details for a refund (courier name, tracking number and ship date) and
 * posts them as JSON with a bearer token. initData reads the refundId extra and fills the date
 * text with today. Tapping the date row opens a picker, and the picker's listener writes the
 * chosen date back into the text that gets sent. During a request the submit button is disabled
 * and a progress dialog shows; both listeners re-enable and dismiss them before handling the
 * outcome. The server's message appears as a toast and the screen stays open.
 */
package com.ralmerex.chotel.product;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
import com.ralmerex.chotel.util.DateUtil;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送退货物流界面
 */
public class SendRefundActivity extends TitleBarActivity implements View.OnClickListener {
    private Button submitButton;
    private RelativeLayout deliveryTimeLayout;
    private TextView deliveryTimeText;
    private EditText expressNameEdit;
    private EditText expressSnEdit;

    private int refundId;
    private String pendingValue;

    private DatePickerDialog datePicker;
    private OnDateSetListener dateSetListener = new OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is 0-based, hence the +1. Parts are not zero-padded: monthOfYear 2 with
            // dayOfMonth 5 gives "-3-5" at the end of the string.
            deliveryTimeText.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
        }
    };

    @Override
    protected void initParams() {
        setContentView(R.layout.aty_send_refund);
    }

    @Override
    protected void initData() {
        // Defaults to -1 when no refundId extra was passed, and that -1 is then put into the
        // request body.
        refundId = getIntent().getIntExtra("refundId", -1);

        titleView.setText("填写物流信息");
        backButton.setVisibility(View.VISIBLE);

        refundId = getIntent().getIntExtra("refundId", -1);

        submitButton = (Button) findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);

        deliveryTimeLayout = (RelativeLayout) findViewById(R.id.rlDeliverytime);
        deliveryTimeLayout.setOnClickListener(this);

        deliveryTimeText = (TextView) findViewById(R.id.tvDeliverytime);

        expressNameEdit = (EditText) findViewById(R.id.etExpressname);
        expressSnEdit = (EditText) findViewById(R.id.etExpresssn);
        deliveryTimeText.setText("" + DateUtil.getToday());
    }

    private void submitRefund() {
        // Only empty fields are rejected; text made only of spaces passes both checks.
        if (TextUtils.isEmpty(expressNameEdit.getText().toString())) {
            CommonUtils.showToast("请输入物流公司");
            return;
        }
        if (TextUtils.isEmpty(expressSnEdit.getText().toString())) {
            CommonUtils.showToast("请输入物流单号");
            return;
        }

        // Stays disabled until one of the listeners runs, which blocks a second submit while the
        // request is pending.
        submitButton.setEnabled(false);
        ProgressHelper.showProgress(activity);

        // Declared final for use in the anonymous request. If put throws, the fields added so far
        // are still sent.
        final JSONObject object = new JSONObject();
        try {
            object.put("refundId", refundId);
            object.put("expressname", expressNameEdit.getText().toString());
            object.put("expresssn", expressSnEdit.getText().toString());
            // The date is sent exactly as displayed: either today's string from DateUtil or the
            // picker's unpadded format.
            object.put("deliverytime", deliveryTimeText.getText().toString());
            CommonUtils.logMessage(">>>" + object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                "https://api.shop.example/api/order/sendrefund",
                object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        CommonUtils.logMessage("jsonObject>>>" + jsonObject.toString());
                        submitButton.setEnabled(true);
                        ProgressHelper.dismissProgress();
                        // This check catches only an empty JSON text, which is then reported as a
                        // data failure.
                        if (TextUtils.isEmpty(jsonObject.toString())) {
                            CommonUtils.showToast(R.string.data_fail);
                            return;
                        }

                        ResultData object = JsonParser.fromJson(jsonObject.toString(), ResultData.class);
                        // The server's message is shown whether or not the result reports success,
                        // and the screen is not closed.
                        CommonUtils.showToast(object.getMessage());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                submitButton.setEnabled(true);
                ProgressHelper.dismissProgress();
                // A 401 also triggers a token refresh, but the failure toast still shows, so the
                // user has to submit again.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    TokenRefresher.refreshToken(activity);
                }
                CommonUtils.showToast("提交失败");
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit: // 提交
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToast(R.string.not_network);
                } else {
                    submitRefund();
                }
                break;
            case R.id.rlDeliverytime: // 交货时间
                // Seeds the picker by splitting today's string on "-" into year, 1-based month and
                // day, then makes the month 0-based for the dialog. The dialog is built only once
                // and reused, so later opens are not re-seeded with today.
                String today = DateUtil.getToday();
                String[] date = today.split("-");
                if (datePicker == null) {
                    datePicker = new DatePickerDialog(activity, dateSetListener, Integer.valueOf(date[0]), Integer.valueOf(date[1]) - 1, Integer.valueOf(date[2]));
                }
                datePicker.show();
                break;
            default:
                break;
        }
    }
}
