/*
 * Pages through the user's bookings from the booking-list endpoint, 20 rows at a time, without a
 * broadcast receiver or pay listener. onRefresh and the load-more listener set pageIndex,
 * previousPage and loadType before calling ensureLoadPage, and loadData calls it with loadType at
 * its default 0. The response handler replaces the list for a first load or refresh and appends
 * for load-more. pageIndex goes back to previousPage when a request fails, when a load-more is
 * refused by the server, or when a load-more page comes back empty.
 */
package com.ralmerex.chotel.hotel.order;

import android.content.Intent;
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
import com.ralmerex.chotel.bean.Booking;
import com.ralmerex.chotel.bean.BookingData;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.hotel.BookingDetailActivity;
import com.ralmerex.chotel.hotel.adapter.BookingAdapter;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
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
 * Booking list requested with orderState 3. Pull-to-refresh reloads from page 1, and the listener
 * given to adapter.setOnLoadMoreListener in initViews fetches the next page.
 */
public class HotelOrderListFragment extends LoadPageFragment implements SwipeRefreshLayout.OnRefreshListener {

    private VpSwipeRefreshLayout refreshLayout;
    private BookingAdapter adapter;

    /**
     * 1-based page that ensureLoadPage sends; previousPage holds the value before the last change
     * so it can be restored.
     */
    private int pageIndex = 1;
    /**
     * A page with fewer rows than this is taken as the last one and calls adapter.loadEnd().
     */
    private int pageSize = 20;

    /**
     * Sentinels for loadType; its default 0 stands for the first load from loadData.
     */
    private final int refreshType = -1;
    private final int loadMoreType = -2;

    // 初始化订单状态参数
    private int orderState = 3;

    private int loadType;
    private int previousPage = 1;
    private List<Integer> selectedIds = new ArrayList<>();

    /**
     * Replaced by a first load or refresh and appended to by load-more, in step with the adapter.
     */
    private List<Booking> bookings = new ArrayList<>();
    private int spareFlag;

    @Override
    protected View getContentView() {
        View view = CommonUtils.inflateLayout(R.layout.fragment_order_hotel);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        refreshLayout = (VpSwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerview = (RecyclerView) view.findViewById(R.id.recyclerview);

        // Starts with no rows; the first successful reply fills it through setNewData.
        adapter = new BookingAdapter(context, null, true);
        adapter.setLoadingView(R.layout.load_loading_layout);
        adapter.setLoadFailedView(R.layout.load_failed_layout);
        adapter.setLoadEndView(R.layout.load_end_layout);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerview.setLayoutManager(layoutManager);

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(boolean isReload) {
                // Offline, no request is sent and adapter.loadFailed() is called, the same call the error
                // handler makes for a failed load-more.
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToast(R.string.not_network);
                    adapter.loadFailed();
                    return;
                }
                // Example: showing page 1, this requests page 2 with previousPage 1; a failed or
                // empty page 2 sets pageIndex back to 1, so the next load-more asks for page 2
                // again.
                previousPage = pageIndex;
                pageIndex++;
                loadType = loadMoreType;
                ensureLoadPage();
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

    /**
     * Reads pageIndex and loadType when the URL is built, so set both first. The handlers read
     * the fields again when the response arrives, so with two requests in flight the later
     * loadType decides both.
     */
    private void ensureLoadPage() {
        String reqUrl = "https://api.hotel.example/api/hotel/getbookinglist";
        // The URL captures pageIndex and orderState 3 at this moment; later field changes do not
        // alter a request already queued.
        String params = "?pageIndex=" + pageIndex + "&pageSize=" + pageSize + "&orderState=" + orderState;

        // onResponse casts the Object from the raw listener to the String a StringRequest returns.
        StringRequest reqOnline = new StringRequest(reqUrl + params, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            private void handleResponse(String response) {
                // Switches to the list first; showEmpty or showError below replace it when the
                // load yields nothing or fails.
                showContent();
                if (loadType == refreshType) {
                    refreshLayout.setRefreshing(false);
                }
                if (TextUtils.isEmpty(response)) {
                    // An empty body only shows this fixed message; pageIndex and the footer are
                    // left unchanged.
                    CommonUtils.showToast("数据异常");
                    return;
                }
                CommonUtils.logMessage(">>>" + response);
                // The envelope's data field is itself a JSON string, parsed again into BookingData
                // for its rows.
                ResultData baseData = JsonParser.fromJson(response, ResultData.class);
                if (baseData.isSuccess()) {
                    String data = baseData.getData();
                    BookingData orderListData = JsonParser.fromJson(data, BookingData.class);
                    List<Booking> orderItemList = orderListData.getRows();
                    if (loadType == loadMoreType) {
                        // Example with pageSize 20: 7 rows are appended and end the list; 20 rows
                        // leave load-more on, and an empty next page ends it there and restores
                        // pageIndex.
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
                        // Any loadType other than load-more replaces the list with this page.
                        bookings = orderItemList;
                        if (bookings != null && bookings.size() != 0) {
                            // Called before setNewData on each non-empty replace, so paging
                            // restarts from the new first page.
                            adapter.resetLoadMore();
                            adapter.setNewData(bookings);

                            // have loaded all
                            if (bookings.size() < pageSize) {
                                adapter.loadEnd();
                            }
                        } else {
                            // No rows on a first load or refresh shows the empty page built from
                            // order_empty by getEmptyView.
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
                // Restored on every failure, even a refresh: a refresh from page 4 that fails
                // leaves pageIndex 4, matching the rows still on screen.
                pageIndex = previousPage;
                // loadType 0 is the first load, whose loading page is swapped for the error page;
                // a refresh only stops its spinner and a load-more marks its footer failed.
                if (loadType == 0) {
                    showError();
                } else if (loadType == refreshType) {
                    refreshLayout.setRefreshing(false);
                } else if (loadType == loadMoreType) {
                    adapter.loadFailed();
                }
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // A 401 starts a token refresh and ends here without sending the request
                    // again.
                    if (statusCode == 401) {
                        TokenRefresher.refreshToken(context);
                        return;
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when it performs the request, so the token is read at
                // send time.
                Map<String, String> map = new HashMap<>();
                String accessToken = UserPrefs.getAccessToken();
                map.put("Authorization", "Bearer " + accessToken);
                return map;
            }
        };
        // Adding request to request queue
        MyApplication.getApp().addToRequestQueue(reqOnline);
    }

    @Override
    protected void loadData() {
        // The loading page shows first; offline it turns straight into the error page with no
        // request sent.
        showLoading();
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showError();
            return;
        }
        ensureLoadPage();
    }


    @Override
    public void onRefresh() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            refreshLayout.setRefreshing(false);
            return;
        }
        // Example: after paging to page 3 this sets previousPage 3 and requests page 1, whose
        // reply replaces the list.
        previousPage = pageIndex;
        pageIndex = 1;
        loadType = refreshType;
        ensureLoadPage();
    }

    @Override
    protected View getEmptyView() {
        return CommonUtils.inflateLayout(R.layout.order_empty);
    }

}
