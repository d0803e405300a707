/*
 * Shows a bottom-docked calendar listing the current month and the next two in a vertical
 * RecyclerView, from which the user picks a stay's start and end days. build() inflates the
 * layout, sizes the list, wires the cancel action and calls initMonths. initMonths resets the
 * shared static start and end days and hands three MonthItem entries to a MonthAdapter.
 * getSelectedRange later reads those static days. If an end day is set, it turns them into a
 * DateBean of text fields and closes the dialog half a second later.
 */
package com.ralmerex.chotel.myview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.bean.DateBean;
import com.ralmerex.chotel.myview.calendar.DayInfo;
import com.ralmerex.chotel.myview.calendar.MonthAdapter;
import com.ralmerex.chotel.myview.calendar.MonthItem;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Description:时间选择器
 */

public class DateRangeDialog {
    private Context context;
    private RecyclerView recyclerView;
    private MonthAdapter adapter;
    /**
     * Public and static, so the selection is shared by every instance and any class can read or
     * write it. initMonths resets both on each build().
     */
    public static DayInfo startDate, endDate;
    /**
     * Always holds exactly three entries after build(): this month and the two following it.
     */
    private ArrayList<MonthItem> months;
    private Dialog dialog;

    public DateRangeDialog(Context context) {
        this.context = context;
    }

    public DateRangeDialog build() {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_hotel_date, null);
        recyclerView = (RecyclerView) layout.findViewById(R.id.plan_time_calender);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The Dialog only exists after build(). show, dismiss and the other dialog methods need
        // build() called first.
        dialog = new Dialog(context, R.style.AlertDialogStyle);

        WindowManager wm = ((Activity) context).getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        wm.getDefaultDisplay();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        Window window = dialog.getWindow();
        // Anchors the window to the bottom-left corner. The list below is then given the full
        // screen width.
        window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        window.setContentView(layout);
        LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
        rl.width = width;
        // The list takes the full screen width and 60 percent of the screen height. On a
        // 1920-pixel-high screen that is 1152 pixels.
        rl.height = (int) (dm.heightPixels * 0.6);
        recyclerView.setLayoutParams(rl);
        layout.findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Must run after setLayoutManager above, since it installs the adapter on the same
        // RecyclerView.
        initMonths();
        return this;
    }

    // Shows the current month and the two following months
    private void initMonths() {
        // The end day of -1 is the "nothing picked" marker that getSelectedRange tests for.
        startDate = new DayInfo(0, 0, 0, 0);
        endDate = new DayInfo(-1, -1, -1, -1);
        months = new ArrayList<>();
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to give months 1 to 12.
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        Log.e("DateRangeDialog", "year>>>" + year);
        Log.e("DateRangeDialog", "month>>>" + month);
        Log.e("DateRangeDialog", "day>>>" + day);
        // Adding months through Calendar rolls the year over. Run in December, the next entries
        // become January and February with the year increased by one.
        now.add(Calendar.MONTH, 1);
        int nextMonth = now.get(Calendar.MONTH) + 1;
        int nextYear = now.get(Calendar.YEAR);
        now.add(Calendar.MONTH, 1);
        int next2Month = now.get(Calendar.MONTH) + 1;
        int next2Year = now.get(Calendar.YEAR);
        months.add(new MonthItem(year, month));
        months.add(new MonthItem(nextYear, nextMonth));
        months.add(new MonthItem(next2Year, next2Month));
        // The adapter is rebuilt on every build(), so an earlier selection shown in the list is
        // discarded as well.
        adapter = new MonthAdapter(months, context);
        recyclerView.setAdapter(adapter);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public DateRangeDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public DateBean getSelectedRange() {
        DateBean rangeDate = new DateBean();
        // Redraws the month list before the selected range is read.
        adapter.notifyDataSetChanged();
        CommonUtils.logMessage(">>>" + startDate.getYear() + "年" + startDate.getMonth() + "月" + startDate.getDay() + "日\n");
        rangeDate.setStartYear(startDate.getYear() + "年");
        rangeDate.setStartTime(startDate.getMonth() + "月" + startDate.getDay() + "日");
        // Returns null while no end day has been chosen, even though the start fields were already
        // filled in. The dialog stays open in that case.
        if (endDate.getDay() == -1) {
            return null;
        }
        rangeDate.setEndYear(endDate.getYear() + "年");
        rangeDate.setEndTime(endDate.getMonth() + "月" + endDate.getDay() + "日");
        // The Handler is created on the calling thread, so this must run on a thread with a
        // Looper, normally the UI thread. The dialog closes 500 ms after the range is returned.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();
            }
        }, 500);
        return rangeDate;
    }

    public void setNotCancelable() {
        dialog.setCancelable(false);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
