/*
 * Shows each string in the list as the text of one row in the item_txt layout, with no other
 * formatting.
 */
package com.ralmerex.chotel.product.adapter;

import android.content.Context;

import com.ralmerex.chotel.R;
import com.recycler.adapter.base.CommonBaseAdapter;
import com.recycler.adapter.ViewHolder;

import java.util.List;

public class TextItemAdapter extends CommonBaseAdapter<String> {

    private Context context;

    public TextItemAdapter(Context context, List<String> mDatas, boolean mOpenLoadMore) {
        super(context, mDatas, mOpenLoadMore);
        this.context = context;
    }

    @Override
    protected void convert(ViewHolder holder, String item, int position) {
        // The string is used as given, with no prefix and no null handling.
        holder.setText(R.id.tvName ,item);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_txt;
    }
}
