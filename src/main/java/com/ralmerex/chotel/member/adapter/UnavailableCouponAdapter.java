package com.ralmerex.chotel.member.adapter;

import android.content.Context;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.model.Coupon;
import com.ralmerex.chotel.util.CommonUtils;
import com.e.a.a.b;
import com.e.a.d;

import java.util.List;

/**
 * Display-only coupon rows without selection handling. They use the same item_un_coupon layout as
 * CouponAdapter type 1.
 */
public class UnavailableCouponAdapter extends b<Coupon> {

    public UnavailableCouponAdapter(Context context, List<Coupon> list, boolean addLoading) {
        super(context, list, addLoading);
    }


    @Override
    protected void a(d holder, final Coupon item, final int position) {
        holder.a(R.id.tvCouponName, item.getCouponName());
        holder.a(R.id.tvPrice, "" + CommonUtils.formatInteger(item.getPrice()));
        holder.a(R.id.tvExpires, item.getExpires());
    }


    @Override
    protected int a() {
        return R.layout.item_un_coupon;
    }

}
