/*
 * Lists the coupons usable for a room booking so the user can pick one, with the coupon already
 * chosen marked. The record id, room id, room count and stay dates come from the activity's
 * intent, and requests carry them with tag 1 and a bearer token. A tap on a coupon returns it to
 * the calling activity with result code 1 under the "coupon" extra and finishes the activity. Each
 * successful response replaces the whole list with no paging; onRefresh and the error callback
 * keep the same mode and page bookkeeping as the coupon list.
 */
package com.ralmerex.chotel.hotel.fragment;

import android.content.Intent;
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
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CouponSelectFragment extends LoadPageFragment implements SwipeRefreshLayout.OnRefreshListener {

	private VpSwipeRefreshLayout swipeLayout;
	private RecyclerView recyclerView;
	private CouponAdapter adapter;

	private List<Coupon> coupons;
	private int page = 1;
	private int pageSize = 15;

	private int loadMode; // 当前的加载类型
	private final int refreshMode = -1; // 下拉刷新
	private final int loadMoreMode = -2;// 加载更多
	private int savedPage; // 保存之前的page
	private int recordId;
	private int roomId, num;
	/**
	 * Sent as the tag query parameter; this list uses 1, the plain coupon list 0.
	 */
	private int tag = 1;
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
		adapter.setType(0);//0 优惠券已选择状态
		// Code 1 lets the caller tell a choice apart from an activity finished without setResult,
		// which returns RESULT_CANCELED (0).
		adapter.setOnItemClickListener(new OnItemClickListener<Coupon>() {
			@Override
			public void onItemClick(ViewHolder holder, Coupon item, int position) {
				// 切换至已选优惠券
				getActivity().setResult(1, new Intent().putExtra("coupon", item));
				getActivity().finish();
			}
		});

		LinearLayoutManager manager = new LinearLayoutManager(context);
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(manager);
		recyclerView.setAdapter(adapter);

		// Without the extra, recordId is 0, so only a coupon whose record id is 0 would be marked.
		recordId = getActivity().getIntent().getIntExtra("recordId", 0);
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
		CommonUtils.logMessage(">>>"+params);
		StringRequest request = new StringRequest("https://api.hotel.example/api/coupon/getcanusecoupon"+params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						showContent();
						if (loadMode == refreshMode)
							swipeLayout.setRefreshing(false);

						if (TextUtils.isEmpty(response)) {
							CommonUtils.showToast(R.string.data_fail);
						} else {
							CommonUtils.logMessage(">>>" + response);
							ResultData resultData = JsonParser.fromJson(
									response, ResultData.class);
							if (resultData.isSuccess()) {
								coupons = JsonParser.parseCouponList(resultData.getData());
								if (coupons == null || coupons.size() == 0) {
									showEmpty();
								} else {
									CommonUtils.logMessage("返回：" + coupons.size());
									// Marks every coupon whose record id equals recordId before
									// the list reaches the adapter, so duplicates would all be
									// marked.
									for(int i=0; i<coupons.size();i++){
										if(recordId == coupons.get(i).getRecordId()){
											coupons.get(i).setSelected(true);
										}
									}
									adapter.setNewData(coupons);
									
								}
							} else {
								CommonUtils.showToast(resultData.getMessage());
								// A failed result during refresh keeps the shown list; any other
								// mode shows the error page, as there is no load-more branch here.
								if (loadMode == refreshMode)
									return;
								else
									showError();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Restores the page saved by onRefresh before the mode is checked.
						page = savedPage;

						if (loadMode == 0) {
							showError();
						} else if (loadMode == refreshMode) {
							swipeLayout.setRefreshing(false);
						} else if (loadMode == loadMoreMode) {
							adapter.loadFailed();
						}
						// A 401 starts a token refresh without sending this request again; a
						// missing response, such as a timeout, gets the no-network toast.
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
			swipeLayout.setRefreshing(false);
			return;
		}

		savedPage = page;
		page = firstPage;
		loadMode = refreshMode;

		adapter.resetLoadMore();

		ensureLoadPage();
	}
}
