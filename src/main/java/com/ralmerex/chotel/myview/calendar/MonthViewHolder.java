/*
 * Holds one month's title and its nested day RecyclerView. The grid is set up once per holder as a
 * vertical grid of seven columns, one per weekday starting Sunday, matching the blanks
 * MonthAdapter inserts.
 */
package com.ralmerex.chotel.myview.calendar;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralmerex.chotel.R;

// 月ViewHolder
public class MonthViewHolder extends RecyclerView.ViewHolder {

    public RecyclerView timeRecycler;//时间RecyclerView
    public TextView monthTitle;      //月标题TextView
    public Context context;

    public MonthViewHolder(View view, Context context) {
        super(view);
        this.context = context;  //上下文
        timeRecycler = (RecyclerView) view.findViewById(R.id.plan_time_recycler_content);//得到时间表的RecyclerView容器
        monthTitle = (TextView) view.findViewById(R.id.plan_time_txt_month);           //月标题
        // Not focusable, so the nested grid does not take focus from the outer list.
        timeRecycler.setFocusable(false);

        GridLayoutManager manager = new GridLayoutManager(context, 7, GridLayoutManager.VERTICAL, false);//每行放7个

        timeRecycler.setLayoutManager(manager);
    }
}
