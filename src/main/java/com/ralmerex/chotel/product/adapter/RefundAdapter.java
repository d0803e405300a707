/*
 * Binds each Refund record to one row. The row shows the goods picture and name, refunded
 * quantity, goods code, refund state and refund number, each text with its label prefix.
 */
package com.ralmerex.chotel.product.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.bean.Refund;
import com.ralmerex.chotel.util.ImageLoader;
import com.recycler.adapter.base.CommonBaseAdapter;
import com.recycler.adapter.ViewHolder;

import java.util.List;

public class RefundAdapter extends CommonBaseAdapter<Refund> {

    private Context context;

    public RefundAdapter(Context context, List<Refund> mDatas, boolean mOpenLoadMore) {
        super(context, mDatas, mOpenLoadMore);
        this.context = context;
    }

    @Override
    protected void convert(ViewHolder holder, Refund refund, int position) {
        ImageLoader.loadImage(context, refund.getImgDefault(), (ImageView) holder.getView(R.id.ivPic));
        holder.setText(R.id.tvGoodsName, refund.getGoodsName());
        holder.setText(R.id.tvNumber, "数量：" + refund.getRefundNum());
        holder.setText(R.id.tvGoodsSn, "编码：" + refund.getGoodsSn());
        // The state is concatenated onto an empty string, so a null name still shows as text.
        holder.setText(R.id.tvRefundState, "" + refund.getRefundStateName());
        // The refund number has its own field, separate from the goods code above.
        holder.setText(R.id.tvRefundSn, "退款编号：" + refund.getRefundSn());
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_refund_order;
    }
}
