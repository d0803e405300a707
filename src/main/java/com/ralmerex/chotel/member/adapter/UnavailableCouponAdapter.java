/*
 * Binds a Coupon's name, integer-formatted price and expiry text into item_un_coupon rows. The
 * layout is fixed and has no selection marker, no threshold description and no bold price styling.
 */
package com.ralmerex.chotel.member.adapter;

import android.content.Context;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.model.Coupon;
import com.ralmerex.chotel.util.CommonUtils;
import com.recycler.adapter.base.CommonBaseAdapter;
import com.recycler.adapter.ViewHolder;

import java.util.List;

public class UnavailableCouponAdapter extends CommonBaseAdapter<Coupon> {

    /**
     * The context and list go only to the base class; this adapter keeps no state of its own.
     */
    public UnavailableCouponAdapter(Context context, List<Coupon> list, boolean addLoading) {
        super(context, list, addLoading);
    }


    @Override
    protected void convert(ViewHolder holder, final Coupon item, final int position) {
        holder.setText(R.id.tvCouponName, item.getCouponName());
        holder.setText(R.id.tvPrice, "" + CommonUtils.formatInteger(item.getPrice()));
        holder.setText(R.id.tvExpires, item.getExpires());
    }


    @Override
    protected int getItemLayoutId() {
        return R.layout.item_un_coupon;
    }

}
