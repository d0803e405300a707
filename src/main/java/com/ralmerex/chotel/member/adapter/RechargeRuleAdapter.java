/*
 * Lists RechargeRule entries in item_reacharge_rule rows, each showing a threshold amount and its
 * remark.
 */
package com.ralmerex.chotel.member.adapter;

import android.content.Context;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.bean.RechargeRule;
import com.ralmerex.chotel.util.CommonUtils;
import com.recycler.adapter.base.CommonBaseAdapter;
import com.recycler.adapter.ViewHolder;

import java.util.List;

public class RechargeRuleAdapter extends CommonBaseAdapter<RechargeRule> {

    private Context context;

    public RechargeRuleAdapter(Context context, List<RechargeRule> list, boolean addLoading) {
        super(context, list, addLoading);
        this.context = context;
    }


    @Override
    protected void convert(ViewHolder holder, final RechargeRule item, int position) {
        // The amount goes through CommonUtils.formatInteger and gets the yuan sign appended, so a
        // formatted value of 100 appears as 100元.
        holder.setText(R.id.tvFullAmount, CommonUtils.formatInteger(item.getFullAmount()) + "元");
        holder.setText(R.id.tvFullRemark, item.getFullRemark());
    }


    @Override
    protected int getItemLayoutId() {
        return R.layout.item_reacharge_rule;
    }

}
