/*
 * Wraps a bound connection to GPSLoggerService so a screen can start, pause, resume and stop
 * logging and read its state. startup binds asynchronously, and onServiceConnected later fills
 * mService; until then, and again after shutdown or a disconnect, each forwarding call checks
 * mService and does nothing or returns a default. A callback set through registerGPSListener is
 * kept in mCallback, so one set before the connection is handed to the service once it connects.
 */
package com.solnonix.qzsport.gpstracker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * 运动界面持有的运动记录服务管理类：绑定GPSLoggerService并转发开始/暂停/继续/停止。
 * 绑定完成前：状态取自默认配置 logging_state，开始返回 -1，其余调用不做事。
 */
public class GPSLoggerServiceManager {

	private Context mContext;

	private GPSLoggerService mService;

	private boolean mBound = false;

	private ILocationUpdatedCallback mCallback;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only when the binder comes from GPSLoggerService's LocalBinder, which
			// means the service runs in the same process.
			mService = ((GPSLoggerService.LocalBinder) service).getService();
			// 绑定前注册的回调，现在交给服务
			if (mCallback != null) {
				mService.registerCallback(mCallback);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	public GPSLoggerServiceManager(Context context) {
		mContext = context;
	}

	/** 绑定记录服务 */
	public void startup(Context context) {
		// Binding is asynchronous: a true result only means the bind was accepted, and mService
		// stays null until onServiceConnected runs.
		mBound = context.bindService(new Intent(context, GPSLoggerService.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	/** 解除绑定；正在记录时服务自己继续运行 */
	public void shutdown(Context context) {
		if (mBound) {
			// Android requires unbinding on the same Context that bound, so the context passed
			// here should be the one given to startup.
			context.unbindService(mConnection);
			mBound = false;
		}
		// Cleared even when not bound, so every later call falls back to its not-connected
		// default.
		mService = null;
	}

	/**
	 * 开始记录，返回新运动的ID（开始时间），服务未连接时返回 -1
	 */
	public long startGPSLogging(int sportType, int targetType, String targetValue) {
		if (mService == null) {
			return -1;
		}
		return mService.startLogging(sportType, targetType, targetValue);
	}

	public void pauseGPSLogging() {
		if (mService != null) {
			mService.pauseLogging();
		}
	}

	public void resumeGPSLogging() {
		if (mService != null) {
			mService.resumeLogging();
		}
	}

	public void stopGPSLogging() {
		if (mService != null) {
			mService.stopLogging();
		}
	}

	/** 1 运动中，2 暂停，3 停止 */
	public int getGpsLoggingState() {
		if (mService == null) {
			// The fallback reads the logging_state int from the default preferences and returns
			// GPSLoggerService.STOPPED when that key is absent.
			return PreferenceManager.getDefaultSharedPreferences(mContext).getInt("logging_state", GPSLoggerService.STOPPED);
		}
		return mService.getLoggingState();
	}

	/** 已记录的运动时间(ms)，不含暂停 */
	public long getTrackedTime() {
		if (mService == null) {
			return 0;
		}
		return mService.getTrackedTime();
	}

	public void registerGPSListener(ILocationUpdatedCallback callback) {
		// The callback is stored before the null check, so onServiceConnected can register it if
		// the service connects later.
		mCallback = callback;
		if (mService != null) {
			mService.registerCallback(callback);
		}
	}

	public void removeGPSListener() {
		// Only an already connected service is told to unregister, but the stored callback is
		// always cleared so a later connect does not register it again.
		if (mService != null && mCallback != null) {
			mService.unregisterCallback(mCallback);
		}
		mCallback = null;
	}
}
