/*
 * Shows Recharge records as item_recharge_detail rows with an order number, a remark, a time and a
 * state.
 */
package com.ralmerex.chotel.member.adapter;

import android.content.Context;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.bean.Recharge;
import com.recycler.adapter.base.CommonBaseAdapter;
import com.recycler.adapter.ViewHolder;

import java.util.List;

public class RechargeDetailAdapter extends CommonBaseAdapter<Recharge> {

    private Context context;

    public RechargeDetailAdapter(Context context, List<Recharge> list, boolean addLoading) {
        super(context, list, addLoading);
        this.context = context;
    }


    @Override
    protected void convert(ViewHolder holder, Recharge item, int position) {
        // The order number gets a fixed label prefix; the other three fields are prefixed with an
        // empty string, so whatever type their getters return is turned into text before setText.
        holder.setText(R.id.tvOrderSn, "单号：" + item.getOsn());
        holder.setText(R.id.tvContent, "" + item.getRemark());
        holder.setText(R.id.tvCreateTime, "" + item.getRechargeTime());
        holder.setText(R.id.tvState, "" + item.getRechargeState());
    }


    @Override
    protected int getItemLayoutId() {
        return R.layout.item_recharge_detail;
    }

}
