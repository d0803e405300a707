/*
 * Shows only each item's default picture, one per cell. OrderAdapter uses it for the horizontal
 * strip on orders with more than one item, and wires the item clicks itself.
 */
package com.ralmerex.chotel.product.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.bean.ItemGoods;
import com.ralmerex.chotel.util.ImageLoader;
import com.recycler.adapter.base.CommonBaseAdapter;
import com.recycler.adapter.ViewHolder;

import java.util.List;

public class OrderGoodsImageAdapter extends CommonBaseAdapter<ItemGoods> {

    private Context context;

    public OrderGoodsImageAdapter(Context context, List<ItemGoods> mDatas, boolean mOpenLoadMore) {
        super(context, mDatas, mOpenLoadMore);
        this.context = context;
    }

    @Override
    protected void convert(ViewHolder holder, ItemGoods goodsItem, int position) {
        ImageLoader.loadImage(context, goodsItem.getImgDefault(), (ImageView) holder.getView(R.id.ivPic));
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_order_img;
    }
}
