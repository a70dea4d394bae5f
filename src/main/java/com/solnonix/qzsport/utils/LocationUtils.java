/*
 * Picks the most recent last known fix across the location providers that are currently enabled.
 */
package com.solnonix.qzsport.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtils {

	/**
	 * 各定位源中最新的最后已知位置（GPS坐标），没有时返回 null
	 */
	public static Location getLastKnownLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		// getProviders(true) returns enabled providers only, so a stale fix from a disabled
		// provider is ignored.
		for (String provider : lm.getProviders(true)) {
			Location location = lm.getLastKnownLocation(provider);
			// The newest fix by timestamp wins, with no regard to accuracy.
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}
}
