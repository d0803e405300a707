package com.ralmerex.chotel.product.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.bean.ItemGoods;
import com.ralmerex.chotel.model.OnApplyRefund;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.ImageLoader;
import com.e.a.a.b;
import com.e.a.d;

import java.util.List;

public class OrderGoodsRefundAdapter extends b<ItemGoods> {

    private Context context;
    private OnApplyRefund refundListener;

    public OrderGoodsRefundAdapter(Context context, List<ItemGoods> mDatas, boolean mOpenLoadMore) {
        super(context, mDatas, mOpenLoadMore);
        this.context = context;
        // The context must implement OnApplyRefund; any other context fails here with
        // ClassCastException at construction.
        this.refundListener = (OnApplyRefund) context;
    }

    @Override
    protected void a(d holder, ItemGoods goods, int position) {

        ImageLoader.loadImage(context, goods.getImgDefault(), (ImageView) holder.a(R.id.ivPic));
        holder.a(R.id.tvGoodsName, goods.getGoodsName());
        holder.a(R.id.tvNumber, "数量：" + goods.getNums());
        holder.a(R.id.tvGoodsSn, "编码：" + goods.getGoodsSn());
        holder.a(R.id.tvPrice, "￥" + CommonUtils.formatPrice(goods.getCprice()));
        holder.a(R.id.tvRefundState, goods.getRefundStateName());

        // Only items with isReturn equal to 1 show the refund button; the click listener below is
        // attached either way.
        if(goods.getIsReturn() == 1){
            holder.a(R.id.btnApplyRefund).setVisibility(View.VISIBLE);
        }else{
            holder.a(R.id.btnApplyRefund).setVisibility(View.GONE);
        }
        holder.a(R.id.btnApplyRefund, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the whole item, not just its id, to the refund listener.
                refundListener.applyRefund(goods);
            }
        });
    }

    @Override
    protected int a() {
        return R.layout.item_order_info_goods;
    }
}
