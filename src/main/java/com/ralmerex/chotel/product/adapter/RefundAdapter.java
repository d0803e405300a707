package com.ralmerex.chotel.product.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.bean.Refund;
import com.ralmerex.chotel.util.ImageLoader;
import com.e.a.a.b;
import com.e.a.d;

import java.util.List;

public class RefundAdapter extends b<Refund> {

    private Context context;

    public RefundAdapter(Context context, List<Refund> mDatas, boolean mOpenLoadMore) {
        super(context, mDatas, mOpenLoadMore);
        this.context = context;
    }

    @Override
    protected void a(d holder, Refund refund, int position) {
        ImageLoader.loadImage(context, refund.getImgDefault(), (ImageView) holder.a(R.id.ivPic));
        holder.a(R.id.tvGoodsName, refund.getGoodsName());
        // Quantity here is the refunded count from getRefundNum, not the ordered count.
        holder.a(R.id.tvNumber, "数量：" + refund.getRefundNum());
        holder.a(R.id.tvGoodsSn, "编码：" + refund.getGoodsSn());
        // The "" prefix makes a null state name show as the text "null".
        holder.a(R.id.tvRefundState, "" + refund.getRefundStateName());
        holder.a(R.id.tvRefundSn, "退款编号：" + refund.getRefundSn());
    }

    @Override
    protected int a() {
        return R.layout.item_refund_order;
    }
}
