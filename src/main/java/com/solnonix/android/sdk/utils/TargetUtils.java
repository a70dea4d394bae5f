/*
 * Two static helpers: one compares today's summed calories from the local database with today's
 * stored calorie target, and the other turns a double into the text before its decimal point.
 */
package com.solnonix.android.sdk.utils;

import android.content.Context;

import com.solnonix.android.sdk.db.DBManager;
import com.solnonix.android.sdk.db.TargetHeatInfoDbManager;

public class TargetUtils {

	/**
	 * 今日消耗热量是否已达到今日目标热量；没有目标时返回 false
	 */
	public static boolean isReachTargetHeat(Context ctx) {
		double targetHeat = TargetHeatInfoDbManager.getInstance(ctx).getTodayTargetHeat();
		if (targetHeat <= 0) {
			return false;
		}
		long now = System.currentTimeMillis();
		double todayHeat = DBManager.getInstance(ctx).queryOneDayAllHeat(ctx,
				DateUtil.getDayStartTimer(now), DateUtil.getDayEndTimer(now));
		return todayHeat >= targetHeat;
	}

	/**
	 * 去掉小数部分，返回整数部分的文本，如 55.0 -> "55"
	 */
	public static String splitDot(double value) {
		String text = String.valueOf(value);
		int dot = text.indexOf('.');
		if (dot < 0) {
			return text;
		}
		// This truncates rather than rounds, so 55.9 gives "55"; text with no dot, such as "NaN",
		// is returned whole.
		return text.substring(0, dot);
	}
}
