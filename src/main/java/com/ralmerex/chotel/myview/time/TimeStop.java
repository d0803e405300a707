/*
 * Static accessors that read and write the check-out date held in the shared
 * DateRangeDialog.endDate object, so any code can change the calendar's end selection without a
 * reference to the dialog. Every call dereferences that one static object, so it has to exist
 * before the first call.
 */
package com.ralmerex.chotel.myview.time;

import com.ralmerex.chotel.myview.DateRangeDialog;

/**
 * 日历选中的离店日期：读写 DateRangeDialog.endDate，对话框返回的即是日历中所选的日期
 */
public class TimeStop {

    public static int getYear() {
        return DateRangeDialog.endDate.getYear();
    }

    public static void setYear(int year) {
        DateRangeDialog.endDate.setYear(year);
    }

    public static int getMonth() {
        return DateRangeDialog.endDate.getMonth();
    }

    public static void setMonth(int month) {
        DateRangeDialog.endDate.setMonth(month);
    }

    public static int getDay() {
        return DateRangeDialog.endDate.getDay();
    }

    public static void setDay(int day) {
        DateRangeDialog.endDate.setDay(day);
    }

    public static int getPosition() {
        return DateRangeDialog.endDate.getPosition();
    }

    public static void setPosition(int position) {
        DateRangeDialog.endDate.setPosition(position);
    }

    /** 所在月日格中的下标 */
    public static void setIndex(int index) {
        // The index is stored through setTag, and nothing in this class reads it back.
        DateRangeDialog.endDate.setTag(index);
    }
}
