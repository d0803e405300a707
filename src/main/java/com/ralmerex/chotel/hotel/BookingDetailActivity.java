/*
 * Shows one hotel booking, whose id comes from the launching intent, and lets the user pay, write
 * a comment, cancel, ask for a refund or open the hotel. loadData shows a progress page and, if
 * the network is up, queues an authorized Volley request. Its listener parses the ResultData
 * envelope into a Booking, stores it in the booking field and fills the views from
 * bindContentViews through showBooking. Clicks read that stored booking and bookingId. Cancel and
 * refund each go through a confirm dialog, a blocking progress indicator and their own request,
 * and close the screen on success; a 401 on any request triggers a token refresh.
 */
package com.ralmerex.chotel.hotel;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.BaseActivity;
import com.ralmerex.chotel.base.MyApplication;
import com.ralmerex.chotel.bean.Booking;
import com.ralmerex.chotel.bean.ResultData;
import com.ralmerex.chotel.myview.ConfirmDialogBuilder;
import com.ralmerex.chotel.order.OrderPayActivity;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.DateUtil;
import com.ralmerex.chotel.util.JsonParser;
import com.ralmerex.chotel.util.ProgressHelper;
import com.ralmerex.chotel.util.TokenRefresher;
import com.ralmerex.chotel.util.UserPrefs;

import java.util.HashMap;
import java.util.Map;

public class BookingDetailActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Comes from the "bookingId" intent extra and defaults to 0 when the extra is absent. It is
     * sent as the query parameter of all three requests and passed on to the pay and comment
     * screens.
     */
    private int bookingId;
    /**
     * Stays null until the detail response parses successfully. onClick reads it for the pay,
     * comment and hotel actions.
     */
    private Booking booking;

    private TextView orderStateView;
    private RelativeLayout bottomLayout;
    private Button payButton;
    private TextView commentView;

    private TextView hotelTitleView;
    private TextView roomNameView;
    private TextView roomDescriptionView;
    private TextView totalAmountView;

    private RelativeLayout hotelLayout;
    private TextView linkNameView;
    private TextView linkMobileView;
    private TextView invoiceTypeView;
    private TextView addressView;

    private TextView orderSnView;
    private TextView createTimeView;
    private TextView payInfoView;

    private TextView returnPriceView;
    private Button cancelButton;

    private LinearLayout couponLayout;
    private TextView couponDiscountView;

    @Override
    protected void initViews() {
        titleView.setText("订单详情");
        // Read here so it is set before loadData builds the detail request URL.
        bookingId = getIntent().getIntExtra("bookingId",0);
    }

    @Override
    protected View getContentView() {
        // The content view is the full detail layout. bindContentViews binds every field on it, and
        // showBooking relies on those bindings when a response arrives.
        View errorView = CommonUtils.inflateLayout(R.layout.aty_booking_detail);
        bindContentViews(errorView);
        return errorView;
    }

    @Override
    protected View getEmptyView() {
        // Shown by the base class when there is nothing to display. No code here switches to it
        // directly.
        View emptyView = CommonUtils.inflateLayout(R.layout.loadpage_empty);
        return emptyView;
    }

    @Override
    protected void bindContentViews(View view) {
        // This method only looks up views and attaches listeners. All fields below must be
        // assigned before showBooking runs, or it fails on the first setText.
        orderStateView = (TextView)view.findViewById(R.id.tvOrderState);
        bottomLayout = (RelativeLayout)view.findViewById(R.id.rlBottom);
        payButton = (Button)view.findViewById(R.id.btnPay);
        payButton.setOnClickListener(this);
        commentView = (TextView)view.findViewById(R.id.tvWriteComment);
        commentView.setOnClickListener(this);

        hotelTitleView = (TextView)view.findViewById(R.id.tvHotelTitle);
        roomNameView = (TextView)view.findViewById(R.id.tvRoomName);
        roomDescriptionView = (TextView)view.findViewById(R.id.tvRoomDescription);
        totalAmountView = (TextView)view.findViewById(R.id.tvTotalAmount);

        linkNameView = (TextView)view.findViewById(R.id.tvLinkName);
        linkMobileView = (TextView)view.findViewById(R.id.tvLinkMobile);

        cancelButton = (Button)view.findViewById(R.id.btnCancelOrder);
        cancelButton.setOnClickListener(this);
        returnPriceView = (TextView)view.findViewById(R.id.tvReturnPrice);
        returnPriceView.setOnClickListener(this);
        invoiceTypeView = (TextView)view.findViewById(R.id.tvInvoiceTypeName);
        addressView = (TextView)view.findViewById(R.id.tvAddress);

        hotelLayout = (RelativeLayout)view.findViewById(R.id.rlHotel);
        hotelLayout.setOnClickListener(this);
        orderSnView = (TextView)view.findViewById(R.id.tvOrderSn);
        createTimeView = (TextView)view.findViewById(R.id.tvCreateTime);
        payInfoView = (TextView)view.findViewById(R.id.tvPayInfo);

        couponLayout = (LinearLayout)view.findViewById(R.id.llCouponDiscount);
        couponDiscountView = (TextView)view.findViewById(R.id.tvCouponDiscount);

    }

    /**
     * 加载页面
     */
    private void showBooking() {
        // Fills every bound view from the booking field, so it runs only after a response has set
        // that field. The visibility of the bottom bar, refund link and comment link is set both
        // ways on each call. The pay info, address and coupon row are only filled or shown when
        // the data has a value.
        orderStateView.setText(booking.getOrderStateName());
        if(!TextUtils.isEmpty(booking.getPayInfo())) {
            payInfoView.setVisibility(View.VISIBLE);
            payInfoView.setText(booking.getPayInfo());
        }
        hotelTitleView.setText(booking.getHotelTitle());
        roomNameView.setText(booking.getRoomName());
        // Joins check-in and check-out dates with the night and room counts. For example, day 2
        // and roomNum 1 give "…-…  共2晚1间".
        roomDescriptionView.setText(DateUtil.toShortChineseDate(booking.getInDate()) + "-"
                + DateUtil.toShortChineseDate(booking.getOutDate()) + "  共" + booking.getDay() + "晚" + booking.getRoomNum() + "间");

        totalAmountView.setText("￥" + CommonUtils.formatPrice(booking.getTotalAmount()));
        // Builds a comma-separated list of every guest name, for example entries A, B and C give
        // "A,B,C". An empty list leaves "".
        String linkNames = "";
        for (int i = 0; i < booking.getBookingManList().size(); i++) {
            if (i == 0) {
                linkNames = booking.getBookingManList().get(i).getLinkName();
            } else {
                linkNames += "," + booking.getBookingManList().get(i).getLinkName();
            }
        }
        linkNameView.setText(linkNames);
        // Only the first guest's mobile is shown, and get(0) needs at least one entry.
        linkMobileView.setText(booking.getBookingManList().get(0).getLinkMobile());
        invoiceTypeView.setText(booking.getInvoiceTypeName());

        // An isPay value of 1 shows the bottom bar with the pay and cancel buttons. Any other
        // value hides it.
        if(booking.getIsPay() == 1) {
            bottomLayout.setVisibility(View.VISIBLE);
        }else{
            bottomLayout.setVisibility(View.GONE);
        }
        if(booking.getIsCancel() == 1) {
            returnPriceView.setVisibility(View.VISIBLE);
        }else {
            returnPriceView.setVisibility(View.GONE);
        }
        // The write-comment link appears only for order state 3.
        if(booking.getOrderState() == 3){
            commentView.setVisibility(View.VISIBLE);
        }else {
            commentView.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(booking.getHotelAddress())){
            addressView.setText(booking.getHotelAddress());
        }

        orderSnView.setText(booking.getOrderSn());
        createTimeView.setText(booking.getCreateTime());

        // The coupon row appears only for a positive discount, which is shown as a whole number
        // through formatInteger.
        if(booking.getCoupondiscount() > 0){
            couponLayout.setVisibility(View.VISIBLE);
            couponDiscountView.setText("￥" + CommonUtils.formatInteger(booking.getCoupondiscount()));
        }

    }

    //加载页面数据
    @Override
    protected void loadData() {
        // The progress page is shown first. The success listener later replaces it with the
        // content page or the error page.
        showProgressPage();
        if (CommonUtils.isNetworkConnected()) {  //网络已连接
            requestBookingDetail();
        } else {    //网络未连接
            CommonUtils.showToast(R.string.not_network);
            showErrorPage();
        }
    }

    /**
     * 获取预约订单信息
     */
    private void requestBookingDetail() {
        // The id goes in the query string. This constructor has no method argument, so Volley
        // sends a GET.
        String params = "?bookingId=" + bookingId;
        String url = "https://api.hotel.example/api/hotel/getbooking" + params;
        StringRequest postRequest = new StringRequest(url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }

                    public void handleResponse(String response) {
                        CommonUtils.logMessage(">>>" + response);

                        // The content is shown before parsing. A successful result whose data
                        // converts to null shows the error page, as every tap reads the booking.
                        showContentPage();
                        ResultData resultData = JsonParser.fromJson(response, ResultData.class);
                        if(resultData.isSuccess()){
                            booking = JsonParser.convert(resultData.getData(), Booking.class);
                            if(booking != null){
                                showBooking();
                            }else {
                                showErrorPage();
                            }
                        }else {
                            showErrorPage();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A null error and an error with an HTTP response both give the data_fail
                        // toast, while no HTTP response counts as a network failure. A 401 status
                        // also asks TokenRefresher to renew the token. In this request, the page
                        // shown is not changed here.
                        if(error == null){
                            CommonUtils.showToast(R.string.data_fail);

                        }else {
                            if(error.networkResponse == null){
                                CommonUtils.showToast(R.string.not_network);
                            }else{
                                CommonUtils.showToast(R.string.data_fail);
                                if(error.networkResponse.statusCode == 401){
                                    TokenRefresher.refreshToken(activityContext);
                                }
                            }
                        }

                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Volley calls getHeaders when it sends the request, so the token is read from
                // UserPrefs at send time rather than when the request is built.
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };

        // The request runs on the application-wide queue and its listeners are called back on the
        // main thread, so the views can be touched directly.
        MyApplication.getApp().addToRequestQueue(postRequest);
    }

    /**
     * 取消
     */
    private void cancelBooking() {
        // The progress dialog is dismissed in both the success and error listeners, so each path
        // ends it.
        ProgressHelper.showProgress(activityContext);
        String params = "?bookingId=" + bookingId;
        String url = "https://api.hotel.example/api/hotel/cancel" + params;
        // Also a GET, with the id in the query string.
        StringRequest postRequest = new StringRequest(url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }

                    public void handleResponse(String response) {
                        CommonUtils.logMessage(">>>" + response);
                        ProgressHelper.dismissProgress();
                        ResultData resultData = JsonParser.fromJson(response, ResultData.class);
                        // On success, the two broadcasts let other screens listening for these
                        // actions reload their order lists before this screen closes. The server's
                        // message is toasted whether or not the call succeeded.
                        if(resultData.isSuccess()){
                            sendBroadcast(new Intent("czy.ACTION_ORDER_ALL"));
                            sendBroadcast(new Intent("czy.ACTION_PAYMENT_WAIT"));
                            finish();
                        }
                        CommonUtils.showToast(resultData.getMessage());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ProgressHelper.dismissProgress();
                        if(error == null){
                            CommonUtils.showToast(R.string.data_fail);

                        }else {
                            if(error.networkResponse == null){
                                CommonUtils.showToast(R.string.not_network);
                            }else{
                                CommonUtils.showToast(R.string.data_fail);
                                if(error.networkResponse.statusCode == 401){
                                    TokenRefresher.refreshToken(activityContext);
                                }
                            }
                        }

                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };

        MyApplication.getApp().addToRequestQueue(postRequest);
    }

    /**
     * 退款
     */
    private void refundBooking() {
        // Same flow as cancelBooking, but with no broadcasts on success.
        ProgressHelper.showProgress(activityContext);
        String params = "?bookingId=" + bookingId;
        String url = "https://api.hotel.example/api/hotel/refundpay" + params;
        // Sent as POST, with the id only in the query string and no body.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }

                    public void handleResponse(String response) {
                        CommonUtils.logMessage(">>>" + response);
                        ProgressHelper.dismissProgress();
                        ResultData resultData = JsonParser.fromJson(response, ResultData.class);
                        if(resultData.isSuccess()){
                            finish();
                        }
                        CommonUtils.showToast(resultData.getMessage());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ProgressHelper.dismissProgress();
                        if(error == null){
                            CommonUtils.showToast(R.string.data_fail);

                        }else {
                            if(error.networkResponse == null){
                                CommonUtils.showToast(R.string.not_network);
                            }else{
                                CommonUtils.showToast(R.string.data_fail);
                                if(error.networkResponse.statusCode == 401){
                                    TokenRefresher.refreshToken(activityContext);
                                }
                            }
                        }

                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserPrefs.getAccessToken());
                return headers;
            }
        };

        MyApplication.getApp().addToRequestQueue(postRequest);
    }

    @Override
    public void onClick(View view) {
        // Every click is blocked without a network, including the ones that would only open
        // another screen.
        if(!CommonUtils.isNetworkConnected()){
            CommonUtils.showToast(R.string.not_network);
            return;
        }
        switch (view.getId()){
            case R.id.btnPay:
                // Passes the id and total amount to the payment screen under the "bookingId" and
                // "totalamount" keys.
                startActivity(new Intent(activityContext, OrderPayActivity.class).putExtra("bookingId",bookingId).putExtra("totalamount",booking.getTotalAmount()));
                break;
            case R.id.tvWriteComment:
                startActivity(new Intent(activityContext, WriteCommentActivity.class).putExtra("bookingId", bookingId).putExtra("hotelId",booking.getHotelId()));
                break;
            case R.id.btnCancelOrder:
                // The cancel request is sent only after the user confirms in the dialog.
                new ConfirmDialogBuilder(activityContext).build().setTitle("确定取消该订单？")
                        .setOnConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                cancelBooking();
                            }
                        }).show();
                break;
            case R.id.tvReturnPrice:
                // The confirm dialog warns that after a refund the user cannot check in; the
                // refund request runs only on confirm.
                new ConfirmDialogBuilder(activityContext).build().setTitle("确定申请退款？")
                        .setContent("申请退款后将无法入住！！！").setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        refundBooking();
                    }
                }).show();
                break;
            case R.id.rlHotel:
                startActivity(new Intent(activityContext, HotelRoomActivity.class).putExtra("hotelId", booking.getHotelId()));
                break;
            default:
                break;
        }
    }
}
