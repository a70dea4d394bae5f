/*
 * Schedules the daily reminder broadcast to AlarmReceiver at a given local hour and minute.
 */
package com.solnonix.android.sdk.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class AlarmUtils {

	/**
	 * 每天hour:minute提醒一次（AlarmReceiver发出提醒通知）；今天已过该时刻则从明天开始
	 */
	public static void setEveryDayAlarmBefore(Context context, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// If the time has passed today, e.g. 08:00 requested at 09:30, the first trigger moves to
		// 08:00 tomorrow; a start in the past would otherwise fire at once.
		if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
		// rescheduling replaces the earlier alarm instead of adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0,
				new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device, and the alarm repeats every INTERVAL_DAY from the first
		// trigger.
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
	}
}
