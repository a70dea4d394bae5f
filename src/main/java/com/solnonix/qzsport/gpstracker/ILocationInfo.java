/*
 * Carries one location point and the running sport totals (time, speed, distance, calories) as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the six fields in the same
 * order and with the same types.
 */
package com.solnonix.qzsport.gpstracker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一个定位点及当时的运动合计，交给运动界面
 */
public class ILocationInfo implements Parcelable {
	/** 纬度（高德坐标） */
	public double lan;
	/** 经度（高德坐标） */
	public double lon;
	/** 运动时间(ms) */
	public long sportTime;
	/** 速度(m/s) */
	public float speed;
	/** 总距离(m) */
	public double totalDistance;
	/** 总卡路里(kcal) */
	public double totalCal;

	public ILocationInfo() {
	}

	private ILocationInfo(Parcel in) {
		// Reads follow the write order exactly: lan, lon, sportTime, speed, totalDistance,
		// totalCal.
		lan = in.readDouble();
		lon = in.readDouble();
		sportTime = in.readLong();
		speed = in.readFloat();
		totalDistance = in.readDouble();
		totalCal = in.readDouble();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(lan);
		dest.writeDouble(lon);
		dest.writeLong(sportTime);
		dest.writeFloat(speed);
		dest.writeDouble(totalDistance);
		dest.writeDouble(totalCal);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android uses this CREATOR to rebuild instances and arrays when unparcelling.
	 */
	public static final Parcelable.Creator<ILocationInfo> CREATOR = new Parcelable.Creator<ILocationInfo>() {
		@Override
		public ILocationInfo createFromParcel(Parcel in) {
			return new ILocationInfo(in);
		}

		@Override
		public ILocationInfo[] newArray(int size) {
			return new ILocationInfo[size];
		}
	};
}
