/*
 * Shows the user's hotel bookings in a paged list, requested with orderState -1 from the
 * booking-list endpoint, 20 rows per page. onRefresh, the adapter's load-more listener and the
 * broadcast-driven refreshList each set pageIndex, previousPage and loadType before calling
 * loadOrders, and loadData calls it with loadType at its default 0. The response and error
 * handlers read those fields back when the reply arrives to decide whether to replace the list,
 * append to it, or roll the page back. A receiver registered in onActivityCreated turns the
 * "czy.ACTION_ORDER_ALL" broadcast into a refresh, and onDestroy unregisters it.
 */
package com.ralmerex.chotel.hotel.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.LoadPageFragment;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.Booking;
import com.ralmerex.chotel.bean.BookingData;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.hotel.BookingDetailActivity;
import com.ralmerex.chotel.hotel.adapter.BookingAdapter;
import com.ralmerex.chotel.model.OnOrderPayListener;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.order.OrderPayActivity;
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

/**
 * Description :全部订单
 */
public class HotelOrderAllFragment extends LoadPageFragment implements OnOrderPayListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Its spinner is stopped by the response handler only for refresh loads and by the error
     * handler only for refresh failures; refreshList starts it by hand.
     */
    private VpSwipeRefreshLayout refreshLayout;
    private BookingAdapter adapter;

    /**
     * 1-based page number that loadOrders sends; load-more increments it and refresh resets it to
     * 1, while previousPage keeps the prior value so a failed or empty load can put it back.
     */
    private int pageIndex = 1;
    /**
     * Also the last-page threshold: a page with fewer rows than this calls adapter.loadEnd() at
     * once.
     */
    private int pageSize = 20;

    /**
     * Sentinels for loadType; the field's default 0 marks the first load from loadData, which the
     * error handler answers with the full error page.
     */
    private final int refreshType = -1;
    private final int loadMoreType = -2;

    // 初始化订单状态参数
    private int orderState = -1;

    /**
     * Read by the handlers when the reply arrives, not when the request is sent, so it must be set
     * before loadOrders is called.
     */
    private int loadType;
    private int previousPage = 1;
    private List<Integer> selectedIds = new ArrayList<>();

    /**
     * Tracks the rows shown: replaced by a first load or refresh, appended to by load-more.
     */
    private List<Booking> bookings = new ArrayList<>();
    private int spareFlag;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered on the host activity here and removed in onDestroy, so registration and
        // removal stay on the same activity.
        registerOrderReceiver();
    }

    @Override
    protected View getContentView() {
        // initViews assigns refreshLayout and adapter, which every request handler below
        // dereferences.
        View view = CommonUtils.inflateLayout(R.layout.fragment_order_hotel);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        refreshLayout = (VpSwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerview = (RecyclerView) view.findViewById(R.id.recyclerview);

        // Starts with no rows; the first successful load fills it through setNewData.
        adapter = new BookingAdapter(context, null, true);
        // Passes this fragment, which implements OnOrderPayListener, so orderPay can be called from
        // the list.
        adapter.setPayListener(this);
        adapter.setLoadingView(R.layout.load_loading_layout);
        adapter.setLoadFailedView(R.layout.load_failed_layout);
        adapter.setLoadEndView(R.layout.load_end_layout);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerview.setLayoutManager(layoutManager);

        // isReload is not consulted, so a retry after a failure takes the same path as a fresh
        // load-more.
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(boolean isReload) {
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToast(R.string.not_network);
                    // Offline: no request, and adapter.loadFailed() is called as for a failed load-more.
                    adapter.loadFailed();
                    return;
                }
                // Example: showing page 2, this sets previousPage 2 and requests page 3; if page 3
                // fails or comes back empty, pageIndex returns to 2, so the next attempt asks for
                // page 3 again.
                previousPage = pageIndex;
                pageIndex++;
                loadType = loadMoreType;
                loadOrders();
            }
        });

        adapter.setOnItemClickListener(new OnItemClickListener<Booking>() {
            @Override
            public void onItemClick(ViewHolder viewHolder, Booking data, int position) {
                startActivity(new Intent(context, BookingDetailActivity.class)
                        .putExtra("bookingId", data.getBookingId()));
            }

        });
        recyclerview.setAdapter(adapter);

    }

    private void loadOrders() {
        // pageIndex, pageSize and orderState are read here, at build time, so the URL carries the
        // values set just before this call.
        String reqUrl = "https://api.hotel.example/api/hotel/getbookinglist";
        String params = "?pageIndex=" + pageIndex + "&pageSize=" + pageSize + "&orderState=" + orderState;

        // The raw Response.Listener hands back Object, so onResponse casts it to the String a
        // StringRequest delivers.
        StringRequest reqOnline = new StringRequest(reqUrl + params, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            private void handleResponse(String response) {
                // Runs before the outcome is known; showEmpty or showError further down replace
                // the list view when a load yields no rows or fails.
                showContent();
                if (loadType == refreshType) {
                    refreshLayout.setRefreshing(false);
                }
                // An empty body only raises a toast: pageIndex is not rolled back and the adapter
                // footer is left as it is.
                if (TextUtils.isEmpty(response)) {
                    CommonUtils.showToast(R.string.data_fail);
                    return;
                }
                CommonUtils.logMessage(">>>" + response);
                // The body is an envelope whose data field holds a second JSON string, so it is
                // parsed twice, first into ResultData and then into BookingData.
                ResultData baseData = JsonParser.fromJson(response, ResultData.class);
                if (baseData.isSuccess()) {
                    String data = baseData.getData();
                    BookingData orderListData = JsonParser.fromJson(data, BookingData.class);
                    List<Booking> orderItemList = orderListData.getRows();
                    // Load-more appends to what is shown; any other loadType (first load or
                    // refresh) replaces the whole list.
                    if (loadType == loadMoreType) {
                        // Example with pageSize 20: 13 rows are appended and end the list at once;
                        // 20 rows leave load-more on, and if the next page is empty the else
                        // branch ends the list and rolls pageIndex back to the last page that had
                        // rows.
                        if (orderItemList != null && orderItemList.size() != 0) {
                            bookings.addAll(orderItemList);
                            adapter.setLoadMoreData(orderItemList);
                            // have loaded all
                            if (orderItemList.size() < pageSize) {
                                adapter.loadEnd();
                            }
                        } else {
                            // no more data
                            adapter.loadEnd();
                            // reset pageIndex
                            pageIndex = previousPage;
                        }
                    } else {
                        // First load or refresh: the new page replaces bookings outright.
                        bookings = orderItemList;
                        if (bookings != null && bookings.size() != 0) {
                            // Called before setNewData on each non-empty replace, so paging state
                            // starts over from the new first page.
                            adapter.resetLoadMore();
                            adapter.setNewData(bookings);

                            // have loaded all
                            if (bookings.size() < pageSize) {
                                adapter.loadEnd();
                            }
                        } else {
                            // No rows on a first load or refresh switches to the empty page
                            // instead of the list.
                            showEmpty();
                        }
                    }
                } else {
                    CommonUtils.showToast(baseData.getMessage());
                    // As in the error handler, a failed load-more keeps the list.
                    if (loadType == loadMoreType) {
                        pageIndex = previousPage;
                        adapter.loadFailed();
                    } else {
                        showError();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure restores the page number, refresh included: refreshing from page 3
                // sets pageIndex 1, and a failure puts it back to 3 so load-more continues after
                // the rows still shown.
                pageIndex = previousPage;
                // loadType still 0 means the first load from loadData, which left the loading page
                // up, so the error page replaces it.
                if (loadType == 0) {
                    showError();
                } else if (loadType == refreshType) {
                    refreshLayout.setRefreshing(false);
                } else if (loadType == loadMoreType) {
                    adapter.loadFailed();
                }
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // On 401 a token refresh is started; this fragment does not resend the request
                    // after it.
                    if (statusCode == 401) {
                        TokenRefresher.refreshToken(context);
                        return;
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders when it performs the request, so the access token is
                // read at send time, not when loadOrders builds the request.
                Map<String, String> map = new HashMap<>();
                String accessToken = UserPrefs.getAccessToken();
                map.put("Authorization", "Bearer " + accessToken);
                return map;
            }
        };
        // 60-second first timeout, one retry, backoff multiplier 1: Volley adds timeout times
        // multiplier, so the retry waits up to 120 seconds.
        reqOnline.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1));
        // Adding request to request queue
        MyApplication.getApp().addToRequestQueue(reqOnline);
    }

    @Override
    protected void loadData() {
        // Offline, the loading page is replaced by the error page and no request is sent; loadType
        // is not touched, so the first call runs with its default 0.
        showLoading();
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showError();
            return;
        }
        loadOrders();
    }


    @Override
    public void onRefresh() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            refreshLayout.setRefreshing(false);
            return;
        }
        // Example: after paging to page 3, previousPage becomes 3 and page 1 is requested; the
        // response handler then replaces the list with that page.
        previousPage = pageIndex;
        pageIndex = 1;
        loadType = refreshType;
        loadOrders();
    }

    @Override
    protected View getEmptyView() {
        return CommonUtils.inflateLayout(R.layout.order_empty);
    }

    /**
     * 立即付款
     */
    @Override
    public void orderPay(int bookingId, double totalAmount) {
        // The extras are keyed "bookingId" and "totalamount", all lowercase in the second key.
        startActivity(new Intent(context, OrderPayActivity.class)
                .putExtra("bookingId", bookingId)
                .putExtra("totalamount", totalAmount));

    }

    /**
     * 广播刷新
     */
    public void refreshList() {
        // Offline, the broadcast is dropped with only a toast; nothing schedules it again.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        previousPage = pageIndex;
        pageIndex = 1;
        loadType = refreshType;
        // onRefresh runs from the user's pull with the spinner already showing; this path starts
        // the spinner itself so the handlers' setRefreshing(false) has one to stop.
        refreshLayout.setRefreshing(true);
        loadOrders();
    }

    /**
     * 动态注册广播接收器
     */
    public void registerOrderReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("czy.ACTION_ORDER_ALL");
        // Registered on getActivity() rather than a fragment-owned context, which is why onDestroy
        // unregisters through getActivity() too.
        getActivity().registerReceiver(orderReceiver, intentFilter);
    }

    /**
     * 自定义广播接收器，接收广播信息
     */
    private BroadcastReceiver orderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this action is in the filter, so the check repeats it before refreshing.
            if (action.equals("czy.ACTION_ORDER_ALL")) { // 判断是自己感兴趣的广播
                // 进行UI更新
                refreshList();
            }
        }
    };

    @Override
    public void onDestroy() {
        // The receiver is nulled after unregistering so a second pass skips this block; the
        // IllegalArgumentException Android throws for a receiver that is not registered is printed
        // and ignored.
        if (orderReceiver != null) {
            CommonUtils.logMessage(">>>广播被取消了");
            try {
                getActivity().unregisterReceiver(orderReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            orderReceiver = null;
        }
        super.onDestroy();
    }
    
}
