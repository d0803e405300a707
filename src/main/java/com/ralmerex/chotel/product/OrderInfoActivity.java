/*
 * Shows the detail of one goods order and lets the user pay for it or cancel it. The order id
 * comes from the launching intent, and the order is fetched over HTTP with a bearer token. The
 * parsed result fills the address, amounts, state, remark, creation time and a goods list. The
 * base activity drives the order of calls: getContentView inflates and binds every view first,
 * then loadData checks the network and calls requestDetail, whose response stores the order field
 * and calls showOrder. The pay and cancel buttons go through onClick, which tests the network
 * before acting. The applyRefund callback opens the refund form for a single goods item.
 */
package com.ralmerex.chotel.product;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.GoodsOrder;
import com.ralmerex.chotel.bean.ItemGoods;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.model.OnApplyRefund;
import com.ralmerex.chotel.myview.ConfirmDialogBuilder;
import com.ralmerex.chotel.order.OrderPayActivity;
import com.ralmerex.chotel.product.adapter.OrderGoodsRefundAdapter;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;

import java.util.HashMap;
import java.util.Map;

public class OrderInfoActivity extends BaseActivity implements View.OnClickListener, OnApplyRefund {

    private RelativeLayout addressLayout;
    private LinearLayout bottomLayout;
    private LinearLayout shipCostLayout;
    private TextView realNameView, mobileView, addressView, orderSnView, orderStateView, introView;
    private TextView totalView, totalAmountView, shipCostView, codCostView, orderAmountView;
    private TextView cancelView, deleteView, paymentView;
    private TextView spareText, extraText, auxText, reserveText, backupText;
    private TextView surplusText, idleText, standbyText, leftoverText, additionalText, unusedText, otherText;
    private TextView createTimeView;

    private OrderGoodsRefundAdapter itemAdapter;
    /**
     * Stays null until a successful detail response parses into it, and showOrder does nothing
     * while it is null.
     */
    private GoodsOrder order;
    /**
     * Read from the "orderId" intent extra in loadData, defaulting to 0 when the extra is absent.
     * It is the query parameter of both the detail and cancel requests and is forwarded to the
     * payment screen.
     */
    private int orderId;
    private int spareInt;

    @Override
    protected void initViews() {
        titleView.setText("订单详细");
    }

    @Override
    protected View getContentView() {
        // The detail layout is inflated here and its views are bound at once, so every view field
        // is set before showOrder writes to them.
        View view = CommonUtils.inflateLayout(R.layout.aty_order_info);
        bindContentViews(view);
        return view;
    }

    @Override
    protected void bindContentViews(View rootView) {
        CommonUtils.logMessage(">>>initView");
        shipCostLayout = (LinearLayout) rootView.findViewById(R.id.llShipCost);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.llBottom);

        addressLayout = (RelativeLayout) rootView.findViewById(R.id.rlAddress);

        realNameView = (TextView) rootView.findViewById(R.id.tvRealName);
        mobileView = (TextView) rootView.findViewById(R.id.tvMobile);
        addressView = (TextView) rootView.findViewById(R.id.tvAddress);
        introView = (TextView) rootView.findViewById(R.id.tvIntro);
        orderSnView = (TextView) rootView.findViewById(R.id.tvOrderSn);
        orderStateView = (TextView) rootView.findViewById(R.id.tvOrderState);
        totalView = (TextView) rootView.findViewById(R.id.tvTotal);
        shipCostView = (TextView) rootView.findViewById(R.id.tvShipCost);
        codCostView = (TextView) rootView.findViewById(R.id.tvCodCost);
        totalAmountView = (TextView) rootView.findViewById(R.id.tvTotalAmount);
        orderAmountView = (TextView) rootView.findViewById(R.id.tvOrderAmount);
        paymentView = (TextView) rootView.findViewById(R.id.tvPayment);
        cancelView = (TextView) rootView.findViewById(R.id.tvCancel);
        deleteView = (TextView) rootView.findViewById(R.id.tvDelete);

        paymentView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        // 商品明细
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activityContext,
                DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(activityContext, R.drawable.divider_2dp));
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Nested scrolling is off so the list starts no nested scroll of its own and leaves
        // scrolling to any scrolling parent in the layout.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        // The adapter starts with no items. showOrder fills it once the order has loaded.
        itemAdapter = new OrderGoodsRefundAdapter(activityContext, null, false);
        itemAdapter.setOnItemClickListener(new OnItemClickListener<ItemGoods>() {
            @Override
            public void onItemClick(ViewHolder holder, ItemGoods item, int position) {
                // A tapped goods row opens its goods page with the goods name and id, but only
                // while the network is up; offline, a toast shows and nothing opens.
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToast(R.string.not_network);
                    return;
                }
                Intent intent = new Intent(activityContext, GoodsInfoActivity.class);
                intent.putExtra("goodsName", item.getGoodsName());
                intent.putExtra("goodsId", item.getGoodsId());
                startActivity(intent);
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(activityContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(itemAdapter);

        createTimeView = (TextView) rootView.findViewById(R.id.tvCreateTime);
    }

    /**
     * Copies the loaded order into the views. It is called only from requestDetail, after the data
     * has parsed into a non-null order.
     */
    private void showOrder() {
        if (order == null) return;
        // 收货地址
        if (!TextUtils.isEmpty(order.getShipName())) {
            realNameView.setText("收货人：" + order.getShipName());
            mobileView.setText(order.getShipMobile());
            addressView.setText("收货地址：" + order.getShipAddress());
        } else {
            addressLayout.setVisibility(View.GONE);
        }

        // The bottom action bar appears only when isPay equals 1; any other value, 0 included,
        // hides it.
        if (order.getIsPay() == 1) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }

        // A null item list leaves the adapter with the null list it was built with, so the goods
        // list stays empty.
        if (order.getItemList() != null)
            itemAdapter.setData(order.getItemList());

        // Both amounts go through formatPrice and get a yuan sign in front.
        totalAmountView.setText("￥" + CommonUtils.formatPrice(order.getTotalAmount()));
        orderAmountView.setText("￥" + CommonUtils.formatPrice(order.getOrderAmount()));
        // Joining with "" turns a null order number or state name into the text "null" instead of
        // throwing.
        orderSnView.setText("" + order.getOrderSn());
        orderStateView.setText("" + order.getOrderStateName());

        // An empty remark leaves the intro view with whatever text the layout gives it.
        if (!TextUtils.isEmpty(order.getOrderRemark()))
            introView.setText(order.getOrderRemark());
        createTimeView.setText("下单时间：" + order.getCreateTime());
    }

    @Override
    protected void loadData() {
        // The progress page shows first. Without a network it is swapped for the error page and no
        // request is sent, so orderId stays at its default of 0.
        showProgressPage();
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showErrorPage();
            return;
        }

        orderId = getIntent().getIntExtra("orderId", 0);
        requestDetail();
    }

    private void requestDetail() {
        // The request has no method argument, so Volley sends it as a GET with the id in the query
        // string.
        String query = "?orderId=" + orderId;
        StringRequest request = new StringRequest("https://api.shop.example/api/order/getdetail" + query, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                // The content page is shown before parsing. An empty body, or data that parses to
                // a null order, then switches to the error page, shows a toast and finishes the
                // activity.
                showContentPage();
                if (!TextUtils.isEmpty(result)) {
                    CommonUtils.logMessage("返回结果：" + result);
                    ResultData resultData = JsonParser.fromJson(result, ResultData.class);
                    // A result that is not a success keeps the content page, shows the server's
                    // message, and leaves the order field as it was.
                    if (resultData.isSuccess()) {
                        // The data part of the wrapper result is parsed a second time, this time
                        // into a GoodsOrder.
                        order = JsonParser.fromJson(resultData.getData(), GoodsOrder.class);
                        if (order == null) {
                            showErrorPage();
                            CommonUtils.showToast("数据不存在！");
                            finish();
                        } else {
                            // 只有订单加载成功才加载以下内容
                            showOrder();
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
                // A 401 status asks TokenRefresher to refresh the token. The failed request is not
                // sent again here, and the generic failure toast shows in every error case.
                if (error!=null&&error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    TokenRefresher.refreshToken(activityContext);
                }
                CommonUtils.showToast(R.string.data_fail);
            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The header map is built again each time Volley asks for it, reading the access
                // token currently held in UserPrefs.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }

        };
        MyApplication.getApp().addToRequestQueue(request);
    }

    @Override
    protected View getEmptyView() {
        return CommonUtils.inflateLayout(R.layout.loadpage_empty);
    }

    @Override
    public void onClick(View v) {
        // Every click handled here is refused with a toast while offline, including ones that
        // would only open the dialer.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        switch (v.getId()) {
            // 拨打电话
            case R.id.tvCallPhone:
                // The number comes from UserPrefs under "phone", not from the order. An empty
                // value stops before any dialog appears.
                if (TextUtils.isEmpty(UserPrefs.getString("phone"))) {
                    CommonUtils.showToast("电话获取异常，无法拨号");
                    return;
                }
                new ConfirmDialogBuilder(activityContext).build().setTitle("温馨提示").setContent("是否拨打该联系人电话" + UserPrefs.getString("phone")).setConfirmText("拨打").setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // From API 23 on, CALL_PHONE is a runtime permission. When it is missing,
                        // it is requested with code 3 and the call waits for
                        // onRequestPermissionsResult. Below 23 the install-time grant lets the
                        // call start at once. Any exception while starting the call, such as no
                        // app for ACTION_CALL, shows the not-call-phone toast.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (OrderInfoActivity.this.checkSelfPermission(Manifest.permission.CALL_PHONE) !=
                                    PackageManager.PERMISSION_GRANTED) {
                                String[] permissions = {Manifest.permission.CALL_PHONE};
                                OrderInfoActivity.this.requestPermissions(permissions, 3);
                                CommonUtils.logMessage(">>>11111");
                            } else {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(
                                            "tel:" + UserPrefs.getString("phone")));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    CommonUtils.showToast(R.string.not_call_phone);
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(
                                        "tel:" + UserPrefs.getString("phone")));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } catch (Exception e) {
                                CommonUtils.showToast(R.string.not_call_phone);
                                e.printStackTrace();
                            }
                        }
                    }
                }).show();
                break;
            case R.id.tvCancel:
                // Cancelling needs a confirmation; cancelOrder runs only from the dialog's confirm
                // button.
                new ConfirmDialogBuilder(this).build().setTitle("确定取消该订单？").setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelOrder();
                    }
                }).show();
                break;
            case R.id.tvDelete:
                new ConfirmDialogBuilder(this).build().setTitle("确定删除该订单？").setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteOrder();
                    }
                }).show();
                break;

            case R.id.tvPayment:
                // The order id and order amount go to the payment screen, and this screen
                // finishes, so leaving payment does not return here.
                Intent i_pay = new Intent(activityContext, OrderPayActivity.class);
                i_pay.putExtra("orderId", orderId);
                i_pay.putExtra("orderAmount", order.getOrderAmount());
                startActivity(i_pay);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // Code 3 matches the request made from the call dialog. A grant in the first result places
        // the call to the stored phone number. An empty result array, as happens when the request
        // is interrupted, or a denial shows the not-call-phone toast. Other codes go straight to
        // the superclass.
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On API 23 and up the grant is checked again. If it is still missing the
                // permission is requested once more; otherwise the call starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (OrderInfoActivity.this.checkSelfPermission(Manifest.permission.CALL_PHONE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        String[] permission = {Manifest.permission.CALL_PHONE};
                        requestPermissions(permission, 3);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" +
                                UserPrefs.getString("phone")));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" +
                            UserPrefs.getString("phone")));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else {
                CommonUtils.showToast(R.string.not_call_phone);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Sends a POST with the order id in the query string and keeps a progress dialog up until
     * either listener dismisses it.
     */
    private void cancelOrder() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        ProgressHelper.showProgress(activityContext);
        String query = "?orderId=" + orderId;
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://api.shop.example/api/order/cancel" + query, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                ProgressHelper.dismissProgress();
                if (!TextUtils.isEmpty(result)) {
                    CommonUtils.logMessage("返回结果：" + result);
                    ResultData resultData = JsonParser.fromJson(result, ResultData.class);
                    // On success, two broadcasts notify receivers of the all-orders and
                    // awaiting-payment actions, then the screen closes. The server message is
                    // shown as a toast in both the success and failure cases.
                    if (resultData.isSuccess()) {
                        // 取消到全部，待付款
                        Intent intent = new Intent("czy.ACTION_ORDER_ALL");
                        sendBroadcast(intent);
                        Intent intent1 = new Intent("czy.ACTION_PAYMENT_WAIT");
                        sendBroadcast(intent1);
                        finish();
                    }
                    CommonUtils.showToast(""+resultData.getMessage());
                } else {
                    // An empty body counts as a failed cancel and gets its own fixed message.
                    CommonUtils.showToast("取消订单失败");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ProgressHelper.dismissProgress();
                // As in requestDetail, a 401 starts a token refresh without resending the cancel,
                // and the generic failure toast follows.
                if (error!=null&&error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    TokenRefresher.refreshToken(activityContext);
                }
                CommonUtils.showToast(R.string.data_fail);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }

        };
        MyApplication.getApp().addToRequestQueue(request);
    }

    private void deleteOrder() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void applyRefund(ItemGoods goods) {
        Intent intent = new Intent(activityContext, ApplyRefundActivity.class);
        startActivity(intent.putExtra("orderId",goods.getOrderId())
                .putExtra("oitemId",goods.getOitemId())
                .putExtra("refundAmount",goods.getRefundMoney()));
    }
}
