/*
 * Static accessors that read and write the check-in date held in the shared
 * DateRangeDialog.startDate object, so any code can change the calendar's start selection without
 * a reference to the dialog. Every call dereferences that one static object, so it has to exist
 * before the first call.
 */
package com.ralmerex.chotel.myview.time;

import com.ralmerex.chotel.myview.DateRangeDialog;

/**
 * 日历选中的入住日期：读写 DateRangeDialog.startDate，对话框返回的即是日历中所选的日期
 */
public class TimeStart {

    public static int getYear() {
        return DateRangeDialog.startDate.getYear();
    }

    public static void setYear(int year) {
        DateRangeDialog.startDate.setYear(year);
    }

    public static int getMonth() {
        return DateRangeDialog.startDate.getMonth();
    }

    public static void setMonth(int month) {
        DateRangeDialog.startDate.setMonth(month);
    }

    public static int getDay() {
        return DateRangeDialog.startDate.getDay();
    }

    public static void setDay(int day) {
        DateRangeDialog.startDate.setDay(day);
    }

    public static int getPosition() {
        return DateRangeDialog.startDate.getPosition();
    }

    public static void setPosition(int position) {
        DateRangeDialog.startDate.setPosition(position);
    }

    /** 所在月日格中的下标 */
    public static void setIndex(int index) {
        // The index is stored through setTag, and nothing in this class reads it back.
        DateRangeDialog.startDate.setTag(index);
    }
}
