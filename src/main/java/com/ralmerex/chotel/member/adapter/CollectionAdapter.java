/*
 * Binds Collection items into item_collection rows: convert fills in the image, name, code, price
 * and a delete button, and forwards each delete tap to the hosting context through
 * OnCancelListener.
 */
package com.ralmerex.chotel.member.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.bean.Collection;
import com.ralmerex.chotel.model.OnCancelListener;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.ImageLoader;
import com.recycler.adapter.base.CommonBaseAdapter;
import com.recycler.adapter.ViewHolder;

import java.util.List;

public class CollectionAdapter extends CommonBaseAdapter<Collection> {

    private Context context;
    private OnCancelListener cancelListener;


    /**
     * The context must implement OnCancelListener, otherwise this cast throws ClassCastException;
     * the same object is used for image loading and receives the delete taps.
     */
    public CollectionAdapter(Context context, List<Collection> list, boolean addLoading) {
        super(context, list, addLoading);
        this.context = context;
        cancelListener = (OnCancelListener) context;
    }


    @Override
    protected void convert(ViewHolder holder, final Collection item, final int position) {
        // Every bind sets the image, name, code label and formatted sale price again, because
        // RecyclerView reuses rows and a reused row would otherwise show the previous item's
        // values.
        ImageLoader.loadImage(context, item.getImgDefault(), (ImageView) holder.getView(R.id.ivPic));
        holder.setText(R.id.tvGoodsName, item.getGoodsName());
        holder.setText(R.id.tvProductSn, "编码：" + item.getGoodsSn());
        holder.setText(R.id.tvPrice, CommonUtils.formatPrice(item.getSalePrice()));
        // A new bold sans-serif Typeface is created on each bind and set on the price TextView's
        // Paint, so the price draws bold whatever the layout declares.
        Typeface fontBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        ((TextView) holder.getView(R.id.tvPrice)).getPaint().setTypeface(fontBold);
        holder.setOnClickListener(R.id.btnDel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler reports the position captured when this row was bound; the listener
                // decides what removal means, and this adapter changes no data itself.
                CommonUtils.logMessage(">>>点击了" + position);
                cancelListener.onCancel(position);
            }
        });
    }


    @Override
    protected int getItemLayoutId() {
        return R.layout.item_collection;
    }

}
