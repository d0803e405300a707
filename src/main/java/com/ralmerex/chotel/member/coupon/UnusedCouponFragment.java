/*
 * Shows the user's coupons of state 1 in a paged list with pull-to-refresh, backed by a
 * CouponAdapter. getContentView sets up the list and the adapter, and loadData fetches the first
 * page. Scrolling to the end calls onLoadMore and pulling down calls onRefresh, and every path
 * ends in ensureLoadPage. The fields pageIndex, previousPageIndex and loadMode are shared with the
 * asynchronous Volley callbacks, so each callback knows what kind of load it answers and can undo
 * a failed page. The stored access token is sent with every request.
 */
package com.ralmerex.chotel.member.coupon;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.LoadPageFragment;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.CouponData;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.member.adapter.CouponAdapter;
import com.ralmerex.chotel.model.Coupon;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.recycler.adapter.listener.OnLoadMoreListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnusedCouponFragment extends LoadPageFragment implements SwipeRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private VpSwipeRefreshLayout refreshLayout;
    private CouponAdapter couponAdapter;
    private List<Coupon> coupons;

    /**
     * This is the page restored when a request fails or a load-more page is empty. For example,
     * loading more from page 4 sets previousPageIndex to 4 and pageIndex to 5; an error sets
     * pageIndex back to 4, so the next attempt asks for page 5 again.
     */
    private int previousPageIndex = 1;
    private int pageIndex = 1;
    /**
     * Rows requested per page and also the end test: fewer than 15 rows in a page means no more
     * pages are loaded.
     */
    private int pageSize = 15;

    /**
     * Stays 0, meaning the first load, until a refresh or load-more changes it; both callbacks
     * check it to decide whether the error page, the refresh spinner or the adapter footer is
     * updated.
     */
    private int loadMode;
    private final int refreshMode = -1;
    private final int loadMoreMode = -2;
    /**
     * Sent as cstate and given to the adapter as its type, so 1 also selects the item_un_coupon
     * row, where CouponAdapter skips the selection marker.
     */
    private int couponState = 1;

    private boolean initialized = true;

    @Override
    protected View getContentView() {
        View view = CommonUtils.inflateLayout(R.layout.aty_goods_list);
        refreshLayout = (VpSwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

        // The adapter starts with no list; setNewData fills it once the first page arrives.
        couponAdapter = new CouponAdapter(context, null, true);
        // Set before setAdapter so every row layout lookup sees state 1.
        couponAdapter.setType(couponState);
        couponAdapter.setLoadingView(R.layout.load_loading_layout);
        couponAdapter.setLoadFailedView(R.layout.load_failed_layout);
        couponAdapter.setLoadEndView(R.layout.load_end_layout);
        couponAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(boolean isReload) {
                // The page is saved before the increment so that a failed or empty response can
                // restore it.
                previousPageIndex = pageIndex;
                loadMode = loadMoreMode;
                pageIndex++;
                ensureLoadPage();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(couponAdapter);

        return view;
    }


    @Override
    protected void loadData() {
        // When offline, the error page is shown and nothing is requested.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showError();
            return;
        }
        ensureLoadPage();
    }


    private void ensureLoadPage() {
        // For page 3 this builds ?pageIndex=3&pageSize=15&cstate=1.
        String requestParams = "?pageIndex=" + pageIndex + "&pageSize=" + pageSize + "&cstate=" + couponState;
        StringRequest request = new StringRequest("https://api.shop.example/api/coupon/getusercoupon" + requestParams, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Every response first leaves the loading page; showEmpty or showError below may
                // replace the content again.
                showContent();

                // Only a refresh has a pull-down spinner to stop.
                if (loadMode == refreshMode)
                    refreshLayout.setRefreshing(false);

                // An empty body only shows a toast; pageIndex and the list are unchanged.
                if (TextUtils.isEmpty(s)) {
                    CommonUtils.showToast(R.string.data_fail);
                } else {
                    CommonUtils.logMessage(">>>" + s);
                    // Two-step parse: the ResultData envelope holds a success flag and a data
                    // string, which is parsed again into CouponData to get its rows.
                    ResultData resultData = JsonParser.fromJson(s, ResultData.class);
                    if (resultData != null && resultData.isSuccess()) {
                        String data = resultData.getData();
                        CouponData couponData = JsonParser.fromJson(data, CouponData.class);
                        List<Coupon> tempCoupons = couponData.getRows();
                        if (loadMode == loadMoreMode) {
                            // An empty page ends load-more and undoes the page increment.
                            if (tempCoupons == null || tempCoupons.size() == 0) {
                                pageIndex = previousPageIndex;
                                couponAdapter.loadEnd();
                            } else {
                                couponAdapter.setLoadMoreData(tempCoupons);
                                // A non-empty page is appended, and a short one also ends paging;
                                // for example 4 rows with pageSize 15 call loadEnd after the
                                // append.
                                if (tempCoupons.size() < pageSize)
                                    couponAdapter.loadEnd();
                            }
                        } else {
                            // On the first load or a refresh, the whole list is replaced, or the
                            // empty page is shown when no rows came back.
                            coupons = tempCoupons;
                            if (coupons == null || coupons.size() == 0) {
                                showEmpty();
                            } else {
                                CommonUtils.logMessage("返回：" + coupons.size());
                                couponAdapter.setNewData(coupons);
                                if (tempCoupons.size() < pageSize)
                                    couponAdapter.loadEnd();
                            }
                        }
                    } else {
                        CommonUtils.showToast(resultData == null ? CommonUtils.getString(R.string.data_fail) : resultData.getMessage());
                        // When a refresh is refused, the current rows stay; the spinner was
                        // already stopped above.
                        if (loadMode == refreshMode) {
                            return;
                        } else if (loadMode == loadMoreMode) {
                            pageIndex = previousPageIndex;
                            couponAdapter.loadFailed();
                        } else {
                            showError();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Transport and HTTP errors restore the previous page first, then update the view
                // that matches loadMode.
                pageIndex = previousPageIndex;
                if (loadMode == 0)
                    showError();
                else if (loadMode == refreshMode)
                    refreshLayout.setRefreshing(false);
                else if (loadMode == loadMoreMode)
                    couponAdapter.loadFailed();
                if (volleyError != null && volleyError.networkResponse != null) {
                    int statusCode = volleyError.networkResponse.statusCode;
                    // A 401 asks TokenRefresher for a new token; this request is not sent again
                    // here, and the data_fail toast still shows.
                    if (statusCode == 401) {
                        TokenRefresher.refreshToken(context);
                    }
                    CommonUtils.showToast(R.string.data_fail);
                } else {
                    // An error without a networkResponse is reported as a connection problem.
                    CommonUtils.showToast(R.string.not_network);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley builds the headers when it performs the request, so the token read from
                // UserPrefs is the one current at that moment.
                HashMap<String, String> header = new HashMap<>();
                header.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return header;
            }
        };
        // Queued on the application-wide Volley queue; the callbacks above run later.
        MyApplication.getInstance().addToRequestQueue(request);
    }


    @Override
    protected View getEmptyView() {
        View view = CommonUtils.inflateLayout(R.layout.loadpage_empty);
        TextView tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        tvEmpty.setText("暂无相关优惠券~");
        return view;
    }


    @Override
    public void onRefresh() {
        // Without a network, the spinner is stopped and the current list is kept.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            refreshLayout.setRefreshing(false);
            return;
        }
        previousPageIndex = pageIndex;
        // A refresh always restarts at page 1 and keeps the old page in previousPageIndex, so an
        // error can restore it.
        pageIndex = 1;
        loadMode = refreshMode;
        // resetLoadMore is called before the request so the adapter's load-more state starts over
        // with the new first page.
        couponAdapter.resetLoadMore();
        ensureLoadPage();
    }
}
