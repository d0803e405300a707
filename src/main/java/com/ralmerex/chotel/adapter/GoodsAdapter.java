/*
 * Binds Goods records to item_goods rows through the CommonBaseAdapter base class: each row shows
 * the default image, the name, stock and spec lines with fixed prefixes, and a formatted price in
 * bold. The constructor also reads a saved longitude and latitude from UserPrefs.
 */
package com.ralmerex.chotel.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.ImageLoader;
import com.ralmerex.chotel.util.UserPrefs;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.model.Goods;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.base.CommonBaseAdapter;

import java.util.List;

/**
 * 用户自动填充item数据（替代了ViewHolder）
 */
public class GoodsAdapter extends CommonBaseAdapter<Goods> {

    private Context context;
    private double longitude;
    private double latitude;

    public GoodsAdapter(Context context, List<Goods> datas, boolean isOpenLoadingAnimation) {
        super(context, datas, isOpenLoadingAnimation);
        this.context = context;
        // An empty stored string leaves the coordinate at 0.0, while a non-numeric one makes
        // Double.parseDouble throw NumberFormatException out of the constructor.
        if (!TextUtils.isEmpty(UserPrefs.getString("longitude"))) {
            longitude = Double.parseDouble(UserPrefs.getString("longitude"));
        }
        if (!TextUtils.isEmpty(UserPrefs.getString("latitude"))) {
            latitude = Double.parseDouble(UserPrefs.getString("latitude"));
        }
    }


    @Override
    protected int getItemLayoutId() {
        return R.layout.item_goods;
    }

    @Override
    protected void convert(ViewHolder holder, Goods item, int position) {
        ImageLoader.loadImage(context, item.getImgDefault(), (ImageView) holder.getView(R.id.ivPic));
        holder.setText(R.id.tvGoodsName, item.getGoodsName());
        holder.setText(R.id.tvStockValue, "库存：" + item.getStoreNum());
        holder.setText(R.id.tvSpeValue, "规格：" + item.getShowSpec());
        // Price text is "￥" followed by CommonUtils.formatPrice of the sale price.
        holder.setText(R.id.tvPrice, "￥" + CommonUtils.formatPrice(item.getSalePrice()));
        // The bold sans-serif face is applied to the price view's paint on every bind, so recycled
        // rows always get it.
        Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        TextView priceText = (TextView) holder.getView(R.id.tvPrice);
        priceText.getPaint().setTypeface(tf);
    }
}
