/*
 * Converts between the app's date strings (ISO yyyy-MM-dd, full Chinese yyyy年MM月dd日 and short
 * Chinese MM月dd日) and computes today, tomorrow, the day after a given date and the number of days
 * between two dates. Each method builds its own SimpleDateFormat in the default time zone. Parse
 * failures give null from the converters and a fixed error string from the next-day methods.
 */
package com.ralmerex.chotel.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	public static String getToday() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
	
	public static String getTomorrow() {
		// Adds exactly 86,400,000 ms to the current time before formatting.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() + 24 * 60 * 60 * 1000));
	}
	
	// 中国标准日期--iso标准日期字符串
	public static String chineseToIso(String chineseDate) {
		SimpleDateFormat chineseFormat = new SimpleDateFormat("yyyy年MM月dd日");
		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		String isoDate = null;
		try {
			date = chineseFormat.parse(chineseDate);
			CommonUtils.logMessage(">>>" + date);
			isoDate = isoFormat.format(date);
			CommonUtils.logMessage(">>>" + isoDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A ParseException is only logged, so the result is null when chineseDate does not match
		// yyyy年MM月dd日.
		return isoDate;
	}
	
	// iso日期字符串--精简中国标准日期字符串
	public static String toShortChineseDate(String dateStr) {
		SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat shortFormat = new SimpleDateFormat("MM月dd日");
		Date date = null;
		String shortDate = null;
		try {
			date = isoFormat.parse(dateStr);
			CommonUtils.logMessage(">>>" + date);
			shortDate = shortFormat.format(date);
			CommonUtils.logMessage(">>>" + shortDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return shortDate;
	}
	
	/**
     * 计算两个日期之间相差的天数
     * 
     * @param smdate
     *            较小的时间
     * @param bdate
     *            较大的时间
     * @return 相差天数
     */
    public static int daysBetween(String smdate,String bdate) {
    	SimpleDateFormat sdf=new SimpleDateFormat("yyyy年MM月dd日");
    	Date sm = null;
    	Date bd = null;
    	
		try {
			sm = sdf.parse(smdate);
			bd = sdf.parse(bdate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	Calendar cal = Calendar.getInstance();    
        cal.setTime(sm);
        // Both dates are cut to midnight so that the time of day cannot add a partial day;
        // dividing the difference by 86,400,000 then counts whole days, and the result is negative
        // when smdate is the later date.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long time1 = cal.getTime().getTime();
        
        cal.setTime(bd);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long time2 = cal.getTime().getTime();
        
        long between_days=(time2-time1)/(1000*3600*24);
    	
       return (int) between_days;
    }
    
    /**
     * 明天日期（可能跨年）
     * @param date   当天日期（精简中国日期，如:3月30日）
     */
    public static String nextDayShort(String date) {
		// Without a year the input parses into 1970, and the output keeps only month and day, so
		// the last day of December wraps to 01月1日.
		SimpleDateFormat sdf = new SimpleDateFormat("MM月d日");
		try {
		java.util.Date dt = sdf.parse(date);

		return sdf.format(new java.util.Date(
				dt.getTime() + 1000 * 24 * 60 * 60));
		} catch (Exception e) {
			// Any failure, including a null input, returns this message string instead of a date,
			// so callers must check for it.
			return "输入格式错误";
		}
	}
    
    /**
     * 明天日期（可能跨年）
     * @param date   当天日期（完整中国日期，含年份）
     */
    public static String nextDayFull(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月d日");
		try {
		java.util.Date dt = sdf.parse(date);

		return sdf.format(new java.util.Date(
				dt.getTime() + 1000 * 24 * 60 * 60));
		} catch (Exception e) {
			return "输入格式错误";
		}
	}
}
