/*
 * Drives the 我的 page. getContentView inflates the layout, wires every entry to this fragment's
 * onClick and builds a MemberService that reports back through the MemberCallback methods.
 * loadData shows a signed-out header when there is no login and an error page when offline.
 * Otherwise it asks the service for the member and the index counts, and the callbacks fill the
 * page or show the error. The receiver is registered on the activity in onCreate and unregistered
 * in onDestroy, and it reloads only once the views exist.
 */
package com.ralmerex.chotel.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralmerex.chotel.LoginActivity;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.LoadPageFragment;
import com.ralmerex.chotel.bean.IndexInfo;
import com.ralmerex.chotel.bean.Member;
import com.ralmerex.chotel.hotel.HotelOrderActivity;
import com.ralmerex.chotel.member.AddressAdminActivity;
import com.ralmerex.chotel.member.CollectionActivity;
import com.ralmerex.chotel.member.CouponActivity;
import com.ralmerex.chotel.member.GiftCardActivity;
import com.ralmerex.chotel.member.MyRechargeActivity;
import com.ralmerex.chotel.member.PromotionActivity;
import com.ralmerex.chotel.member.UserInfoActivity;
import com.ralmerex.chotel.product.GoodsOrderActivity;
import com.ralmerex.chotel.product.RefundOrderActivity;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.MemberService;
import com.ralmerex.chotel.util.UserPrefs;

/**
 * 我的: the member's header, balance and order counts, and the way into the member screens.
 * A signed-out user is sent to sign in first; chotel.ACTION_MEMBER reloads the page.
 */
public class MyFragment extends LoadPageFragment implements MemberService.MemberCallback, View.OnClickListener {

    /**
     * The request code passed when a signed-out user is sent to LoginActivity.
     */
    private final int requestLogin = 1;
    private MemberService memberService;
    private ImageView avatarView;
    private TextView nickNameView, mobileView, moneyView;
    /**
     * Stays null until getContentView runs; the receiver and setCount both rely on it.
     */
    private View rootView;

    private BroadcastReceiver memberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives before the views are built is ignored, since loadData would
            // touch null views and a null memberService.
            if (rootView != null) {
                loadData();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the activity, not the fragment, so it must be unregistered on the same
        // activity; it keeps listening for the fragment's whole life, even while the fragment is
        // hidden.
        getActivity().registerReceiver(memberReceiver, new IntentFilter("chotel.ACTION_MEMBER"));
    }

    @Override
    protected View getContentView() {
        rootView = CommonUtils.inflateLayout(R.layout.fragment_my);
        avatarView = (ImageView) rootView.findViewById(R.id.ivAvatar);
        nickNameView = (TextView) rootView.findViewById(R.id.tvNickName);
        mobileView = (TextView) rootView.findViewById(R.id.tvMobile);
        moneyView = (TextView) rootView.findViewById(R.id.tvMoney);
        // Every id here must exist in fragment_my, or findViewById returns null and
        // setOnClickListener throws.
        int[] entries = {R.id.rlHeader, R.id.rlMoney, R.id.tvGoodsOrder, R.id.tvGoodsPay, R.id.tvGoodsSend,
                R.id.tvGoodsTake, R.id.tvGoodsDone, R.id.tvRefund, R.id.tvHotelOrder, R.id.tvHotelPay,
                R.id.tvHotelWait, R.id.tvHotelTaken, R.id.tvHotelDone, R.id.tvCoupon, R.id.tvGiftCard,
                R.id.tvCollection, R.id.tvAddress, R.id.tvPromotion};
        for (int id : entries) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        // One service is made per content view and reports to this fragment, so its callbacks act
        // on the views just found.
        memberService = new MemberService(getActivity());
        memberService.setCallback(this);
        return rootView;
    }

    @Override
    protected void loadData() {
        // When signed out, no request is made; the header and counts go back to their placeholders
        // and the content is shown, so this path never leaves the page loading.
        if (!UserPrefs.isLoggedIn()) {
            showSignedOut();
            showContent();
            return;
        }
        // Signed in but offline: a toast is shown along with the error page, and no request is
        // made.
        if (!CommonUtils.isNetworkConnected()) {
            CommonUtils.showToast(R.string.not_network);
            showError();
            return;
        }
        // The two replies come through separate callbacks; only onMemberInfoLoaded switches the
        // page to its content.
        memberService.loadMemberInfo();
        memberService.loadIndexInfo();
    }

    private void showSignedOut() {
        avatarView.setImageResource(R.drawable.icon_geren);
        nickNameView.setText("登录/注册");
        mobileView.setText("");
        moneyView.setText("余额：--");
        // Null zeroes all five counts, so the labels lose their numbers, and leaves the
        // placeholder balance set just above untouched.
        onIndexInfoLoaded(null);
    }

    @Override
    public void onMemberInfoLoaded(Member member) {
        // The content is shown before the null check, so a null member still clears the loading
        // view.
        showContent();
        if (member == null) {
            return;
        }
        // Saved to UserPrefs each time the profile loads, before anything is displayed.
        UserPrefs.setMobile(member.getMobile());
        // A null or empty nickname shows the mobile instead.
        nickNameView.setText(TextUtils.isEmpty(member.getNickName()) ? member.getMobile() : member.getNickName());
        mobileView.setText(member.getMobile());
        // Glide shows the default icon while loading and on failure, and crops the image to fill
        // the view.
        Glide.with(context).load(member.getAvatar()).placeholder(R.drawable.icon_geren)
                .error(R.drawable.icon_geren).centerCrop().into(avatarView);
    }

    @Override
    public void onIndexInfoLoaded(IndexInfo info) {
        // A null info keeps the balance text as it was; the counts below still reset to zero.
        if (info != null) {
            moneyView.setText("余额：" + CommonUtils.formatPrice(info.getMoney()) + "元");
        }
        setCount(R.id.tvGoodsOrder, "商品订单 · 查看全部", info == null ? 0 : info.getOrderCount());
        setCount(R.id.tvGoodsTake, "待收货", info == null ? 0 : info.getSendCount());
        setCount(R.id.tvRefund, "退款/售后", info == null ? 0 : info.getRefundCount());
        setCount(R.id.tvHotelOrder, "酒店订单 · 查看全部", info == null ? 0 : info.getBookingCount());
        setCount(R.id.tvHotelDone, "已成交", info == null ? 0 : info.getBookingCompleteCount());
    }

    /**
     * A count above zero is added in full-width brackets, e.g. label 待收货 with count 3 gives
     * 待收货（3）; zero or a negative count shows the bare label.
     */
    private void setCount(int id, String label, int count) {
        ((TextView) rootView.findViewById(id)).setText(count > 0 ? label + "（" + count + "）" : label);
    }

    @Override
    public void onFailure() {
        // Replaces the whole page with the error view, whatever was shown before.
        showError();
    }

    @Override
    public void onClick(View v) {
        // Every entry, the header included, first sends a signed-out user to LoginActivity with
        // requestLogin; nothing else opens until the user is signed in.
        if (!UserPrefs.isLoggedIn()) {
            startActivityForResult(new Intent(context, LoginActivity.class), requestLogin);
            return;
        }
        int id = v.getId();
        if (id == R.id.rlHeader) {
            startActivity(new Intent(context, UserInfoActivity.class));
        } else if (id == R.id.rlMoney) {
            startActivity(new Intent(context, MyRechargeActivity.class));
        } else if (id == R.id.tvGoodsOrder || id == R.id.tvGoodsPay || id == R.id.tvGoodsSend
                || id == R.id.tvGoodsTake || id == R.id.tvGoodsDone) {
            // An entry's position in this array, from 0 to 4, becomes the stored tab index, e.g.
            // tvGoodsSend gives 2.
            int[] tabs = {R.id.tvGoodsOrder, R.id.tvGoodsPay, R.id.tvGoodsSend, R.id.tvGoodsTake, R.id.tvGoodsDone};
            openOrders(GoodsOrderActivity.class, tabs, id);
        } else if (id == R.id.tvHotelOrder || id == R.id.tvHotelPay || id == R.id.tvHotelWait
                || id == R.id.tvHotelTaken || id == R.id.tvHotelDone) {
            // Hotel orders use the same scheme, e.g. tvHotelTaken gives 3.
            int[] tabs = {R.id.tvHotelOrder, R.id.tvHotelPay, R.id.tvHotelWait, R.id.tvHotelTaken, R.id.tvHotelDone};
            openOrders(HotelOrderActivity.class, tabs, id);
        } else if (id == R.id.tvRefund) {
            startActivity(new Intent(context, RefundOrderActivity.class));
        } else if (id == R.id.tvCoupon) {
            startActivity(new Intent(context, CouponActivity.class));
        } else if (id == R.id.tvGiftCard) {
            startActivity(new Intent(context, GiftCardActivity.class));
        } else if (id == R.id.tvCollection) {
            startActivity(new Intent(context, CollectionActivity.class));
        } else if (id == R.id.tvAddress) {
            startActivity(new Intent(context, AddressAdminActivity.class));
        } else if (id == R.id.tvPromotion) {
            startActivity(new Intent(context, PromotionActivity.class));
        }
    }

    /** The order lists open on the tab that the "order_type" preference names. */
    private void openOrders(Class<?> screen, int[] tabs, int id) {
        // A linear scan; an id not in tabs leaves the stored order_type as it was, and both order
        // screens share that one key.
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == id) {
                UserPrefs.putInt("order_type", i);
            }
        }
        startActivity(new Intent(context, screen));
    }

    @Override
    public void onDestroy() {
        // Must pair with the registration in onCreate on the same activity; unregistering a
        // receiver that the activity does not hold throws IllegalArgumentException.
        getActivity().unregisterReceiver(memberReceiver);
        super.onDestroy();
    }
}
