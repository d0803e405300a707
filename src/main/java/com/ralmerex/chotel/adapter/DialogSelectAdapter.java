/*
 * Binds a list of strings to item_dialog_select rows through the CommonBaseAdapter base class,
 * which uses getItemLayoutId for the layout and calls convert for each row. A tap on a row's text
 * is forwarded with that row's position to the ItemClickListener set through
 * setOnItemClickListener.
 */
package com.ralmerex.chotel.adapter;

import android.content.Context;
import android.view.View;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.model.ItemClickListener;
import com.recycler.adapter.ViewHolder;
import com.recycler.adapter.base.CommonBaseAdapter;

import java.util.List;

/**
 * 用户自动填充item数据（替代了ViewHolder）
 */
public class DialogSelectAdapter extends CommonBaseAdapter<String> {

    private ItemClickListener mItemClickListener;
    private Context context;

    public void setOnItemClickListener(ItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }


    public DialogSelectAdapter(Context context, List<String> datas, boolean isOpenLoadingAnimation) {
        super(context, datas, isOpenLoadingAnimation);
        this.context = context;
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_dialog_select;
    }

    @Override
    protected void convert(ViewHolder holder, String item, final int position) {
        holder.setText(R.id.tvItem, item);
        // The listener field is read at click time, not at bind time, so it must be set before any
        // row is tapped; the handler calls it without a null check.
        holder.setOnClickListener(R.id.tvItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.logMessage(">>>点击了" + position);
                mItemClickListener.onItemClick(v, position);
            }
        });
    }

}
