/*
 * Holds check-in and check-out dates as display text, with year and month-day kept apart. It has
 * plain getters and setters and does no parsing or checks, so any string is accepted.
 */
package com.ralmerex.chotel.bean;

/**
 * 入住、离店日期：年如 "2024年"，日期如 "5月3日"
 */
public class DateBean {
    /**
     * The year and the date are separate strings, so each can be shown on its own.
     */
    private String startYear;
    private String startTime;
    private String endYear;
    private String endTime;

    public String getStartYear() {
        return startYear;
    }

    public void setStartYear(String startYear) {
        this.startYear = startYear;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndYear() {
        return endYear;
    }

    public void setEndYear(String endYear) {
        this.endYear = endYear;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
