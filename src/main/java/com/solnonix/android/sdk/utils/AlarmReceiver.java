/*
 * Receives the broadcast of the daily repeating alarm set by AlarmUtils and hands it to
 * NotifyManager with the application context to post the reminder.
 */
package com.solnonix.android.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 每日提醒时刻到：发出昨天步数、热量的提醒通知
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		com.solnonix.qzsport.utils.NotifyManager.getInstance(context.getApplicationContext()).notifyAlarmTimeReached();
	}
}
