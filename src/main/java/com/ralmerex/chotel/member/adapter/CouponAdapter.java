package com.ralmerex.chotel.member.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.model.Coupon;
import com.ralmerex.chotel.util.CommonUtils;
import com.e.a.a.b;
import com.e.a.d;

import java.util.List;

/**
 * One adapter serves several coupon states. type picks the row layout, so set it before rows are
 * created.
 */
public class CouponAdapter extends b<Coupon> {

    //优惠券状态，决定条目布局
    private int type;

    public CouponAdapter(Context context, List<Coupon> list, boolean addLoading) {
        super(context, list, addLoading);
    }


    public void setType(int type) {
        this.type = type;
    }


    @Override
    protected void a(d holder, final Coupon item, final int position) {
        holder.a(R.id.tvCouponName, item.getCouponName());
        holder.a(R.id.tvFullamountDesc, item.getFullamountDesc());
        // Concatenating with "" passes the formatted price on as a String.
        holder.a(R.id.tvPrice, "" + CommonUtils.formatInteger(item.getPrice()));
        Typeface fontBoldItalic = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        ((TextView) holder.a(R.id.tvPrice)).getPaint().setTypeface(fontBoldItalic);
        holder.a(R.id.tvExpires, item.getExpires());
        // Only type 0 shows or hides the selection mark. Other types leave ivSelected untouched.
        if (type == 0) {
            if (item.isSelected()) {
                holder.a(R.id.ivSelected).setVisibility(View.VISIBLE);
            } else {
                holder.a(R.id.ivSelected).setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected int a() {
        // -1 selects the unavailable layout, 0 the normal one and 1 item_un_coupon. Any other
        // value falls through to item_undate_coupon.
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
