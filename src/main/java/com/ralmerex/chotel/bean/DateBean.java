package com.ralmerex.chotel.bean;

/**
 * 入住、离店日期：年如 "2024年"，日期如 "5月3日"
 */
public class DateBean {
    private String starYear;
    private String starTime;
    private String endYear;
    private String endTime;

    public String getStarYear() {
        return starYear;
    }

    public void setStarYear(String starYear) {
        this.starYear = starYear;
    }

    public String getStarTime() {
        return starTime;
    }

    public void setStarTime(String starTime) {
        this.starTime = starTime;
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
