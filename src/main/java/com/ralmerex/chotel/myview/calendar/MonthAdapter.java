/*
 * Lists months, each as a title plus a seven-column day grid. For each bound month it builds
 * DayInfo cells on the fly. Blank day-0 cells come first to align the 1st under its weekday, then
 * days 1 to the month's length, all tagged with the month's list position. The cells are handed to
 * a new DayAdapter.
 */
package com.ralmerex.chotel.myview.calendar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmerex.chotel.R;

import java.util.ArrayList;
import java.util.Calendar;

public class MonthAdapter extends RecyclerView.Adapter {

    private ArrayList<MonthItem> monthList;
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMonthViewHolder((MonthViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return monthList != null ? monthList.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMonthViewHolder(parent, viewType);
    }

    public MonthAdapter(ArrayList<MonthItem> monthList, Context context) {
        this.monthList = monthList;
        this.context = context;
    }

    /**
     * 加载月
     */
    public MonthViewHolder createMonthViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_recycler_timeplan, parent, false);
        return new MonthViewHolder(view, context);
    }

    public void bindMonthViewHolder(MonthViewHolder holder, final int position) {
        // 创建日历,获取每天月份信息
        MonthItem monthItem = monthList.get(position);
        // 设置月日历title
        holder.monthTitle.setText(monthItem.getYear() + "年" + monthItem.getMonth() + "月");

        Calendar calendar = Calendar.getInstance();  //创建日历
        calendar.set(Calendar.YEAR, monthItem.getYear());         // 设置日历的年
        calendar.set(Calendar.MONTH, monthItem.getMonth() - 1);       //设置日历的月，-1是因为Calendar里面月的表示从0开始
        // Day must be 1 before the first get; otherwise today's day of month, such as 31, would
        // roll a shorter month forward into the next.
        calendar.set(Calendar.DAY_OF_MONTH, 1);         //把日设置为1号
        int head = calendar.get(Calendar.DAY_OF_WEEK);  //得到一号所在周的周几
        ArrayList<DayInfo> dayList = new ArrayList<>();
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so a 1st on Wednesday (4) gets 3 blanks
        // and lands in the fourth column.
        for (int i = 0; i < head - 1; i++) {//如果一号不是周日就在1号前加入空白占位
            dayList.add(new DayInfo(0, monthItem.getMonth(), monthItem.getYear(), position));
        }
        //加入当月日期
        calendar.add(Calendar.MONTH, 1);              //把月份设置为加一个月
        // Going back one day from the 1st of the next month gives the last day, e.g. 29 for a
        // leap-year February.
        calendar.add(Calendar.DAY_OF_MONTH, -1);      //在把日期设置为减一天
        int numberOfDays = calendar.get(Calendar.DAY_OF_MONTH);//得到当月天数
        for (int i = 1; i <= numberOfDays; i++) { //循环日期
            //create a day with the day of month and add it to the list
            dayList.add(new DayInfo(i, monthItem.getMonth(), monthItem.getYear(), position));
        }
        // A fresh DayAdapter is built on every bind, so the day grid reflects the selection state
        // at bind time.
        DayAdapter dayAdapter = new DayAdapter(dayList, context);
        holder.timeRecycler.setAdapter(dayAdapter);
    }
}
