/*
 * Shows a paged, pull-to-refresh list of hotels, optionally filtered by a search key passed as
 * "strSearch". loadData fetches page 1, the adapter's load-more callback fetches the next page
 * after a one-second delay, and pull-to-refresh goes back to page 1; all three go through
 * requestHotels. The shared pageIndex and loadMode fields tell the response handler whether to
 * append to or replace the adapter's data. Tapping a hotel opens HotelRoomActivity with its id.
 */
package com.ralmerex.chotel.hotel;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.adapter.HotelAdapter;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.Hotel;
import com.ralmerex.chotel.bean.HotelData;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;
import com.recycler.adapter.listener.OnLoadMoreListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 酒店列表, 搜索结果
 */
public class HotelListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private VpSwipeRefreshLayout refreshLayout;
    private HotelAdapter hotelAdapter;
    private List<Hotel> hotelList;
    /**
     * 1-based page number sent to the server; advanced by loadMore and reset to 1 by onRefresh.
     */
    private int pageIndex = 1;
    /**
     * Sent with each request and also used to detect the last page.
     */
    private int pageSize = 20;
    private String searchKey;
    /**
     * loadMode starts at 0, which matches neither mode constant, so the first load replaces the
     * data just as a refresh does.
     */
    private int loadStatus, loadMode;
    private final int modeNone = -1;
    private final int modeLoadMore = -2;

    @Override
    protected void initViews() {
        titleView.setText("酒店列表");
        backButton.setVisibility(View.VISIBLE);
        // May be null or empty, in which case no searchKey parameter is sent.
        searchKey = getIntent().getStringExtra("strSearch");
    }

    @Override
    protected View getContentView() {
        View view = CommonUtils.inflateLayout(R.layout.aty_goods_list);
        bindContentViews(view);
        return view;
    }

    @Override
    protected View getEmptyView() {
        return CommonUtils.inflateLayout(R.layout.loadpage_empty);
    }

    @Override
    protected void bindContentViews(View parentView) {
        refreshLayout = (VpSwipeRefreshLayout) parentView.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = (RecyclerView) parentView.findViewById(R.id.recyclerview);
        DividerItemDecoration divider = new DividerItemDecoration(activityContext, LinearLayoutManager.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(activityContext, R.drawable.custom_divider));
        recyclerView.addItemDecoration(divider);
        // The three footer layouts cover the loading, failed and end states of load-more.
        hotelAdapter = new HotelAdapter(activityContext, null, true);
        hotelAdapter.setLoadingView(R.layout.load_loading_layout);
        hotelAdapter.setLoadFailedView(R.layout.load_failed_layout);
        hotelAdapter.setLoadEndView(R.layout.load_end_layout);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activityContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        hotelAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(boolean isReload) {
                CommonUtils.logMessage(">>>加载更多");
                // Offline load-more marks the footer as failed instead of sending a request.
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToastNow(R.string.not_network);
                    hotelAdapter.loadFailed();
                } else {
                    loadMore();
                }
            }
        });
        hotelAdapter.setOnItemClickListener(new OnItemClickListener<Hotel>() {
            @Override
            public void onItemClick(ViewHolder holder, Hotel entry, int position) {
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToastNow(R.string.not_network);
                } else {
                    // Offline taps only show a toast, so the room screen never opens without a
                    // connection.
                    startActivity(new Intent(activityContext, HotelRoomActivity.class).putExtra("hotelId", entry.getHotelId()));
                }
            }
        });
        recyclerView.setAdapter(hotelAdapter);
    }

    private void loadMore() {
        // The request goes out one second later; page and mode change inside the delayed task, so
        // they stay untouched until it runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.logMessage(">>>加载更多");
                loadMode = modeLoadMore;
                pageIndex++;
                requestHotels();
            }
        }, 1000);
    }

    @Override
    protected void loadData() {
        showProgressPage();
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToastNow(R.string.not_network);
            showErrorPage();
        } else {
            requestHotels();
        }
    }

    public void requestHotels() {
        // Example: page 2 with search key "spa" adds &searchKey=spa; Uri.encode escapes spaces and
        // non-ASCII characters in the key.
        String url = "https://api.example/api/hotel/getlist" + "?" + "pageIndex=" + pageIndex + "&" + "pageSize=" + pageSize;
        if (!TextUtils.isEmpty(searchKey)) {
            url = url + "&" + "searchKey=" + Uri.encode(searchKey);
        }
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CommonUtils.logMessage(">>>" + response);
                // Both the success and the error path stop the refresh spinner.
                refreshLayout.setRefreshing(false);
                showContentPage();
                ResultData resultData = JsonParser.fromJson(response, ResultData.class);
                if (resultData.isSuccess()) {
                    // The envelope's data field is itself JSON, so it is parsed a second time into
                    // HotelData.
                    HotelData hotelData = JsonParser.fromJson(resultData.getData(), HotelData.class);
                    hotelList = hotelData.getRows();
                    if (hotelList != null && hotelList.size() > 0) {
                        // Load-more appends the rows; any other mode resets the load-more footer
                        // and replaces the list.
                        if (loadMode == modeLoadMore) {
                            hotelAdapter.setLoadMoreData(hotelList);
                        } else {
                            hotelAdapter.resetLoadMore();
                            hotelAdapter.setNewData(hotelList);
                        }
                        CommonUtils.logMessage("返回：" + hotelList.size());
                        //判断是否为最后一页
                        if (hotelList.size() < pageSize) {
                            hotelAdapter.loadEnd();
                            hotelAdapter.openLoadMore();
                        }
                    } else if (loadMode == modeLoadMore) {
                        hotelAdapter.loadEnd();
                    } else {
                        showNoDataPage();
                    }
                } else {
                    showErrorPage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                showErrorPage();
                if (error == null) {
                    CommonUtils.showToastNow(R.string.data_fail);
                } else if (error.networkResponse == null) {
                    CommonUtils.showToastNow(R.string.not_network);
                } else {
                    CommonUtils.showToastNow(R.string.data_fail);
                    // A 401 starts a token refresh; this request is not retried here.
                    if (error.networkResponse.statusCode == 401) {
                        TokenRefresher.refreshToken(activityContext);
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The access token is read each time headers are built, so the next request uses
                // any refreshed token.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(request);
    }

    @Override
    public void onRefresh() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToastNow(R.string.not_network);
            refreshLayout.setRefreshing(false);
        } else {
            // Pull-to-refresh restarts at page 1 and leaves load-more mode, so the response
            // replaces the list.
            pageIndex = 1;
            loadMode = modeNone;
            requestHotels();
        }
    }

    @Override
    public void onClick(View view) {
    }
}
