/*
 * Lists the user's refund and after-sales orders in a paged RecyclerView, loading each page from
 * the server with a bearer-token GET request. Three entry points feed one loader: loadData fetches
 * the first page, onRefresh resets to page 1, and the adapter's load-more callback moves to the
 * next page. Each sets loadMode first, so the shared response handler knows whether to replace the
 * list, append to it, or switch the full-page content and error views. previousPage keeps the page
 * held before each change, so failures and empty pages can roll pageIndex back. Tapping a row
 * opens RefundInfoActivity with that row's refundId.
 */
package com.ralmerex.chotel.product;

import android.content.Intent;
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
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.Refund;
import com.ralmerex.chotel.bean.RefundOrderData;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.product.adapter.RefundAdapter;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.RequestParams;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;
import com.recycler.adapter.listener.OnLoadMoreListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 退款/售后列表
 */
public class RefundOrderActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private VpSwipeRefreshLayout refreshLayout;

    /**
     * Every failure path copies this back into pageIndex, so a failed or empty load does not skip
     * a page.
     */
    private int previousPage = 1;
    // 0: first load, refreshMode: pull to refresh, loadMoreMode: load next page
    private int loadMode;

    /**
     * A 1-based page number sent as pageIndex; it starts at 1 so the first load fetches the first
     * page.
     */
    private int pageIndex = 1;
    /**
     * Also marks the end of the data: a page with fewer than 15 rows is treated as the last page.
     */
    private int pageSize = 15;

    /**
     * Both values are negative, so they never collide with the 0 that loadMode holds before any
     * refresh or load-more.
     */
    private final int refreshMode = -1;
    private final int loadMoreMode = -2;

    private RefundAdapter adapter;
    private List<Refund> refundList;

    @Override
    protected void initViews() {
        titleView.setText("退款/售后");
    }

    @Override
    protected View getContentView() {
        View view = CommonUtils.inflateLayout(activityContext,
                R.layout.aty_goods_list);
        bindContentViews(view);
        return view;
    }

    @Override
    protected void bindContentViews(View view) {
        refreshLayout = (VpSwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // Built with no data; rows arrive later through setNewData or setLoadMoreData.
        adapter = new RefundAdapter(activityContext, null, true);
        adapter.setLoadingView(R.layout.load_loading_layout);
        adapter.setLoadFailedView(R.layout.load_failed_layout);
        adapter.setLoadEndView(R.layout.load_end_layout);

        LinearLayoutManager manager = new LinearLayoutManager(activityContext);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        // When offline, the footer is marked failed without touching pageIndex, so a retry asks
        // for the same next page. Example: sitting on page 2, a load-more sets previousPage to 2
        // and requests page 3.
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(boolean isReload) {
                CommonUtils.logMessage(">>>加载更多");
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToast(R.string.not_network);
                    adapter.loadFailed();
                    return;
                }
                previousPage = pageIndex;
                pageIndex++;
                loadMode = loadMoreMode;
                loadRefundList();
            }
        });

        // Taps made while offline only show a toast and do not open the detail screen.
        adapter.setOnItemClickListener(new OnItemClickListener<Refund>() {
            @Override
            public void onItemClick(ViewHolder holder, Refund refund, int position) {
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToast(R.string.not_network);
                    return;
                }
                Intent intent = new Intent(activityContext, RefundInfoActivity.class);
                intent.putExtra("refundId", refund.getRefundId());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected View getEmptyView() {
        return CommonUtils.inflateLayout(activityContext, R.layout.loadpage_empty);
    }

    /**
     * The query is built from pageIndex and pageSize at call time, so callers must set them and
     * loadMode before calling.
     */
    private void loadRefundList() {
        RequestParams params = new RequestParams();
        params.add("pageIndex", pageIndex + "");
        params.add("pageSize", pageSize + "");
        String url = "https://api.shop.example/api/order/getbuyrefundlist?" + params.toString();
        StringRequest request = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only the first load switches from the loading page to the content page;
                        // refresh and load-more already show the list.
                        if (loadMode == 0) {
                            showContentPage();
                        }
                        // Runs on every response, which also ends a pull-to-refresh spinner.
                        refreshLayout.setRefreshing(false);

                        if (!TextUtils.isEmpty(response)) {
                            CommonUtils.logMessage("返回结果：" + response);

                            ResultData result = JsonParser.fromJson(response, ResultData.class);
                            if (result.isSuccess()) {
                                RefundOrderData refundOrderData = JsonParser.fromJson(result.getData(), RefundOrderData.class);
                                List<Refund> rows = refundOrderData.getRows();
                                // Load-more appends rows. An empty page means the previous page
                                // was the last one, so the footer shows the end and pageIndex
                                // rolls back. Example: if page 4 comes back empty, pageIndex
                                // returns to 3.
                                if (loadMode == loadMoreMode) {
                                    if (rows == null || rows.size() == 0) {
                                        adapter.loadEnd();
                                        pageIndex = previousPage;
                                        CommonUtils.showToast("已经加载完全部订单");
                                        return;
                                    }
                                    adapter.setLoadMoreData(rows);
                                    // A short page is appended and then also marks the end.
                                    // Example: 9 rows against a pageSize of 15.
                                    if (rows.size() < pageSize) {
                                        CommonUtils.showToast("已经加载完全部订单");
                                        adapter.loadEnd();
                                    }
                                } else {
                                    // The first load and a refresh replace the whole list; if no
                                    // rows come back, the empty view is shown instead.
                                    refundList = rows;
                                    if (refundList == null || refundList.size() == 0) {
                                        showEmptyView();
                                        return;
                                    }
                                    adapter.setNewData(refundList);
                                    if (refundList.size() < pageSize) {
                                        adapter.loadEnd();
                                    }
                                }
                            } else {
                                // A failure reported by the server only resets the page and the
                                // footer in load-more mode; the first load and a refresh leave the
                                // current view as it is.
                                if (loadMode == loadMoreMode) {
                                    pageIndex = previousPage;
                                    adapter.loadFailed();
                                }
                            }
                        } else {
                            // An empty response body is handled like a failed load: the page rolls
                            // back and the footer shows the failure.
                            pageIndex = previousPage;
                            adapter.loadFailed();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any transport or HTTP error rolls the page back, then clears whichever indicator
                // the current mode was showing.
                pageIndex = previousPage;
                if (loadMode == 0) {
                    showErrorPage();
                }
                if (loadMode == refreshMode) {
                    refreshLayout.setRefreshing(false);
                }
                if (loadMode == loadMoreMode) {
                    adapter.loadFailed();
                }
                if (error != null && error.networkResponse != null) {
                    // A 401 status asks TokenRefresher to refresh the access token instead of
                    // showing the generic failure toast.
                    if (error.networkResponse.statusCode == 401) {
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
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };

        MyApplication.getApp().addToRequestQueue(request);
    }

    @Override
    protected void loadData() {
        // The first load checks the connection up front and shows the error page when offline,
        // without sending a request.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showErrorPage();
            return;
        }
        loadRefundList();
    }

    @Override
    public void onRefresh() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            refreshLayout.setRefreshing(false);
            return;
        }
        // A refresh restarts at page 1 but remembers the old page, so a failed refresh puts
        // pageIndex back where the list was.
        previousPage = pageIndex;
        pageIndex = 1;
        loadMode = refreshMode;
        loadRefundList();
    }
}
