/*
 * Shows the user's orders as a paged RecyclerView list, fetched from the order/getbuylist endpoint
 * with orderState -1, with pull-to-refresh and scroll-to-load-more. loadData registers a broadcast
 * receiver and sends the first request. onRefresh, reloadOrders and the adapter's load-more
 * callback each set pageIndex, lastPageIndex and loadMode before calling requestOrders. Its
 * response handlers read loadMode to decide whether to replace or append rows and which indicator
 * to clear, and they roll pageIndex back on failure. The adapter's pay and receipt callbacks open
 * the payment screen or POST a receipt confirmation. A confirmed receipt reloads this list and
 * broadcasts to other order lists.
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
import com.android.volley.Request;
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
import com.ralmerex.chotel.model.OnOrderReceiptListener;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.order.OrderPayActivity;
import com.ralmerex.chotel.product.OrderInfoActivity;
import com.ralmerex.chotel.product.adapter.OrderAdapter;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;
import com.recycler.adapter.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllOrderFragment extends LoadPageFragment
        implements SwipeRefreshLayout.OnRefreshListener, OnOrderPayListener, OnOrderReceiptListener {

    private VpSwipeRefreshLayout refreshLayout;

    /**
     * Page number, counted from 1, that requestOrders asks for next; a refresh resets it to 1 and
     * load-more increments it before sending.
     */
    private int pageIndex = 1;

    /**
     * Rows requested per page; a returned page shorter than this tells the adapter there is
     * nothing more to load.
     */
    private int pageSize = 15;

    private OrderAdapter orderAdapter;

    private final int refreshMode = -1;
    private final int loadMoreMode = -2;
    /**
     * Tells the shared response handlers what kind of request is in flight: refreshMode for a
     * swipe or reloadOrders, loadMoreMode for the next page, or the default 0 while neither has
     * run yet, as on the first load from loadData.
     */
    private int loadMode;
    /**
     * Page held before the latest change, put back into pageIndex when a request fails or a
     * load-more returns nothing. Example: on page 2, load-more sets lastPageIndex 2 and pageIndex
     * 3; an empty page 3 restores pageIndex to 2, so the next load-more asks for page 3 again.
     */
    private int lastPageIndex = 1;

    /**
     * Sent unchanged as the orderState query parameter of every list request from this fragment.
     */
    private int orderState = -1;

    /**
     * Rows currently held: replaced by a first load or refresh, appended to by load-more.
     */
    private List<GoodsOrder> orders = new ArrayList<>();

    private BroadcastReceiver orderReceiver;

    public AllOrderFragment() {
        // Built in the constructor so it exists before loadData registers it; onDestroy
        // unregisters it and sets the field to null.
        orderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("czy.ACTION_ORDER_ALL")) {
                    // Reloads from page 1 with the spinner showing whenever this action arrives.
                    reloadOrders();
                }
            }
        };
    }

    @Override
    protected View getContentView() {
        // initViews runs before the view is returned, so refreshLayout and orderAdapter, which the
        // request callbacks and reloadOrders use, exist once the content view does.
        View view = CommonUtils.inflateLayout(R.layout.fragment_order_hotel);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        refreshLayout = view.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView mRecyclerView = view.findViewById(R.id.recyclerview);

        // Starts with no data; rows arrive through setNewData after the first successful response.
        orderAdapter = new OrderAdapter(context, null, true);
        // Through these, the adapter calls orderPay and orderReceipt on this fragment.
        orderAdapter.setPayListener(this);
        orderAdapter.setReceiptListener(this);

        // Footer layouts the adapter shows while a page loads, after loadFailed and after loadEnd.
        orderAdapter.setLoadingView(R.layout.load_loading_layout);
        orderAdapter.setLoadFailedView(R.layout.load_failed_layout);
        orderAdapter.setLoadEndView(R.layout.load_end_layout);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        orderAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(boolean isReload) {
                // With no network the footer goes to its failed state and pageIndex stays as it
                // was, so a retry asks for the same page.
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToast(R.string.not_network);
                    orderAdapter.loadFailed();
                    return;
                }
                // Keeps the current page so the handlers can undo the increment if this request
                // fails or comes back empty.
                lastPageIndex = pageIndex;
                pageIndex++;
                loadMode = loadMoreMode;
                requestOrders();
            }
        });
        orderAdapter.setOnItemClickListener(new OnItemClickListener<GoodsOrder>() {
            @Override
            public void onItemClick(ViewHolder vh, GoodsOrder data, int position) {
                // Opens the order detail screen for the tapped row, passing its id as the orderId
                // extra.
                startActivity(new Intent(context, OrderInfoActivity.class)
                        .putExtra("orderId", data.getOrderId()));
            }
        });

        mRecyclerView.setAdapter(orderAdapter);

    }

    private void requestOrders() {
        StringBuilder urlBuilder = new StringBuilder("https://api.example/api/");
        // Produces a query such as order/getbuylist?pageIndex=2&pageSize=15&orderState=-1; a
        // Volley StringRequest built without a method argument is sent as GET.
        urlBuilder.append("order/getbuylist").append("?pageIndex=").append(pageIndex)
                .append("&pageSize=").append(pageSize)
                .append("&orderState=").append(orderState);

        String url = urlBuilder.toString();

        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any response first replaces the loading view with content, even one that turns
                // out empty or refused; a refresh also stops the swipe spinner here.
                showContent();
                if (loadMode == refreshMode) {
                    refreshLayout.setRefreshing(false);
                }
                // An empty body only shows a toast, leaving the rows and pageIndex as they are.
                if (TextUtils.isEmpty(response)) {
                    CommonUtils.showToast("数据异常");
                    return;
                }
                CommonUtils.logMessage(">>>" + response);
                // The body is an envelope whose data field holds another JSON string, which is
                // parsed a second time into OrderData for its rows.
                ResultData result = JsonParser.fromJson(response, ResultData.class);
                if (result.isSuccess()) {
                    String data = result.getData();
                    OrderData orderData = JsonParser.fromJson(data, OrderData.class);
                    List<GoodsOrder> goodsOrderList = orderData.getRows();
                    // Example with pageSize 15: a load-more page of 15 rows is appended and leaves
                    // loading open, 9 rows are appended and close it, and 0 rows close it and undo
                    // the page increment.
                    if (loadMode == loadMoreMode) {
                        if (goodsOrderList == null || goodsOrderList.size() == 0) {
                            orderAdapter.loadEnd();
                            pageIndex = lastPageIndex;
                        } else {
                            orders.addAll(goodsOrderList);
                            orderAdapter.setLoadMoreData(goodsOrderList);
                            if (goodsOrderList.size() < pageSize) {
                                orderAdapter.loadEnd();
                            }
                        }
                    } else {
                        // A first load and a refresh both land here and replace the list;
                        // resetLoadMore reopens a footer that an earlier loadEnd closed before the
                        // new rows are set.
                        orders = goodsOrderList;
                        if (orders == null || orders.size() == 0) {
                            showEmpty();
                        } else {
                            orderAdapter.resetLoadMore();
                            orderAdapter.setNewData(orders);
                            if (orders.size() < pageSize) {
                                orderAdapter.loadEnd();
                            }
                        }
                    }
                } else {
                    CommonUtils.showToast(result.getMessage());
                    // A refused load-more keeps the rows shown: the page goes back and the footer
                    // offers a retry, as on a network failure.
                    if (loadMode == loadMoreMode) {
                        pageIndex = lastPageIndex;
                        orderAdapter.loadFailed();
                    } else {
                        showError();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failed request undoes the page change first, then clears only the
                // indicator that matches loadMode.
                pageIndex = lastPageIndex;
                // The full error view replaces the loading view only for a first load; a failed
                // refresh just stops the spinner and keeps the rows shown.
                if (loadMode == 0) {
                    showError();
                } else if (loadMode == refreshMode) {
                    refreshLayout.setRefreshing(false);
                } else if (loadMode == loadMoreMode) {
                    orderAdapter.loadFailed();
                }
                // A 401 status also hands off to TokenRefresher, after the error view or footer
                // has been set above.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    TokenRefresher.refreshToken(context);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The access token is read from UserPrefs when Volley asks for the headers, not
                // when the request object is built.
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headerMap;
            }
        };
        // The request runs asynchronously; the method returns at once and the listeners above
        // handle the result.
        MyApplication.getApp().addToRequestQueue(request);
    }

    @Override
    protected void loadData() {
        // Registration happens each time loadData runs; onDestroy removes the receiver.
        registerOrderReceiver();

        // The loading view stays until a response calls showContent; with no network it goes
        // straight to the error view and no request is sent.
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
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            refreshLayout.setRefreshing(false);
            return;
        }
        // A refresh always asks for page 1; lastPageIndex keeps the old page so a failed refresh
        // restores it.
        lastPageIndex = pageIndex;
        pageIndex = 1;
        loadMode = refreshMode;
        requestOrders();
    }

    @Override
    protected View getEmptyView() {
        // Shown through showEmpty when a first load or refresh returns no rows.
        return CommonUtils.inflateLayout(R.layout.order_empty);
    }

    @Override
    public void orderPay(int orderId, double orderAmount) {
        // Passes the order id and amount as extras; this fragment does not reload its list here.
        startActivity(new Intent(context, OrderPayActivity.class)
                .putExtra("orderId", orderId)
                .putExtra("orderAmount", orderAmount));
    }

    @Override
    public void orderReceipt(int orderId) {
        confirmReceipt(orderId);
    }

    /**
     * Posts a receipt confirmation for one order behind a progress dialog that both handlers
     * dismiss.
     */
    private void confirmReceipt(int orderId) {
        ProgressHelper.showProgress(context);
        StringBuilder urlSb = new StringBuilder("https://api.example/api/");
        // The order id goes in the query string of the POST; no body is set.
        urlSb.append("order/receipt").append("?orderId=").append(orderId);
        String url = urlSb.toString();
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ProgressHelper.dismissProgress();
                if (TextUtils.isEmpty(response)) {
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }
                CommonUtils.logMessage(">>>" + response);
                ResultData result = JsonParser.fromJson(response, ResultData.class);
                // On success the list reloads from page 1 and two broadcasts go out;
                // FinishedOrderFragment reloads on ACTION_ORDER_FINISH. The server's message is
                // toasted whether or not the call succeeded.
                if (result.isSuccess()) {
                    reloadOrders();
                    context.sendBroadcast(new Intent("czy.ACTION_RECEIVED_WAIT"));
                    context.sendBroadcast(new Intent("czy.ACTION_ORDER_FINISH"));
                }
                CommonUtils.showToast(result.getMessage());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ProgressHelper.dismissProgress();
                // A failed request shows a generic toast and leaves the list as it is.
                CommonUtils.showToast(R.string.data_fail);
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    TokenRefresher.refreshToken(context);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headerMap;
            }
        };
        MyApplication.getApp().addToRequestQueue(request);
    }

    /**
     * Needs getContentView to have run, since refreshLayout is set there. With no network it only
     * toasts, leaving pageIndex and the rows untouched.
     */
    public void reloadOrders() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }

        lastPageIndex = pageIndex;
        pageIndex = 1;
        loadMode = refreshMode;
        // No swipe gesture started this load, so the spinner is shown here; refreshMode makes the
        // response handler stop it.
        refreshLayout.setRefreshing(true);
        requestOrders();
    }

    /**
     * 注册广播接收器
     */
    public void registerOrderReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("czy.ACTION_ORDER_ALL");
        // Listens only for ACTION_ORDER_ALL, the action the receiver checks for.
        context.registerReceiver(orderReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // 取消广播注册
        if (orderReceiver != null) {
            CommonUtils.logMessage(">>>广播被取消了");
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is caught and printed so destruction continues.
            try {
                getActivity().unregisterReceiver(orderReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared so this block runs at most once for the fragment.
            orderReceiver = null;
        }
        super.onDestroy();
    }
}
