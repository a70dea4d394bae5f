/*
 * Reads the current display width in pixels from the resources' display metrics.
 */
package com.solnonix.qzsport.utils;

import android.content.Context;

public class ScreenSize {

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
