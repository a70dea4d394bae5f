/*
 * Posts the app's status-bar notifications through one NotificationManager: a daily calorie-target
 * message, a backup start and finish pair, and an ongoing steps panel. Each is built with
 * Notification.Builder. One instance is created from the first context passed in, and later
 * contexts are ignored. Daily totals come from DBManager queries between today's start and end
 * timestamps. The steps panel keeps the last percentage and its bitmap between calls, so the image
 * is rebuilt only when the percentage changes. Every method does nothing below API 16 (Jelly
 * Bean).
 */
package com.solnonix.android.sdk.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import com.solnonix.android.sdk.R;
import com.solnonix.android.sdk.db.DBManager;
import com.solnonix.android.sdk.db.TargetHeatInfoDbManager;

public class NotifyManager{
	
	private static final String TAG = "NotifyManager";

	private static NotifyManager instance = null;

	private Context mContext = null;
	private NotificationManager mNoticationManager = null;
	
	/**
	 * Equals 4096 | 1 = 4097. The backup start and finish notifications both post under this id,
	 * so the finish message replaces the ongoing start one.
	 */
	public static final int NOTIFY_ID_START_BACKUP = 1 << 12 | 1;
	/**
	 * Equals 4096 | 2 = 4098. Every steps update reuses this id, so the panel is replaced in
	 * place.
	 */
	public static final int NOTIFY_ID_STEPS_UPDATE = 1 << 12 | 1 << 1;
	
	/**
	 * Percentage last drawn into percentBmp. It starts at -1 so that the first update, whose
	 * percentage is normally 0 or more, builds a bitmap.
	 */
	int lastPercent = -1;

	/**
	 * Creates the instance lazily without locking. The context argument only matters on the first
	 * call.
	 */
	public static NotifyManager getInstance(Context context) {
		if (instance == null) {
			instance = new NotifyManager(context);
		}
		return instance;
	}

	NotifyManager(Context context) {
		mContext = context;
		mNoticationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public NotificationManager getNoticationManager() {
		return mNoticationManager;
	}
	
	public void notifyTargetHeatReached() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			// Heat and common walk steps are summed from the start to the end of today. Heat is
			// truncated to int both for the text and for the value passed to
			// LocalUtils.calEqualValue.
			double todayHeat = DBManager.getInstance(mContext).queryOneDayAllHeat(mContext, DateUtil.getDayStartTimer(System.currentTimeMillis()), DateUtil.getDayEndTimer(System.currentTimeMillis()));
			long steps = DBManager.getInstance(mContext).queryCommonWalkSteps(mContext, DateUtil.getDayStartTimer(System.currentTimeMillis()), DateUtil.getDayEndTimer(System.currentTimeMillis()));
			String ticker = String.format(mContext.getString(R.string.notify_reached_target_heat), (int)todayHeat, LocalUtils.calEqualValue(mContext, (int)todayHeat), (int) steps);

			Notification.Builder builder = new Notification.Builder(mContext);
			Intent intent = new Intent("com.solnonix.qzsport.action_share_score_page");
			PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);
			
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.drawable.logo_48);
			builder.setContentIntent(pi);
			builder.setWhen(System.currentTimeMillis());
			builder.setContentTitle(mContext.getString(R.string.app_name));
			builder.setTicker(ticker);
			builder.setContentText(ticker);

			Notification n = builder.build();

			// The id is the current time cast to int, so each call normally posts a separate
			// notification instead of replacing the previous one.
			mNoticationManager.notify((int)System.currentTimeMillis(), n);
		}
	}
	
	public void notifyStartBackup() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			String ticker = mContext.getString(R.string.notify_msg_backup_start);

			Notification.Builder builder = new Notification.Builder(mContext);
			Intent intent = new Intent();
			PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
			
			// This notification is ongoing and not auto-cancelled, so it stays until
			// notifyFinishBackup replaces it under the same id.
			builder.setAutoCancel(false);
			builder.setSmallIcon(R.drawable.logo_48);
			builder.setContentIntent(pi);
			builder.setWhen(System.currentTimeMillis());
			builder.setContentTitle(mContext.getString(R.string.app_name));
			builder.setTicker(ticker);
			builder.setOngoing(true);
			builder.setContentText(ticker);

			Notification n = builder.build();

			mNoticationManager.notify(NOTIFY_ID_START_BACKUP, n);
		}
	}
	
	public void notifyFinishBackup(String msg) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {


			Notification.Builder builder = new Notification.Builder(mContext);
			Intent intent = new Intent();
			PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
			
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.drawable.logo_48);
			builder.setContentIntent(pi);
			// The timestamp is set 3000 ms ahead of now. setOnlyAlertOnce keeps later posts under
			// the same id from alerting again.
			builder.setWhen(System.currentTimeMillis()+3000);
			builder.setContentTitle(mContext.getString(R.string.app_name));
			builder.setTicker(msg);
			builder.setContentText(msg);
			builder.setOnlyAlertOnce(true);

			Notification n = builder.build();

			mNoticationManager.notify(NOTIFY_ID_START_BACKUP, n);
		}
	}
	
	RemoteViews remoteViews = null;
	
	public void updateStepsNotify(int steps) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			Notification.Builder builder = new Notification.Builder(mContext);
			Intent intent = new Intent("com.solnonix.qzsport.action_main");
			PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);

			// A fresh RemoteViews is inflated on each call and kept in the remoteViews field.
			remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.steps_notify); 
			
			long now = System.currentTimeMillis();
			double todayCal = DBManager.getInstance(mContext).queryOneDayAllHeat(mContext, DateUtil.getDayStartTimer(now), DateUtil.getDayEndTimer(now));
			double todayDis = DBManager.getInstance(mContext).queryRunDistance(mContext, DateUtil.getDayStartTimer(now), DateUtil.getDayEndTimer(now));
			
			double targetHeat = TargetHeatInfoDbManager.getInstance(mContext).getTodayTargetHeat();
			
			// A zero target falls back to 500, which also keeps the division below from dividing
			// by zero. For example, 250 calories with no target gives floor(250 * 100 / 500) = 50,
			// and 800 calories would give 160, which is capped to 100.
			if (targetHeat == 0) {
				targetHeat = 500;
			}
			
			double percent = Math.floor(todayCal * 100 / targetHeat);
			
			if (percent >= 100) {
				percent = 100;
			}
			
			long commonStep = DBManager.getInstance(mContext).queryCommonWalkSteps(mContext, DateUtil.getDayStartTimer(now), DateUtil.getDayEndTimer(now));
			long sportStep = DBManager.getInstance(mContext).queryWalkSteps(DateUtil.getDayStartTimer(now), DateUtil.getDayEndTimer(now));
			
			// The step count shown adds common walk steps to the walk steps returned by
			// queryWalkSteps.
			long totalSteps = commonStep + sportStep;
		
			remoteViews.setTextViewText(R.id.steps_counter, String.format( mContext.getString(R.string.unit_steps), totalSteps));
			remoteViews.setTextViewText(R.id.calories_counter, String.format(mContext.getString(R.string.unit_cal), (int)todayCal));
			// Distance is divided by 1000 before LocalUtils.round is applied with two places.
			remoteViews.setTextViewText(R.id.steps_distance, String.format(mContext.getString(R.string.notify_unit_distance), String.valueOf(LocalUtils.round(todayDis / 1000D , 2))));
			
			int per = 0;
			try {
				// The floored double is turned into a string by TargetUtils.splitDot and then
				// parsed. If parsing throws, per stays 0.
				per = Integer.parseInt(TargetUtils.splitDot(percent));
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// The old bitmap is recycled before a new one replaces it, so only one progress bitmap
			// is held at a time. An unchanged percentage reuses the stored bitmap.
			if(per != lastPercent){
				lastPercent = per;
				if(percentBmp != null && !percentBmp.isRecycled()) {
					percentBmp.recycle();
					percentBmp = null;
				}
				
				percentBmp = BitmapUtils.generateCalRateBitmap(per);
			}
			
			if(percentBmp != null) {
				remoteViews.setImageViewBitmap(R.id.steps_progress, percentBmp);
			}
			
			builder.setAutoCancel(false);
			builder.setSmallIcon(R.drawable.logo_48);
			builder.setContentIntent(pi);
			builder.setWhen(System.currentTimeMillis());
			builder.setContentTitle(mContext.getString(R.string.app_name));
			builder.setTicker("");
			builder.setOngoing(true);
			builder.setContentText(""); 
			builder.setContent(remoteViews);

			Notification n = builder.build(); 
			
			mNoticationManager.notify(NOTIFY_ID_STEPS_UPDATE, n);
		}
	}
	
	/**
	 * Last progress bitmap, kept across updates together with lastPercent. It is set on the remote
	 * views only when it is not null.
	 */
	Bitmap percentBmp = null;
}
