package com.ralmerex.chotel.product.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.bean.ItemGoods;
import com.ralmerex.chotel.util.ImageLoader;
import com.e.a.a.b;
import com.e.a.d;

import java.util.List;

/**
 * Thumbnail-only rows; OrderAdapter uses it for the image strip of orders with more than one item.
 */
public class OrderGoodsImageAdapter extends b<ItemGoods> {

    private Context context;

    public OrderGoodsImageAdapter(Context context, List<ItemGoods> mDatas, boolean mOpenLoadMore) {
        super(context, mDatas, mOpenLoadMore);
        this.context = context;
    }

    @Override
    protected void a(d holder, ItemGoods goodsItem, int position) {
        ImageLoader.loadImage(context, goodsItem.getImgDefault(), (ImageView) holder.a(R.id.ivPic));
    }

    @Override
    protected int a() {
        return R.layout.item_order_img;
    }
}
