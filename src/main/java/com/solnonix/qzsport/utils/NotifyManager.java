/*
 * Posts the app's status-bar notifications through one shared instance. That instance keeps the
 * first context it was given and the system NotificationManager. startNotification creates the
 * ongoing notification and must run before updateNotification, which fills in mNotification's text
 * and tap target. The tap target depends on the "target_run" preference. The other methods each
 * build a separate notification on the spot: one when a provider is disabled, one when the daily
 * heat target is reached, and one with the previous day's summary at reminder time.
 */
package com.solnonix.qzsport.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.solnonix.android.sdk.db.DBManager;
import com.solnonix.android.sdk.utils.DateUtil;
import com.solnonix.android.sdk.utils.LocalUtils;
import com.solnonix.android.sdk.utils.SharedPreferenceUtil;
import com.solnonix.qzsport.constant.Prefs;
import com.solnonix.qzsport.ui.DefaultRunActivity;
import com.solnonix.qzsport.ui.RunActivity;
import com.solnonix.qzsport.ui.ScoreShareActivity;
import com.solnonix.qzsport.ui.WelcomeActivity;

import org.xclcharts.chart.R;

public class NotifyManager {
	private static final String TAG = "NotifyManager";

	private static NotifyManager instance = null;

	private NotificationManager mNoticationManager;

	// 通知栏显示的Notification
	Notification mNotification;

	private Context mContext;

	/**
	 * Only the context from the first call is kept; contexts passed later are ignored.
	 */
	public static NotifyManager getInstance(Context context) {
		if (instance == null) {
			instance = new NotifyManager(context);
		}
		return instance;
	}

	NotifyManager(Context context) {
		mContext = context;
		mNoticationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * 停止notification
	 * 
	 * @param id
	 */
	public void stopNotification(int id) {
		mNoticationManager.cancel(id);
	}

	/**
	 * 启dong通知
	 * 
	 * @param id
	 *            notification指定的ID
	 * @param icon
	 *            设置显示在notification已缩小打开的状态时的图标
	 * @param tickerText
	 *            设置ticker文字，即先在状态栏显示的文字
	 * @param when
	 *            设置notification显示的时间
	 */
	public void startNotification(int id, int icon, String tickerText,
			long when, int loggingState, long sportId) {

		// The ongoing flag keeps the notification from being swiped away. It is removed only
		// through stopNotification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// 创建Notification
			mNotification = new Notification(icon, tickerText, when);
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			updateNotification(loggingState, sportId);
			mNoticationManager.notify(id, mNotification);
		}
	}

	/**
	 * 更新通知
	 */
	public void updateNotification(int loggingState, long sportId) {
		// Relies on mNotification having been created by startNotification. Called alone, it has
		// no notification object to fill.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// 设置Notification的标题, 这里为通程序的名字
			CharSequence contentTitle = mContext.getResources().getString(
					R.string.app_name);
			// 设置显示在Notification的内容, 这里设置为运动状态
			CharSequence contentText = mContext.getResources().getStringArray(
					com.solnonix.eggplantsport.R.array.state_choices)[loggingState - 1];

			// Intent 转向 RunActivity 或 DefaultRunActivity
			Intent notificationIntent;
			// The "target_run" preference decides which run screen opens when the notification is
			// tapped. The sport id is attached so that screen can load that session.
			boolean isTarget = SharedPreferenceUtil.getBoolean("others",mContext, "target_run");

			if (isTarget) {
				notificationIntent = new Intent(mContext, RunActivity.class);
			} else {
				notificationIntent = new Intent(mContext,DefaultRunActivity.class);

			}
			notificationIntent.putExtra(Prefs.EXTRA_KEY_SPORT_ID, sportId);
			// PendingIntent设置成Intent转向的形式, mContext 为与之相关联的
			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mNotification.contentIntent = contentIntent;
			mNotification.setLatestEventInfo(mContext, contentTitle,
					contentText, mNotification.contentIntent);

			// 发送Notification
			mNoticationManager.notify(com.solnonix.eggplantsport.R.layout.map_widgets, mNotification);
		}
	}

	/**
	 * id is a string resource used for both the ticker and the body.
	 */
	public void notifyOnDisabledProvider(int id, long sportId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			int icon = com.solnonix.eggplantsport.R.drawable.ic_maps_indicator_current_position;
			CharSequence tickerText = mContext.getResources().getString(id);
			long when = System.currentTimeMillis();

			Notification gpsNotification = new Notification(icon, tickerText,
					when);
			// Auto-cancel removes the notification once it is tapped.
			gpsNotification.flags |= Notification.FLAG_AUTO_CANCEL;

			CharSequence contentTitle = mContext.getResources().getString(
					R.string.app_name);
			CharSequence contentText = mContext.getResources().getString(id);

			Intent notificationIntent = new Intent(mContext, RunActivity.class);
			notificationIntent.putExtra(Prefs.EXTRA_KEY_SPORT_ID, sportId);
			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			gpsNotification.setLatestEventInfo(mContext, contentTitle,
					contentText, contentIntent);
			// A fixed notification id makes repeated calls replace the same alert rather than
			// stack.
			mNoticationManager.notify(com.solnonix.eggplantsport.R.string.service_connectiondisabled,
					gpsNotification);
		}
	}
	
	/**
	 * 达到目标热量通知
	 */
	public void notifyTargetHeatReached(){
		// Notification.Builder.build() needs API 16, so older devices get no notification.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
			return;
		}
		// Both queries cover today, from the start of the current day to its end, as given by
		// DateUtil.
		double todayHeat = DBManager.getInstance(mContext).queryOneDayAllHeat(
				mContext,
				DateUtil.getDayStartTimer(System.currentTimeMillis()),
				DateUtil.getDayEndTimer(System.currentTimeMillis()));
		long steps = DBManager.getInstance(mContext).queryCommonWalkSteps(
				mContext,
				DateUtil.getDayStartTimer(System.currentTimeMillis()),
				DateUtil.getDayEndTimer(System.currentTimeMillis()));
		
		// The calorie total is cast to int before formatting, so fractional heat is dropped. The
		// format arguments run in the order heat, equivalent text, steps.
		String hamburger = LocalUtils.calEqualValue(mContext, (int)todayHeat);
		String tickerText = String.format(mContext.getString(com.solnonix.eggplantsport.R.string.notify_reached_target_heat), (int)todayHeat,hamburger,(int)steps);
		
		Notification.Builder builder = new Notification.Builder(mContext);
		Intent intent = new Intent(mContext,ScoreShareActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		builder.setAutoCancel(true);
		builder.setSmallIcon(com.solnonix.eggplantsport.R.drawable.logo_48);
		builder.setContentIntent(pendingIntent);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(mContext.getString(R.string.app_name));
		builder.setTicker(tickerText);
		builder.setContentText(tickerText);
		
		Notification noti = builder.build();
		// The id comes from the current time truncated to int, so each call normally posts a new
		// entry rather than replacing an earlier one.
		mNoticationManager.notify((int) System.currentTimeMillis(), noti);
	}

	/**
	 * 提醒时间到通知
	 */
	public void notifyAlarmTimeReached(){
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
			return;
		}
		// Subtracting 86,400,000 ms moves the query window to the previous calendar day.
		long dayTime = System.currentTimeMillis()-24*60*60*1000;
		double dayHeat = DBManager.getInstance(mContext).queryOneDayAllHeat(
				mContext,
				DateUtil.getDayStartTimer(dayTime),
				DateUtil.getDayEndTimer(dayTime));
		long steps = DBManager.getInstance(mContext).queryCommonWalkSteps(
				mContext,
				DateUtil.getDayStartTimer(dayTime),
				DateUtil.getDayEndTimer(dayTime));
		
		String hamburger = LocalUtils.calEqualValue(mContext, (int)dayHeat);
		hamburger = String.format(mContext.getString(com.solnonix.eggplantsport.R.string.heat_hamburger_string), hamburger);
		// The arguments here run in the order steps, heat, equivalent text, which differs from
		// notifyTargetHeatReached.
		String tickerText = String.format(mContext.getString(com.solnonix.android.sdk.R.string.notify_reached_alarm_time), (int)steps,(int)dayHeat,hamburger);
		
		Notification.Builder builder = new Notification.Builder(mContext);
		Intent intent = new Intent(mContext,WelcomeActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		builder.setAutoCancel(true);
		builder.setSmallIcon(com.solnonix.eggplantsport.R.drawable.logo_48);
		builder.setContentIntent(pendingIntent);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(mContext.getString(R.string.app_name));
		builder.setTicker(tickerText);
		builder.setContentText(tickerText);
		
		Notification noti = builder.build();
		mNoticationManager.notify((int) System.currentTimeMillis(), noti);
	}
}
