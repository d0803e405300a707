/*
 * Holds one calendar cell: day of month (0 for a blank slot before the 1st), month 1-12, year, and
 * position, the index of the month it belongs to, which orders cells across months.
 */
package com.ralmerex.chotel.myview.calendar;

// 日信息
public class DayInfo {

    private int day;
    private int month;
    private int year;
    /**
     * Compared before day when deciding whether a cell lies in the selected range.
     */
    private int position;
    private int tag;

    public DayInfo(int day, int month, int year, int position) {
        this.day = day;
        this.month = month;
        this.year = year;
        this.position = position;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
