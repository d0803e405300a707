package com.ralmerex.chotel.product.adapter;

import android.content.Context;

import com.ralmerex.chotel.R;
import com.e.a.a.b;
import com.e.a.d;

import java.util.List;

/**
 * Shows one string per row in the tvName view, using the item_txt layout.
 */
public class TextItemAdapter extends b<String> {

    private Context context;

    public TextItemAdapter(Context context, List<String> mDatas, boolean mOpenLoadMore) {
        super(context, mDatas, mOpenLoadMore);
        this.context = context;
    }

    @Override
    protected void a(d holder, String item, int position) {
        holder.a(R.id.tvName ,item);
    }

    @Override
    protected int a() {
        return R.layout.item_txt;
    }
}
