/*
 * Stand-in for AMap's old location SDK class com.amap.api.location.core.CoordinateConvert (not
 * served): converts a GPS (WGS-84) point to AMap coordinates by handing on to the served map2d
 * com.amap.api.maps2d.CoordinateConverter.
 */
package com.amap.api.location.core;

import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.model.LatLng;

public class CoordinateConvert {

	public static GeoPoint fromGpsToAMap(double lat, double lng) {
		LatLng amap = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS)
				.coord(new LatLng(lat, lng)).convert();
		return new GeoPoint((int) Math.round(amap.latitude * 1E6), (int) Math.round(amap.longitude * 1E6));
	}
}
