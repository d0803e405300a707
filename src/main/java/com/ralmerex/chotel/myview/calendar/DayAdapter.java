/*
 * Shows one month of days in a grid and drives check-in/check-out range picking. Each bound cell
 * reads its DayInfo. Blank day-0 slots and days before today in the current month are disabled. A
 * tap updates the static TimeStart and TimeStop selection, which every month's adapter shares, and
 * then calls update() on the context. Binding reads that same selection to draw the cell as
 * check-in, check-out, inside the range (blue) or plain, comparing month position first and day
 * number second.
 */
package com.ralmerex.chotel.myview.calendar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.model.OnUpdate;
import com.ralmerex.chotel.myview.time.TimeStart;
import com.ralmerex.chotel.myview.time.TimeStop;

import java.util.ArrayList;
import java.util.Calendar;

public class DayAdapter extends RecyclerView.Adapter {

    /**
     * Cells for one month grid as MonthAdapter builds them: leading placeholders with day 0, then
     * days 1 up to the month's length.
     */
    private ArrayList<DayInfo> dayList;//日数据list
    private Context context;
    /**
     * This is the context itself, cast in the constructor; it receives update() after every tap on
     * a day.
     */
    private OnUpdate updateListener;//回调

    /**
     * Today's date is captured once at construction and used to disable, and grey out, earlier
     * days of the current month.
     */
    private int currentYear;  //当前年
    private int currentMonth; //当前月
    private int currentDay;   //当前天

    /**
     * 日adapter构造函数
     *
     * @param dayList 日数据集合
     * @param context 上下文
     */
    public DayAdapter(ArrayList<DayInfo> dayList, Context context) {
        this.dayList = dayList;  //集合变量初始化
        this.context = context;  //上下文变量初始化
        // The context must implement OnUpdate, otherwise this cast throws ClassCastException when
        // the adapter is created.
        updateListener = (OnUpdate) context;

        Calendar calendar = Calendar.getInstance();     //获取日历
        currentYear = calendar.get(Calendar.YEAR);      //得到当前日历的年
        // Calendar months are zero-based, so add 1 to match the 1-12 months stored in DayInfo.
        currentMonth = calendar.get(Calendar.MONTH) + 1;//得到当前日历的月
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);//得到当前日历的天
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns DayViewHolder.
        bindDayViewHolder((DayViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty grid instead of a NullPointerException.
        return dayList != null ? dayList.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDayViewHolder(parent, viewType);
    }

    /**
     * 加载日item
     *
     * @param parent   DayViewHolder的父组件
     * @param viewType 类型
     * @return 日ViewHolder
     */
    public DayViewHolder createDayViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_recycler_selectday, parent, false);
        return new DayViewHolder(view);
    }

    /**
     * 绑定日DayViewHolder
     */
    public void bindDayViewHolder(final DayViewHolder holder, final int position) {
        final DayInfo dayInfo = dayList.get(position);
        // Day 0 marks a blank slot before the 1st; it shows no number and its cell is disabled so
        // it cannot be tapped as a date.
        if (dayInfo.getDay() != 0) {
            holder.dayText.setText(dayInfo.getDay() + "");
            holder.dayLayout.setEnabled(true);
            // Only days before today within the current year and month are disabled; the same test
            // at the end greys their text.
            if (dayInfo.getYear() == currentYear && dayInfo.getMonth() == currentMonth && dayInfo.getDay() < currentDay) {
                holder.dayLayout.setEnabled(false);
            } else {
                holder.dayLayout.setEnabled(true);
            }
        } else {
            holder.dayText.setText("");
            holder.dayLayout.setEnabled(false);
        }

        /**
         * 点击事件
         */
        holder.dayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start year 0 means nothing is chosen yet, so the tap sets check-in.
                if (TimeStart.getYear() == 0) {//两个点都没有
                    // 设置入住时间
                    TimeStart.setDay(dayInfo.getDay());
                    TimeStart.setMonth(dayInfo.getMonth());
                    TimeStart.setYear(dayInfo.getYear());
                    TimeStart.setPosition(dayInfo.getPosition());
                    // Position is the month's index in the month list; index is this cell's slot
                    // inside the month grid.
                    TimeStart.setIndex(position);
                } else if (TimeStart.getYear() > 0 && TimeStop.getYear() == -1) {
                    //有一个点，但没有另外一个点
                    if (dayInfo.getYear() > TimeStart.getYear()) {
                        //设置离店时间
                        TimeStop.setDay(dayInfo.getDay());
                        TimeStop.setMonth(dayInfo.getMonth());
                        TimeStop.setYear(dayInfo.getYear());
                        TimeStop.setPosition(dayInfo.getPosition());
                        TimeStop.setIndex(position);
                    } else if (dayInfo.getYear() == TimeStart.getYear()) {
                        if (dayInfo.getMonth() > TimeStart.getMonth()) {
                            TimeStop.setDay(dayInfo.getDay());
                            TimeStop.setMonth(dayInfo.getMonth());
                            TimeStop.setYear(dayInfo.getYear());
                            TimeStop.setPosition(dayInfo.getPosition());
                            TimeStop.setIndex(position);
                        } else if (dayInfo.getMonth() == TimeStart.getMonth()) {
                            // With check-in on day 10 of this month, tapping day 12 sets
                            // check-out, while tapping day 10 or day 8 moves check-in there and
                            // clears check-out.
                            if (dayInfo.getDay() > TimeStart.getDay()) {
                                TimeStop.setDay(dayInfo.getDay());
                                TimeStop.setMonth(dayInfo.getMonth());
                                TimeStop.setYear(dayInfo.getYear());
                                TimeStop.setPosition(dayInfo.getPosition());
                                TimeStop.setIndex(position);
                            } else {
                                TimeStart.setDay(dayInfo.getDay());
                                TimeStart.setMonth(dayInfo.getMonth());
                                TimeStart.setYear(dayInfo.getYear());
                                TimeStart.setPosition(dayInfo.getPosition());
                                TimeStart.setIndex(position);
                                // 重置第二次选择的时间表示
                                TimeStop.setDay(-1);
                                TimeStop.setMonth(-1);
                                TimeStop.setYear(-1);
                                TimeStop.setPosition(-1);
                                TimeStop.setIndex(-1);
                            }
                        } else {
                            TimeStart.setDay(dayInfo.getDay());
                            TimeStart.setMonth(dayInfo.getMonth());
                            TimeStart.setYear(dayInfo.getYear());
                            TimeStart.setPosition(dayInfo.getPosition());
                            TimeStart.setIndex(position);
                            // 重置第二次选择的时间表示
                            TimeStop.setDay(-1);
                            TimeStop.setMonth(-1);
                            TimeStop.setYear(-1);
                            TimeStop.setPosition(-1);
                            TimeStop.setIndex(-1);
                        }
                    } else {
                        // 重新设置第一次选择的时间
                        TimeStart.setDay(dayInfo.getDay());
                        TimeStart.setMonth(dayInfo.getMonth());
                        TimeStart.setYear(dayInfo.getYear());
                        TimeStart.setPosition(dayInfo.getPosition());
                        TimeStart.setIndex(position);
                        // 重置第二次选择的时间表示
                        TimeStop.setDay(-1);
                        TimeStop.setMonth(-1);
                        TimeStop.setYear(-1);
                        TimeStop.setPosition(-1);
                        TimeStop.setIndex(-1);
                    }
                } else if (TimeStart.getYear() > 0 && TimeStart.getYear() > 1) {
                    // 重新设置第一次选择的时间
                    TimeStart.setDay(dayInfo.getDay());
                    TimeStart.setMonth(dayInfo.getMonth());
                    TimeStart.setYear(dayInfo.getYear());
                    TimeStart.setPosition(dayInfo.getPosition());
                    TimeStart.setIndex(position);
                    // 重置第二次选择的时间表示
                    TimeStop.setDay(-1);
                    TimeStop.setMonth(-1);
                    TimeStop.setYear(-1);
                    TimeStop.setPosition(-1);
                    TimeStop.setIndex(-1);
                }
                // This runs after every tap, whichever branch ran; this adapter never calls notify
                // methods itself, so highlights change only when cells are bound again.
                updateListener.update();
            }
        });

        /**
         * 如果选择了天
         */
        if (TimeStart.getYear() == dayInfo.getYear() && TimeStart.getMonth() == dayInfo.getMonth() && TimeStart.getDay() == dayInfo.getDay() && TimeStop.getYear() == dayInfo.getYear() && TimeStop.getMonth() == dayInfo.getMonth() && TimeStop.getDay() == dayInfo.getDay()) {
            holder.dayLayout.setBackgroundResource(R.drawable.bg_time_startstop);
            holder.dayText.setTextColor(context.getResources().getColor(R.color.white));
        } else if (TimeStart.getYear() == dayInfo.getYear() && TimeStart.getMonth() == dayInfo.getMonth() && TimeStart.getDay() == dayInfo.getDay()) {
            // 入住时间设置背景
            holder.dayLayout.setBackgroundResource(R.drawable.bg_time_start);
            holder.dayText.setTextColor(context.getResources().getColor(R.color.white));
            // The label is made visible only here and for check-out; the later branches hide it
            // again for other cells in recycled holders.
            holder.stateText.setText("入住");
            holder.stateText.setVisibility(View.VISIBLE);
        } else if (TimeStop.getYear() == dayInfo.getYear() && TimeStop.getMonth() == dayInfo.getMonth() && TimeStop.getDay() == dayInfo.getDay()) {
            // 离店时间设置背景
            holder.dayLayout.setBackgroundResource(R.drawable.bg_time_stop);
            holder.dayText.setTextColor(context.getResources().getColor(R.color.white));
            holder.stateText.setText("离店");
            holder.stateText.setVisibility(View.VISIBLE);
        } else if (dayInfo.getPosition() < TimeStart.getPosition() || dayInfo.getPosition() > TimeStop.getPosition()) {
            holder.stateText.setVisibility(View.GONE);
            // 第一次设置的时间,第二次设置的时间,以外的时间
            holder.dayLayout.setBackgroundResource(R.color.white);
            holder.dayText.setTextColor(context.getResources().getColor(R.color.txt_title));
        } else {
            holder.stateText.setVisibility(View.GONE);
            // 起始时间以内
            if (dayInfo.getPosition() == TimeStart.getPosition() && dayInfo.getPosition() == TimeStop.getPosition()) {//两个同时
                // 入住日期在内部，设置背景色,但是没有文字
                if (dayInfo.getDay() > TimeStart.getDay() && dayInfo.getDay() < TimeStop.getDay()) {
                    holder.dayLayout.setBackgroundResource(R.color.blue);
                    holder.dayText.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    // 范围以外全部是白色背景
                    holder.dayLayout.setBackgroundResource(R.color.white);
                    holder.dayText.setTextColor(context.getResources().getColor(R.color.txt_title));
                }
            } else if (TimeStart.getPosition() != TimeStop.getPosition()) {
                if (dayInfo.getPosition() == TimeStart.getPosition() && dayInfo.getDay() > TimeStart.getDay()) {
                    // 入住日期在内部，设置背景色,但是没有文字
                    holder.dayLayout.setBackgroundResource(R.color.blue);
                    holder.dayText.setTextColor(context.getResources().getColor(R.color.white));
                } else if (dayInfo.getPosition() == TimeStop.getPosition() && dayInfo.getDay() < TimeStop.getDay()) {
                    // Placeholders (day 0) pass the check-out test above, so they are kept white
                    // here.
                    if (dayInfo.getDay() <= 0) {
                        // 范围以外全部是白色背景
                        holder.dayLayout.setBackgroundResource(R.color.white);
                        holder.dayText.setTextColor(context.getResources().getColor(R.color.txt_title));
                    } else {
                        // 离店日期在内部，设置背景色,但是没有文字
                        holder.dayLayout.setBackgroundResource(R.color.blue);
                        holder.dayText.setTextColor(context.getResources().getColor(R.color.white));
                    }
                } else if (dayInfo.getPosition() != TimeStart.getPosition() && dayInfo.getPosition() != TimeStop.getPosition()) {
                    holder.dayLayout.setBackgroundResource(R.color.blue);
                    holder.dayText.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    // 范围以外全部是白色背景
                    holder.dayLayout.setBackgroundResource(R.color.white);
                    holder.dayText.setTextColor(context.getResources().getColor(R.color.txt_title));
                }
            }
        }

        // This runs last, so earlier days of the current month show grey text even inside a range,
        // overriding the colour picked above.
        if (dayInfo.getYear() == currentYear && dayInfo.getMonth() == currentMonth && dayInfo.getDay() < currentDay) {
            holder.dayText.setTextColor(context.getResources().getColor(R.color.txt_999));
        }
    }
}
