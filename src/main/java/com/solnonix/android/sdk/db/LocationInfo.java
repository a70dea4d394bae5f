/*
 * Stores one GPS track point of a sport session as a row in the locations table and converts it to
 * and from JSON for syncing. Both saveOrUpdate overloads fill every field from the current time,
 * the given distance, coordinates and speed. They compute calories through Pedometer, mark the row
 * as unsynced and save it through the default DbUtils from DBManager. sportId ties the point to
 * the SportInfo whose id is the same start-or-resume time. series and deseries form the JSON pair,
 * and deseries with the download flag marks the row as already synced.
 */
package com.solnonix.android.sdk.db;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.amap.api.location.core.CoordinateConvert;
import com.amap.api.location.core.GeoPoint;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.exception.DbException;
import com.solnonix.android.sdk.step.Pedometer;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 类名：LocationInfo
 * <p>
 * 功能：存储用户轨迹信息
 * <p>
 *
 */
@Table(name = "locations")
public class LocationInfo implements Serializable {
	private static final long serialVersionUID = -6155142736171211397L;

	/**
	 * Log tag used by both save overloads to print the point before it is written.
	 */
	public final static String GPS_TAG = "gpsInfo";

	@Id
	@Column(column = "id")
	/** 位置ID */
	public long id;

	@Column(column = "distance", defaultValue = "0")
	/** 行走距离*/
	public double distance;

	@Column(column = "cal", defaultValue = "0")
	/** 此坐标时的卡路里*/
	public double cal;
	
	@Column(column = "lan", defaultValue = "0")
	/** 地点纬度 */
	public String lan;

	@Column(column = "lon", defaultValue = "0")
	/** 地点经度 */
	public String lon;
	
	@Column(column = "date", defaultValue = "0")
	/** 地点时间*/
	public long date;

	@Column(column = "speed", defaultValue = "0")
	/** 行走的速度*/
	public float speed;

	@Column(column = "sportId")
	/** 运动的ID --- 唯一键的关联*/
	public long sportId;

	@Column(column = "isSync")
	/** 是否需要更新到服务器上，0,需要更新；1,不需要更新 */
	public int isSync;


	/**
	 * 保存gps数据
	 */
	public void saveOrUpdate(Context context, long startOrResumeTime,
			long distance, Location location, float speed) {
		
		// The stored time is the moment of saving, not the time of the location fix.
		date = System.currentTimeMillis();
		this.distance = distance;
		// Converts the raw GPS latitude and longitude into AMap map coordinates before they are
		// stored.
		GeoPoint geopoint = CoordinateConvert.fromGpsToAMap(
				location.getLatitude(), location.getLongitude());
		
		// The E6 getters return degrees times one million as whole numbers, so multiplying by
		// 1.0E-6 turns them back into degrees, for example 39915000 becomes about 39.915.
		lan = String.valueOf(geopoint.getLatitudeE6() * 1.0E-6);
        lon = String.valueOf(geopoint.getLongitudeE6() * 1.0E-6);		
		sportId = startOrResumeTime;
		
		this.speed = speed;
		Pedometer pedometer = new Pedometer();
		// Calories are derived from the stored speed and the walked distance.
		this.cal = pedometer.getCaloriesByDistance(this.speed, distance);
		
		// A value of 0 flags the point for upload.
		isSync = 0;
		
		Log.i(GPS_TAG, toString());
		DbUtils db = DBManager.getDefaultDbUtils(context);
		// A DbException is only printed, so the caller gets no sign that the save failed.
		try {
			db.saveOrUpdate(this);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存gps数据
	 */
	public void saveOrUpdate(Context context, long startOrResumeTime,
			long distance, double lat, double lng,
			float speed) {
		// Stores lat and lng exactly as given, with no coordinate conversion, unlike the Location
		// overload.
		date = System.currentTimeMillis();
		this.distance = distance;
		lan = String.valueOf(lat);
		lon = String.valueOf(lng);
		sportId = startOrResumeTime;
		this.speed = speed;
		Pedometer pedometer = new Pedometer();
		this.cal = pedometer.getCaloriesByDistance(this.speed, distance);
		isSync = 0;
		
		Log.i(GPS_TAG, toString());
		DbUtils db = DBManager.getDefaultDbUtils(context);
		try {
			db.saveOrUpdate(this);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "date = " + date + "," + "distance = " + distance + "," + "lan = "
				+ lan + "," + "lon = " + lon + "," + "sportId = " + sportId
				+ "," + "speed = " + speed + "," + "cal = " + cal;
	}
	
	//串行化
	public String series() throws Exception {
		// id and isSync are not written, so a round trip through deseries does not keep them.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("lan", lan);
		jsonObj.put("lon", lon);
		jsonObj.put("distance", distance);
		jsonObj.put("speed", speed);
		jsonObj.put("cal", cal);
		jsonObj.put("date", date);
		jsonObj.put("sportId", sportId);

		return jsonObj.toString();
	}

	//反串行化，downLoadFlag = true ， 下载所用
	public static LocationInfo deseries(JSONObject deseriesObj, boolean downLoadFlag) {
		
		LocationInfo li = new LocationInfo();
		//下载时，自动产生ID，更改状态
		if (downLoadFlag) {
			// A new object already has id 0 and isSync 0, so with the flag only isSync really
			// changes, marking downloaded points as needing no upload.
			li.id = 0;
			li.isSync = 1;
		}

		// Missing keys fall back to the org.json defaults: an empty string, NaN for doubles and 0
		// for longs.
		li.lan = deseriesObj.optString("lan");
		li.lon = deseriesObj.optString("lon");
		li.distance = deseriesObj.optDouble("distance");
		li.speed = (float) deseriesObj.optDouble("speed");
		li.cal = deseriesObj.optDouble("cal");
		li.date = deseriesObj.optLong("date");
		li.sportId = deseriesObj.optLong("sportId");

		return li;
	}
}
