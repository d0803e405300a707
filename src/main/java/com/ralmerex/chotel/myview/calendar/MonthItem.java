/*
 * Immutable pair of a year and a month, both fixed in the constructor and read through getters
 * with no range check.
 */
package com.ralmerex.chotel.myview.calendar;

/**
 * 日历中的一个月，month 从 1 开始
 */
public class MonthItem {
    private int year;
    private int month;

    public MonthItem(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }
}
