/*
 * Shows a paged list of the user's coupons in a RecyclerView, fetched with Volley from the coupon
 * endpoint using a bearer token. getContentView builds the list and wires pull-to-refresh and
 * load-more, and loadData starts the first load; every path then goes through ensureLoadPage,
 * whose callbacks use loadMode to decide how to apply the rows. pageIndex, previousPageIndex and
 * loadMode are shared between the triggers and the callbacks: each trigger sets them before the
 * request, and a failed or empty load-more puts pageIndex back to the saved page.
 */
package com.ralmerex.chotel.member.coupon;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class CouponListFragment extends LoadPageFragment implements
		SwipeRefreshLayout.OnRefreshListener{
	private VpSwipeRefreshLayout swipeRefreshLayout;
	private RecyclerView recyclerView;
	private CouponAdapter adapter;
	private List<Coupon> coupons;
	private int pageIndex = 1;
	private int pageSize =15;


	/**
	 * Stays at its default 0 until a refresh or load-more sets it, and the callbacks treat 0 as
	 * the initial page load; refreshMode and loadMoreMode are the only other values assigned.
	 */
	private int loadMode;
	private final int refreshMode = -1;
	private final int loadMoreMode = -2;

	/**
	 * Page to fall back to, so a load-more that fails or comes back empty leaves pageIndex where
	 * it was before the attempt.
	 */
	private int previousPageIndex = 1;
    /**
     * Sent as cstate with every request and also handed to the adapter as its type.
     */
    private int couponStatus = 2;

    private boolean firstLoad = true;

	@Override
	protected View getContentView() {
		View rootView = CommonUtils.inflateLayout(R.layout.aty_goods_list);
		swipeRefreshLayout = (VpSwipeRefreshLayout)rootView.findViewById(R.id.swipeLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerview);
		// Starts with no rows; rows arrive later through setNewData or setLoadMoreData in the
		// response callback.
		adapter = new CouponAdapter(context,null,true);
		adapter.setType(couponStatus);
		// Inflated against the RecyclerView's parent only to get matching layout params; it is not
		// attached there.
		View emptyView = LayoutInflater.from(context).inflate(R.layout.loadpage_empty,
				(ViewGroup)recyclerView.getParent(),false);
		adapter.setEmptyView(emptyView);
		adapter.setLoadingView(R.layout.load_loading_layout);
		adapter.setLoadFailedView(R.layout.load_failed_layout);
		adapter.setLoadEndView(R.layout.load_end_layout);
		adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(boolean isReload) {
				// Saves the current page before advancing. For example, 2 becomes the saved page
				// and page 3 is requested; an empty or failed reply restores 2.
				previousPageIndex = pageIndex;
				loadMode = loadMoreMode;
				pageIndex++;
				ensureLoadPage();
			}
		});

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setAdapter(adapter);
		return rootView;
	}

	@Override
	protected void loadData() {
		// When offline, no request is sent and the base page goes straight to its error state.
		if(!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			showError();
		}else{
			ensureLoadPage();
		}
	}

	private void ensureLoadPage(){
		String url = "https://api.example/api/coupon/getusercoupon";
		// For example, page 1 with the default fields gives ?pageIndex=1&pageSize=15&cstate=2.
		String param = "?pageIndex="+pageIndex+"&pageSize="+pageSize
				+ "&cstate=" + couponStatus;
		StringRequest request = new StringRequest(url+param, new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				showContent();
				// Only a pull-to-refresh shows the swipe spinner, so only that mode stops it here;
				// the other modes finish through the adapter or the base page.
				if(loadMode == refreshMode){
					swipeRefreshLayout.setRefreshing(false);
				}

				if(TextUtils.isEmpty(s)) {
					CommonUtils.showToast(R.string.data_fail);
				}else {
					CommonUtils.logMessage(">>>" + s);
					ResultData result = JsonParser.fromJson(s, ResultData.class);
					if (result != null && result.isSuccess()) {
						CouponData couponData =JsonParser.fromJson(result.getData(),CouponData.class);
						List<Coupon> tempCoupons = couponData.getRows();
						if (loadMode == loadMoreMode) {
							// An empty later page means there is nothing more to load, so the page
							// number is rolled back to the last page that had rows.
							if (tempCoupons == null || tempCoupons.size() == 0) {
								pageIndex = previousPageIndex;
								adapter.loadEnd();
							} else {
								adapter.setLoadMoreData(tempCoupons);
								// A short page is the last one. With pageSize 15, a reply of 9
								// rows is appended and then marked as the end.
								if (tempCoupons.size() < pageSize) {
									adapter.loadEnd();
								}
							}
						} else {
							// The initial load and a refresh both replace the whole list instead
							// of appending to it.
							coupons = tempCoupons;
							if (coupons == null || coupons.size() == 0) {
								showEmpty();
							} else {
								CommonUtils.logMessage("返回："+coupons.size());
								adapter.setNewData(coupons);
								if (tempCoupons.size() < pageSize) {
									adapter.loadEnd();
								}
							}
						}
					} else {
						CommonUtils.showToast(result == null ? CommonUtils.getString(R.string.data_fail) : result.getMessage());
						// A refresh only shows the toast, because its spinner was already stopped
						// above and the adapter is left untouched. A failed load-more steps back a
						// page and puts the adapter in its failed state. The initial load shows
						// the base page's error state.
						if(loadMode == refreshMode){
						}else if(loadMode == loadMoreMode){
							pageIndex = previousPageIndex;
							adapter.loadFailed();
						}else{
							showError();
						}
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Any transport failure restores the saved page first; then each mode clears its
				// own busy indicator.
				pageIndex = previousPageIndex;
				if(loadMode == 0){
					showError();
				}else if(loadMode == refreshMode){
					swipeRefreshLayout.setRefreshing(false);
				}else if(loadMode == loadMoreMode){
					adapter.loadFailed();
				}
				// If there is a status code, the server answered: a 401 asks TokenRefresher for a
				// new token, and every status shows the data-failure toast. No response at all is
				// reported as no network.
				if(volleyError != null && volleyError.networkResponse != null) {
					if (volleyError.networkResponse.statusCode == 401) {
						TokenRefresher.refreshToken(context);
					}
					CommonUtils.showToast(R.string.data_fail);
				}else{
					CommonUtils.showToast(R.string.not_network);
				}
			}
		}){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String,String>();
				headers.put("Authorization","Bearer " + UserPrefs.getAccessToken());
				return headers;
			}
		};
		MyApplication.getApp().addToRequestQueue(request);
	}

	@Override
	protected View getEmptyView() {
		View emptyView = CommonUtils.inflateLayout(R.layout.loadpage_empty);
		TextView emptyText = (TextView) emptyView.findViewById(R.id.tvEmpty);
		emptyText.setText("暂无相关优惠券~");
		return emptyView;
	}

	@Override
	public void onRefresh() {
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			swipeRefreshLayout.setRefreshing(false);
		} else {
			// Refresh restarts at page 1 and resets the adapter's load-more state before loading,
			// keeping the old page so the error callback can restore it.
			previousPageIndex = pageIndex;
			pageIndex = 1;
			loadMode = refreshMode;
			adapter.resetLoadMore();
			ensureLoadPage();
		}
	}
}
