/*
 * Lists the member's recharge records page by page, with pull-to-refresh and load-more at the end
 * of the list. loadData fetches the first page, onRefresh fetches page 1 again, and the adapter's
 * load-more listener fetches the next page. All three go through requestRecharges, which reads the
 * shared pageIndex, pageSize and refreshMode fields to decide whether rows replace or extend the
 * list. lastPageIndex saves the page before each change, so a failed or empty request can roll
 * pageIndex back. bindContentViews must run, through getContentView, before any request, since the
 * callbacks use refreshLayout and adapter.
 */
package com.ralmerex.chotel.member;

import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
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
import com.ralmerex.chotel.bean.Recharge;
import com.ralmerex.chotel.bean.RechargeData;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.member.adapter.RechargeDetailAdapter;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.RequestParams;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.recycler.adapter.listener.OnLoadMoreListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 充值记录
 *
 */
public class RechargeDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private RechargeDetailAdapter adapter;
    private List<Recharge> rechargeList;
    private VpSwipeRefreshLayout refreshLayout;
    /**
     * One-based page to request next. pageSize 15 also marks the end of the list: any page shorter
     * than 15 rows tells the adapter that loading is finished.
     */
    private int pageIndex = 1;
    private int pageSize = 15;
    private int lastPageIndex = 1;
    /**
     * Starts at the int default 0 for the first load. Once a refresh or load-more sets a negative
     * mode, it never returns to 0, so only the first request switches to the content or error
     * page.
     */
    private int refreshMode;//刷新模式，0为首次加载
    private final int MODE_REFRESH = -1;//下拉刷新
    private final int MODE_LOAD_MORE = -2;//加载更多

    @Override
    protected void initViews() {
        titleView.setText("充值明细");
    }

    @Override
    protected View getContentView() {
        View view = CommonUtils.inflateLayout(activityContext, R.layout.aty_goods_list);
        bindContentViews(view);
        return view;
    }

    @Override
    protected void bindContentViews(View view) {
        refreshLayout = (VpSwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(activityContext, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(activityContext, R.drawable.custom_divider));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.scrollToPosition(0);
        // The adapter starts with no data; the list is filled later by setNewData or
        // setLoadMoreData.
        adapter = new RechargeDetailAdapter(activityContext, null, true);
        adapter.setLoadingView(R.layout.load_loading_layout);
        adapter.setLoadFailedView(R.layout.load_failed_layout);
        adapter.setLoadEndView(R.layout.load_end_layout);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activityContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        //加载更多
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(boolean isReload) {
                CommonUtils.logMessage(">>>加载更多");
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToast(R.string.not_network);
                    // Marking the load as failed lets the adapter show its failure view instead of
                    // a loading view that never ends.
                    adapter.loadFailed();
                    return;
                }
                // Example: on page 2, lastPageIndex becomes 2 and page 3 is requested. If page 3
                // comes back empty or fails, pageIndex returns to 2, so the next attempt asks for
                // page 3 again.
                lastPageIndex = pageIndex;
                pageIndex++;
                refreshMode = MODE_LOAD_MORE;
                requestRecharges();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * 没有数据的提示页面
     */
    @Override
    protected View getEmptyView() {
        return CommonUtils.inflateLayout(activityContext, R.layout.goods_empty);
    }

    //请求充值明细
    private void requestRecharges() {
        RequestParams param = new RequestParams();
        // Both values go into the query string of a GET request, built by RequestParams.
        param.put("pageIndex", "" + pageIndex);
        param.put("pageSize", "" + pageSize);
        StringRequest request = new StringRequest(Request.Method.GET, "https://api.hotelapp.example/api/member/rechargelist?" + param.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only the first load leaves the loading page here; later modes already
                        // show the content.
                        if (refreshMode == 0) {
                            showContentPage();
                        }
                        refreshLayout.setRefreshing(false);
                        if (!TextUtils.isEmpty(response)) {
                            CommonUtils.logMessage("返回结果：" + response);
                            ResultData resultData = JsonParser.fromJson(response, ResultData.class);
                            if (resultData != null && resultData.isSuccess()) {
                                RechargeData rechargeData = JsonParser.convert(resultData.getData(), RechargeData.class);
                                // rows may be null. Both branches below treat null the same as an
                                // empty page.
                                List<Recharge> rows = rechargeData.getRows();
                                if (refreshMode == MODE_LOAD_MORE) {
                                    // An empty extra page ends the list and restores pageIndex, so
                                    // the counter never passes the last page that had rows.
                                    if (rows == null || rows.size() == 0) {
                                        adapter.loadEnd();
                                        pageIndex = lastPageIndex;
                                    } else {
                                        adapter.setLoadMoreData(rows);
                                        // A short page, such as 7 of 15 rows, is appended and also
                                        // ends loading, so no further page is requested.
                                        if (rows.size() < pageSize) {
                                            adapter.loadEnd();
                                        }
                                    }
                                } else {
                                    // The first load and a refresh both replace the whole list,
                                    // starting again from page 1.
                                    rechargeList = rows;
                                    //判断页面是否为空
                                    if (rechargeList == null || rechargeList.size() == 0) {
                                        //显示空数据界面
                                        showEmptyView();
                                    } else {
                                        adapter.setNewData(rechargeList);
                                        if (rechargeList.size() < pageSize) {
                                            adapter.loadEnd();
                                        }
                                    }
                                }
                            } else {
                                // A failed result rolls back only a load-more. A refresh or first
                                // load keeps its page, which is 1.
                                if (refreshMode == MODE_LOAD_MORE) {
                                    pageIndex = lastPageIndex;
                                    adapter.loadFailed();
                                }
                            }
                        } else {
                            adapter.loadFailed();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any transport error restores the previous page. After a failed refresh, this
                // puts back the page reached before pull-to-refresh.
                pageIndex = lastPageIndex;
                if (refreshMode == 0) {
                    showErrorPage();
                }
                if (refreshMode == MODE_REFRESH) {
                    refreshLayout.setRefreshing(false);
                }
                if (refreshMode == MODE_LOAD_MORE) {
                    adapter.loadFailed();
                }
                if (error != null && error.networkResponse != null) {
                    // A 401 starts a token refresh without a toast. Every other failure shows the
                    // generic data failure text.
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
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(request);
    }

    @Override
    protected void loadData() {
        //加载第一页的数据
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showErrorPage();
            return;
        }
        requestRecharges();
    }

    @Override
    public void onRefresh() {
        //请求第一页的数据
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            refreshLayout.setRefreshing(false);
            return;
        }
        // Saving the current page first lets the error listener undo the reset to page 1 if the
        // request fails.
        lastPageIndex = pageIndex;
        pageIndex = 1;
        refreshMode = MODE_REFRESH;
        requestRecharges();
    }
}
