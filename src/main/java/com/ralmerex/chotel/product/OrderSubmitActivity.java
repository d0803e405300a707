/*
 * Shows the products passed in by the caller, a delivery address and the price, then posts the
 * order and opens the payment screen. initViews reads the goods list, total amount and order mode
 * from the launching Intent; getContentView binds the views and fills prices; loadData picks an
 * address from UserPrefs or the server list. The address can be replaced through
 * AddressSelectActivity, whose result comes back in onActivityResult. Both network calls go
 * through the app-wide Volley queue with a bearer token read from UserPrefs. The submit response
 * decides between the payment screen and staying here.
 */
package com.ralmerex.chotel.product;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.GoodsOrder;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.member.AddressSelectActivity;
import com.ralmerex.chotel.model.Address;
import com.ralmerex.chotel.model.Goods;
import com.ralmerex.chotel.order.OrderPayActivity;
import com.ralmerex.chotel.product.adapter.GoodsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交订单Activity
 */

public class OrderSubmitActivity extends BaseActivity implements
        View.OnClickListener {
    private GoodsAdapter goodsAdapter;
    private TextView newAddressText, realNameText, mobileText, addressText;
    private RelativeLayout addressLayout;
    private TextView messageText, goodsPriceText, totalPriceText;
    private EditText remarkInput;
    private Button submitButton;
    private LinearLayout contentLayout2;
    /**
     * Taken as-is from the "totalamount" extra and never recomputed from goodsList, so the goods
     * price and total price labels always show the same value.
     */
    private double totalAmount = 0;//商品总金额
    private List<Address> addressList;
    /**
     * Sent as the "flag" extra when opening the address picker.
     */
    private final int addressFlag = -5;
    private List<Goods> goodsList = new ArrayList<Goods>();
    private String noticeText = "请填写真实有效的地址和联系方式，否则货物丢失，我们概不负责！";
    private Address selectedAddress;
    /**
     * Kept in step with the address views by refreshAddress: true whenever the "new address"
     * prompt is showing.
     */
    private boolean noAddress;
    /**
     * Read from the "orderMode" extra (0 when absent) and sent unchanged as "orderMode" in the
     * order payload.
     */
    private int orderMode, defaultMode = 0;
    private final int modeNormal = 1, modeGroup = 2, modeOther = 1;

    @Override
    protected void initViews() {
        titleView.setText("提交订单");
        // Assumes the Intent carries extras with a "products" parcelable list; the empty list from
        // the field initialiser is replaced by it.
        goodsList = getIntent().getExtras().getParcelableArrayList("products");
        for (int i = 0; i < goodsList.size(); i++) {
            CommonUtils.logMessage(">>>" + goodsList.get(i).getGoodsName());
        }
        totalAmount = getIntent().getDoubleExtra("totalamount", 0);
        orderMode = getIntent().getIntExtra("orderMode", 0);
    }

    @Override
    protected View getContentView() {
        // Binding happens here, and bindContentViews builds the adapter over goodsList, so
        // goodsList must already hold the Intent's products when this runs.
        View view = CommonUtils.inflateLayout(R.layout.aty_order_submit);
        bindContentViews(view);
        return view;
    }

    @Override
    protected void bindContentViews(View view) {
        // 收货地址
        newAddressText = (TextView) view.findViewById(R.id.tvNewAdd);
        realNameText = (TextView) view.findViewById(R.id.tvRealName);
        mobileText = (TextView) view.findViewById(R.id.tvMobile);
        addressText = (TextView) view.findViewById(R.id.tvAddress);
        addressLayout = (RelativeLayout) view.findViewById(R.id.rlAddress);
        addressLayout.setOnClickListener(this);
        messageText = (TextView) view.findViewById(R.id.tvMessage);
        // 费用
        goodsPriceText = (TextView) view.findViewById(R.id.tvGoodsPrice);
        totalPriceText = (TextView) view.findViewById(R.id.tvTotalPrice);
        // 提交按钮
        submitButton = (Button) view.findViewById(R.id.btnSubOrder);
        submitButton.setOnClickListener(this);
        // 买家留言
        remarkInput = (EditText) view.findViewById(R.id.etIntro);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        //分割线
        DividerItemDecoration itemDecoration = new DividerItemDecoration(activityContext,
                DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(activityContext, R.drawable.divider_2dp));
        recyclerView.addItemDecoration(itemDecoration);
        //设置固定大小
        recyclerView.setHasFixedSize(true);
        // With nested scrolling off, the list does not scroll on its own, so it moves along with
        // the rest of the form.
        recyclerView.setNestedScrollingEnabled(false);
        goodsAdapter = new GoodsAdapter(activityContext, goodsList, false);
        //创建默认的线性LayoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(activityContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(goodsAdapter);

        // Prices are written once at bind time; nothing later in this class updates them.
        showPrices();

    }

    //显示费用
    private void showPrices() {
        goodsPriceText.setText("￥" + CommonUtils.formatPrice(totalAmount));
        totalPriceText.setText("￥" + CommonUtils.formatPrice(totalAmount));
        messageText.setText(noticeText);
    }

    //刷新地址
    private void refreshAddress() {
        // No address at all: show only the "new address" prompt and mark noAddress.
        if (selectedAddress == null) {
            newAddressText.setVisibility(View.VISIBLE);
            realNameText.setVisibility(View.GONE);
            mobileText.setVisibility(View.GONE);
            addressText.setVisibility(View.GONE);
            noAddress = true;
            return;
        }
        // An address without a ship name is treated the same as no address, even if other fields
        // are filled.
        if (!TextUtils.isEmpty(selectedAddress.getShipName())) {
            realNameText.setText(selectedAddress.getShipName());
            mobileText.setText(selectedAddress.getMobile());
            // Parts are joined with no separator and empty parts are skipped; for example,
            // province "A", empty city, region "C" and detail "D" give "ACD".
            String fullAddress = "";
            if (!TextUtils.isEmpty(selectedAddress.getProvinceName())) {
                fullAddress = selectedAddress.getProvinceName();
            }
            if (!TextUtils.isEmpty(selectedAddress.getCityName())) {
                fullAddress += selectedAddress.getCityName();
            }
            if (!TextUtils.isEmpty(selectedAddress.getRegionName())) {
                fullAddress += selectedAddress.getRegionName();
            }
            if (!TextUtils.isEmpty(selectedAddress.getAddress())) {
                fullAddress += selectedAddress.getAddress();
            }
            addressText.setText(fullAddress);
            newAddressText.setVisibility(View.GONE);
            realNameText.setVisibility(View.VISIBLE);
            mobileText.setVisibility(View.VISIBLE);
            addressText.setVisibility(View.VISIBLE);
            noAddress = false;
        } else {
            newAddressText.setVisibility(View.VISIBLE);
            realNameText.setVisibility(View.GONE);
            mobileText.setVisibility(View.GONE);
            addressText.setVisibility(View.GONE);
            noAddress = true;
        }
    }

    @Override
    protected void loadData() {
        // The progress page stays up until a branch below swaps it for the error or content page.
        showProgressPage();
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showErrorPage();
            return;
        }
        // A cached address skips the network call entirely; only when none is stored is the list
        // fetched, and its callbacks show the content page.
        selectedAddress = UserPrefs.getShipAddress();
        if (selectedAddress == null) {
            fetchAddressList();
        } else {
            showContentPage();
            refreshAddress();
        }
    }

    @Override
    public void onClick(View v) {
        // Every click, including opening the address picker, is refused while offline.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        switch (v.getId()) {
            case R.id.rlAddress:
                // Request code 1 is the one onActivityResult checks for before reading the picked
                // address.
                startActivityForResult(new Intent(activityContext, AddressSelectActivity.class).putExtra("flag", addressFlag), 1);
                break;
            case R.id.btnSubOrder:
                submitOrder();
                break;
            default:
                break;
        }
    }

    //获取收货地址列表
    private void fetchAddressList() {
        StringRequest stringRequest = new StringRequest("https://api.shop.example/api/member/getshippingaddresslist",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The content page is shown before any parsing, so every outcome leaves
                        // the loading state.
                        showContentPage();
                        if (TextUtils.isEmpty(response)) {
                            CommonUtils.showToast("获取收货地址失败");
                            return;
                        }
                        ResultData resultData = JsonParser.fromJson(response, ResultData.class);
                        // When the result is not a success, selectedAddress stays null and
                        // refreshAddress is not called, so the address views keep their layout
                        // defaults.
                        if (resultData.isSuccess()) {
                            addressList = JsonParser.parseAddressList(resultData.getData());
                            if (addressList != null && addressList.size() > 0) {
                                for (int i = 0; i < addressList.size(); i++) {
                                    // The first entry with isDefault 1 wins and is the only choice
                                    // saved to UserPrefs, so later visits take the cached path in
                                    // loadData.
                                    if (addressList.get(i).getIsDefault() == 1) {
                                        selectedAddress = addressList.get(i);
                                        UserPrefs.saveShipAddress(selectedAddress);
                                        break;
                                    }
                                }
                                //如果没选默认地址的话默认第一条就是选中的地址
                                if (selectedAddress == null)
                                    selectedAddress = addressList.get(0);
                            }
                            // Also covers an empty or missing list: selectedAddress is then still
                            // null and the prompt is shown.
                            refreshAddress();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showContentPage();
                CommonUtils.showToast("获取收货地址失败");
            }
        }) {
            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The token is read when Volley builds the headers, not when the request object is
                // created.
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        //超时60秒，不重试
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        MyApplication.getApp().addToRequestQueue(stringRequest);
    }

    //****************************提交订单*************************
    public void submitOrder() {
        // Disabling first blocks a second tap from sending a duplicate order; every early return
        // and both callbacks re-enable it.
        submitButton.setEnabled(false);
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            submitButton.setEnabled(true);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            // Each line item carries only goodsId and nums; prices are not sent.
            for (int i = 0; i < goodsList.size(); i++) {
                JSONObject itemObject = new JSONObject();
                itemObject.put("goodsId", goodsList.get(i).getGoodsId());
                itemObject.put("nums", goodsList.get(i).getNums());
                jsonArray.put(itemObject);
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        try {
            jsonObject.put("orderMode", orderMode);
            jsonObject.put("orderRemark", "" + remarkInput.getText().toString());
            // Checked after orderMode and the remark are already added, but the return comes
            // before any request, so nothing is sent without an address.
            if (selectedAddress == null) {
                submitButton.setEnabled(true);
                CommonUtils.showToast("请先添加收货地址");
                return;
            }

            jsonObject.put("shipaddressId", selectedAddress.getShipaddressId());
            jsonObject.put("itemList", jsonArray);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CommonUtils.logMessage("" + jsonObject.toString());
        ProgressHelper.showProgress(activityContext);
        // Volley's JsonObjectRequest uses POST when given a non-null body, so this posts the
        // payload built above.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.shop.example/api/order/save",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ProgressHelper.dismissProgress();
                        submitButton.setEnabled(true);
                        if (response != null) {
                            CommonUtils.logMessage("返回结果：" + response.toString());
                            ResultData resultData = JsonParser.fromJson(response.toString(), ResultData.class);
                            // On success the cart broadcast goes out first, then the payment
                            // screen gets the server's order id and amount, and this screen
                            // finishes.
                            if (resultData.isSuccess()) {
                                sendBroadcast(new Intent("chotel.ACTION_CART"));
                                GoodsOrder order = JsonParser.fromJson(resultData.getData(), GoodsOrder.class);
                                startActivity(new Intent(activityContext, OrderPayActivity.class)
                                        .putExtra("orderId", order.getOrderId())
                                        .putExtra("orderAmount", order.getOrderAmount()));
                                finish();
                            } else {
                                submitButton.setEnabled(true);
                            }
                            // The server message is shown and the goods-info broadcast is sent
                            // whether or not the save succeeded.
                            CommonUtils.showToast(resultData.getMessage());
                            sendBroadcast(new Intent("czy.ACTION_GOODS_INFO"));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                submitButton.setEnabled(true);
                ProgressHelper.dismissProgress();
                // A 401 only triggers TokenRefresher with no toast; any other status, or no
                // network response at all, shows the generic failure text. The user has to tap
                // submit again after a refresh.
                if (error != null && error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 401) {
                        //access token 无效
                        TokenRefresher.refreshToken(activityContext);
                    } else {
                        CommonUtils.showToast(R.string.data_fail);
                    }
                } else {
                    CommonUtils.showToast(R.string.data_fail);
                }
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
        // Same 60-second, no-retry policy as the address list, so a save that times out is never
        // resent automatically.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        MyApplication.getApp().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    protected View getEmptyView() {
        return CommonUtils.inflateLayout(R.layout.loadpage_empty);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode 1 with requestCode 1 is handled, and data is then expected to carry an
        // "address" parcelable. The picked address replaces the selection here but is not written
        // to UserPrefs.
        if (1 == resultCode) {
            if (requestCode == 1) {
                selectedAddress = data.getParcelableExtra("address");
                refreshAddress();
            }
        }
    }
}
