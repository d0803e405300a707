package com.ralmerex.chotel.product.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.a.a.l;
import com.ralmerex.chotel.R;
import com.ralmerex.chotel.bean.ImageBean;
import com.e.a.a.b;
import com.e.a.d;

import java.util.List;

public class ImageBeanAdapter extends b<ImageBean> {

    private Context context;

    public ImageBeanAdapter(Context context, List<ImageBean> mDatas, boolean mOpenLoadMore) {
        super(context, mDatas, mOpenLoadMore);
        this.context = context;
    }

    @Override
    protected void a(d holder, ImageBean imageBean, int position) {
        // Both dimensions must be positive to be used; a zero or negative width or height means
        // 800 and 1300 are passed instead.
        if(imageBean.getAppWidth() > 0 && imageBean.getAppHeight() > 0){
            l.c(context).a(imageBean.getAppPic()).a(0.1f).e(imageBean.getAppWidth(), imageBean.getAppHeight()).a((ImageView) holder.a(R.id.ivPic));
        }else{
            l.c(context).a(imageBean.getAppPic()).a(0.1f).e(800, 1300).a((ImageView) holder.a(R.id.ivPic));
        }

    }

    @Override
    protected int a() {
        return R.layout.item_img;
    }
}
