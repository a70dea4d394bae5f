/*
 * Static accessors for app settings. Most keys live in the private file "others"; the logging
 * state lives in the default preferences and step state for crash recovery in "step_state". A
 * missing key never fails: each getter supplies a default (true for booleans, 0 for floats and
 * longs, "" for strings), which decides first-run behavior. The login user stored here is what
 * NetManager sends as the user on every upload and download.
 */
package com.solnonix.android.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 类名：SharedPreferenceUtil
 * <p>
 * 功能：应用配置的读写（文件 "others" 等及默认配置）
 */
public class SharedPreferenceUtil {

	private static final String FILE_OTHERS = "others";

	private static SharedPreferences sp(String file, Context context) {
		// Every file is opened with MODE_PRIVATE.
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	/** 未保存过的键返回 true */
	public static boolean getBoolean(String file, Context context, String key) {
		// The true default makes flags such as first_main_page and notification_step read as set
		// until explicitly saved false.
		return sp(file, context).getBoolean(key, true);
	}

	public static float getFloat(String file, Context context, String key) {
		return sp(file, context).getFloat(key, 0);
	}

	public static String getString(String file, Context context, String key) {
		return sp(file, context).getString(key, "");
	}

	public static void save(String file, Context context, String key, boolean value) {
		// commit writes synchronously, blocking the caller until the write finishes.
		sp(file, context).edit().putBoolean(key, value).commit();
	}

	public static void save(String file, Context context, String key, float value) {
		sp(file, context).edit().putFloat(key, value).commit();
	}

	public static void save(String file, Context context, String key, String value) {
		sp(file, context).edit().putString(key, value).commit();
	}

	public static void save(String file, Context context, String key, long value) {
		sp(file, context).edit().putLong(key, value).commit();
	}

	/** 记录状态：1 运动中，2 暂停，3 结束 */
	public static int getLoggingState(Context context) {
		// Default 3 makes a never-recorded state read as ended.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("logging_state", 3);
	}

	/** 计步状态（崩溃恢复用） */
	public static SharedPreferences getStepStateSp(Context context) {
		return sp("step_state", context);
	}

	public static boolean isFirstTimeEnterMainPage(Context context) {
		return getBoolean(FILE_OTHERS, context, "first_main_page");
	}

	public static void setIsFirstTimeEnterMainPage(Context context, boolean first) {
		save(FILE_OTHERS, context, "first_main_page", first);
	}

	public static boolean isNeedShowStepNotify(Context context) {
		return getBoolean(FILE_OTHERS, context, "notification_step");
	}

	public static boolean isNotSportRunning(Context context) {
		// With the true default, a fresh install reports that no sport is running.
		return getBoolean(FILE_OTHERS, context, "not_sport_running");
	}

	public static void setNotSportRunning(Context context, boolean notRunning) {
		save(FILE_OTHERS, context, "not_sport_running", notRunning);
	}

	/** 目标热量提醒每天一次 */
	public static boolean needNotifyTargetHeat(Context context) {
		long today = DateUtil.getDayStartTimer(System.currentTimeMillis());
		// Stores the day start of the last notification instead of a flag, so the answer returns
		// to true by itself after the next local midnight; 0 means never notified.
		return sp(FILE_OTHERS, context).getLong("target_heat_notified_day", 0) != today;
	}

	public static void setNotifyTargetHeat(Context context, boolean need) {
		// need true stores 0, which never equals a day start, so the notification is due again
		// today.
		long day = need ? 0 : DateUtil.getDayStartTimer(System.currentTimeMillis());
		save(FILE_OTHERS, context, "target_heat_notified_day", day);
	}

	public static long getLastBackupDataTime(Context context) {
		return sp(FILE_OTHERS, context).getLong("last_backup_time", 0);
	}

	public static void setLastBackupDataTime(Context context, long time) {
		save(FILE_OTHERS, context, "last_backup_time", time);
	}

	public static boolean isLogin(Context context) {
		// Logged in simply means a non-empty stored ID; setLoginUser(null) stores "" and so logs
		// out.
		return getLoginUser(context).length() > 0;
	}

	/** null 表示退出登录 */
	public static void setLoginUser(Context context, String userId) {
		save(FILE_OTHERS, context, "login_user", userId == null ? "" : userId);
	}

	public static String getLoginUser(Context context) {
		return getString(FILE_OTHERS, context, "login_user");
	}
}
