package com.ralmerex.chotel.product.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.model.Goods;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.ImageLoader;
import com.e.a.a.b;
import com.e.a.d;

import java.util.List;

/**
 * One row per goods line: image, name, quantity, code and sale price.
 */
public class GoodsAdapter extends b<Goods> {

    private Context context;

    public GoodsAdapter(Context context, List<Goods> mDatas, boolean mOpenLoadMore) {
        super(context, mDatas, mOpenLoadMore);
        this.context = context;
    }

    @Override
    protected void a(d holder, Goods goods, int position) {
        ImageLoader.loadImage(context, goods.getImgDefault(), (ImageView) holder.a(R.id.ivPic));
        holder.a(R.id.tvGoodsName, goods.getGoodsName());
        // Quantity gets an "X" prefix, e.g. nums 3 shows "X3".
        holder.a(R.id.tvNumber, "X" + goods.getNums());
        // The label prefix is added even when the code is null, which then shows as "null".
        holder.a(R.id.tvGoodsSn, "编码：" + goods.getGoodsSn());
        holder.a(R.id.tvPrice, "￥" + CommonUtils.formatPrice(goods.getSalePrice()));
    }

    @Override
    protected int a() {
        return R.layout.item_goods_order;
    }
}
