/*
 * Shows one hotel's details in a list header and a paged list of its rooms below it, and starts
 * booking for a room. loadData checks the network, sets today and tomorrow as the query dates and
 * calls requestHotelDetail. A successful detail response fills the header through showHotelInfo,
 * which sets a default one-night stay and only then calls requestRoomList. Later list requests
 * come from loadMore, which appends the next page, or from update, which applies a newly chosen
 * date range and reloads from page one. Booking goes through onSubmitHotel, which sends the user
 * to log in first if needed and passes the stored dates and summary to the order page.
 */
package com.ralmerex.chotel.hotel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.LoginActivity;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.WebPreviewActivity;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.DateBean;
import com.ralmerex.chotel.bean.Hotel;
import com.ralmerex.chotel.bean.HotelRoomData;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.hotel.adapter.RoomAdapter;
import com.ralmerex.chotel.model.HotelRoomListener;
import com.ralmerex.chotel.model.OnSubmitListener;
import com.ralmerex.chotel.model.OnUpdate;
import com.ralmerex.chotel.model.Room;
import com.ralmerex.chotel.myview.DateRangeDialog;
import com.ralmerex.chotel.myview.RoomDetailDialog;
import com.ralmerex.chotel.product.PictureViewActivity;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.DateUtil;
import com.ralmerex.chotel.util.ImageLoader;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.listener.OnItemClickListener;
import com.recycler.adapter.listener.OnLoadMoreListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 酒店房间详情
 *
 */
public class HotelRoomActivity extends BaseActivity implements View.OnClickListener, HotelRoomListener,
		OnSubmitListener, OnUpdate {

	private TextView contentText;
	/**
	 * Summary text sent to the order page as "strTime". It defaults to one night in showHotelInfo
	 * and is rebuilt by update with the chosen night count.
	 */
	private String dateSummary;

	private TextView endTimeText;
	private final int firstPageIndex = 1;
	private TextView goodRateText;
	private Hotel hotel;
	private int hotelId;
	private RelativeLayout introduceLayout;
	private RoomDetailDialog roomDialog;
	private ImageView picView;
	private TextView roomNameText;
	private TextView addressText;
	private RelativeLayout commentLayout;
	private TextView scoreText;
	private RoomAdapter roomAdapter;
	/**
	 * 1-based page number sent to the server. loadMore increments it and update resets it to
	 * defaultPageIndex.
	 */
	private int pageIndex = 1;
	private final int defaultPageIndex = 1;
	/**
	 * loadMode starts at 0, which matches neither mode, so the first list response takes the
	 * initial-load path, where an empty result shows the empty view.
	 */
	private final int refreshMode = -1;
	private final int loadMoreMode = -2;
	private int loadMode;
	/**
	 * A page with fewer rows than this tells the adapter there are no more pages.
	 */
	private int pageSize = 20;
	private List<Room> rooms;
	/**
	 * startTime and endTime are year-prefixed display dates sent to the order page, while
	 * startDate and endDate are the query values sent to the room list request.
	 */
	private String startTime;
	private String endTime;
	private String startDate;
	private String endDate;
	private TextView startTimeText;
	private TextView sumDayText;
	/**
	 * Kept so the order can still be opened with this room after the login screen returns.
	 */
	private Room selectedRoom;
	private DateRangeDialog dateDialog;
	private int nightCount;

	@Override
	protected void initViews() {
		titleView.setText("\u9152\u5e97\u8be6\u60c5");
		// 获取酒店id
		this.hotelId = this.getIntent().getIntExtra("hotelId", 0);
	}

	@Override
	protected View getContentView() {
		// Binding happens here so the adapter and header views exist before any response handler
		// writes to them.
		View errorView = CommonUtils.inflateLayout(R.layout.aty_hotel_room);
		bindContentViews(errorView);
		return errorView;
	}

	@Override
	protected View getEmptyView() {
		return CommonUtils.inflateLayout(R.layout.loadpage_empty);
	}

	@Override
	protected void bindContentViews(View parentView) {
		RecyclerView recyclerview = (RecyclerView) parentView
				.findViewById(R.id.recyclerview);
		roomAdapter = new RoomAdapter(activityContext, null, true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(
				activityContext);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerview.setLayoutManager(layoutManager);
		// Inflated with the parent's layout params but not attached, because the adapter places
		// the header itself.
		View headerView = LayoutInflater.from(activityContext).inflate(
				R.layout.hotel_room_header,
				(ViewGroup) recyclerview.getParent(), false);
		roomAdapter.addHeaderView(headerView);
		picView = (ImageView) headerView.findViewById(R.id.ivPic);
		roomNameText = (TextView) headerView.findViewById(R.id.tvRoomName);
		addressText = (TextView) headerView.findViewById(R.id.tvAddress);
		introduceLayout = (RelativeLayout) headerView
				.findViewById(R.id.rlHotelIntroduce);
		commentLayout = (RelativeLayout) headerView
				.findViewById(R.id.rlComment);
		scoreText = (TextView) headerView.findViewById(R.id.tvScore);
		startTimeText = (TextView) headerView.findViewById(R.id.tvStarTime);
		endTimeText = (TextView) headerView.findViewById(R.id.tvEndTime);
		sumDayText = (TextView) headerView.findViewById(R.id.tvSumday);

		contentText = (TextView) headerView.findViewById(R.id.tvContent);
		goodRateText = (TextView) headerView.findViewById(R.id.tvGoodRate);

		introduceLayout.setOnClickListener(this);
		headerView.findViewById(R.id.rlSeleDate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Built once and reused, so update can read the range last chosen in the
						// same dialog.
						if (dateDialog == null) {
							dateDialog = new DateRangeDialog(activityContext)
									.build();
						}
						dateDialog.show();

					}
				});
		commentLayout.setOnClickListener(this);
		roomAdapter.setOnItemClickListener(new OnItemClickListener<Room>() {

			@Override
			public void onItemClick(ViewHolder holder, Room room, int position) {
				// A new detail dialog is built for each tapped room.
				RoomDetailDialog roomDetail = new RoomDetailDialog(
						activityContext).build();
				roomDetail.bindRoom(room);
				roomDetail.show();
			}
		});

		roomAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {

			@Override
			public void onLoadMore(boolean isReload) {
				loadMore();
			}
		});

		recyclerview.setAdapter(roomAdapter);
	}

	/**
	 * 延迟一秒后加载下一页
	 */
	private void loadMore() {
		// The Handler uses the current thread's looper and runs the request about 1000 ms later.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				CommonUtils.logMessage(">>>\u52a0\u8f7d\u66f4\u591a");
				// Set before the request so the response appends rows instead of replacing them.
				loadMode = loadMoreMode;
				pageIndex++;
				requestRoomList();
			}
		}, 1000);
	}

	/**
	 * 显示酒店信息
	 */
	private void showHotelInfo() {
		// Only called from the detail response after hotel has been checked for null.
		ImageLoader.loadImage(activityContext, hotel.getDefaultImage(), picView);
		roomNameText.setText(hotel.getTitle());
		addressText.setText(hotel.getAddress());
		scoreText.setText(hotel.getTotalMark());

		if (TextUtils.isEmpty(hotel.getNewCommentContent())) {
			contentText.setText("\u6682\u65e0\u8bc4\u4ef7");
		} else {
			contentText.setText(hotel.getNewCommentContent());
		}
		goodRateText.setText(hotel.getGoodRate()
				+ "\u597d\u8bc4\uff0c" + hotel.getCommentCount() + "\u4eba\u8bc4\u4ef7");

		// 设置日期
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, so 1 is added; for example, MONTH 2 becomes 3.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		startTimeText.setText(month + "\u6708" + day + "\u65e5");
		// The end date shown is the day after the start, computed by DateUtil from the same
		// month-day text.
		endTimeText.setText(DateUtil
				.nextDayShort(month + "\u6708" + day + "\u65e5"));
		// 将数据传入到submitActivity
		startTime = year + "\u5e74" + month + "\u6708" + day + "\u65e5";
		endTime = DateUtil.nextDayFull(year + "\u5e74" + month + "\u6708"
				+ day + "\u65e5");
		// Default summary for the one-night stay, used until update picks another range.
		dateSummary = month + "\u6708" + day + "\u65e5-"
				+ DateUtil.nextDayShort(month + "\u6708" + day + "\u65e5")
				+ " \u51711\u665a";
		// The room list is requested only after hotel details load, so the header is filled before
		// any rooms arrive.
		requestRoomList();
	}

	@Override
	protected void loadData() {
		showProgressPage();
		// Without a network the error page replaces the progress page and no request is sent.
		if (!CommonUtils.isNetworkConnected()) {
			CommonUtils.showToast(R.string.not_network);
			showErrorPage();
			return;
		}
		// These DateUtil values go straight into the list query until update replaces them.
		startDate = DateUtil.getToday();// 开始当前日期
		endDate = DateUtil.getTomorrow();// 结束当前明日
		requestHotelDetail();
	}

	private void requestRoomList() {
		String url = "https://api.hotel.example/api/hotel/getroomlist";
		String params = "?pageIndex=" + pageIndex + "&pageSize="
				+ pageSize + "&hotelId=" + hotelId + "&from="
				+ startDate + "&to=" + endDate;
		CommonUtils.logMessage(">>>" + params);

		StringRequest request = new StringRequest(url + params,

		new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				CommonUtils.logMessage(">>>" + response);
				ResultData resultData = JsonParser.fromJson(response,
						ResultData.class);
				// An unsuccessful result leaves the list unchanged, and no message is shown.
				if (resultData.isSuccess()) {
					HotelRoomData roomData = JsonParser.fromJson(
							resultData.getData(), HotelRoomData.class);
					rooms = roomData.getRows();
					// Load-more path: a non-empty page is appended, and a short or empty page ends
					// paging. For example, with pageSize 20 a page of 7 rooms is appended and then
					// loadEnd is called.
					if (loadMode == loadMoreMode) {
						if (rooms != null && rooms.size() > 0) {
							roomAdapter.setLoadMoreData(rooms);
							if (rooms.size() < pageSize) {
								roomAdapter.loadEnd();
							}
						} else {
							roomAdapter.loadEnd();
						}
					} else {
						if (rooms != null && rooms.size() > 0) {
							roomAdapter.setNewData(rooms);
							if (rooms.size() < pageSize) {
								roomAdapter.loadEnd();
							}
						} else if (loadMode == refreshMode) {
							roomAdapter.setNewData(rooms);
						} else {
							showEmptyView();
						}
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// No networkResponse means no HTTP reply arrived, so the no-network message is
				// shown. A 401 only starts a token refresh, and this request is not retried.
				if (error == null) {
					CommonUtils.showToast(R.string.data_fail);
				} else if (error.networkResponse == null) {
					CommonUtils.showToast(R.string.not_network);
				} else {
					CommonUtils.showToast(R.string.data_fail);
					if (error.networkResponse.statusCode == 401) {
						TokenRefresher.refreshToken(activityContext);
					}
				}
			}
		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Headers are built each time the request asks for them, so the token comes from
				// UserPrefs at that moment.
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization",
						"Bearer " + UserPrefs.getAccessToken());
				return headers;
			}
		};
		MyApplication.getApp().addToRequestQueue(request);
	}

	/**
	 * 请求酒店详情数据
	 */
	private void requestHotelDetail() {
		String urlStr = "https://api.hotel.example/api/hotel/getdetail";
		String params = "?hotelId=" + hotelId;

		StringRequest request = new StringRequest(urlStr + params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				CommonUtils.logMessage(">>>" + response);
				// The content page is shown before parsing, so a failed result switches it over to
				// the error page afterwards.
				showContentPage();
				ResultData resultData = JsonParser.fromJson(response,
						ResultData.class);
				if (resultData.isSuccess()) {
					hotel = JsonParser.fromJson(resultData.getData(),
							Hotel.class);
					if (hotel != null) {
						showHotelInfo();
					} else {
						showErrorPage();
					}
				} else {
					showErrorPage();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (error == null) {
					CommonUtils.showToast(R.string.data_fail);
				} else if (error.networkResponse == null) {
					CommonUtils.showToast(R.string.not_network);
				} else {
					CommonUtils.showToast(R.string.data_fail);
					if (error.networkResponse.statusCode == 401) {
						TokenRefresher.refreshToken(activityContext);
					}
				}
			}
		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization",
						"Bearer " + UserPrefs.getAccessToken());

				return headers;
			}

		};
		MyApplication.getApp().addToRequestQueue(request);
	}

	@Override
	public void update() {
		if (dateDialog != null) {
			DateBean date = dateDialog.getSelectedRange();
			if (date != null) {
				// The year is joined to the month-day text so the full date can be counted and
				// converted.
				startTime = date.getStartYear() + date.getStartTime();
				endTime = date.getEndYear() + date.getEndTime();
				startTimeText.setText(date.getStartTime());
				endTimeText.setText(date.getEndTime());
				// The night count is computed from the two full dates; for example, a start of the
				// 5th and an end of the 8th in the same month gives 3.
				nightCount = DateUtil.daysBetween(date.getStartYear()
						+ date.getStartTime(), date.getEndYear()
						+ date.getEndTime());
				CommonUtils.logMessage(">>>" + nightCount);
				// 共几晚
				sumDayText.setText("\u5171" + nightCount + "\u665a");
				// 将数据传入到submitActivity
				dateSummary = date.getStartTime() + "-" + date.getEndTime()
						+ " \u5171" + nightCount + "\u665a";
				// 将参数改变重新请求接口
				startDate = DateUtil.chineseToIso(startTime);
				endDate = DateUtil.chineseToIso(endTime);
				// Restarting at page one in refresh mode makes the response replace the list
				// instead of appending to it.
				pageIndex = defaultPageIndex;
				loadMode = refreshMode;
				requestRoomList();
			}
		}
	}

	@Override
	public void onSubmitHotel(Room room) {
		this.selectedRoom = room;
		if (!UserPrefs.isLoggedIn()) {
			Intent intent = new Intent(activityContext, LoginActivity.class);
			// Request code 1; onActivityResult checks only the result code.
			startActivityForResult(intent, 1);
		} else {
			openOrder(room);
		}
	}

	/**
	 * 打开提交订单页面
	 * 
	 * @param room
	 */
	private void openOrder(Room room) {
		Intent hotelIntent = new Intent(activityContext,
				SubmitHotelOrderActivity.class);
		hotelIntent.putExtra("startTime", startTime);
		hotelIntent.putExtra("endTime", endTime);
		hotelIntent.putExtra("strTime", dateSummary);
		Bundle bundle = new Bundle();
		bundle.putParcelable("room", room);
		hotelIntent.putExtras(bundle);
		startActivity(hotelIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned result with code 1 opens the order for selectedRoom.
		if (1 == resultCode) {
			openOrder(selectedRoom);
		}
	}

	@Override
	public void onPictureView(String[] pictureUrls) {
		Intent urlIntent = new Intent(activityContext, PictureViewActivity.class);
		urlIntent.putExtra("pics", pictureUrls);
		startActivity(urlIntent);

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		// 酒店介绍
		case R.id.rlHotelIntroduce:
			intent = new Intent(activityContext, HotelIntroduceActivity.class);
			Bundle bundle = new Bundle();
			// The hotel loaded by requestHotelDetail is passed to the introduction page as a
			// Parcelable.
			bundle.putParcelable("hotel", hotel);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.rlComment:
			intent = new Intent(activityContext, WebPreviewActivity.class)
					.putExtra("urlStr", hotel.getCommentListUrl());
			startActivity(intent);
			break;
		}
	}

}
