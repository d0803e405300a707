/*
 * Shows the signed-in user's favorited goods as a paged, pull-to-refresh list backed by an
 * authenticated GET endpoint, and lets a row be opened or removed. loadData, onRefresh and the
 * adapter's load-more callback each set pageIndex, prevPage and loadMode, then call
 * requestCollections. Its listeners read loadMode to decide whether to replace the list, append to
 * it, or show the empty, error or content page. prevPage holds the page that was current before a
 * request, so a failed or empty fetch can put pageIndex back. Removal runs through onCancel and
 * deleteFavorite, then onRefresh, which reloads from page 1.
 */
package com.ralmerex.chotel.member;

import android.content.Intent;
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
import com.ralmerex.chotel.bean.Collection;
import com.ralmerex.chotel.bean.CollectionData;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.member.adapter.CollectionAdapter;
import com.ralmerex.chotel.model.OnCancelListener;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.product.GoodsInfoActivity;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.RequestParams;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;
import com.recycler.adapter.listener.OnLoadMoreListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, OnCancelListener {
    private VpSwipeRefreshLayout refreshLayout;
    private CollectionAdapter adapter;
    /**
     * Page number sent with each request, starting at 1; load-more raises it and refresh resets it
     * to 1.
     */
    private int pageIndex = 1;
    /**
     * Rows per page; a response with fewer rows than this is taken as the last page.
     */
    private int pageSize = 15;
    /**
     * Holds the rows shown, in adapter order: refresh replaces it and load-more appends to it, so
     * onCancel can map an adapter position to a favoriteId.
     */
    private List<Collection> collections;
    /**
     * Both are non-zero so they stay apart from the default 0 that loadMode holds before any
     * refresh or load-more, which the listeners treat as the first load.
     */
    private final int modeRefresh = -1, modeLoadMore = -2;
    /**
     * loadMode records which path started the pending request; prevPage is the pageIndex before
     * that request, so failures can restore it.
     */
    private int loadMode, prevPage = 1;

    @Override
    protected void initViews() {
        titleView.setText("商品收藏");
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
        //设置item之间的间隔
        DividerItemDecoration divider = new DividerItemDecoration(activityContext, DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(activityContext, R.drawable.custom_divider));
        recyclerView.addItemDecoration(divider);
        recyclerView.scrollToPosition(0);
        // Starts with no data; rows arrive through setNewData or setLoadMoreData once
        // requestCollections gets a response.
        adapter = new CollectionAdapter(activityContext, null, true);
        adapter.setLoadingView(R.layout.load_loading_layout);
        adapter.setLoadFailedView(R.layout.load_failed_layout);
        adapter.setLoadEndView(R.layout.load_end_layout);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activityContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Example: with pageIndex 2, this saves prevPage 2 and requests page 3; an empty or failed
        // page 3 puts pageIndex back to 2.
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(boolean isReload) {
                CommonUtils.logMessage(">>>加载更多");
                // Offline, the page number is left untouched and the footer switches to the failed
                // view so the user can retry.
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToast(R.string.not_network);
                    adapter.loadFailed();
                    return;
                }
                prevPage = pageIndex;
                pageIndex++;
                loadMode = modeLoadMore;
                requestCollections();
            }
        });
        /**
         * item点击监听
         */
        adapter.setOnItemClickListener(new OnItemClickListener<Collection>() {
            @Override
            public void onItemClick(ViewHolder viewHolder, Collection goods, int position) {
                // Opening the details screen needs the network, so the tap is ignored offline and
                // a toast is shown instead.
                if (!CommonUtils.isNetworkConnected()) {
                    CommonUtils.showToast(R.string.not_network);
                    return;
                }
                Intent intent = new Intent(activityContext, GoodsInfoActivity.class);
                intent.putExtra("goodsName", goods.getGoodsName());
                intent.putExtra("goodsId", goods.getGoodsId());
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected View getEmptyView() {
        return CommonUtils.inflateLayout(activityContext, R.layout.goods_empty);
    }

    /**
     * Builds the query from the current pageIndex and pageSize, so callers must set those and
     * loadMode before calling.
     */
    private void requestCollections() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("pageIndex",pageIndex+"");
        requestParams.put("pageSize", pageSize+"");
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://api.service.example/api/order/getfacorites?" + requestParams.toString(), new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // loadMode 0 means the initial load, when the page is not yet showing content.
                if (loadMode == 0) {
                    showContentPage();  //首次加载
                }
                // Stops the pull-to-refresh spinner whichever path started the request.
                refreshLayout.setRefreshing(false);
                if (!TextUtils.isEmpty(s)) {
                    CommonUtils.logMessage("返回结果：" + s);
                    ResultData result = JsonParser.fromJson(s, ResultData.class);
                    if (result != null && result.isSuccess()) {
                        CollectionData data = JsonParser.fromJson(result.getData(), CollectionData.class);
                        List<Collection> collects = data.getRows();
                        /**
                         * 加载更多
                         */
                        if (loadMode == modeLoadMore) {
                            // An empty page on load-more means there is nothing after the previous
                            // page, so the footer shows the end view and pageIndex goes back.
                            if (collects == null || collects.size() == 0) {
                                adapter.loadEnd();
                                pageIndex = prevPage;
                                CommonUtils.showToast("已经加载完全部商品");
                            } else {
                                adapter.setLoadMoreData(collects);
                                collections.addAll(collects);
                                // Example: with pageSize 15, a page of 9 rows is appended and the
                                // footer then shows the end view, so no further load-more fires.
                                if (collects.size() < pageSize) {
                                    CommonUtils.showToast("已经加载完全部商品");
                                    adapter.loadEnd();
                                }
                            }
                        }
                        /**
                         * 重新刷新或首次加载
                         */
                        else {
                            // For the first load and for refresh, the server page replaces the
                            // held list; an empty page switches to the empty view and stops here.
                            collections = collects;
                            if (collections == null || collections.size() == 0) {
                                showEmptyView();
                                return;
                            }
                            adapter.setNewData(collections);
                            if (collections.size() < pageSize) {
                                adapter.loadEnd();
                            }
                        }
                    } else {
                        // A failed result on load-more undoes the page increment and offers a
                        // retry in the footer.
                        if (loadMode == modeLoadMore) {
                            pageIndex = prevPage;
                            adapter.loadFailed();
                        }
                    }
                } else {
                    adapter.loadFailed();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any transport error restores the page number; then only the UI of the path that
                // started the request is reset.
                pageIndex = prevPage;
                if (loadMode == 0) {
                    showErrorPage(); //首次加载
                }
                if (loadMode == modeRefresh) {
                    refreshLayout.setRefreshing(false);
                }
                if (loadMode == modeLoadMore) {
                    adapter.loadFailed();
                }
                // A 401 response goes to TokenRefresher instead of the generic failure toast;
                // errors with no network response get the toast.
                if (volleyError != null && volleyError.networkResponse != null) {
                    int statusCode = volleyError.networkResponse.statusCode;
                    if (statusCode == 401) {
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
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " +
                        UserPrefs.getAccessToken());
                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(stringRequest);
    }

    /**
     * Deletes one favorite by id behind a progress dialog; on success it reloads the list from
     * page 1 so collections and the adapter match the server again.
     */
    private void deleteFavorite(final int favoriteId) {
        ProgressHelper.showProgress(activityContext);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.service.example/api/order/delfacorites?favoriteId=" + favoriteId, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                ProgressHelper.dismissProgress();
                if (!TextUtils.isEmpty(s)) {
                    CommonUtils.logMessage("返回结果：" + s);
                    ResultData result = JsonParser.fromJson(s, ResultData.class);
                    if (result == null) {
                        CommonUtils.showToast(R.string.data_fail);
                        return;
                    }
                    // The server's message is shown for both successful and failed results.
                    CommonUtils.showToast("" + result.getMessage());
                    if (result.isSuccess()) {
                        onRefresh();
                    }
                } else {
                    CommonUtils.showToast(R.string.data_fail);
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ProgressHelper.dismissProgress();
                if (volleyError != null && volleyError.networkResponse != null) {
                    int statusCode = volleyError.networkResponse.statusCode;
                    if (statusCode == 401) {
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
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " +
                        UserPrefs.getAccessToken());
                return headers;
            }
        };
        MyApplication.getApp().addToRequestQueue(stringRequest);
    }

    @Override
    protected void loadData() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showErrorPage();
            return;
        }
        requestCollections();
    }

    @Override
    public void onRefresh() {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            refreshLayout.setRefreshing(false);
            return;
        }
        //刷新重新加载第1页
        prevPage = pageIndex;
        pageIndex = 1;
        loadMode = modeRefresh;
        requestCollections();
    }

    @Override
    public void onCancel(int position) {
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        deleteFavorite(collections.get(position).getFavoriteId());
    }
}
