/*
 * Classifies the phone from its build strings, checks screen and task state through system
 * services, and holds at most one wake lock on a shared instance. currentDevice keeps one Device
 * and rebinds its context on each call, so the acquire and release methods act on the same wake
 * lock field. isHeldWakeLock reports whether that field is set.
 */
package com.solnonix.android.sdk.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.util.List;

@SuppressLint("NewApi") 
public class Device {
	
	public enum DeviceType {
		Xiaomi3  
		, Xiaomi
		, Note2
		, Normal
	}
	
	private static Device device = null;
	private Context ctx = null;
	private PowerManager.WakeLock wakeLock = null;
	
	private Device(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Returns the single shared instance. The context from the latest call replaces the earlier
	 * one and is used for any later wake lock creation.
	 */
	public static Device currentDevice(Context ctx) {
		if (device == null) {
			device = new Device(ctx);
		} 
		
		device.ctx = ctx;
		
		return device;
	}
	
	/**
	 * Concatenates brand, manufacturer and model and lowercases the result. Any text containing
	 * "xiaomi" gives Xiaomi, which becomes Xiaomi3 if a "3" appears anywhere, so "XiaomiXiaomiMI
	 * 3W" gives Xiaomi3. Text containing "n7100" gives Note2, and anything else gives Normal.
	 */
	@SuppressLint("DefaultLocale") 
	public static DeviceType whichDevice() {
		
		String deviceName = Build.BRAND + Build.MANUFACTURER + Build.MODEL;
		DeviceType type = DeviceType.Normal; 
		if (deviceName != null) {
			if (deviceName.toLowerCase().contains("xiaomi")) {
				type = DeviceType.Xiaomi;
				
				if ( deviceName.toLowerCase().contains("3")) {
					type = DeviceType.Xiaomi3;
				}
				
			} else if (deviceName.toLowerCase().contains("n7100")) {
				type = DeviceType.Note2;
			}
		}

		return type; 
	}
	
	public static boolean isScreenOn(Context context) {
		
		PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		
		// From API 20 on the power manager answers through isInteractive.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) ? powerMgr.isInteractive() : powerMgr.isScreenOn();
	}
	
	public static boolean isAppRunning(Context context, String packageName) {
		boolean isAppRunning = false;  
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
		// Scans at most 100 running tasks and matches the top or base activity package by
		// substring, so "com.a" also matches "com.ab".
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);  
		for (ActivityManager.RunningTaskInfo info : list) {  
			if (info.topActivity.getPackageName().contains(packageName) || info.baseActivity.getPackageName().contains(packageName)) {  
				isAppRunning = true;  
				break;  
			}  
		}  
		return isAppRunning;  
	}
	
	/**
	 * Creates and acquires a lock only when none is held. A second call does nothing and its flags
	 * are ignored until releaseWakeLock clears the field. Exceptions are caught and dropped.
	 */
	public void acquireWakelock(int flags) {
		try {
			if (wakeLock == null) {
				PowerManager powerMgr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
				wakeLock = powerMgr.newWakeLock( flags
						    , "Pedometer step keep partial wakelock");
				wakeLock.acquire();
			} 
		} catch (Exception e) {
			
		}
	}
	
	public void acquirePartialWakelock() {
		acquireWakelock(PowerManager.PARTIAL_WAKE_LOCK);
	}
	
	public boolean isHeldWakeLock() {
		return wakeLock != null;
	}
	
	public void releaseWakeLock() {
		try {
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		} catch (Exception e) {
			
		}
	}

}
