/*
 * Lists an order's goods with picture, name, quantity, code, unit price and refund state, plus an
 * apply-refund button on each row. Taps are reported to the hosting context, which also serves as
 * the OnApplyRefund listener.
 */
package com.ralmerex.chotel.product.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.bean.ItemGoods;
import com.ralmerex.chotel.model.OnApplyRefund;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.ImageLoader;
import com.recycler.adapter.base.CommonBaseAdapter;
import com.recycler.adapter.ViewHolder;

import java.util.List;

public class OrderGoodsRefundAdapter extends CommonBaseAdapter<ItemGoods> {

    private Context context;
    private OnApplyRefund refundListener;

    public OrderGoodsRefundAdapter(Context context, List<ItemGoods> mDatas, boolean mOpenLoadMore) {
        super(context, mDatas, mOpenLoadMore);
        this.context = context;
        // The context passed in must implement OnApplyRefund, or this cast throws
        // ClassCastException during construction.
        this.refundListener = (OnApplyRefund) context;
    }

    @Override
    protected void convert(ViewHolder holder, ItemGoods goods, int position) {

        ImageLoader.loadImage(context, goods.getImgDefault(), (ImageView) holder.getView(R.id.ivPic));
        holder.setText(R.id.tvGoodsName, goods.getGoodsName());
        holder.setText(R.id.tvNumber, "数量：" + goods.getNums());
        holder.setText(R.id.tvGoodsSn, "编码：" + goods.getGoodsSn());
        // The price shown here comes from getCprice.
        holder.setText(R.id.tvPrice, "￥" + CommonUtils.formatPrice(goods.getCprice()));
        holder.setText(R.id.tvRefundState, goods.getRefundStateName());

        // The button appears only when isReturn is exactly 1; any other value hides it.
        if(goods.getIsReturn() == 1){
            holder.getView(R.id.btnApplyRefund).setVisibility(View.VISIBLE);
        }else{
            holder.getView(R.id.btnApplyRefund).setVisibility(View.GONE);
        }
        holder.setOnClickListener(R.id.btnApplyRefund, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands over the ItemGoods bound to this row at the time of the bind.
                refundListener.applyRefund(goods);
            }
        });
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_order_info_goods;
    }
}
