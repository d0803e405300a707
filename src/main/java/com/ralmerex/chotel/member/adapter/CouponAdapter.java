/*
 * Renders Coupon items in one of four row layouts, chosen by the type field that callers set with
 * setType; type 0 rows also show or hide a selection marker from each coupon's selected flag.
 */
package com.ralmerex.chotel.member.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.model.Coupon;
import com.ralmerex.chotel.util.CommonUtils;
import com.recycler.adapter.base.CommonBaseAdapter;
import com.recycler.adapter.ViewHolder;

import java.util.List;

public class CouponAdapter extends CommonBaseAdapter<Coupon> {

    //优惠券状态，决定条目布局
    private int type;

    /**
     * The context and list go only to the base class; type stays 0 until setType is called.
     */
    public CouponAdapter(Context context, List<Coupon> list, boolean addLoading) {
        super(context, list, addLoading);
    }


    /**
     * Call this before the adapter is attached, because getItemLayoutId reads type to choose the
     * layout of every row.
     */
    public void setType(int type) {
        this.type = type;
    }


    @Override
    protected void convert(ViewHolder holder, final Coupon item, final int position) {
        holder.setText(R.id.tvCouponName, item.getCouponName());
        holder.setText(R.id.tvFullamountDesc, item.getFullamountDesc());
        // The price goes through formatInteger, and the empty-string prefix turns the result into
        // text.
        holder.setText(R.id.tvPrice, "" + CommonUtils.formatInteger(item.getPrice()));
        Typeface fontBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        ((TextView) holder.getView(R.id.tvPrice)).getPaint().setTypeface(fontBold);
        holder.setText(R.id.tvExpires, item.getExpires());
        // Only type 0 rows look up and change the ivSelected marker; rows of any other type leave
        // it alone.
        if (type == 0) {
            if (item.isSelected()) {
                holder.getView(R.id.ivSelected).setVisibility(View.VISIBLE);
            } else {
                holder.getView(R.id.ivSelected).setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected int getItemLayoutId() {
        // Mapping: -1 gives item_unavailable_coupon, 0 gives item_coupon, 1 gives item_un_coupon,
        // and any other value, for example 2, gives item_undate_coupon.
        if (type == -1)
            return R.layout.item_unavailable_coupon;
        else if (type == 0)
            return R.layout.item_coupon;
        else if (type == 1)
            return R.layout.item_un_coupon;
        else
            return R.layout.item_undate_coupon;
    }

}
