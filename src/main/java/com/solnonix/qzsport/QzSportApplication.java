/*
 * Sets up process-wide state at startup: it keeps the application context in a static field for
 * code that has no Context of its own, and it applies the saved profile. It also offers a one-shot
 * location lookup that converts the fix to AMap coordinates and announces it with a
 * LOCATION_UPDATE_ACTION broadcast.
 */
package com.solnonix.qzsport;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.amap.api.location.core.CoordinateConvert;
import com.amap.api.location.core.GeoPoint;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.solnonix.qzsport.ui.ProfileActivity;
import com.solnonix.qzsport.utils.LocationUtils;

public class QzSportApplication extends Application {

	public static final String LOCATION_UPDATE_ACTION = "com.solnonix.qzsport.location_update";

	private static Context mContext;

	/** 主界面的侧滑菜单 */
	public static SlidingMenu slidingMenu;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		// 计步服务单独启动时也按保存的身高体重计步
		ProfileActivity.applyProfile(this);
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getContext() {
		return mContext;
	}

	/**
	 * 取一次当前位置（GPS关闭时用最后已知位置），以高德坐标广播 location_update（lat、lng）
	 */
	public void requestCurrentLocations() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With GPS on, one fresh fix is delivered on the main thread; otherwise the last known
		// location is used, and nothing is broadcast when there is none.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					sendLocation(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			}, Looper.getMainLooper());
		} else {
			Location location = LocationUtils.getLastKnownLocation(this);
			if (location != null) {
				sendLocation(location);
			}
		}
	}

	private void sendLocation(Location location) {
		GeoPoint point = CoordinateConvert.fromGpsToAMap(location.getLatitude(), location.getLongitude());
		Intent intent = new Intent(LOCATION_UPDATE_ACTION);
		// The converted point holds degrees times one million as integers, so 39904200 becomes
		// 39.9042.
		intent.putExtra("lat", point.getLatitudeE6() * 1.0E-6);
		intent.putExtra("lng", point.getLongitudeE6() * 1.0E-6);
		sendBroadcast(intent);
	}
}
