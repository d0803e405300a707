/*
 * Shows a paged list of orders with orderState 0, fetched from the getbuylist endpoint, with
 * pull-to-refresh, footer-driven load-more and a broadcast that forces a reload from page one.
 * loadData, onRefresh, reloadOrders and the adapter's load-more callback each set pageIndex,
 * previousPageIndex and loadType before calling requestOrders. The response listeners read those
 * shared fields to decide whether to replace the list, append to it, or roll the page number back.
 * The adapter calls back into orderPay to open the payment screen, and a row click opens order
 * details. The payment receiver is registered in loadData and unregistered in onDestroy.
 */
package com.ralmerex.chotel.product.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.LoadPageFragment;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.GoodsOrder;
import com.ralmerex.chotel.bean.OrderData;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.model.OnOrderPayListener;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.order.OrderPayActivity;
import com.ralmerex.chotel.product.OrderInfoActivity;
import com.ralmerex.chotel.product.adapter.OrderAdapter;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;
import com.recycler.adapter.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PendingPayOrderFragment extends LoadPageFragment implements
        SwipeRefreshLayout.OnRefreshListener, OnOrderPayListener {

    private VpSwipeRefreshLayout refreshLayout;
    private OrderAdapter adapter;
    // 分页参数：当前页码与每页条数
    private int pageIndex = 1, pageSize = 15;
    /**
     * Negative markers for loadType. loadData never assigns loadType, so it keeps its default 0
     * until a refresh or load-more sets it, and the error listener treats 0 as the first-screen
     * load.
     */
    private final int refreshType = -1, loadMoreType = -2;
    // 加载类型
    private int loadType, previousPageIndex = 1, orderState = 0;
    /**
     * Mirrors the adapter's rows: a first load or refresh replaces it with the server's list, and
     * a load-more appends to it.
     */
    private List<GoodsOrder> orders = new ArrayList<>();

    @Override
    protected View getContentView() {
        // initViews must run here, before any request, because the response listeners use
        // refreshLayout and adapter.
        View view = CommonUtils.inflateLayout(R.layout.fragment_order_hotel);
        initViews(view);
        return view;
    }

    @Override
    protected View getEmptyView() {
        return CommonUtils.inflateLayout(R.layout.order_empty);
    }

    private void initViews(View view) {
        refreshLayout = (VpSwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // Starts with no data; rows arrive later through setNewData or setLoadMoreData.
        adapter = new OrderAdapter(context, null, true);
        // The adapter's pay action calls back orderPay on this fragment.
        adapter.setPayListener(this);
        // The loading, failed and end footers are switched by the adapter's loadFailed and loadEnd
        // calls below.
        adapter.setLoadingView(R.layout.load_loading_layout);
        adapter.setLoadFailedView(R.layout.load_failed_layout);
        adapter.setLoadEndView(R.layout.load_end_layout);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {

            @Override
            public void onLoadMore(boolean isReload) {
                // When offline, the footer shows failure without touching pageIndex, so a retry
                // asks for the same page again.
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToast(R.string.not_network);
                    adapter.loadFailed();
                    return;
                }
                // Saving the old page lets the listeners roll back. From page 2, pageIndex becomes
                // 3, and an empty or failed reply restores 2.
                previousPageIndex = pageIndex;
                ++pageIndex;
                loadType = loadMoreType;
                requestOrders();
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener<GoodsOrder>() {
            @Override
            public void onItemClick(ViewHolder viewHolder, GoodsOrder
                    goodsOrder, int position) {
                startActivity(new Intent(context, OrderInfoActivity.class)
                        .putExtra("orderId", goodsOrder.getOrderId()));
            }

        });

        recyclerView.setAdapter(adapter);
    }

    private void requestOrders() {
        // Query built from the current fields; the first load sends pageIndex=1, pageSize=15 and
        // orderState=0.
        String url = "https://api.hotel.example/api/order/getbuylist"
                + "?pageIndex=" + pageIndex
                + "&pageSize=" + pageSize
                + "&orderState=" + orderState;
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Runs on every reply, even an empty or refused one, to replace the loading state;
                // the refused branch below may switch to the error page afterwards.
                showContent();
                if (loadType == refreshType) {
                    refreshLayout.setRefreshing(false);
                }
                // An empty body only shows a toast: the page number is not rolled back and the
                // footer is left as it is.
                if (TextUtils.isEmpty(response)) {
                    CommonUtils.showToast("数据异常");
                    return;
                }
                CommonUtils.logMessage(">>>" + response);
                ResultData resultData = JsonParser.fromJson(response, ResultData.class);
                // The reply is a ResultData envelope whose data is converted to OrderData, whose
                // rows are the orders.
                if (resultData.isSuccess()) {
                    OrderData data = JsonParser.convert(resultData.getData(), OrderData.class);
                    List<GoodsOrder> list = data.getRows();
                    if (loadType == loadMoreType) {
                        if (list == null || list.size() == 0) {
                            adapter.loadEnd();
                            // 没有更多数据，页标还原
                            pageIndex = previousPageIndex;
                            return;
                        }
                        orders.addAll(list);
                        adapter.setLoadMoreData(list);
                        // A short page, e.g. 9 rows of 15, gets the same adapter.loadEnd() call as an
                        // empty page. Its rows are still added and pageIndex stays advanced.
                        if (list.size() < pageSize) {
                            adapter.loadEnd();
                        }
                    } else {
                        // A first load or refresh replaces the list, and an empty first page shows
                        // the empty view instead of the list.
                        orders = list;
                        if (orders == null || orders.size() == 0) {
                            showEmpty();
                            return;
                        }
                        // Resetting first lets the footer request more again after an earlier
                        // loadEnd ended paging.
                        adapter.resetLoadMore();
                        adapter.setNewData(orders);
                        // A first page shorter than pageSize ends paging: 15 rows leave load-more
                        // open, while 14 rows end it.
                        if (orders.size() < pageSize) {
                            adapter.loadEnd();
                        }
                    }
                } else {
                    CommonUtils.showToast(resultData.getMessage());
                    // A refused load-more keeps the rows shown: the page goes back and the footer
                    // offers a retry, as on a network failure.
                    if (loadType == loadMoreType) {
                        pageIndex = previousPageIndex;
                        adapter.loadFailed();
                    } else {
                        showError();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // 请求错误，页标更新
                pageIndex = previousPageIndex;
                // The reaction depends on the kind of load: the first load shows the error page, a
                // refresh stops its spinner, and a load-more marks the footer failed so it can be
                // retried.
                if (loadType == 0) {
                    showError();
                } else if (loadType == refreshType) {
                    refreshLayout.setRefreshing(false);
                } else if (loadType == loadMoreType) {
                    adapter.loadFailed();
                }
                // A 401 asks TokenRefresher for a new token; this listener does not re-send the
                // request.
                if (volleyError != null
                        && volleyError.networkResponse != null
                        && volleyError.networkResponse.statusCode == 401) {
                    TokenRefresher.refreshToken(context);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built on each call, so the header carries the access token stored at the time
                // Volley asks for headers.
                Map<String, String> map = new HashMap();
                String token = "Bearer " + UserPrefs.getAccessToken();
                map.put("Authorization", token);
                return map;
            }
        };

        // Queued on the application-wide Volley queue, whose listeners are delivered on the main
        // thread.
        MyApplication.getApp().addToRequestQueue(request);
    }

    @Override
    protected void loadData() {
        // Registered before the network check, so the receiver is in place even when an offline
        // first load ends on the error page.
        registerPaymentReceiver();
        showLoading();
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showError();
            return;
        }
        requestOrders();
    }

    @Override
    public void onRefresh() {
        // An offline pull only stops the spinner and leaves the page state untouched.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            refreshLayout.setRefreshing(false);
            return;
        }
        previousPageIndex = pageIndex;
        // A refresh restarts at page 1 but remembers the old page, so a failed refresh restores
        // it: page 3 goes to 1, then back to 3 on error.
        pageIndex = 1;
        loadType = refreshType;
        requestOrders();
    }

    @Override
    public void orderPay(int orderId, double payAmount) {
        // The payment screen receives the order id and amount from the adapter's pay action.
        startActivity(new Intent(context, OrderPayActivity.class)
                .putExtra("orderId", orderId)
                .putExtra("orderAmount", payAmount));
    }

    /**
     * 从第一页重新加载
     */
    public void reloadOrders() {
        // Does what onRefresh does, but starts the spinner itself because no pull gesture started
        // it; the receiver below calls it.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        previousPageIndex = pageIndex;
        pageIndex = 1;
        loadType = refreshType;
        refreshLayout.setRefreshing(true);
        requestOrders();
    }

    /********************  广播  **********************/

    private BroadcastReceiver orderPayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the payment-wait action triggers a reload of page one.
            if (intent.getAction().equals("czy.ACTION_PAYMENT_WAIT")) {
                reloadOrders();
            }
        }
    };

    /**
     * 注册广播接收者
     */
    public void registerPaymentReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("czy.ACTION_PAYMENT_WAIT");
        // Registered on the host activity, so onDestroy must unregister it through the same
        // getActivity().
        getActivity().registerReceiver(orderPayReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        if (orderPayReceiver != null) {
            CommonUtils.logMessage(">>>广播被取消了");
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is caught and logged so destruction carries on.
                getActivity().unregisterReceiver(orderPayReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Clearing the field makes the null check skip unregistering a second time.
            orderPayReceiver = null;
        }
        super.onDestroy();
    }
}
