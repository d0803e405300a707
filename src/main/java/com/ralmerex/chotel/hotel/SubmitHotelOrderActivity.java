/*
 * Builds a hotel booking form for a room passed in the launching Intent, fetches the prices for
 * the chosen stay, and posts the order. initData finds the views and calls initRoomData, which
 * reads the extras, fills the option lists and one guest row, then calls loadRoomDetail; that
 * reply stores roomTotal and rebuilds the price popup. The room-count dialog, the coupon screen
 * result and the popup all read and rewrite the shared unitPrice, totalPrice, couponAmount and
 * roomTotal price list, where a coupon row sits at index 0 with nums 0. submitOrder turns the
 * guests, dates, counts, coupon and invoice choice into JSON and opens the payment screen when the
 * server reports success.
 */
package com.ralmerex.chotel.hotel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.LoginActivity;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.Booking;
import com.ralmerex.chotel.bean.Bookingman;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.bean.RoomPrice;
import com.ralmerex.chotel.bean.RoomTotal;
import com.ralmerex.chotel.hotel.adapter.RoomPriceAdapter;
import com.ralmerex.chotel.model.Coupon;
import com.ralmerex.chotel.model.ItemClickListener;
import com.ralmerex.chotel.model.Room;
import com.ralmerex.chotel.myview.SelectDialogBuilder;
import com.ralmerex.chotel.order.OrderPayActivity;
import com.ralmerex.chotel.util.ArithUtil;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.DateUtil;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName: SubmitHotelOrderActivity<br>
 * Description：  提交酒店订单<br>
 */
@SuppressLint("InflateParams")
public class SubmitHotelOrderActivity extends BaseActivity implements View.OnClickListener {

    /**界面控件*/
    private RelativeLayout roomsLayout;//选择房间数
    private TextView roomsText;//选择房间数（文字）
    private LinearLayout roomsContainer;//房间数量
    private TextView timeText;//入住时间
    private TextView roomStyleText;//房型名称
    private TextView specText;//房型规格
    private RelativeLayout couponLayout;//优惠券
    private RelativeLayout invoiceTypeLayout;//发票类型
    private TextView invoiceTypeText;//发票类型（文字）
    private TextView priceText;//房间总额
    private TextView priceDetailText;//房间总额价格详情
    private LinearLayout priceDetailLayout;//房间总额价格详情布局
    private TextView couponPriceText;//优惠券金额
    private TextView unCouponText;//不使用优惠券（文字）
    private TextView totalAmountText;//房间总额
    private EditText mobileEdit;//联系人手机号
    private TextView submitButton;//提交订单按钮
    private RelativeLayout bottomLayout;//底部布局，价格详情弹窗的定位参照

    /**数据适配器*/
    private RoomPriceAdapter priceAdapter;

    /**弹窗动画*/
    private Animation showAnim;
    private Animation hideAnim;
    /**是否第二遍进来*/
    private boolean dataLoaded = false;

    /**房间对象*/
    private Room room;
    /**
     * Taken from the room in initRoomData; sent both in the price query and to the coupon
     * selection screen.
     */
    private int roomId;//房间id
    /**入住联系人视图*/
    private List<View> itemViews = new ArrayList<>();
    /**联系人列表*/
    private List<Bookingman> bookingmen = new ArrayList<>();
    /**住几间房选项*/
    private List<String> roomCountOptions;
    /**发票类型选项*/
    private List<String> invoiceTypeOptions;
    /**优惠券*/
    private Coupon coupon;
    /**房间总额价格详情*/
    private RoomTotal roomTotal;
    /**弹窗-房间总额价格详情*/
    private PopupWindow priceDetailPopup;
    /**我的优惠券*/
    private int couponRecordId;
    /**默认订房数量*/
    private final int defaultQuantity = 1;
    /**订房数量*/
    private int roomCount = defaultQuantity;
    /**入住天数*/
    private final int defaultCount = 1;

    /**入住日期和离开日期：用于请求数据*/
    private String startDate,endDate;
    /**入住日期和离开日期的年月日时分秒：用于提交订单*/
    private String startDateTime,endDateTime;
    /**入住日期和离开日期：用于界面显示*/
    private String displayTime;
    /**优惠券金额*/
    private double couponAmount;
    /**单价*/
    private double unitPrice;
    /**总价*/
    private double totalPrice;
    /**
     * Position chosen in invoiceTypeOptions, sent as invoiceType; it defaults to 0, the first
     * option, which is no invoice.
     */
    private int invoiceTypeIndex;

    /**
     * （非 Javadoc）<br>
     * Title: initParams<br>
     * Description: 初始化布局参数<br>
     *
     * @see com.ralmerex.chotel.base.BaseActivity#initParams()
     */
    @Override
    protected void initParams() {
        setContentView(R.layout.aty_submit_hotel_order);//设置布局文件
    }

    /**
     * （非 Javadoc）<br>
     * Title: initData<br>
     * Description: 初始化数据<br>
     *
     * @see com.ralmerex.chotel.base.BaseActivity#initData()
     */
    @SuppressLint("SetTextI18n")
    @SuppressWarnings("deprecation")
    @Override
    protected void initData() {
        titleView.setText("提交酒店订单");
        backButton.setVisibility(View.VISIBLE);
        //找控件
        roomsLayout = (RelativeLayout) findViewById(R.id.rlRooms);
        roomsText = (TextView) findViewById(R.id.tvRooms);
        submitButton = (TextView) findViewById(R.id.tvSumbitOrder);
        mobileEdit = (EditText) findViewById(R.id.etMobile);
        timeText = (TextView) findViewById(R.id.tvTime);
        roomStyleText = (TextView) findViewById(R.id.tvRoomStyle);
        specText = (TextView) findViewById(R.id.tvGuige);
        couponLayout = (RelativeLayout) findViewById(R.id.rlCoupon);
        invoiceTypeLayout = (RelativeLayout) findViewById(R.id.rlInvoiceType);
        invoiceTypeText = (TextView) findViewById(R.id.tvInvoiceType);
        roomsContainer = (LinearLayout) findViewById(R.id.llRooms);
        priceText = (TextView) findViewById(R.id.tvPrice);
        priceDetailText = (TextView) findViewById(R.id.tvPriceDetail);
        priceDetailLayout = (LinearLayout) findViewById(R.id.llPriceDetail);
        showAnim = AnimationUtils.loadAnimation(activity, R.anim.actionsheet_dialog_in);
        hideAnim = AnimationUtils.loadAnimation(activity, R.anim.actionsheet_dialog_out);
        bottomLayout = (RelativeLayout) findViewById(R.id.rlBottom);
        couponPriceText = (TextView) findViewById(R.id.tvCouponPrice);
        unCouponText = (TextView) findViewById(R.id.tvUnCoupon);

        // Must run after the views above are found, because initRoomData writes the dates, room
        // style and spec into them and adds the first guest row to roomsContainer.
        initRoomData();
    }

    /**
     * （非 Javadoc）<br>
     * Title: initListener<br>
     * Description: 初始化事件监听<br>
     *
     * @see com.ralmerex.chotel.base.BaseActivity#initListener()
     */
    @Override
    protected void initListener() {
        roomsLayout.setOnClickListener(this);
        invoiceTypeLayout.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        priceDetailText.setOnClickListener(this);
        couponLayout.setOnClickListener(this);
    }

    /**
     * 有数据处理
     */
    @SuppressWarnings("deprecation")
    private void initRoomData() {
        /*房间对象*/
        room = getIntent().getExtras().getParcelable("room");
        // With no room nothing else is set up: the option lists stay null, no guest row is added
        // and no price request is sent.
        if (null == room)
            return;
        roomId = room.getRoomId();//房间id
        /*住几间房选项*/
        roomCountOptions = new ArrayList<>();
        // One option per room in stock, so a stock of 3 gives "1", "2", "3", and a dialog position
        // p later means p+1 rooms; a stock of 0 leaves the list empty.
        for (int i = 1; i <= room.getStockNum(); i++) {
            roomCountOptions.add("" + i);
        }
        /*发票类型选项*/
        invoiceTypeOptions = new ArrayList<>();
        // The order of these three entries matters, because the chosen index, not the text, is
        // what submitOrder sends as invoiceType.
        invoiceTypeOptions.add("不需要发票");
        invoiceTypeOptions.add("增值税发票");
        invoiceTypeOptions.add("普通发票");
        /*入住日期和离开日期*/
        String textLeftTime = getIntent().getStringExtra("startTime");
        textLeftTime = DateUtil.chineseToIso(textLeftTime);
        String textRightTime = getIntent().getStringExtra("endTime");
        textRightTime = DateUtil.chineseToIso(textRightTime);
        // Order submission needs date-time strings, so midnight is appended to each converted
        // date; the bare dates set just below are used for the price query and the coupon screen.
        startDateTime = textLeftTime + " 00:00:00";
        endDateTime = textRightTime + " 00:00:00";
        startDate = DateUtil.chineseToIso(getIntent().getStringExtra("startTime"));
        endDate = DateUtil.chineseToIso(getIntent().getStringExtra("endTime"));

        CommonUtils.logMessage(">>>"+startDateTime);
        displayTime = getIntent().getStringExtra("strTime");
        timeText.setText(displayTime);
        /*房型名称*/
        roomStyleText.setText(room.getRoomStyle());
        /*房型规格*/
        String spec = room.getBreakfast()
                +"|每间最多可住"+room.getMaxPeople()
                +"人|"+room.getComputer()
                +"|"+room.getRoomArea();
        // Every "m2" is removed and a single "m2" is appended at the end, which keeps its place
        // only because the room area is the last part of the spec string built above.
        if(spec.contains("m2")) {
            SpannableString superScript = new SpannableString("m2");
            // Indexes 1 to 2 cover just the "2", which is shrunk to half size and raised, leaving
            // the "m" normal.
            superScript.setSpan(new RelativeSizeSpan(0.5f), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            superScript.setSpan(new SuperscriptSpan(), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableStringBuilder builder = new SpannableStringBuilder(spec.replace("m2",""));
            builder.append(superScript);
            specText.setText(builder);
        }else {
            specText.setText(spec);
        }
        /*联系人视图*/
        Bookingman bookingman = new Bookingman();
        bookingmen.add(bookingman);
        View itemView = CommonUtils.inflateLayout(R.layout.item_intype);
        EditText linkNameEdit = (EditText) itemView.findViewById(R.id.etLinkName);
        linkNameEdit.addTextChangedListener(new BookingmanTextWatcher(0));
        roomsContainer.addView(itemView);

        // Sent last because its query is built from roomId, startDate and endDate, all set above.
        loadRoomDetail();

    }

    private int popupWidth,popupHeight;
    /**
     * 初始化价格详情弹窗
     */
    private void buildPriceDetailPopup() {
        // The popup is built only once; the room detail's reply drops one built before the prices
        // came, so it is built again with them.
        if(null != priceDetailPopup)
            return;
        /*弹窗布局*/
        View popupView = CommonUtils.inflateLayout(activity, R.layout.pop_price_detail);
        if(null == priceDetailPopup)
            priceDetailPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable together with outside touch lets a tap outside the popup close it,
        // and focusable lets it take key events such as back.
        priceDetailPopup.setAnimationStyle(R.style.AlertDialogStyle);
        priceDetailPopup.setFocusable(true);
        priceDetailPopup.setOutsideTouchable(true);
        priceDetailPopup.setBackgroundDrawable(new BitmapDrawable());
        /*总额*/
        totalAmountText = (TextView) popupView.findViewById(R.id.tvTotalAmount);
        /*价格详情*/
        RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.recyclerview);
        // The adapter starts with no data; rows are supplied through setNewData only when
        // roomTotal is present, here or in later updates.
        priceAdapter = new RoomPriceAdapter(activity, null, false);
        //创建布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        //设置方向
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        //设置布局管理器
        recyclerView.setLayoutManager(layoutManager);
        if(null != roomTotal) {
            // unitPrice is the total amount the server returned for one room over the queried
            // dates; it is the base every later total is computed from, e.g. 300 for one room
            // gives 600 for two rooms.
            unitPrice = roomTotal.getTotalAmount();
            totalPrice = unitPrice * roomCount;
            // roomCount is 1 unless rooms were chosen before the prices came.
            priceText.setText(""+CommonUtils.formatPrice(totalPrice));
            totalAmountText.setText("￥"+ CommonUtils.formatPrice(totalPrice));
            // Each price row is given the current room count so the list shows quantities; at this
            // point the list comes straight from the server and holds no coupon row.
            for (int i=0; i< roomTotal.getPriceList().size(); i++)
                roomTotal.getPriceList().get(i).setNums(roomCount);
            priceAdapter.setNewData(roomTotal.getPriceList());
        }
        recyclerView.setAdapter(priceAdapter);

        // Measuring with zero specs asks the content for its natural size; popupWidth and
        // popupHeight feed the position used when the popup is shown.
        popupView.measure(0,0);
        popupWidth=popupView.getMeasuredWidth();
        popupHeight=popupView.getMeasuredHeight();
        CommonUtils.logMessage("popupHeight>>>"+popupHeight);
    }


    /**
     * （非 Javadoc）<br>
     * Title: onClick<br>
     * Description: 处理控件点击事件 <br>
     *
     * @param v
     * @see View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Request code 1 is the one onActivityResult checks; the current couponRecordId is
            // passed along so the selection screen knows which coupon is already applied.
            case R.id.rlCoupon://优惠券
                /*传递参数：已选优惠券 recordId、房间 roomId、房间数 num、入住日期 inDate、离开日期 outDate*/
                startActivityForResult(new Intent(activity, CouponSelectActivity.class)
                        .putExtra("recordId", couponRecordId)
                        .putExtra("roomId", roomId)
                        .putExtra("num", roomCount)
                        .putExtra("inDate", startDate)
                        .putExtra("outDate", endDate),1);
                break;
            case R.id.rlInvoiceType://发票类型
                // Picking an item updates both the shown text and invoiceTypeIndex, which is what
                // the order uses.
                final SelectDialogBuilder invoiceTypeDialog = new SelectDialogBuilder(activity).build().setTitle("选择发票类型");
                invoiceTypeDialog.setItems(invoiceTypeOptions);
                invoiceTypeDialog.setOnItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        invoiceTypeDialog.dismiss();
                        invoiceTypeText.setText(invoiceTypeOptions.get(position));
                        invoiceTypeIndex = position;
                    }
                });
                invoiceTypeDialog.show();
                break;
            case R.id.rlRooms://房间数量选择器
                final SelectDialogBuilder dialog = new SelectDialogBuilder(activity).build().setTitle("选择房间数");
                dialog.setItems(roomCountOptions);
                dialog.setOnItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        dialog.dismiss();
                        // The total is recomputed from unitPrice, which drops any coupon
                        // deduction, so the coupon is cleared too and its row at index 0 removed;
                        // e.g. unit 300 with a 50 coupon and position 2 gives 3 rooms, 900 and no
                        // coupon.
                        roomCount = position+1;
                        totalPrice = unitPrice * roomCount;
                        if (couponAmount > 0) {
                            couponRecordId = 0;
                            couponAmount = 0;
                            unCouponText.setVisibility(View.VISIBLE);
                            couponPriceText.setVisibility(View.GONE);
                            roomTotal.getPriceList().remove(0);
                        }
                        priceText.setText(""+CommonUtils.formatPrice(totalPrice));
                        // Without the room's prices (not arrived, or failed) there is no detail to update.
                        if (null != roomTotal) {
                        totalAmountText.setText("￥"+CommonUtils.formatPrice(totalPrice));
                        for (int i = 0; i < roomTotal.getPriceList().size(); i++) {
                            // Only rows with nums above 0 are room-price rows; the coupon row
                            // keeps nums 0 so it can still be found at index 0.
                            if(roomTotal.getPriceList().get(i).getNums() > 0)
                                roomTotal.getPriceList().get(i).setNums(roomCount);
                        }
                        priceAdapter.setNewData(roomTotal.getPriceList());
                        }
                        roomsText.setText(roomCountOptions.get(position)+"间");

                        // Guest rows are rebuilt from scratch, one per room, so names typed before
                        // are lost, and each new watcher's index matches its entry in the freshly
                        // cleared bookingmen list.
                        roomsContainer.removeAllViews();
                        bookingmen.clear();
                        for (int i = 0; i < position+1; i++) {
                            Bookingman bookingman = new Bookingman();
                            bookingmen.add(bookingman);
                            View itemView = CommonUtils.inflateLayout(R.layout.item_intype);
                            EditText linkNameEdit = (EditText) itemView.findViewById(R.id.etLinkName);
                            linkNameEdit.addTextChangedListener(new BookingmanTextWatcher(i));
                            roomsContainer.addView(itemView);
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.tvPriceDetail://价格详情
                int[] location = new int[2];
                bottomLayout.getLocationOnScreen(location);
                // If the room detail has not arrived yet, the popup is built here with roomTotal
                // still null, so its list and total stay empty until the reply builds it again.
                if(null == priceDetailPopup)
                    buildPriceDetailPopup();
                // NO_GRAVITY places the popup at these screen coordinates: centred on bottomLayout
                // and 10 px above it. For example, a layout at x=0 that is 1080 wide with a
                // 1080-wide popup gives x=0.
                priceDetailPopup.showAtLocation(bottomLayout, Gravity.NO_GRAVITY, location[0] + bottomLayout.getWidth() / 2 - popupWidth/2, location[1]-popupHeight-10);
                break;
            case R.id.tvSumbitOrder://提交订单
                submitOrder();
                break;
        }
    }

    /**
     * 提交订单
     */
    private void submitOrder() {
        // Checks run in order, network and then the contact number, whose only test is a length of
        // exactly 11 characters; either failure returns before the progress dialog appears.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        if(mobileEdit.getText().toString().length() != 11) {
            CommonUtils.showToast("请输入正确的手机号码");
            return;
        }
        // Shown before the request is built; both the response listener and the error listener
        // dismiss it.
        ProgressHelper.showProgress(activity);
        //入住联系人名字
        JSONArray array = new JSONArray();
        try {
            // Each guest row becomes one entry, and every entry carries the same contact number
            // from mobileEdit.
            for (int i = 0; i < bookingmen.size(); i++) {
                JSONObject bookingmanObj = new JSONObject();
                bookingmanObj.put("linkname", bookingmen.get(i).getLinkName());
                bookingmanObj.put("linkmobile", mobileEdit.getText().toString());
                array.put(bookingmanObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // couponRecordId is 0 when no coupon is applied; roomCount is sent both as peopleNum
            // and as roomnum.
            jsonObject.put("couponRecordId", couponRecordId);
            jsonObject.put("hotelId", room.getHotelId());
            jsonObject.put("roomId", room.getRoomId());
            jsonObject.put("peopleNum", roomCount);
            jsonObject.put("inDate", startDateTime);
            jsonObject.put("outDate", endDateTime);
            jsonObject.put("invoiceType", invoiceTypeIndex);
            jsonObject.put("orderRemark", "");
            jsonObject.put("roomnum", roomCount);
            jsonObject.put("bookingmanlist", array);
            CommonUtils.logMessage(">>>"+jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://hotel-api.example/api/hotel/save", jsonObject,
                new Response.Listener<JSONObject>() {
                    // The reply is parsed as ResultData; on success the booking in its data opens
                    // the payment screen with the booking id and total, the form closes even when
                    // the booking fails to parse, and the server message is shown whether or not
                    // it succeeded.
                    public void handleOrderResponse(JSONObject jsonObject) {
                        CommonUtils.logMessage("jsonObject>>>" + jsonObject.toString());
                        ProgressHelper.dismissProgress();
                        if (!TextUtils.isEmpty(jsonObject.toString())) {
                            ResultData resultData = JsonParser.fromJson(jsonObject.toString(),
                                    ResultData.class);
                            if (resultData.isSuccess()) {
                                Booking booking = JsonParser.fromJson(resultData.getData(), Booking.class);
                                if (null != booking) {
                                    startActivity(new Intent(activity, OrderPayActivity.class)
                                            .putExtra("bookingId", booking.getBookingId())
                                            .putExtra("totalamount", booking.getTotalAmount()));
                                }
                                finish();
                            }
                            CommonUtils.showToast(resultData.getMessage());
                        } else {
                            CommonUtils.showToast(R.string.data_fail);
                        }
                    }

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        handleOrderResponse(jsonObject);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ProgressHelper.dismissProgress();
                if (null != error && error.networkResponse != null) {
                    // A 401 reply opens the login screen; the failure toast below is still shown
                    // for every error.
                    if (error.networkResponse.statusCode == 401) {
                        startActivity(new Intent(activity, LoginActivity.class));
                    }
                }
                CommonUtils.showToast(R.string.data_fail);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The access token is read each time Volley asks for headers, so it is the one
                // stored at send time.
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;

            }
        }; // json requestend
        // A 60-second timeout with zero retries means Volley sends this order POST once and does
        // not resend it after a timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(60000,// 超时时间
                0, // 不重试
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));// 默认超时倍增
        MyApplication.getApp().addToRequestQueue(request);
    }

    /**
     * 加载房间详情，用于获取单价
     */
    private void loadRoomDetail() {
        // The query is built by plain string concatenation from roomId and the converted dates,
        // with no URL encoding.
        String params = "?roomId=" + roomId+"&from=" +startDate+"&to=" +endDate;
        StringRequest request = new StringRequest("https://hotel-api.example/api/hotel/getbookingroomdetail" + params,
                new Response.Listener<String>() {
                    public void handleRoomDetailResponse(
                            String roomDetailResponse) {
                        CommonUtils.logMessage(">>>" + roomDetailResponse);
                        ResultData resultData = JsonParser.fromJson(roomDetailResponse,ResultData.class);
                        // On success roomTotal is replaced and the popup reference is cleared so
                        // buildPriceDetailPopup passes its guard and rebuilds the total, the list
                        // and the measured size from the new prices.
                        if (resultData.isSuccess()) {
                            roomTotal = JsonParser.fromJson(resultData.getData(), RoomTotal.class);
                            priceDetailPopup = null;
                            buildPriceDetailPopup();
                        }

                    }

                    @Override
                    public void onResponse(String response) {
                        handleRoomDetailResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A null error or one with a reply shows the data-failure message, and only a 401
                // reply also opens login; an error without any network reply is reported as no
                // network.
                if (error == null) {
                    CommonUtils.showToast(R.string.data_fail);
                } else if (error.networkResponse == null) {
                    CommonUtils.showToast(R.string.not_network);
                } else {
                    CommonUtils.showToast(R.string.data_fail);
                    if (error.networkResponse.statusCode == 401) {
                        startActivity(new Intent(activity, LoginActivity.class));
                    }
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

    /* （非 Javadoc）
     * Title: onActivityResult
     * Description:接受回调参数
     * @param requestCode 跳出页面代码
     * @param resultCode 回调代码
     * @param data 回调参数
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 from request code 1 is what the coupon screen sends back with a chosen
        // coupon in its "coupon" extra.
        if(1 == resultCode && requestCode == 1){
            coupon = data.getParcelableExtra("coupon");
            // Without the room's prices (not arrived, or failed) there is no total to take it off.
            if (null != coupon && null != roomTotal) {
                // Any earlier coupon deduction is added back first so the steps below start from
                // the undiscounted total; e.g. 600 less a 50 coupon is 550, and switching to an 80
                // coupon gives 600 and then 520.
                if(couponAmount > 0) {
                    totalPrice = ArithUtil.add(totalPrice,couponAmount);
                }
                // Choosing the coupon that is already applied removes it: the deduction was added
                // back above, the ids and amount are reset and its row at index 0 is removed.
                if (couponRecordId == coupon.getRecordId()) {
                    couponRecordId = 0;
                    couponAmount = 0;
                    unCouponText.setVisibility(View.VISIBLE);
                    couponPriceText.setVisibility(View.GONE);
                    roomTotal.getPriceList().remove(0);
                }else {
                    couponAmount = coupon.getPrice();
                    // A coupon worth at least the total leaves a total of 1 rather than zero or a
                    // negative amount; e.g. a total of 40 with a 50 coupon becomes 1.
                    if (couponAmount>=totalPrice)
                        totalPrice = 1d;
                    else
                        totalPrice = ArithUtil.subtract(totalPrice,couponAmount);
                    couponRecordId = coupon.getRecordId();
                    unCouponText.setVisibility(View.GONE);
                    couponPriceText.setVisibility(View.VISIBLE);
                    couponPriceText.setText("-￥"+CommonUtils.formatPrice(couponAmount));

                    // The coupon row is marked with nums 0 and put at index 0, replacing an
                    // earlier coupon row there, so the list keeps at most one coupon row ahead of
                    // the room-price rows.
                    RoomPrice roomPrice = new RoomPrice();
                    roomPrice.setNums(0);
                    roomPrice.setPrice(couponAmount);
                    if (roomTotal.getPriceList().get(0).getNums() == 0)
                        roomTotal.getPriceList().remove(0);
                    roomTotal.getPriceList().add(0,roomPrice);
                }
                CommonUtils.logMessage("couponAmount>>>"+couponAmount);
                priceText.setText(""+CommonUtils.formatPrice(totalPrice));
                totalAmountText.setText("￥"+ CommonUtils.formatPrice(totalPrice));
                priceAdapter.setNewData(roomTotal.getPriceList());
            }
        }
    }

    /**
     * 联系人监听
     */
    class BookingmanTextWatcher implements TextWatcher {
        /**
         * Index of this watcher's guest in bookingmen; it stays valid only until the room-count
         * dialog clears and rebuilds that list.
         */
        private int position;

        public BookingmanTextWatcher(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Each change stores the field's whole current text as that guest's name, so
            // bookingmen always holds what is on screen when the order is submitted.
            bookingmen.get(position).setLinkName(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
