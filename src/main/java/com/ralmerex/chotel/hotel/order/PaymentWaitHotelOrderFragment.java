/*
 * Shows the bookings the server returns for orderState=0 as a paged list with pull-to-refresh,
 * load-more and a pay action on each row, and reloads when a broadcast arrives. loadData,
 * onRefresh, the load-more listener and ensureLoadPage set pageIndex, prevPage and loadMode, then
 * call loadOrders. loadOrders sends one authorized Volley GET whose handlers branch on loadMode as
 * it is when the reply arrives. Failed or empty requests restore pageIndex from prevPage. The
 * adapter calls orderPay, which opens OrderPayActivity. The receiver is registered on the host
 * activity in onActivityCreated and removed in onDestroy, and ensureLoadPage needs refreshLayout
 * from initViews.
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
import com.ralmerex.chotel.model.OnOrderPayListener;
import com.ralmerex.chotel.myview.VpSwipeRefreshLayout;
import com.ralmerex.chotel.order.OrderPayActivity;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;
import com.recycler.adapter.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 待付款界面
 */
public class PaymentWaitHotelOrderFragment extends LoadPageFragment implements
		SwipeRefreshLayout.OnRefreshListener, OnOrderPayListener {
	/**
	 * Swipe container. onRefresh comes from its gesture, and ensureLoadPage sets its spinner
	 * directly.
	 */
	private VpSwipeRefreshLayout refreshLayout; 
	private BookingAdapter adapter;
	/**
	 * One-based page number in the query. Load-more raises it before sending; failures and empty
	 * pages set it back to prevPage.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	/**
	 * Negative markers for loadMode. Its default 0 stands for the first load, since loadData
	 * leaves loadMode unassigned.
	 */
	private final int refreshMode = -1;
	private final int loadMoreMode = -2;
	private int loadMode;
	private int orderState = 0;
	/**
	 * Page index before the latest request changed it, restored on failure.
	 */
	private int prevPage = 1;
	private int  extraCount;
	private List<Integer> bookingIds = new ArrayList<>();
	/**
	 * Replaced by first-load or refresh rows, appended to by load-more pages.
	 */
	private List<Booking> bookingList = new ArrayList<>();

	// 创建广播接收者实例
	private BroadcastReceiver payReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("czy.ACTION_PAYMENT_WAIT")) {
				ensureLoadPage();
			}
		}
	};
	
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Done here because registerPayReceiver needs getActivity() to return the host activity.
		registerPayReceiver();
	}
	
	@Override protected View getContentView() {
		View v = CommonUtils.inflateLayout(R.layout.fragment_order_hotel);
		initViews(v);
		return v;
	}
	
	private void initViews(View v) {
		refreshLayout = (VpSwipeRefreshLayout) v.findViewById(R.id.swipeLayout);
		refreshLayout.setOnRefreshListener(this);
		RecyclerView recyclerView = (RecyclerView) v
				.findViewById(R.id.recyclerview);
		// Empty at first. The footer layouts below back the loading, failed and end states the
		// handlers set.
		adapter = new BookingAdapter(context,null,true);
		// Rows report a pay tap back through orderPay.
		adapter.setPayListener(this);
		adapter.setLoadingView(R.layout.load_loading_layout);
		adapter.setLoadFailedView(R.layout.load_failed_layout);
		adapter.setLoadEndView(R.layout.load_end_layout);
		LinearLayoutManager lm = new LinearLayoutManager(context);
		lm.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(lm);
		adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(boolean isReload) {
				// Without network the page index is not advanced and the adapter gets loadFailed() straight
				// away.
				if (!CommonUtils.isNetworkConnected()) {
					CommonUtils.showToast(R.string.not_network);
					adapter.loadFailed();
					return;
				}
				// E.g. at page 2, the request asks for page 3 and prevPage holds 2 in case it
				// fails or returns nothing.
				prevPage = pageIndex;
				pageIndex++;
				loadMode = loadMoreMode;
				loadOrders();
			}
		});
		adapter.setOnItemClickListener(new OnItemClickListener<Booking>() {
			@Override
			public void onItemClick(ViewHolder holder, Booking booking, int position) {
				// Tapping a row, rather than its pay action, opens the detail screen with only the
				// booking id.
				startActivity(new Intent(context, BookingDetailActivity.class)
						.putExtra("bookingId",booking.getBookingId()));
			}
		});
		recyclerView.setAdapter(adapter);
	}

	private void loadOrders() {
		String url = "https://api.booking.example/api/hotel/getbookinglist";
		// With pageIndex at 2 this gives "?pageIndex=2&pageSize=20&orderState=0".
		String prepareStr = "?pageIndex=" + pageIndex + "&pageSize="
				+ pageSize+"&orderState="+orderState;
		StringRequest stringRequest = new StringRequest(url + prepareStr,
				new Response.Listener<String>() {
                    @Override
					public void onResponse(String response) {
						// Runs first on every reply, empty or not, so the loading view from
						// loadData is always replaced.
						showContent();
						if (loadMode == refreshMode) {
							refreshLayout.setRefreshing(false);
						}
						if (TextUtils.isEmpty(response)) {
							CommonUtils.showToast("数据异常");
							return;
						}
						CommonUtils.logMessage(">>>" + response);
						// The envelope is parsed first; its data field is parsed again as
						// BookingData, whose rows are the bookings.
						ResultData resultData = JsonParser.fromJson(response,
								ResultData.class);
						if (resultData.isSuccess()) {
							BookingData bookingData = JsonParser.fromJson(
									resultData.getData(), BookingData.class);
							List<Booking> newOrders = bookingData.getRows();
							// Load-more appends to both lists. loadEnd() is called for a page shorter
							// than pageSize (such as 7 of 20) and for an empty page. An empty page
							// also restores the index, so the next attempt asks for the same page.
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
								// view; otherwise the load-more state is reset before the rows are
								// set, and fewer than pageSize rows ends paging.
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
								// A non-success result outside load-more swaps the whole page to
								// the error view.
								showError();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// All transport errors restore the page. E.g. a refresh from page 2 sets
						// 1; after a failure it is 2 again, so the next load-more asks for page 3
						// and the old rows stay on screen.
						pageIndex = prevPage;
						// Mode 0 shows the error view. A refresh only stops the spinner. A
						// load-more shows the failed footer.
						if (loadMode == 0)
							showError();
						else if (loadMode == refreshMode) {
							refreshLayout.setRefreshing(false);
						} else if (loadMode == loadMoreMode) {
							adapter.loadFailed();
						}
						// A 401 starts a token refresh and nothing more. The request is not
						// repeated here.
						if (error != null
								&& error.networkResponse != null
								&& error.networkResponse.statusCode == 401)
							TokenRefresher.refreshToken(context);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Rebuilt on each call, so the current access token from UserPrefs goes into the
				// Authorization header.
				Map<String, String> headers = new HashMap<>();
				headers.put("Authorization", "Bearer "
						+ UserPrefs.getAccessToken());
				return headers;
			}
		};
		// Queued on the shared application queue. The handlers run later with the field values
		// current then.
		MyApplication.getApp().addToRequestQueue(stringRequest);
	}

	@Override
	protected void loadData() {
		// Loading shows first, so without network the screen moves straight to error and nothing
		// is sent.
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
		// Holds the page being left so a failed refresh can restore it.
		prevPage = pageIndex;
		pageIndex = 1;
		loadMode = refreshMode;
		loadOrders();
	}

	/**
	 * Called by the adapter's pay action. It passes the booking id and total amount as extras to
	 * OrderPayActivity.
	 */
	@Override public void orderPay(int bookingId, double totalamount) {
		startActivity(new Intent(context,OrderPayActivity.class)
				.putExtra("bookingId",bookingId)
				.putExtra("totalamount",totalamount));
	}
	
	/**
	 * Mirrors onRefresh but turns the spinner on itself, since it is called from the receiver
	 * instead of a swipe. With no network it only shows a toast.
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
	public void registerPayReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("czy.ACTION_PAYMENT_WAIT");
		// Registered on the host activity. It must be matched by the unregister in onDestroy.
		getActivity().registerReceiver(payReceiver, filter);
	}

	@Override public void onDestroy() {
		// After the first attempt the field is null, so a later onDestroy skips this. An
		// IllegalArgumentException from unregistering a receiver that is not registered is logged
		// and ignored.
		if (payReceiver != null) {
			CommonUtils.logMessage(">>>广播被取消了");
			 try {
				 getActivity().unregisterReceiver(payReceiver);	
		    }catch(IllegalArgumentException e){
		    	e.printStackTrace();
		    }
			payReceiver = null;
		}
		super.onDestroy();
	}
	
	@Override protected View getEmptyView() {
		// Layout used by showEmpty when the first page has no rows.
		return CommonUtils.inflateLayout(R.layout.order_empty);
	}
}
