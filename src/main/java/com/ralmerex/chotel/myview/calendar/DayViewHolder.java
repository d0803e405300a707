/*
 * Finds the views of one day cell once, so DayAdapter can set text, colours, enablement and the
 * check-in/check-out label without repeated lookups.
 */
package com.ralmerex.chotel.myview.calendar;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmerex.chotel.R;

// 日ViewHolder类
public class DayViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout dayLayout;//日LinearLayout容器
    public TextView dayText;      //日TextView
    public TextView stateText;    //日state状态TextView

    public DayViewHolder(View view) {
        super(view);
        dayLayout = (LinearLayout) view.findViewById(R.id.select_ly_day);
        dayText = (TextView) view.findViewById(R.id.select_txt_day);
        // This label row is shown only on check-in and check-out cells.
        stateText = (TextView) view.findViewById(R.id.tvStarTime);
    }
}
