package com.ralmerex.chotel.member.adapter;

import android.content.Context;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.bean.RechargeRule;
import com.ralmerex.chotel.util.CommonUtils;
import com.e.a.a.b;
import com.e.a.d;

import java.util.List;

/**
 * Read-only rows listing recharge rules.
 */
public class RechargeRuleAdapter extends b<RechargeRule> {

    private Context context;

    public RechargeRuleAdapter(Context context, List<RechargeRule> list, boolean addLoading) {
        super(context, list, addLoading);
        this.context = context;
    }


    @Override
    protected void a(d holder, final RechargeRule item, int position) {
        // The threshold is formatted as an integer and followed by the yuan sign 元.
        holder.a(R.id.tvFullAmount, CommonUtils.formatInteger(item.getFullAmount()) + "元");
        holder.a(R.id.tvFullRemark, item.getFullRemark());
    }


    @Override
    protected int a() {
        return R.layout.item_reacharge_rule;
    }

}
