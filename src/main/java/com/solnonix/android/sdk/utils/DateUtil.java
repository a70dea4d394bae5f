/*
 * Computes local-time day boundaries in milliseconds; the day start is the key stored in StepsInfo
 * and TargetHeatInfo rows.
 */
package com.solnonix.android.sdk.utils;

import java.util.Calendar;

/**
 * 日期工具：一天的起止时间（本地时区，毫秒）
 */
public class DateUtil {

	public static long getDayStartTimer(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static long getDayEndTimer(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getDayStartTimer(time));
		// Adding one calendar day rather than 24 hours keeps the end correct on days of 23 or 25
		// hours.
		c.add(Calendar.DAY_OF_MONTH, 1);
		// Minus 1 keeps the next day's midnight outside an inclusive <= end query.
		return c.getTimeInMillis() - 1;
	}

	public static boolean isSameDay(long time1, long time2) {
		return getDayStartTimer(time1) == getDayStartTimer(time2);
	}
}
