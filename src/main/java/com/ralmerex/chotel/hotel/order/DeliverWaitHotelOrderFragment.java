/*
 * Shows the bookings the server returns for orderState=1 as a paged list, with pull-to-refresh,
 * load-more paging and a reload when a broadcast arrives. loadData, onRefresh, the load-more
 * listener and ensureLoadPage each set pageIndex, prevPage and loadMode, then call loadOrders,
 * which sends one authorized Volley GET. The reply and error handlers read loadMode as it is when
 * the reply arrives, then pick which view or adapter state to show. On failure they put pageIndex
 * back from prevPage. getContentView must run before onRefresh or ensureLoadPage, because both use
 * refreshLayout, which initViews assigns.
 */
package com.ralmerex.chotel.hotel.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.ralmerex.chotel.base.LoadPageFragment;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.Booking;
import com.ralmerex.chotel.bean.BookingData;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.hotel.BookingDetailActivity;
import com.ralmerex.chotel.hotel.adapter.BookingAdapter;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;
import com.recycler.adapter.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 待出发界面
 */
public class DeliverWaitHotelOrderFragment extends LoadPageFragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Swipe container: onRefresh is called from its gesture, and ensureLoadPage turns its spinner
	 * on by hand. The success and error handlers turn it off in refresh mode.
	 */
	private VpSwipeRefreshLayout refreshLayout;
	private BookingAdapter adapter;
	/**
	 * One-based page number sent to the server. Load-more raises it before the request; failures
	 * and empty pages put it back to prevPage.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	/**
	 * Negative markers for loadMode. loadMode starts at the default 0, which the handlers treat as
	 * the first load, since loadData never assigns loadMode.
	 */
	private final int refreshMode = -1;
	private final int loadMoreMode = -2;
	private int loadMode;
	private int orderState = 1;
	/**
	 * Page index held before the latest change, used as the restore point when a request fails or
	 * returns no rows.
	 */
	private int prevPage = 1;
	private int extraCount;
	private List<Integer> bookingIds = new ArrayList<>();
	/**
	 * Rows on screen: replaced by a first load or refresh, extended by each load-more page.
	 */
	private List<Booking> bookingList = new ArrayList<>();

	// 创建广播接收者实例
	private BroadcastReceiver deliverReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("czy.ACTION_DELIVER_WAIT")) {
				ensureLoadPage();
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registration uses getActivity(), so it waits until the host activity exists. onDestroy
		// removes it.
		registerDeliverReceiver();
	}

	@Override
	protected View getContentView() {
		View v = CommonUtils.inflateLayout(R.layout.fragment_order_hotel);
		initViews(v);
		return v;
	}

	private void initViews(View v) {
		refreshLayout = (VpSwipeRefreshLayout) v.findViewById(R.id.swipeLayout);
		refreshLayout.setOnRefreshListener(this);
		RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
		// The adapter starts with no rows. The three layouts are footers for the states set by
		// loadFailed, loadEnd and the loading in between.
		adapter = new BookingAdapter(context,null,true);
		adapter.setLoadingView(R.layout.load_loading_layout);
		adapter.setLoadFailedView(R.layout.load_failed_layout);
		adapter.setLoadEndView(R.layout.load_end_layout);
		LinearLayoutManager lm = new LinearLayoutManager(context);
		lm.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(lm);
		adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(boolean isReload) {
				// No network: the adapter gets loadFailed() and the page index is not advanced.
				if (!CommonUtils.isNetworkConnected()) {
					CommonUtils.showToast(R.string.not_network);
					adapter.loadFailed();
					return;
				}
				// Saves the current page before stepping, e.g. 2 becomes 3 for the request, and a
				// failure puts it back to 2.
				prevPage = pageIndex;
				pageIndex++;
				loadMode = loadMoreMode;
				loadOrders();
			}
		});
		adapter.setOnItemClickListener(new OnItemClickListener<Booking>() {
			@Override
			public void onItemClick(ViewHolder holder, Booking booking, int position) {
				// The detail screen receives only the tapped booking's id, as the "bookingId"
				// extra.
				startActivity(new Intent(context, BookingDetailActivity.class)
						.putExtra("bookingId",booking.getBookingId()));
			}
		});
		recyclerView.setAdapter(adapter);
	}

	private void loadOrders() {
		String url = "https://api.booking.example/api/hotel/getbookinglist";
		// With pageIndex at 3 this gives "?pageIndex=3&pageSize=20&orderState=1".
		String prepareStr = "?pageIndex=" + pageIndex + "&pageSize="
				+ pageSize+"&orderState="+orderState;
		StringRequest stringRequest = new StringRequest(url + prepareStr,
				new Response.Listener<String>() {
                    @Override
					public void onResponse(String response) {
						// Runs first on every reply, including empty and unsuccessful ones, so the
						// loading view from loadData is replaced in each case.
						showContent();
						if (loadMode == refreshMode) {
							refreshLayout.setRefreshing(false);
						}
						if (TextUtils.isEmpty(response)) {
							CommonUtils.showToast("数据异常");
							return;
						}
						CommonUtils.logMessage(">>>" + response);
						// The reply is parsed twice: first the envelope, then its data field as
						// BookingData, whose rows are the bookings.
						ResultData resultData = JsonParser.fromJson(response,
								ResultData.class);
						if (resultData.isSuccess()) {
							BookingData bookingData = JsonParser.fromJson(
									resultData.getData(), BookingData.class);
							List<Booking> newOrders = bookingData.getRows();
							// Rows are appended. A page under pageSize, such as 12 of 20, gets
							// loadEnd(). An empty page gets loadEnd() and puts the index back, so the same
							// page is asked for again.
							if (loadMode == loadMoreMode) {
								if (newOrders != null && newOrders.size() != 0) {
									bookingList.addAll(newOrders);
									adapter.setLoadMoreData(newOrders);
									if (newOrders.size() < pageSize)
										adapter.loadEnd();
								} else {
									adapter.loadEnd();
									pageIndex = prevPage;
								}
							} else {
								// First load and refresh replace the list. No rows shows the empty
								// view. Otherwise the adapter's load-more state is reset before
								// the rows are set, and fewer than pageSize rows ends paging at
								// once.
								bookingList = newOrders;
								if (bookingList == null
										|| bookingList.size() == 0) {
									showEmpty();
								} else {
									adapter.resetLoadMore();
									adapter.setNewData(bookingList); 
									if (bookingList.size() < pageSize)
										adapter.loadEnd();
								}
							}
						} else {
							CommonUtils.showToast(resultData.getMessage());
							// As in the error handler, a failed load-more keeps the list.
							if (loadMode == loadMoreMode) {
								pageIndex = prevPage;
								adapter.loadFailed();
							} else {
								// On a first load or refresh, a non-success result swaps the whole
								// page to the error view.
								showError();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Every transport error restores the page. E.g. a refresh from page 3 sets
						// pageIndex to 1; if it fails, pageIndex is 3 again, so the next load-more
						// asks for page 4 while the old rows stay shown.
						pageIndex = prevPage;
						// Mode 0 shows the error view. A refresh only stops the spinner and keeps
						// the old rows. A load-more shows the failed footer.
						if (loadMode == 0)
							showError();
						else if (loadMode == refreshMode) {
							refreshLayout.setRefreshing(false);
						} else if (loadMode == loadMoreMode) {
							adapter.loadFailed();
						}
						// A 401 asks TokenRefresher for a new token. The request is not resent
						// here; a later load picks up the token through getHeaders.
						if (error != null
								&& error.networkResponse != null
								&& error.networkResponse.statusCode == 401)
							TokenRefresher.refreshToken(context);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Built on each call, so the token is read from UserPrefs when the request is
				// sent.
				Map<String, String> headers = new HashMap<>();
				headers.put("Authorization", "Bearer "
						+ UserPrefs.getAccessToken());
				return headers;
			}
		};
		// Queued on the application-wide queue. The handlers run later and read the fields as they
		// are then.
		MyApplication.getApp().addToRequestQueue(stringRequest);
	}

	@Override
	protected void loadData() {
		// The loading view goes up first, so with no network the screen moves straight from
		// loading to error.
		showLoading();
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			showError();
			return;
		}
		loadOrders();
	}

	@Override
	public void onRefresh() {
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			refreshLayout.setRefreshing(false);
			return;
		}
		// Keeps the current page so a failed refresh can restore it; see the error handler.
		prevPage = pageIndex;
		pageIndex = 1;
		loadMode = refreshMode;
		loadOrders();
	}
	
	/**
	 * Same steps as onRefresh, but it starts the spinner itself because it is called from the
	 * receiver, not by a swipe. Without network it only shows a toast and leaves the list as it
	 * is.
	 */
	public void ensureLoadPage() {
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			return;
		}
		prevPage = pageIndex;
		pageIndex = 1;
		loadMode = refreshMode;
		refreshLayout.setRefreshing(true);
		loadOrders();
	}

	// 注册广播接收者
	public void registerDeliverReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("czy.ACTION_DELIVER_WAIT");
		// Registered on the host activity, so it listens for as long as that registration lasts.
		// It must be matched by the unregister in onDestroy.
		getActivity().registerReceiver(deliverReceiver, filter);
	}

	@Override public void onDestroy() {
		// The field is set to null after the first attempt, so a second onDestroy skips this. An
		// IllegalArgumentException from unregistering a receiver that is not registered is logged
		// and ignored.
		if (deliverReceiver != null) {
			CommonUtils.logMessage(">>>广播被取消了");
			try {
				getActivity().unregisterReceiver(deliverReceiver);
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}
			deliverReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	protected View getEmptyView() {
		// The layout showEmpty uses when page 1 comes back with no rows.
		return CommonUtils.inflateLayout(R.layout.order_empty);
	}
}
