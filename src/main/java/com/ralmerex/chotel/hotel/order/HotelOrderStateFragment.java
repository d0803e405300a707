/*
 * Shows the user's bookings requested with orderState 0, in pages of 5, with pull-to-refresh and
 * load-more. onRefresh and the load-more listener set pageIndex, previousPage and loadType before
 * calling ensureLoadPage, and loadData calls it with loadType still at its default 0. When the
 * reply arrives, the response handler reads loadType to replace or append rows, and both handlers
 * can move pageIndex back to previousPage. Tapping a row opens its booking details.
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

public class HotelOrderStateFragment extends LoadPageFragment implements SwipeRefreshLayout.OnRefreshListener {

    private VpSwipeRefreshLayout refreshLayout;
    private BookingAdapter adapter;

    /**
     * 1-based page sent by ensureLoadPage; previousPage keeps the prior value for rollback.
     */
    private int pageIndex = 1;
    /**
     * Also the last-page threshold. A page of 1 to 4 rows calls adapter.loadEnd() at once; exactly 5
     * rows needs one more load-more to find the end.
     */
    private int pageSize = 5;

    /**
     * Sentinels for loadType; the default 0 marks the first load from loadData.
     */
    private final int refreshType = -1;
    private final int loadMoreType = -2;

    // 初始化订单状态参数
    private int orderState = 0;

    private int loadType;
    private int previousPage = 1;
    private List<Integer> selectedIds = new ArrayList<>();

    /**
     * Replaced by a first load or refresh and appended to by load-more.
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

        // Starts empty; rows arrive through setNewData on the first successful reply.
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
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToast(R.string.not_network);
                    // Offline: no request, and adapter.loadFailed() is called just as for a failed
                    // load-more.
                    adapter.loadFailed();
                    return;
                }
                // Example: showing page 2, this requests page 3 with previousPage 2; a failed or
                // empty page 3 puts pageIndex back to 2, so the next attempt asks for page 3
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
     * pageIndex and loadType must be set before the call; the handlers read loadType again when
     * the response arrives, not when the request was made.
     */
    private void ensureLoadPage() {
        // Logs the state sent with each request, before the URL is built.
        CommonUtils.logMessage("orderState>>>" + orderState);
        String reqUrl = "https://api.hotel.example/api/hotel/getbookinglist";
        // pageIndex, pageSize 5 and orderState 0 are captured in the URL now; a later change does
        // not affect this request.
        String params = "?pageIndex=" + pageIndex + "&pageSize=" + pageSize + "&orderState=" + orderState;

        // The raw listener gives an Object, cast to the String a StringRequest delivers.
        StringRequest reqOnline = new StringRequest(reqUrl + params, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);
            }

            private void handleResponse(String response) {
                // Shows the list first; showEmpty or showError below replace it when the load is
                // empty or fails.
                showContent();
                if (loadType == refreshType) {
                    refreshLayout.setRefreshing(false);
                }
                if (TextUtils.isEmpty(response)) {
                    // An empty body only shows this fixed message; no rollback or footer change
                    // follows.
                    CommonUtils.showToast("数据异常");
                    return;
                }
                CommonUtils.logMessage(">>>" + response);
                // The envelope carries the booking page as a JSON string in its data field, parsed
                // a second time into BookingData.
                ResultData baseData = JsonParser.fromJson(response, ResultData.class);
                if (baseData.isSuccess()) {
                    String data = baseData.getData();
                    BookingData orderListData = JsonParser.fromJson(data, BookingData.class);
                    List<Booking> orderItemList = orderListData.getRows();
                    if (loadType == loadMoreType) {
                        // Example with pageSize 5: 3 rows are appended and end the list; 5 rows
                        // leave load-more on, and an empty next page ends it and restores
                        // pageIndex to the last page with rows.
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
                        // First load or refresh: this page replaces the stored list.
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
                            // No rows on a first load or refresh shows the empty page instead of
                            // the list.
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
                // Every failure restores the page: a refresh from page 2 that fails sets pageIndex
                // back to 2, matching the rows still shown.
                pageIndex = previousPage;
                // loadType 0 is the first load, whose loading page becomes the error page; refresh
                // and load-more failures keep the list.
                if (loadType == 0) {
                    showError();
                } else if (loadType == refreshType) {
                    refreshLayout.setRefreshing(false);
                } else if (loadType == loadMoreType) {
                    adapter.loadFailed();
                }
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // A 401 starts a token refresh and the request is not sent again from here.
                    if (statusCode == 401) {
                        TokenRefresher.refreshToken(context);
                        return;
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley reads headers when it performs the request, so the token is the one
                // stored at send time.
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
        // Offline, the loading page is replaced by the error page and no request is made.
        showLoading();
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showError();
            return;
        }
        ensureLoadPage();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            refreshLayout.setRefreshing(false);
            return;
        }
        // Example: after paging to page 3 this sets previousPage 3 and asks for page 1, whose
        // reply replaces the list.
        previousPage = pageIndex;
        pageIndex = 1;
        loadType = refreshType;
        ensureLoadPage();
    }
    
}
