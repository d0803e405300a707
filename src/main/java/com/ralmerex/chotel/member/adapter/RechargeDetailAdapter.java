package com.ralmerex.chotel.member.adapter;

import android.content.Context;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.bean.Recharge;
import com.e.a.a.b;
import com.e.a.d;

import java.util.List;

/**
 * Read-only rows for the recharge history. There are no click handlers.
 */
public class RechargeDetailAdapter extends b<Recharge> {

    private Context context;

    public RechargeDetailAdapter(Context context, List<Recharge> list, boolean addLoading) {
        super(context, list, addLoading);
        this.context = context;
    }


    @Override
    protected void a(d holder, Recharge item, int position) {
        holder.a(R.id.tvOrderSn, "单号：" + item.getOsn());
        // Concatenating with "" turns each value into text. A null field shows as the word "null".
        holder.a(R.id.tvContent, "" + item.getRemark());
        holder.a(R.id.tvCreateTime, "" + item.getRechargeTime());
        holder.a(R.id.tvState, "" + item.getRechargeState());
    }


    @Override
    protected int a() {
        return R.layout.item_recharge_detail;
    }

}
