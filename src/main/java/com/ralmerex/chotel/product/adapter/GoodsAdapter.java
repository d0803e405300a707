/*
 * Binds each Goods of an order to one row of the shared recycler adapter base, showing its
 * picture, name, quantity, code and price.
 */
package com.ralmerex.chotel.product.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.model.Goods;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.ImageLoader;
import com.recycler.adapter.base.CommonBaseAdapter;
import com.recycler.adapter.ViewHolder;

import java.util.List;

public class GoodsAdapter extends CommonBaseAdapter<Goods> {

    private Context context;

    public GoodsAdapter(Context context, List<Goods> mDatas, boolean mOpenLoadMore) {
        super(context, mDatas, mOpenLoadMore);
        this.context = context;
    }

    @Override
    protected void convert(ViewHolder holder, Goods goods, int position) {
        ImageLoader.loadImage(context, goods.getImgDefault(), (ImageView) holder.getView(R.id.ivPic));
        holder.setText(R.id.tvGoodsName, goods.getGoodsName());
        // Quantity is shown with an X prefix; for example, nums 3 displays as X3.
        holder.setText(R.id.tvNumber, "X" + goods.getNums());
        holder.setText(R.id.tvGoodsSn, "编码：" + goods.getGoodsSn());
        // Price is formatted by CommonUtils.formatPrice and gets a currency sign in front.
        holder.setText(R.id.tvPrice, "￥" + CommonUtils.formatPrice(goods.getSalePrice()));
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_goods_order;
    }
}
