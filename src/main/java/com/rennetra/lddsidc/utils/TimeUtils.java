/*
 * Converts between hhmm integers, milliseconds within a day at a fixed UTC+8 offset, and date
 * strings or yyyyMMdd integers. It also tests a moment against lists of daily time windows.
 */
package com.rennetra.lddsidc.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
	
	public static int hhmmToMillis(int time) {
		// time is hhmm: 930 gives 9 hours 30 minutes, or 34,200,000 ms; an hour or minute out of
		// range is replaced by 0.
		int hour = time/100;
		if (hour < 0 || hour >= 24) hour = 0;
		int minute = time%100;
		if (minute < 0 || minute >= 60) minute = 0;
		return 60000 * (hour*60 + minute); 
	}
	
	/**
	 * 当前时间为当天第几毫秒，原点从1970-01-01北京时间开始算起
	 * @param timeMillis -1表示当前时间
	 * @return 0~86400000之间的毫秒数
	 */
	public static int millisOfDay(long timeMillis) {
		if (timeMillis == -1) {
			timeMillis = System.currentTimeMillis();
		}
		// Epoch 0 maps to 28,800,000, which is 08:00 in the day.
		return (int) ((timeMillis+28800000L)%86400000L); //geting the remaining, UTC should add 28800000 to be localtime -- China
	}

	
	public static int secondsToMillis(int second) {
		return second*1000;
	}
	public static int millisToSeconds(int millis) {
		return millis/1000;
	}
	
	public static boolean inAnyTimeRange(long sysTime, ArrayList<Integer> beginTimes,ArrayList<Integer> endTimes) {
		int millisOfThisDay = TimeUtils.millisOfDay(sysTime);
		for (int i=0;i<beginTimes.size();i++) {
			int begin = beginTimes.get(i);
			int end = endTimes.get(i);
			// A pair with equal begin and end counts as the whole day and matches at once; the
			// lists are read pairwise, so endTimes needs at least as many entries as beginTimes.
			if (begin == end) {
				return true;
			}
			if (begin < end) { //when end == begin ,do not check
				if (millisOfThisDay >= begin && millisOfThisDay <= end) {
					return true;
				}
			}
		}
		for (int i=0;i<beginTimes.size();i++) {
			int begin = beginTimes.get(i);
			int end = endTimes.get(i);
			// This second pass handles windows that cross midnight: begin 79,200,000 and end
			// 7,200,000 match from 22:00 to 02:00 inclusive.
			if (begin > end) {
				if (millisOfThisDay >= begin || millisOfThisDay <= end) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static String formatTime(long endTime) {
		int totalSecond = (int)(endTime);
		
		Date now =new Date();  
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String s =  dateFormat.format(now);  
		
		// endTime is taken as milliseconds into the day and printed after today's date; hours are
		// not wrapped, so 90,000,000 prints as 25:00:00.
		int second = (totalSecond / 1000) % 60;
	    int minute = (totalSecond / 1000 / 60) % 60;
	    int hour = (totalSecond / 1000 / 60 / 60);
		return String.format("%s %02d:%02d:%02d", s, hour, minute, second);
	}
	
	public static int todayDate(){
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH)+1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}
	

}
