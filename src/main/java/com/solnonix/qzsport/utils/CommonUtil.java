/*
 * Static helpers for rounding doubles, trimming a trailing ".0", and turning colon-separated times
 * into minutes.
 */
package com.solnonix.qzsport.utils;

import java.math.BigDecimal;

/**
 * 数值与时间格式工具
 */
public class CommonUtil {

	/** 四舍五入保留 scale 位小数 */
	public static double round(double value, int scale) {
		// BigDecimal cannot take NaN or infinity, so those values give 0.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return 0;
		}
		// new BigDecimal(double) uses the exact binary value, so a value such as 2.675, stored
		// slightly below itself, rounds to 2.67.
		return new BigDecimal(value).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/** 整数值去掉 ".0" */
	public static String splitDot(double value) {
		String text = String.valueOf(value);
		return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
	}

	/** "HH:MM:SS" 转为分钟 */
	public static double timeToMin(String time) {
		String[] parts = time.split(":");
		double minutes = 0;
		for (String part : parts) {
			// Each part shifts the earlier total by 60, so "01:30:00" gives 5400 seconds and then
			// 90 minutes; "05:30" gives 5.5, and a non-integer part throws NumberFormatException.
			minutes = minutes * 60 + Integer.parseInt(part.trim());
		}
		return minutes / 60;
	}
}
