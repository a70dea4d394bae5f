/*
 * Gate over android.util.Log: debug and error lines are written only while Debug.LOG_DEGUG is
 * true.
 */
package com.solnonix.android.sdk.utils;

import android.util.Log;

import com.solnonix.android.sdk.Debug;

/**
 * 日志输出，Debug.LOG_DEGUG 关闭时不输出
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (Debug.LOG_DEGUG) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (Debug.LOG_DEGUG) {
			Log.e(tag, msg);
		}
	}
}
