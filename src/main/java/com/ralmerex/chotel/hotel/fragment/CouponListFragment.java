/*
 * Fetches the coupons usable for a room booking and shows them in a pull-to-refresh list. The room
 * id, room count and stay dates are read from the hosting activity's intent when the view is
 * built, and every request sends them with tag 0 and a bearer token. loadData, invoked by
 * LoadPageFragment, checks the network before requesting, while onRefresh first saves the page,
 * returns to the first page and sets refresh mode. The Volley callbacks read loadMode to choose
 * between replacing the list, appending to it, ending load-more, or showing the empty or error
 * page.
 */
package com.ralmerex.chotel.hotel.fragment;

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
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.UserPrefs;
import com.ralmerex.chotel.base.LoadPageFragment;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.member.adapter.CouponAdapter;
import com.ralmerex.chotel.model.Coupon;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CouponListFragment extends LoadPageFragment implements SwipeRefreshLayout.OnRefreshListener {

	private VpSwipeRefreshLayout swipeLayout;
	private RecyclerView recyclerView;
	private CouponAdapter adapter;

	private List<Coupon> coupons;
	private int page = 1;
	private int pageSize = 15;

	/**
	 * Stays 0 until onRefresh sets refreshMode; the error callback treats 0 as a first load.
	 */
	private int loadMode; // 当前的加载类型
	private final int refreshMode = -1; // 下拉刷新
	private final int loadMoreMode = -2;// 加载更多
	private int savedPage; // 保存之前的page
	private int roomId, num;
	/**
	 * Sent as the tag query parameter; this list uses 0 and the selection list uses 1.
	 */
	private int tag = 0;
	private String inDate;
	private String outDate;

	private boolean firstLoad = true; // 是否是第一次加载数据
	private final int firstPage = 1;// 定义第一次加载的页数
	
	@Override
	protected View getContentView() {
		View convertView = CommonUtils.inflateLayout(R.layout.aty_goods_list);
		initView(convertView);
		return convertView;
	}

	private void initView(View view) {

		swipeLayout = (VpSwipeRefreshLayout) view
				.findViewById(R.id.swipeLayout);
		swipeLayout.setOnRefreshListener(this);

		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
		adapter = new CouponAdapter(context, null, false);
		// Type -1 is passed to CouponAdapter and no item click listener is set, so rows here only
		// display.
		adapter.setType(-1);

		LinearLayoutManager manager = new LinearLayoutManager(context);
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(manager);
		recyclerView.setAdapter(adapter);

		// Missing extras give 0 for the ints and null for the dates.
		roomId = getActivity().getIntent().getIntExtra("roomId", 0);
		num = getActivity().getIntent().getIntExtra("num", 0);
		inDate = getActivity().getIntent().getStringExtra("inDate");
		outDate = getActivity().getIntent().getStringExtra("outDate");
		CommonUtils.logMessage("roomId>>>"+roomId);
	}

	@Override
	protected void loadData() {
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			showError();
			return;
		}

		ensureLoadPage();
	}

	// 加载列表数据
	private void ensureLoadPage() {
		String params = "?roomId=" + roomId + "&num=" + num + "&inDate=" + inDate+"&outDate="+outDate+"&tag="+tag;
		StringRequest request = new StringRequest("https://api.hotel.example/api/coupon/getcanusecoupon"+params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The page leaves its loading state before any branch runs, so it stays on
						// the content view unless a later call shows the empty or error page.
						showContent();
						if (loadMode == refreshMode)
							swipeLayout.setRefreshing(false);
						// An empty body only shows a toast and leaves the list as it was.
						if (TextUtils.isEmpty(response)) {
							CommonUtils.showToast(R.string.data_fail);
						} else {
							CommonUtils.logMessage(">>>" + response);
							ResultData resultData = JsonParser.fromJson(
									response, ResultData.class);
							if (resultData.isSuccess()) {
								List<Coupon> temp = JsonParser.parseCouponList(resultData.getData());
								// In load-more mode an empty result rolls page back to savedPage
								// and calls adapter.loadEnd(). A non-empty result is added, and a short
								// page also calls adapter.loadEnd(): 9 items against a pageSize of 15,
								// for example.
								if (loadMode == loadMoreMode) {
									if (temp == null || temp.size() == 0) {
										// 已到末页...
										page = savedPage;
										adapter.loadEnd();
									} else {
										adapter.setLoadMoreData(temp);
										if(temp.size() < pageSize){
											adapter.loadEnd();
										}
										
									}
								} else {
									// On a first load or refresh the result replaces coupons. The
									// same short-page rule applies: 14 or fewer items calls
									// adapter.loadEnd().
									coupons = temp;
									if (coupons == null || coupons.size() == 0) {
										showEmpty();
									} else {
										CommonUtils.logMessage("返回："+ coupons.size());
										adapter.setNewData(coupons);
										if(temp.size() < pageSize){
											adapter.loadEnd();
										}
									}
								}
							} else {
								CommonUtils.showToast(resultData.getMessage());
								// A failed refresh keeps the current list. A failed load-more
								// calls adapter.loadFailed(), as the error callback does. A failed first
								// load shows the error page.
								if (loadMode == refreshMode)
									return;
								else if (loadMode == loadMoreMode)
									adapter.loadFailed();
								else
									showError();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Restores the page saved by onRefresh, so a failed refresh does not leave
						// page reset to the first page.
						page = savedPage;

						if (loadMode == 0) {
							showError();
						} else if (loadMode == refreshMode) {
							swipeLayout.setRefreshing(false);
						} else if (loadMode == loadMoreMode) {
							adapter.loadFailed();
						}
						// A response with a status code means the server answered. A 401 also
						// starts a token refresh, but this request is not sent again. With no
						// response at all, as on a timeout or lost connection, the no-network
						// toast is shown instead.
						if (error != null && error.networkResponse != null) {
							if (error.networkResponse.statusCode == 401) {
								TokenRefresher.refreshToken(context);
							}
							CommonUtils.showToast(R.string.data_fail);
							return;
						}
						CommonUtils.showToast(R.string.not_network);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Built each time Volley asks for headers, so the token sent is the one stored at
				// that moment.
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer "
						+ UserPrefs.getAccessToken());
				return headers;
			}
		};

		MyApplication.getApp().addToRequestQueue(request);
	}

	@Override
	protected View getEmptyView() {
		View empty = CommonUtils.inflateLayout(R.layout.loadpage_empty);
		TextView tvMsg = (TextView) empty.findViewById(R.id.tvEmpty);
		tvMsg.setText("暂无相关优惠券~");
		return empty;
	}

	@Override
	public void onRefresh() {
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			// No request is sent, so the spinner is stopped here.
			swipeLayout.setRefreshing(false);
			return;
		}

		// Page and mode are set before the request so the callbacks see refresh mode and can
		// restore the page on error.
		savedPage = page;
		page = firstPage;
		loadMode = refreshMode;

		adapter.resetLoadMore();

		ensureLoadPage();
	}
}
