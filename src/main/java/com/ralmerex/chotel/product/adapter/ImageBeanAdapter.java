/*
 * Shows one ImageBean picture per row. Glide loads it with a thumbnail at 10% size first.
 */
package com.ralmerex.chotel.product.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.bean.ImageBean;
import com.recycler.adapter.base.CommonBaseAdapter;
import com.recycler.adapter.ViewHolder;

import java.util.List;

public class ImageBeanAdapter extends CommonBaseAdapter<ImageBean> {

    private Context context;

    public ImageBeanAdapter(Context context, List<ImageBean> mDatas, boolean mOpenLoadMore) {
        super(context, mDatas, mOpenLoadMore);
        this.context = context;
    }

    @Override
    protected void convert(ViewHolder holder, ImageBean imageBean, int position) {
        // Uses the bean's own width and height as the load size only when both are positive. For
        // example, 0 x 600 falls through to the fixed 800 x 1300 below. override makes Glide load
        // at that pixel size rather than the view's size.
        if(imageBean.getAppWidth() > 0 && imageBean.getAppHeight() > 0){
            Glide.with(context).load(imageBean.getAppPic()).thumbnail(0.1f).override(imageBean.getAppWidth(), imageBean.getAppHeight()).into((ImageView) holder.getView(R.id.ivPic));
        }else{
            Glide.with(context).load(imageBean.getAppPic()).thumbnail(0.1f).override(800, 1300).into((ImageView) holder.getView(R.id.ivPic));
        }

    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_img;
    }
}
