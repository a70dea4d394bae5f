/*
 * Records one GPS workout at a time. startLogging saves a new SportInfo; GPS fixes then add
 * distance and calories, store each point as a LocationInfo and push totals to the registered
 * ILocationUpdatedCallback, while a one-second main-thread tick reports active time. Pause, resume
 * and stop move between the three states, and each change is persisted and broadcast, so onCreate
 * can continue an unfinished workout after a restart. checkTarget runs on every fix and tick,
 * speaks progress and stops the workout once the target is met.
 */
package com.solnonix.qzsport.gpstracker;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amap.api.location.core.CoordinateConvert;
import com.amap.api.location.core.GeoPoint;
import com.solnonix.android.sdk.db.LocationInfo;
import com.solnonix.android.sdk.db.SportInfo;
import com.solnonix.android.sdk.step.Pedometer;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.utils.NotifyManager;
import com.solnonix.qzsport.utils.TTSHelper;

import java.text.DecimalFormat;

/**
 * GPS运动记录服务：记录步行、跑步、骑行的轨迹、距离、速度、卡路里和运动时间，
 * 按目标（1 距离(米)，2 时间(秒)，3 卡路里(千卡)）语音提示，达成后结束。
 * 记录状态：1 运动中，2 暂停，3 停止，写入默认配置 logging_state / sport_id（停止后为 0）并广播。
 */
public class GPSLoggerService extends Service implements LocationListener {
	private static final String TAG = "GPSLoggerService";

	public static final String LOGGING_STATE_CHANGED = "com.solnonix.qzsport.LOGGING_STATE_CHANGED";
	public static final String EXTRA_LOGGING_STATE = "com.solnonix.qzsport.EXTRA_LOGGING_STATE";

	public static final int LOGGING = 1;
	public static final int PAUSED = 2;
	public static final int STOPPED = 3;

	/** 定位最小间隔(ms) */
	private static final long MIN_TIME = 1000;

	/**
	 * Clients cast the binder to LocalBinder and call getService to use this instance directly.
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Ticks and location updates are both delivered on the main looper, so those two paths never
	 * run at the same time.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private LocationManager mLocationManager;

	private ILocationUpdatedCallback mCallback;

	private int mLoggingState = STOPPED;

	private SportInfo mSportInfo;

	private long mSportId = -1;

	private int mSportType;

	private int mTargetType;

	/**
	 * Parsed from the record's text target; 0 means no usable target, which turns off the fifth,
	 * last-stretch and target-reached messages.
	 */
	private double mTargetValue;

	/**
	 * The previous fix; null makes the next fix add no distance, which is why start and resume
	 * clear it.
	 */
	private Location mLastLocation;

	private double mTotalDistance;

	private double mTotalCal;

	/** 之前各段运动中累计的时间(ms) */
	private long mTrackedTime;

	/** 本段开始（开始或继续）时的 elapsedRealtime */
	private long mRunningSince;

	// 已播报的公里数、五分之一数、最后一段
	private int mSpokenKm;

	private int mSpokenFifth;

	private boolean mLastSpoken;

	public class LocalBinder extends Binder {
		public GPSLoggerService getService() {
			return GPSLoggerService.this;
		}
	}

	/** 运动中每秒：运动时间交给界面，检查时间目标 */
	private Runnable mTick = new Runnable() {
		@Override
		public void run() {
			// A tick queued before a pause or stop does nothing and does not reschedule itself.
			if (mLoggingState != LOGGING) {
				return;
			}
			sendSportTime();
			checkTarget();
			// checkTarget may have stopped the workout, so the state is checked again before
			// posting the next tick.
			if (mLoggingState == LOGGING) {
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// 进程重启后接着记录之前未结束的运动
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int state = sp.getInt("logging_state", STOPPED);
		if (state != STOPPED) {
			mSportInfo = SportInfo.getSportInfoById(this, sp.getLong("sport_id", 0));
			// A saved state whose record is gone is reset to STOPPED, which also writes sport_id
			// 0.
			if (mSportInfo == null) {
				setLoggingState(STOPPED);
			} else {
				initSport(mSportInfo);
				mTotalDistance = mSportInfo.sportDistance;
				mTotalCal = mSportInfo.sportHeat;
				// Set directly because the preferences already hold this state; a PAUSED workout
				// waits for resumeLogging.
				mLoggingState = state;
				if (state == LOGGING) {
					startRunning();
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, and the restore
		// in onCreate then runs.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mTick);
		mLocationManager.removeUpdates(this);
		super.onDestroy();
	}

	/**
	 * 开始一次运动：新建并保存运动信息（ID 为开始时间），返回ID
	 */
	public long startLogging(int sportType, int targetType, String targetValue) {
		long id = System.currentTimeMillis();
		mSportInfo = new SportInfo();
		mSportInfo.id = id;
		mSportInfo.startDate = id;
		mSportInfo.sportType = sportType;
		mSportInfo.detailType = targetType;
		mSportInfo.targetValue = targetValue;
		// Saved before setLoggingState, so the sport_id it persists refers to a stored record;
		// initSport must also come first because setLoggingState writes mSportId.
		mSportInfo.saveOrUpdate(this);
		initSport(mSportInfo);
		mTotalDistance = 0;
		mTotalCal = 0;
		mTrackedTime = 0;
		mLastLocation = null;

		// 界面解绑后服务继续记录
		startService(new Intent(this, GPSLoggerService.class));
		setLoggingState(LOGGING);
		startRunning();
		NotifyManager.getInstance(this).startNotification(R.layout.map_widgets,
				R.drawable.ic_maps_indicator_current_position, getString(R.string.app_name),
				System.currentTimeMillis(), LOGGING, mSportId);
		if (mCallback != null) {
			try {
				mCallback.onSportIdUpdated(mSportId);
			} catch (RemoteException e) {
				Log.e(TAG, "onSportIdUpdated", e);
			}
		}
		return mSportId;
	}

	public void pauseLogging() {
		if (mLoggingState != LOGGING) {
			return;
		}
		// Folds the running segment into mTrackedTime while the state is still LOGGING, because
		// getTrackedTime adds the segment only in that state: 60000 stored plus 30000 running
		// gives 90000.
		mTrackedTime = getTrackedTime();
		mHandler.removeCallbacks(mTick);
		// GPS updates stay registered during a pause; onLocationChanged discards them.
		setLoggingState(PAUSED);
		saveTotals();
		NotifyManager.getInstance(this).updateNotification(PAUSED, mSportId);
	}

	public void resumeLogging() {
		if (mLoggingState != PAUSED) {
			return;
		}
		// 暂停期间走过的路不计
		mLastLocation = null;
		setLoggingState(LOGGING);
		startRunning();
		NotifyManager.getInstance(this).updateNotification(LOGGING, mSportId);
	}

	public void stopLogging() {
		if (mLoggingState == STOPPED) {
			return;
		}
		mTrackedTime = getTrackedTime();
		mHandler.removeCallbacks(mTick);
		mLocationManager.removeUpdates(this);
		setLoggingState(STOPPED);
		if (mSportType == 0) {
			// 步行的步数、距离、热量由计步服务保存，这里只写结束时间
			SportInfo sportInfo = SportInfo.getSportInfoById(this, mSportId);
			if (sportInfo != null) {
				sportInfo.endDate = System.currentTimeMillis();
				sportInfo.saveOrUpdate(this);
			}
		} else if (mSportInfo != null) {
			mSportInfo.endDate = System.currentTimeMillis();
			// endDate is set first so it goes into the same save as the final totals and speed.
			saveTotals();
		}
		NotifyManager.getInstance(this).stopNotification(R.layout.map_widgets);
		stopSelf();
	}

	public int getLoggingState() {
		return mLoggingState;
	}

	/** 运动时间(ms)，只在运动中计时 */
	public long getTrackedTime() {
		if (mLoggingState == LOGGING) {
			// During a segment, adds the time since mRunningSince: 60000 stored plus 15000 ms
			// since the segment began gives 75000.
			return mTrackedTime + SystemClock.elapsedRealtime() - mRunningSince;
		}
		return mTrackedTime;
	}

	public void registerCallback(ILocationUpdatedCallback callback) {
		// One callback at a time: registering replaces the previous one and sends the current time
		// at once, so a new screen need not wait for a tick.
		mCallback = callback;
		if (mLoggingState != STOPPED) {
			sendSportTime();
		}
	}

	public void unregisterCallback(ILocationUpdatedCallback callback) {
		// Cleared only when it is the same object, so a late unregister from an old screen keeps a
		// newer callback.
		if (mCallback == callback) {
			mCallback = null;
		}
	}

	private void initSport(SportInfo sportInfo) {
		mSportId = sportInfo.id;
		mSportType = sportInfo.sportType;
		mTargetType = sportInfo.detailType;
		try {
			mTargetValue = Double.parseDouble(sportInfo.targetValue);
		} catch (Exception e) {
			mTargetValue = 0;
		}
		mSpokenKm = 0;
		mSpokenFifth = 0;
		mLastSpoken = false;
	}

	private void startRunning() {
		mRunningSince = SystemClock.elapsedRealtime();
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, 0, this,
				Looper.getMainLooper());
		// Removing first keeps a single tick chain even when startRunning is called again.
		mHandler.removeCallbacks(mTick);
		mHandler.postDelayed(mTick, 1000);
	}

	private void setLoggingState(int state) {
		mLoggingState = state;
		// commit writes synchronously, so the stored state is in place before the broadcast goes
		// out; sport_id becomes 0 once stopped.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt("logging_state", state).putLong("sport_id", state == STOPPED ? 0 : mSportId).commit();
		Intent intent = new Intent(LOGGING_STATE_CHANGED);
		intent.putExtra(EXTRA_LOGGING_STATE, state);
		sendBroadcast(intent);
	}

	/** 跑步、骑行的合计存入运动信息；步行的由计步服务保存 */
	private void saveTotals() {
		if (mSportInfo == null || mSportType == 0) {
			return;
		}
		mSportInfo.sportDistance = mTotalDistance;
		mSportInfo.sportHeat = mTotalCal;
		long time = getTrackedTime();
		// Speed is in meters per second: 3000 m over 1200000 ms gives 2.5.
		mSportInfo.sportSpeed = time > 0 ? mTotalDistance * 1000 / time : 0;
		mSportInfo.saveOrUpdate(this);
	}

	private void sendSportTime() {
		if (mCallback != null) {
			try {
				mCallback.onSportTimeUpdated(getTrackedTime());
			} catch (RemoteException e) {
				Log.e(TAG, "onSportTimeUpdated", e);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// 暂停或停止时的定位点丢弃
		if (mLoggingState != LOGGING) {
			return;
		}
		float distance = 0;
		float speed = 0;
		// Without a previous fix, distance and derived speed stay 0; for example, 12 m between
		// fixes 4000 ms apart gives 3 m/s.
		if (mLastLocation != null) {
			distance = mLastLocation.distanceTo(location);
			long interval = location.getTime() - mLastLocation.getTime();
			if (interval > 0) {
				speed = distance * 1000 / interval;
			}
		}
		// A speed reported by the fix itself takes precedence over the derived one.
		if (location.hasSpeed()) {
			speed = location.getSpeed();
		}
		mLastLocation = location;
		mTotalDistance += distance;
		mTotalCal += Pedometer.getInstance().getCaloriesByDistance(speed, distance);

		// Each accepted fix is saved with the running total truncated to whole meters, and then
		// the totals are written to the record.
		new LocationInfo().saveOrUpdate(this, mSportId, (long) mTotalDistance, location, speed);
		saveTotals();

		if (mCallback != null) {
			GeoPoint point = CoordinateConvert.fromGpsToAMap(location.getLatitude(), location.getLongitude());
			ILocationInfo info = new ILocationInfo();
			info.lan = point.getLatitudeE6() * 1.0E-6;
			info.lon = point.getLongitudeE6() * 1.0E-6;
			info.sportTime = getTrackedTime();
			info.speed = speed;
			info.totalDistance = mTotalDistance;
			info.totalCal = mTotalCal;
			try {
				mCallback.onLocationUpdated(info);
			} catch (RemoteException e) {
				Log.e(TAG, "onLocationUpdated", e);
			}
		}
		checkTarget();
	}

	/**
	 * 语音提示：每公里；时间、卡路里目标的每五分之一；最后一公里/一分钟/50千卡；达成目标（随后结束）
	 */
	private void checkTarget() {
		// Whole kilometers done: 2350 m gives 2, and it counts as a new kilometer when it exceeds
		// the last value seen.
		int km = (int) (mTotalDistance / 1000);
		boolean newKm = km > mSpokenKm;
		mSpokenKm = km;
		double done;
		double last;
		switch (mTargetType) {
		case 1:
			done = mTotalDistance;
			last = 1000;
			break;
		case 2:
			done = getTrackedTime() / 1000;
			last = 60;
			break;
		case 3:
			done = mTotalCal;
			last = 50;
			break;
		default:
			if (newKm) {
				TTSHelper.startSpeak(this, null, 8195);
			}
			return;
		}
		// Fifths of the target reached: a 1800 s target with 720 s done gives 720*5/1800 = 2,
		// announced below as 12 minutes.
		int fifth = mTargetValue > 0 ? (int) (done * 5 / mTargetValue) : 0;
		boolean newFifth = fifth > mSpokenFifth;
		mSpokenFifth = fifth;
		// True once, on entering the last 1000 m, 60 s or 50 kcal, and only for targets larger
		// than that stretch, so a 1000 m target never gets it.
		boolean enterLast = !mLastSpoken && mTargetValue > last && mTargetValue - done <= last;
		if (enterLast) {
			mLastSpoken = true;
		}
		DecimalFormat format = new DecimalFormat("0.##");
		// At most one message is spoken per call, in this priority: target reached, last stretch,
		// new fifth, new kilometer.
		if (mTargetValue > 0 && done >= mTargetValue) {
			// The reached target is spoken in kilometers, minutes or kilocalories, formatted with
			// up to two decimals.
			switch (mTargetType) {
			case 1:
				TTSHelper.startSpeak(this, format.format(mTargetValue / 1000), 8197);
				break;
			case 2:
				TTSHelper.startSpeak(this, format.format(mTargetValue / 60), 8200);
				break;
			default:
				TTSHelper.startSpeak(this, format.format(mTargetValue), 8203);
				break;
			}
			if (mCallback != null) {
				try {
					mCallback.onSportTargetReached(mSportId);
				} catch (RemoteException e) {
					Log.e(TAG, "onSportTargetReached", e);
				}
			}
			stopLogging();
		} else if (enterLast) {
			TTSHelper.startSpeak(this, null, mTargetType == 1 ? 8196 : mTargetType == 2 ? 8199 : 8202);
		} else if (newFifth && mTargetType == 2) {
			TTSHelper.startSpeak(this, format.format(fifth * mTargetValue / 5 / 60), 8198);
		} else if (newFifth && mTargetType == 3) {
			TTSHelper.startSpeak(this, format.format(fifth * mTargetValue / 5), 8201);
		} else if (newKm) {
			TTSHelper.startSpeak(this, null, 8195);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Notifies only about the GPS provider, and only while the workout is not stopped.
		if (LocationManager.GPS_PROVIDER.equals(provider) && mLoggingState != STOPPED) {
			NotifyManager.getInstance(this).notifyOnDisabledProvider(R.string.service_connectiondisabled, mSportId);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
