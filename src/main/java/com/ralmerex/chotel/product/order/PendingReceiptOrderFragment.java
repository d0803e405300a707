/*
 * Shows a paged list of orders with orderState 2, fetched from the getbuylist endpoint, and lets
 * the user confirm receipt of an order. loadData, onRefresh, reloadOrders and the adapter's
 * load-more callback set the shared pageIndex, previousPageIndex and loadType before calling
 * requestOrders. Its listeners use those fields to replace or append rows, end paging, or roll the
 * page back on failure. A receipt confirmation posts to the receipt endpoint, reloads this list
 * and broadcasts two actions for other order lists. The received-wait receiver is registered in
 * loadData and unregistered in onDestroy.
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
import com.ralmerex.chotel.model.OnOrderReceiptListener;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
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

public class PendingReceiptOrderFragment extends LoadPageFragment implements
        SwipeRefreshLayout.OnRefreshListener, OnOrderReceiptListener {

    private VpSwipeRefreshLayout refreshLayout;
    private OrderAdapter adapter;
    // 分页参数：当前页码与每页条数
    private int pageIndex = 1, pageSize = 15;
    /**
     * Markers for loadType. Its default 0 stands for the first load from loadData, which does not
     * assign it, and the error listener shows the error page only in that case.
     */
    private final int refreshType = -1, loadMoreType = -2;
    // 加载类型
    private int loadType, previousPageIndex = 1, orderState = 2;
    /**
     * Kept in step with the adapter: a first load or refresh replaces it with the server's rows,
     * and a load-more appends to it.
     */
    private List<GoodsOrder> orders = new ArrayList<>();

    @Override
    protected View getContentView() {
        // initViews runs before any request can be sent, because the listeners dereference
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
        // Created empty; rows are supplied later by setNewData and setLoadMoreData.
        adapter = new OrderAdapter(context, null, true);
        // The adapter's confirm-receipt action calls back orderReceipt on this fragment.
        adapter.setReceiptListener(this);
        // The footers shown while loading, after a failure and at the end of paging; loadFailed
        // and loadEnd switch between them.
        adapter.setLoadingView(R.layout.load_loading_layout);
        adapter.setLoadFailedView(R.layout.load_failed_layout);
        adapter.setLoadEndView(R.layout.load_end_layout);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {

            @Override
            public void onLoadMore(boolean isReload) {
                // Offline load-more marks the footer failed before pageIndex moves, so a retry
                // repeats the same page.
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToast(R.string.not_network);
                    adapter.loadFailed();
                    return;
                }
                // The old page is kept for rollback: going from page 1 to 2, an empty or failed
                // reply puts pageIndex back to 1.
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
        // With the defaults, the first request asks for page 1 of 15 orders in state 2.
        String url = "https://api.hotel.example/api/order/getbuylist"
                + "?pageIndex=" + pageIndex
                + "&pageSize=" + pageSize
                + "&orderState=" + orderState;
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Called before checking the body, so the loading state is cleared on every reply,
                // including empty and refused ones.
                showContent();
                if (loadType == refreshType) {
                    refreshLayout.setRefreshing(false);
                }
                // An empty body only shows a toast; pageIndex keeps any load-more advance and the
                // footer is not updated.
                if (TextUtils.isEmpty(response)) {
                    CommonUtils.showToast("数据异常");
                    return;
                }
                CommonUtils.logMessage(">>>" + response);
                // The envelope's data is converted to OrderData, whose rows hold the orders for
                // this page.
                ResultData resultData = JsonParser.fromJson(response, ResultData.class);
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
                        // A page with fewer rows than pageSize, say 4 of 15, gets the same
                        // adapter.loadEnd() call as an empty one. Its rows are still appended.
                        if (list.size() < pageSize) {
                            adapter.loadEnd();
                        }
                    } else {
                        // A first load or refresh replaces the list; when the server returns no
                        // rows, the empty view is shown instead.
                        orders = list;
                        if (orders == null || orders.size() == 0) {
                            showEmpty();
                            return;
                        }
                        // Reset before the new data so a footer ended by an earlier loadEnd can
                        // fetch pages again.
                        adapter.resetLoadMore();
                        adapter.setNewData(orders);
                        // Fewer rows than pageSize on the first page means nothing follows: 7 rows
                        // end paging at once, while 15 rows allow a load-more.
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
                // A first-load failure shows the error page, a failed refresh stops the spinner,
                // and a failed load-more leaves the rows and marks the footer for retry.
                if (loadType == 0) {
                    showError();
                } else if (loadType == refreshType) {
                    refreshLayout.setRefreshing(false);
                } else if (loadType == loadMoreType) {
                    adapter.loadFailed();
                }
                // On a 401, TokenRefresher is asked for a new token; the failed request is not
                // sent again here.
                if (volleyError != null
                        && volleyError.networkResponse != null
                        && volleyError.networkResponse.statusCode == 401) {
                    TokenRefresher.refreshToken(context);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The Authorization header is rebuilt with the stored access token each time
                // Volley asks for headers.
                Map<String, String> map = new HashMap();
                String token = "Bearer " + UserPrefs.getAccessToken();
                map.put("Authorization", token);
                return map;
            }
        };

        // Added to the shared application queue; Volley delivers both listeners on the main
        // thread.
        MyApplication.getApp().addToRequestQueue(request);
    }

    @Override
    protected void loadData() {
        // The receiver is registered before the connectivity check, so a reload broadcast still
        // reaches an offline fragment.
        registerReceivedReceiver();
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
        // When offline, the spinner is stopped and the paging fields stay as they were.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            refreshLayout.setRefreshing(false);
            return;
        }
        // Jumps back to page 1 while remembering the current page, which the error listener
        // restores if the refresh fails.
        previousPageIndex = pageIndex;
        pageIndex = 1;
        loadType = refreshType;
        requestOrders();
    }

    @Override
    public void orderReceipt(int orderId) {
        // The adapter's receipt action arrives here with the order to confirm.
        receiptOrder(orderId);
    }

    /**
     * Posts the receipt confirmation for one order. On success it reloads this list from page one
     * and broadcasts two order actions so other order lists can refresh.
     */
    private void receiptOrder(int orderId) {
        // A progress dialog covers the request; each response path dismisses it first.
        ProgressHelper.showProgress(context);
        String url = "https://api.hotel.example/api/order/receipt"
                + "?orderId=" + orderId;
        // POST with orderId in the query string and no request body.
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ProgressHelper.dismissProgress();
                // An empty body counts as a failure and leaves the list unchanged.
                if (TextUtils.isEmpty(response)) {
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }
                CommonUtils.logMessage(">>>" + response);
                ResultData resultData = JsonParser.fromJson(response, ResultData.class);
                // Only a successful confirmation reloads the list and sends the broadcasts; a
                // refused one falls through to the toast with the server's message.
                if (resultData.isSuccess()) {
                    reloadOrders();
                    context.sendBroadcast(new Intent("czy.ACTION_ORDER_ALL"));
                    context.sendBroadcast(new Intent("czy.ACTION_ORDER_FINISH"));
                }
                // The server's message is shown for both success and refusal.
                CommonUtils.showToast(resultData.getMessage());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ProgressHelper.dismissProgress();
                // A network failure only shows a toast, plus a token refresh on 401; the list is
                // not reloaded.
                CommonUtils.showToast(R.string.data_fail);
                if (volleyError != null
                        && volleyError.networkResponse != null
                        && volleyError.networkResponse.statusCode == 401) {
                    TokenRefresher.refreshToken(context);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap();
                String token = "Bearer " + UserPrefs.getAccessToken();
                map.put("Authorization", token);
                return map;
            }
        };

        MyApplication.getApp().addToRequestQueue(request);
    }

    /**
     * 从第一页重新加载
     */
    public void reloadOrders() {
        // Like onRefresh, but starts the spinner itself because it is called by code, from the
        // receiver and after a confirmed receipt, not from a pull.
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

    private BroadcastReceiver orderReceiptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the received-wait action triggers the reload.
            if (intent.getAction().equals("czy.ACTION_RECEIVED_WAIT")) {
                reloadOrders();
            }
        }
    };

    /**
     * 注册广播接收者
     */
    public void registerReceivedReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("czy.ACTION_RECEIVED_WAIT");
        // The receiver belongs to the host activity, so it must be unregistered through
        // getActivity() before the fragment goes away.
        getActivity().registerReceiver(orderReceiptReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        if (orderReceiptReceiver != null) {
            CommonUtils.logMessage(">>>广播被取消了");
            try {
                // IllegalArgumentException, thrown when the receiver is not registered, is caught
                // and logged so super.onDestroy still runs.
                getActivity().unregisterReceiver(orderReceiptReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Nulling the field makes the check above skip a second unregister.
            orderReceiptReceiver = null;
        }
        super.onDestroy();
    }
}
