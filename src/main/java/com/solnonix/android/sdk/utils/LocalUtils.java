/*
 * Small UI helpers: calories converted to an equivalent count of hamburgers, half-up rounding, and
 * short toasts.
 */
package com.solnonix.android.sdk.utils;

import android.content.Context;
import android.widget.Toast;

import java.math.BigDecimal;

public class LocalUtils {

	/** 一个汉堡的热量（千卡） */
	private static final double HAMBURGER_KCAL = 300;

	/**
	 * 热量折合成汉堡个数，保留一位小数
	 */
	public static String calEqualValue(Context ctx, int kcal) {
		// Divides by 300 and rounds half-up to one decimal, e.g. 450 kcal gives 1.5 and 100 kcal
		// gives 0.3.
		return String.valueOf(round(kcal / HAMBURGER_KCAL, 1));
	}

	/**
	 * 四舍五入保留 scale 位小数
	 */
	public static double round(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public static void showToast(Context ctx, int resId) {
		Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
	}
}
