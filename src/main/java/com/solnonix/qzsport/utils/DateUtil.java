/*
 * Formats millisecond timestamps as clock time and dates in the default locale, and counts whole
 * minutes between two timestamps.
 */
package com.solnonix.qzsport.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * 时刻，如 "08:05"
	 */
	public static String getHourFromTime(long time) {
		return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
	}

	/**
	 * 两个时间相差的整分钟数
	 */
	public static long getOffsetTimes(long start, long end) {
		// Integer division truncates toward zero: 119 s counts as 1 minute, and the result is
		// negative when end is before start.
		return (end - start) / (60 * 1000);
	}

	/**
	 * 日期，如 "2015-03-08"
	 */
	public static String formatYYMMdd(long time) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
	}
}
