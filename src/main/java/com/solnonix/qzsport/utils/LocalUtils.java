/*
 * Checks whether the system GPS location provider is enabled.
 */
package com.solnonix.qzsport.utils;

import android.content.Context;
import android.location.LocationManager;

public class LocalUtils {

	/**
	 * GPS是否打开
	 */
	public static boolean isOPenGPS(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider counts; network-based location being on does not make this true.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
