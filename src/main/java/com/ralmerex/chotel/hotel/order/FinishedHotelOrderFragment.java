/*
 * Shows the bookings the server returns for orderState=2 as a paged list with pull-to-refresh and
 * load-more; unlike the other order tabs it listens for no broadcast. loadData, onRefresh and the
 * load-more listener set pageIndex, prevPage and loadMode, then call loadOrders. loadOrders sends
 * one authorized Volley GET, and its handlers branch on loadMode as it is when the reply arrives.
 * Failed or empty requests put pageIndex back from prevPage. initViews, called from
 * getContentView, must run before onRefresh, which uses refreshLayout.
 */
package com.ralmerex.chotel.hotel.order;

import android.content.Intent;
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
 * 已完成
 */
public class FinishedHotelOrderFragment extends LoadPageFragment implements
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * One-based page number sent to the server. It goes up only for load-more and back to 1 for a
	 * refresh.
	 */
	private int pageIndex = 1;
	private int pageSize = 20;
	/**
	 * Negative markers for loadMode. Its default 0 marks the first load, because loadData does not
	 * assign loadMode.
	 */
	private final int refreshMode = -1;
	private final int loadMoreMode = -2;
	private int loadMode;
	private int orderState = 2;
	/**
	 * Restore point: the page index held before the latest request changed it.
	 */
	private int prevPage = 1;
	private VpSwipeRefreshLayout refreshLayout;
	private BookingAdapter adapter;
	private int  extraCount;
	private List<Integer> bookingIds = new ArrayList<>();
	/**
	 * Replaced by the rows of a first load or refresh, and extended by each load-more page.
	 */
	private List<Booking> bookingList = new ArrayList<>();

	@Override
	protected View getContentView() {
		View v = CommonUtils.inflateLayout(R.layout.fragment_order_hotel);
		initViews(v);
		return v;
	}

	private void initViews(View v) {
		refreshLayout = (VpSwipeRefreshLayout) v.findViewById(R.id.swipeLayout);
		// A swipe calls onRefresh. Only the refresh-mode branches of the handlers turn the spinner
		// off.
		refreshLayout.setOnRefreshListener(this);
		RecyclerView recyclerView = (RecyclerView) v
				.findViewById(R.id.recyclerview);
		// No starting rows. The footer layouts below back the adapter's loading, failed and end
		// states.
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
				// No network: the page stays where it is and the adapter gets loadFailed().
				if (!CommonUtils.isNetworkConnected()) {
					CommonUtils.showToast(R.string.not_network);
					adapter.loadFailed();
					return;
				}
				// E.g. from page 1, the request asks for page 2 and prevPage keeps 1 in case it
				// fails.
				prevPage = pageIndex;
				pageIndex++;
				loadMode = loadMoreMode;
				loadOrders();
			}
		});
		adapter.setOnItemClickListener(new OnItemClickListener<Booking>() {
			@Override
			public void onItemClick(ViewHolder holder, Booking booking, int position) {
				// Opens the detail screen with only the booking id as the "bookingId" extra.
				startActivity(new Intent(context, BookingDetailActivity.class)
						.putExtra("bookingId",booking.getBookingId()));
			}
		});
		recyclerView.setAdapter(adapter);
	}

	private void loadOrders() {
		String url = "https://api.booking.example/api/hotel/getbookinglist";
		// With pageIndex at 1 this gives "?pageIndex=1&pageSize=20&orderState=2".
		String prepareStr = "?pageIndex=" + pageIndex + "&pageSize="
				+ pageSize + "&orderState=" + orderState;
		StringRequest stringRequest = new StringRequest(url + prepareStr,
				new Response.Listener<String>() {
                    @Override
					public void onResponse(String response) {
						// Called on every reply before any checks, so even an empty or
						// unsuccessful reply leaves the content view showing.
						showContent();
						if (loadMode == refreshMode) {
							refreshLayout.setRefreshing(false);
						}
						if (TextUtils.isEmpty(response)) {
							CommonUtils.showToast("数据异常");
							return;
						}
						CommonUtils.logMessage(">>>" + response);
						// Two parses: the envelope gives success, message and data, and data is
						// parsed again as BookingData for its rows.
						ResultData resultData = JsonParser.fromJson(response,
								ResultData.class);
						if (resultData.isSuccess()) {
							BookingData bookingData = JsonParser.fromJson(
									resultData.getData(), BookingData.class);
							List<Booking> newOrders = bookingData.getRows();
							// Load-more appends, and a short page (such as 5 of 20) gets loadEnd(). An
							// empty page gets loadEnd() and also rolls the index back.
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
								// view; otherwise the load-more state is reset before the new rows
								// are set, and a page shorter than pageSize ends paging.
								bookingList = newOrders;
								if (bookingList == null || bookingList.size() == 0) {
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
								// A non-success result outside load-more replaces the page with
								// the error view.
								showError();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Every transport error restores the page. E.g. refreshing from page 2
						// sets 1; after a failure it is 2 again, so the next load-more requests
						// page 3 while the earlier rows stay shown.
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
						// On 401 only a token refresh is started. The failed request is not sent
						// again from here.
						if (error != null
								&& error.networkResponse != null
								&& error.networkResponse.statusCode == 401)
							TokenRefresher.refreshToken(context);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// A fresh map on each call, so the current access token from UserPrefs is used
				// when the request goes out.
				Map<String, String> headers = new HashMap<>();
				headers.put("Authorization", "Bearer "
						+ UserPrefs.getAccessToken());
				return headers;
			}
		};
		// Added to the shared application queue. The handlers run when the reply arrives, using
		// the field values at that moment.
		MyApplication.getApp().addToRequestQueue(stringRequest);
	}

	@Override
	protected void loadData() {
		// Loading first, so a missing network goes straight from loading to error without a
		// request.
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
		// prevPage keeps the page being left, so a failed refresh restores the old position.
		prevPage = pageIndex;
		pageIndex = 1;
		loadMode = refreshMode;
		loadOrders();
	}

	@Override
	protected View getEmptyView() {
		// Shown through showEmpty when the first page has no rows.
		return CommonUtils.inflateLayout(R.layout.order_empty);
	}
	
}
