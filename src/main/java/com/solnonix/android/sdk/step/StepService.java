/*
 * Runs a long-lived background service that counts steps from the accelerometer and keeps daily
 * walk and run totals, plus totals for an active sport record. Sensor events go through
 * onSensorChanged to countAccelerData, which only passes steps on to mStepListener.onStep after a
 * start-up check. onStep handles day rollover, updates the counters, writes them to shared
 * preferences and the database, and notifies the registered callbacks and the notification bar.
 * Counters live in instance fields: onCreate restores them from the "step state" preferences and
 * the database, and onDestroy and each step write them back. Intents sent to onStartCommand start
 * sync, download, profile upload or APK download work, and a broadcast receiver reacts to screen
 * off, Wi-Fi and logging-state changes.
 */
package com.solnonix.android.sdk.step;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lidroid.xutils.exception.DbException;
import com.solnonix.android.sdk.NetManager;
import com.solnonix.android.sdk.NetThreadManager;
import com.solnonix.android.sdk.R;
import com.solnonix.android.sdk.constants.CommonType;
import com.solnonix.android.sdk.db.DBManager;
import com.solnonix.android.sdk.db.SportInfo;
import com.solnonix.android.sdk.db.StepsInfo;
import com.solnonix.android.sdk.db.StepsInfoDbManage;
import com.solnonix.android.sdk.db.UserInfo;
import com.solnonix.android.sdk.utils.ApkDownloadUtil;
import com.solnonix.android.sdk.utils.DateUtil;
import com.solnonix.android.sdk.utils.HarwkinLogUtils;
import com.solnonix.android.sdk.utils.LogUtil;
import com.solnonix.android.sdk.utils.NetworkUtil;
import com.solnonix.android.sdk.utils.NotifyManager;
import com.solnonix.android.sdk.utils.SharedPreferenceUtil;
import com.solnonix.android.sdk.utils.TargetUtils;

import java.io.File;

public class StepService extends Service implements SensorEventListener {

	/***
	 * 通用计步算法
	 */
	private static final String SC_TAG = "StepCounter";
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private StepAlgorithm stepAlgorithm;
	/**
	 * Time in seconds of the last event whose result carried a step type; 0 means no event has
	 * been seen since the last registration.
	 */
	private double lastMoveTs;
	/**
	 * Time in seconds of the last step batch passed to onStep; the gap since then is passed as its
	 * interval and is checked against INPROGRESS_TIMEOUT.
	 */
	private double lastStepTs;
	private StepCountState countState;
	/**
	 * Reset to zero on each successful sensor registration and increased by every reported batch.
	 */
	private int stepCount;
	/**
	 * In PREPARE state, value counts candidate step events and ts marks when the current candidate
	 * run began.
	 */
	private SensorValue possibleStepStart = new SensorValue();
	/**
	 * Seconds without a reported step after which counting falls back to PREPARE and must confirm
	 * a new run.
	 */
	private static final double INPROGRESS_TIMEOUT = 6.0;
	public static final int STEP_TYPE_WALK = 1;
	public static final int STEP_TYPE_RUN = 2;
	public static final int STEP_TYPE_BIKE= 4;
	static final double COMMON_WALK_THREHOLD = 0.1f;
	static final double COMMON_RUN_THREHOLD = 2.6f;
	/**
	 * PREPARE needs five candidate events, each within kStepTimeThreshold seconds of the first.
	 * For example, events at 0, 0.5, 1, 1.5 and 2 s raise value to 5, and the event at 2.5 s is
	 * reported as its own count plus 5. A fifth event at 3.2 s instead resets the run to start at
	 * 3.2 s.
	 */
	private static final int kStepCountThreshold = 5;
	private static final double kStepTimeThreshold = 3.0;
	private enum StepCountState{
		STEP_COUNT_PREPARE,
		STEP_COUNT_INPROGRESS,
		STEP_COUNT_MAX		
	}	
	
	
	/*** end **/
	
	
	private static final String TAG = "QieZi_StepService";
	
    /**
     * mSettings holds the default preferences. mState holds the step-state preferences that
     * crashRestoreState reads and crashProjectState writes.
     */
    private SharedPreferences mSettings;
    private PedometerSettings mPedometerSettings;
    private SharedPreferences mState;
    private SharedPreferences.Editor mStateEditor;
    
    private int mStepWalk = 0;
    private int mStepRun = 0;
    private float mPace;
    private float mWalkDistance;
    private float mRunDistance;
    private float mLastDistance = 0;
    private float mSpeed;
    private float mWalkCalories;
    private float mRunCalories;
    /**
     * Wall-clock ms of the previous onStep call. Because it starts at 0, the first step's gap
     * exceeds 10 s and adds no time.
     */
    private long mLastStepTime = 0;
    /**
     * Start-of-day ms that the daily counters belong to; onStep and flush compare it with now to
     * detect a new day.
     */
    private long mLastStepDayTime = 0;
    /**
     * Accumulated ms of activity; gaps longer than TIME_BACK_READ_STEPS_INTEVAL are left out by
     * getStepTime.
     */
    private long mStepTime = 0; //运动时长
    private  static final long  TIME_BACK_READ_STEPS_INTEVAL = 10 * 1000;
    
    private long mPersonId = 1;
    
    /**
     * Id of the sport record being logged; resetTargetSport sets it to -1, which makes every
     * isTarget check return false.
     */
    private long mSportId ;
    
    /**
     * Today's walk steps from queryTodayWalkSteps; it is added on top of mStepWalk in every
     * displayed total.
     */
    private long mCurrentDaySportSteps = 0;
    
    /**
     * Record being logged, or null when none is loaded; only isTargetWalkType reads it directly,
     * the other checks reload by id.
     */
    private SportInfo mSportInfo;
    

    /* 是否自动同步数据 */
	private boolean isAutoSync = true;

	/* 是否正在同步数据 */
	private boolean isSyncingData = false;

	/**
	 * 当前运动记录的步数
	 */
	private int mSportsTotal;

    /**
     * Each callback slot holds one listener; registering a new non-null one replaces the old one.
     */
    private IStepCallback mIStepCallback;
    private ISportStepCallback mSportStepCallback;
    
    boolean isSupportStepDetector = false;


    private IBinder binder = new StepBinder();

	/**
	 * A null argument is ignored, so the previous callback stays registered.
	 */
	public void registerCallback(IStepCallback cb) throws RemoteException {
		if (cb != null) {
			mIStepCallback = cb;
		}
	}

	public void unregisterCallback() throws RemoteException {
		mIStepCallback = null;
	}

	public void registerSportCallback(ISportStepCallback cb)
			throws RemoteException {
		if (cb != null) {
			mSportStepCallback = cb;
		}
	}

	
	public void unregisterSportCallback() throws RemoteException {
		mSportStepCallback = null;
	}

	/**
	 * 运动跑步距离
	 * @return
	 */
	public float getRunDistance() {
		// Adds the in-memory run distance to the target run distance the database holds for today,
		// from the day's start to its end.
		float totalDistance = mRunDistance
				+ DBManager.getInstance(StepService.this)
						.queryTargetRunDistance(getApplicationContext(),
								DateUtil
										.getDayStartTimer(System
												.currentTimeMillis()),
								DateUtil.getDayEndTimer(System
										.currentTimeMillis()));
		HarwkinLogUtils.getInstance().error("getRunDistance = " + totalDistance);
		return totalDistance;
	}

	/**
	 * 运动步数
	 * @return
	 */
	public int getSteps() {
		// The logged total always includes mSportsTotal, but the returned total includes it only
		// during an active walking record. For example, mStepWalk 1000, mSportsTotal 200 and
		// today's walk steps 300 give 1500 with a walking record, else 1300.
		HarwkinLogUtils.getInstance().error("getSteps = " + (mStepWalk + mSportsTotal + mCurrentDaySportSteps));
		int totalSteps = 0;
		if (isTargetWalkType()){
			totalSteps = mStepWalk + mSportsTotal + (int)mCurrentDaySportSteps;
		}else{
			totalSteps = mStepWalk + (int)mCurrentDaySportSteps;
		}
		
		return totalSteps;
	}

	/**
	 * 跑步步数
	 * @return
	 */
	public int getRunSteps() {
		return mStepRun;
	}

	/**
	 * 当前运动步数
	 * @return
	 */
	public int getSportSteps() {
		return mSportsTotal;
	}

	/**
	 * 运动速度
	 * @return
	 */
	public float getSpeed() {
		return mSpeed;
	}

	/**
	 * 运动热量
	 * @return
	 */
	public float getCalories() {
		// Sums only the daily walk and run calories; heat added to an active sport record is not
		// included.
		final float totalCal = mWalkCalories + mRunCalories;
		HarwkinLogUtils.getInstance().error("getCalories = " + totalCal);
		return totalCal;
	}

	/**
	 * 跑步热量
	 * @return
	 */
	public float getRunCalories() {
		HarwkinLogUtils.getInstance().error("getRunCalories = " + mRunCalories);
		return mRunCalories;
	}

	/**
	 * 运动时间
	 * @return
	 */
	public long getTime() {
		return mStepTime;
	}
	
    /**
	 * 返回运动详情
	 * @return
	 */
	public SportInfo getSportInfo() {
		return mSportInfo;
	}
	
	/**
	 * 设置当前运动id，并刷新今日运动步数
	 * @param id
	 */
	public void setCurrentSportId(long id){
		// The stored today's walk steps are re-queried so later totals pick up the latest database
		// value.
		mSportId = id;
		mCurrentDaySportSteps = DBManager.getInstance(StepService.this).queryTodayWalkSteps();
	}
	
	
	private void updateSportSteps(){
		HarwkinLogUtils.getInstance().error("updateSportSteps: mSportsTotal = " + mSportsTotal+ ",mSportId = " + mSportId);
		// Writes mSportsTotal into the sport_steps column of the sport_info row with id mSportId.
		// The write is skipped when the table does not exist, and a DbException is printed and
		// swallowed.
		String sql = String.format("update %s set sport_steps = '%d' where id = '%d'","sport_info",mSportsTotal,mSportId);
		try {
			if(DBManager.getDefaultDbUtils(StepService.this).tableIsExist(SportInfo.class))
				DBManager.getDefaultDbUtils(StepService.this).execNonQuery(sql);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		// The step-state preferences and counters are restored before the sensor listener is
		// registered. The first onStep therefore adds to restored totals, and it can use mState
		// when it detects a new day.
		HarwkinLogUtils.getInstance().error("service onCreate");
		super.onCreate();
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		mPedometerSettings = new PedometerSettings(mSettings);

		crashRestoreState();

		// 初始化传感器
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Listens for screen off, the upload action, Wi-Fi state changes and logging-state
		// changes; mReceiver handles the screen, Wi-Fi and logging-state actions.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction("action_upload_step_data");
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction("com.solnonix.qzsport.LOGGING_STATE_CHANGED");

		registerReceiver(mReceiver, filter);

		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		startStepCount();
		reloadSettings();
		// The initial notification shows daily walk steps plus today's walk steps, without any
		// record steps.
		if (SharedPreferenceUtil.isNeedShowStepNotify(this.getApplicationContext())) {
			NotifyManager.getInstance(this).updateStepsNotify(mStepWalk + (int)mCurrentDaySportSteps);
		}
	}

	// 发生Crash時，进行状态余量恢复
	private void crashRestoreState() {
		HarwkinLogUtils.getInstance().error("crashRestoreState");
		// Each counter falls back to 0 when its key is missing; database rows for today then
		// override the walk and run values in correctStepData.
		mState = SharedPreferenceUtil.getStepStateSp(this);
		mStepWalk = mState.getInt("steps_walk", 0);
		mStepRun = mState.getInt("steps_run", 0);
		mWalkDistance = mState.getFloat("walk_distance", 0);
		mRunDistance = mState.getFloat("run_distance", 0);
		mLastDistance = mState.getFloat("last_distance", 0);
		mPace = mState.getFloat("pace", 0);
		mSpeed = mState.getFloat("speed", 0);
		mWalkCalories = mState.getFloat("calories_walk", 0);
		mRunCalories = mState.getFloat("calories_run", 0);
		mLastStepDayTime = mState.getLong("daytime", 0);
		// On first run no day is saved, so today's start is stored. Otherwise a stored 0 would
		// look like another day and the first step would reset the counters.
		if (mLastStepDayTime == 0) {
			mLastStepDayTime = DateUtil.getDayStartTimer(System
					.currentTimeMillis());
			mState.edit().putLong("daytime", mLastStepDayTime).commit();
		}
		mStepTime = mState.getLong("time", 0);
		mCurrentDaySportSteps = DBManager.getInstance(StepService.this).queryTodayWalkSteps();
		correctStepData();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(StepService.this);
		// 1-进行中 3-结束
		int loggingState = sharedPreferences.getInt(
				"logging_state",
				3);
		// Logging state 1 means a record is in progress. Its id is read from "sport_id" with a
		// default of -1, and only a positive id reloads the record and its step count.
		if (loggingState == 1) {
			mSportId = sharedPreferences.getLong("sport_id", -1);
			if (mSportId > 0) {
				mSportInfo = SportInfo.getSportInfoById(StepService.this,
						mSportId);
				mSportsTotal = mSportInfo.sportSteps;
			}
		}
		printAllParamsLog();
	}
	
	/**
	 * 数据矫正，通过数据库赋值
	 */
	private void correctStepData(){
		// A null row leaves the matching counters as they were. The walk count comes from
		// getStepValue and its distance from distance; for the run row the distance comes from
		// getStepValue and the count from steps.
		StepsInfo runStepInfo = DBManager.getInstance(StepService.this)
				.getTodayRunStepInfo();
		StepsInfo walkStepInfo = DBManager.getInstance(StepService.this)
				.getTodayWalkStepInfo();

		if (walkStepInfo != null) {
			mStepWalk = (int) walkStepInfo.getStepValue();
			mWalkDistance = (float) walkStepInfo.distance;
			mWalkCalories = (float) walkStepInfo
					.getStepHeat();

		}
		if (runStepInfo != null) {
			mRunDistance = (float) runStepInfo.getStepValue();
			mStepRun = runStepInfo.steps;
			mRunCalories = (float) runStepInfo
					.getStepHeat();
		}
	}

	// 保存当前计步状态
	private void crashProjectState() {
		// Saves the counters but not "daytime", which only the restore and initDayTimeValue write.
		// commit is synchronous, so each step blocks until the write finishes.
		HarwkinLogUtils.getInstance().error("crashProjectState");
		mStateEditor = mState.edit();
		mStateEditor.putInt("steps_walk", mStepWalk);
		mStateEditor.putInt("steps_run", mStepRun);
		mStateEditor.putFloat("pace", mPace);
		mStateEditor.putFloat("walk_distance", mWalkDistance);
		mStateEditor.putFloat("run_distance", mRunDistance);
		mStateEditor.putFloat("last_distance", mLastDistance);
		mStateEditor.putFloat("speed", mSpeed);
		mStateEditor.putFloat("calories_walk", mWalkCalories);
		mStateEditor.putFloat("calories_run", mRunCalories);
		mStateEditor.putLong("time", mStepTime);
		mStateEditor.commit();
	}

	private void callback(int value) {
		if (mIStepCallback != null) {
			mIStepCallback.onStep(value);
		}
	}

	private void sportCallback(int value) {
		if (mSportStepCallback != null) {
			mSportStepCallback.onStep(value);
		}
	}

	@Override
	public void onDestroy() {
		HarwkinLogUtils.getInstance().error("service onDestroy");
		// The receiver is unregistered and the counters are saved before the sensor listener is
		// removed.
		unregisterReceiver(mReceiver);
		crashProjectState();
		super.onDestroy();
		stopStepCount();
	}

	@Override
	public IBinder onBind(Intent intent) {
		HarwkinLogUtils.getInstance().error(TAG, "[SERVICE] onBind");
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A sticky restart can deliver a null intent, which does nothing here. Otherwise the
		// action selects sync, server download, profile upload or APK download.
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(
					"com.solnonix.qzsport.action_start_sync_sport_data")) {
				isAutoSync = intent.getBooleanExtra("sync_auto", true);
				startSync();
			} else if (intent.getAction().equals(
					"com.solnonix.qzsport.action_start_download_sport_data")) {
				startDownloadDatas();
			} else if (intent.getAction().equals(
					"com.solnonix.qzsport.action_start_sync_profile_data")) {
				uploadProfile();
			} else if (intent.getAction().equals(
					"com.solnonix.qzsport.action_down_app_data")) {
				String downloadUrl = intent.getStringExtra("apkUrl");
				String apkName = intent.getStringExtra("apkName");
				downloadAPP(downloadUrl, apkName);
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, so counting
		// resumes with restored state.
		return START_STICKY;
	}
	
	/**
	 * 下载app应用
	 * @param downloadUrl
	 * @param apkName
	 */
	private void downloadAPP(String downloadUrl,String apkName){
		HarwkinLogUtils.getInstance().error("downloadAPP");
		// The handler is passed along so that MSG_DOWNLOAD_FINISH comes back to it with the file
		// path, which starts the install.
		ApkDownloadUtil apkDownloadUtil = new ApkDownloadUtil(StepService.this,downloadUrl,apkName,handler);
		apkDownloadUtil.start();
	}

	/**
	 * 个人信息更新
	 */
	private void uploadProfile() {
		HarwkinLogUtils.getInstance().error("uploadProfile");
		UserInfo userInfo = DBManager.getInstance(StepService.this)
				.findUserInfo();
		// Uploads only when a user record exists and the network is up; the two null arguments
		// mean no result is handled here.
		if (userInfo != null && NetworkUtil.isNetworkAvailable(this)) {
			NetManager.getInstance(StepService.this).doUpdateProfile(userInfo,
					null, null);
		}
	}

	
	/**
	 * 运动目标数据同步
	 */
	private void startSync() {
		HarwkinLogUtils.getInstance().error("startSync");
		// Without a network the failure notification is posted even for automatic syncs.
		if (!NetworkUtil.isNetworkAvailable(StepService.this)) {
			NotifyManager
					.getInstance(this)
					.notifyFinishBackup(
							getString(R.string.notify_msg_backup_failed));
			HarwkinLogUtils.getInstance().error("NetworkUtil is error");
			return;
		}
		// While a sync is running, a new request returns at once; only a manual request posts the
		// "uploading" notice.
		if (isSyncingData) {
			// 自动备份不再发送通知到通知栏
			if (!isAutoSync) {
				NotifyManager
						.getInstance(this)
						.notifyFinishBackup(
								getString(R.string.notify_msg_backup_uploading));
			}
			HarwkinLogUtils.getInstance().error("isSyncingData is true");
			return;
		}
		// The flag is set on the calling thread before the work is queued, so a call made in the
		// meantime already sees it.
		isSyncingData = true;
		Runnable requestThread = new Runnable() {
			@Override
			public void run() {
				if (!isAutoSync) {
					NotifyManager.getInstance(StepService.this)
							.notifyStartBackup();
				}
				try {
					// The three uploads run in sequence. Only when all three return true is the
					// success time stored, both as "lastSynTime" and through
					// setLastBackupDataTime.
					boolean isSyncSportData = DBManager
							.getInstance(StepService.this)
							.uploadSyncSportData(null);
					LogUtil.d("wxf", "isSyncSportData=" + isSyncSportData);
					boolean isSyncStepData = DBManager
							.getInstance(StepService.this)
							.uploadSyncStepData(null);
					LogUtil.d("wxf", "isSyncStepData=" + isSyncStepData);
					boolean isSyncTargetHeats = DBManager
							.getInstance(StepService.this)
							.uploadTargetHeatsData(null);
					LogUtil.d("wxf", "isSyncTargetHeats=" + isSyncTargetHeats);
					if (isSyncSportData && isSyncStepData
							&& isSyncTargetHeats) {
						mState.edit().putLong("lastSynTime",
								System.currentTimeMillis()).commit();
						SharedPreferenceUtil.setLastBackupDataTime(
								StepService.this, System.currentTimeMillis());
						if (!isAutoSync) {
							NotifyManager
									.getInstance(StepService.this)
									.getNoticationManager()
									.cancel(NotifyManager.NOTIFY_ID_START_BACKUP);
							NotifyManager.getInstance(StepService.this)
									.notifyFinishBackup(
											getString(R.string.notify_msg_backup_finsh));
							// 发送广播通知同步完成
							sendBroadcast(new Intent(
									CommonType.UPLOAD_END_ACTION));
						}
					} else {
						if (!isAutoSync) {
							NotifyManager
									.getInstance(StepService.this)
									.getNoticationManager()
									.cancel(NotifyManager.NOTIFY_ID_START_BACKUP);
							NotifyManager
									.getInstance(StepService.this)
									.notifyFinishBackup(
											getString(R.string.notify_msg_backup_failed));
						}
					}

				} catch (Exception e) {
					Log.e("wxf", "syncError=" + e.toString());
					if (!isAutoSync) {
						NotifyManager
								.getInstance(StepService.this)
								.getNoticationManager()
								.cancel(NotifyManager.NOTIFY_ID_START_BACKUP);
						NotifyManager
								.getInstance(StepService.this)
								.notifyFinishBackup(
										getString(R.string.notify_msg_backup_failed));
					}
					e.printStackTrace();
				}

				// For manual syncs the worker thread waits two seconds so the result notice stays
				// visible, then cancels the start notification.
				if (!isAutoSync) {
					try {
						// 让通知停顿两秒钟
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					NotifyManager.getInstance(StepService.this)
							.getNoticationManager()
							.cancel(NotifyManager.NOTIFY_ID_START_BACKUP);
				}
				// Reached after success, failure and caught exceptions alike, so the next
				// startSync can proceed.
				isSyncingData = false;
			}
		};
		NetThreadManager.getInstance().execute(requestThread);
	}

	/**
	 * Created when the service is constructed, so messages are handled on the main thread. Message
	 * 0 comes from the Wi-Fi receiver 10 s after Wi-Fi is enabled.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 同步数据，并设置定时同步
				startSync();
				// The interval is 6 * 60 * 60 * 1000 = 21,600,000 ms, or six hours; each alarm
				// sends the sync action back to onStartCommand.
				setRepeatTask(
						"com.solnonix.qzsport.action_start_sync_sport_data",
						6 * 60 * 60 * 1000);
				break;
			case ApkDownloadUtil.MSG_DOWNLOAD_FINISH: // 应用下载完成，安装
				if(msg.obj!=null){
					String filePath= (String)msg.obj;
					installAPK(filePath);
				}
				break;
			default:
				break;
			}
		}
	};
	
	private long mSynTime = 0;
	
	/**
	 * The activity is started from a service context, which requires FLAG_ACTIVITY_NEW_TASK; the
	 * package-archive MIME type routes the file to the installer.
	 */
	private void installAPK(String filePath) { 
		Uri uri = Uri.fromFile(new File(filePath)); 
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intent.setDataAndType(uri, "application/vnd.android.package-archive"); 
		startActivity(intent); 
	} 

	/**
	 * 同步任务
	 * @param action
	 * @param delay
	 */
	private void setRepeatTask(String action, long delay) {
		HarwkinLogUtils.getInstance().error(TAG, "setRepeatTask");
		// The same action and request code 0 produce a matching PendingIntent, so cancel clears
		// the earlier schedule before it is set again. ELAPSED_REALTIME alarms do not wake the
		// device, and inexact repeating lets the system batch them.
		Intent intent = new Intent(action);
		PendingIntent sender = PendingIntent.getService(this, 0, intent, 0);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// Schedule the alarm!
		am.cancel(sender);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + delay, delay, sender);
	}

	private void startDownloadDatas() {
		HarwkinLogUtils.getInstance().error(TAG, "startDownloadDatas");
		Runnable requestThread = new Runnable() {
			@Override
			public void run() {
				// The range runs from 0 to 1 ms before the oldest local sport time, or to now when
				// there is none (-1). For example, an oldest time of 1,000,000 gives 0 to 999,999.
				long start_time = 0;
				long end_time = DBManager.getInstance(
						getApplicationContext()).getOldestSportTime();
				if (end_time == -1) {
					end_time = System.currentTimeMillis();
				} else {
					end_time -= 1;
				}
				DBManager.getInstance(StepService.this)
						.downloadServerSportData(start_time, end_time,
								null);
				DBManager.getInstance(
						StepService.this)
						.downloadServerStepData(start_time,
								end_time, null);
				// 今日记录已下载，如启动时一样通过数据库赋值，之后的步数在其上累加
				handler.post(new Runnable() {
					@Override
					public void run() {
						correctStepData();
						mCurrentDaySportSteps = DBManager.getInstance(StepService.this).queryTodayWalkSteps();
					}
				});
				DBManager.getInstance(
						StepService.this)
						.downloadServerTargetHeatsData(
								start_time, end_time, null);
			}
		};
		NetThreadManager.getInstance().execute(requestThread);
	}

	
	/***
	 * 通用步数计算算法处理加速度数据
	 * @param event
	 */
	private void countAccelerData(SensorEvent event) {
		// The result packs the step type above bit 16 (extracted with >> 16) and the step count in
		// the STEP_VALUE_MASK bits; timestamps are converted from nanoseconds to seconds.
		int result = stepAlgorithm.processAccelerData(event);

		double ts = event.timestamp / 1e9;

		// The first event after registration seeds lastMoveTs so that the idle check below has a
		// reference.
		if (Double.compare(lastMoveTs, 0) <= 0) {
			lastMoveTs = ts;
		}
		
			if ((result & StepAlgorithm.STEP_TYPE_MASK) > 0) {
				lastMoveTs = ts;
				switch (countState) {
				case STEP_COUNT_PREPARE:
					if (possibleStepStart.value < kStepCountThreshold) {
						// This holds when value is 0, so a new candidate run starts at this
						// event's time.
						if (Math.abs(possibleStepStart.value) < 0.006) {
							possibleStepStart.ts = ts;
						}
						if (ts - possibleStepStart.ts < kStepTimeThreshold) {
							possibleStepStart.value++;
						} else { // outtime
							possibleStepStart.value = 0;
							possibleStepStart.ts = ts;
						}
					} else {
						countState = StepCountState.STEP_COUNT_INPROGRESS;
						// The five confirmed candidates are added to this event's count so they
						// are not lost.
						int count = (int) ((StepAlgorithm.STEP_VALUE_MASK & result)
								+ possibleStepStart.value);
						final int type = (StepAlgorithm.STEP_TYPE_MASK & result) >> 16;
						// lastStepTs is 0 after startStepCount, so the first interval reported
						// equals ts itself.
						mStepListener.onStep(type,count, ts - lastStepTs);
						lastStepTs = ts;
						stepCount += count;
					}
					break;
				case STEP_COUNT_INPROGRESS:
					// A gap of INPROGRESS_TIMEOUT or more reports nothing for this event; it
					// becomes the first candidate of a new PREPARE run.
					if (ts - lastStepTs < INPROGRESS_TIMEOUT) {
						int count = StepAlgorithm.STEP_VALUE_MASK & result;
						final int type = (StepAlgorithm.STEP_TYPE_MASK & result) >> 16;
						mStepListener.onStep(type,count, ts - lastStepTs);
						lastStepTs = ts;
						stepCount += count;

					} else {
						possibleStepStart.value = 1.0;
						possibleStepStart.ts = ts;
						countState = StepCountState.STEP_COUNT_PREPARE;
					}
					break;
				default:
					break;
				}
			} else {
				// 长时间无运动时重新注册传感器
				if (Math.abs(ts - lastMoveTs) > 8.0) {
					LogUtil.d(TAG,"ts :"+ ts);
					stopStepCount();
					startStepCount();
				}
			}
		
	}

	/**
	 * Local binding only: clients receive the service instance and call its public methods
	 * directly.
	 */
	public class StepBinder extends Binder {
		public StepService getService() {
			return StepService.this;
		}
	}

	// 开始一个计步任务，并返回id
	public long startSportStep(int sportType, int targetType,
			String targetValue, ISportStepCallback sportCallback) {
		// The current time in ms serves as both the new record's id and its start date. The stored
		// id is then read back with getSportId, and that value is returned. The logging state,
		// which the isTarget checks need to be 1, is not changed here.
		long id = System.currentTimeMillis();
		mSportInfo = new SportInfo();
		mSportInfo.id = id;
		mSportInfo.detailType = targetType;
		mSportInfo.sportType = sportType;
		mSportInfo.startDate = id;
		mSportInfo.targetValue = targetValue;
		mSportInfo.saveOrUpdate(this);
		mSportId = mSportInfo.getSportId(StepService.this, id);
		try {
			registerSportCallback(sportCallback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return mSportId;
	}
	
	/**
	 * 还原之前的计步
	 * @param id
	 * @param sportCallback
	 */
	public void startSportStep(long id,ISportStepCallback sportCallback) {
		// Reloads a record by id so that later steps continue its totals.
		mSportId = id;
		mSportInfo = SportInfo.getSportInfoById(StepService.this,id);
		try {
			registerSportCallback(sportCallback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	// 暂停统计
	public void pauseSportStep() {
		// Saves the record and drops the sport callback. While the logging state stays 1, onStep
		// still adds steps to mSportsTotal.
		if (mSportInfo != null){
			mSportInfo.saveOrUpdate(this);
		}
		try {
			unregisterSportCallback();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	// 停止统计
	public void stopSportStep() {
		// Sets the end time and saves the record. It calls clearInvalidSportInfo when
		// getSportInfoCountById returns 0, and then releases the record; mSportId itself is left
		// unchanged.
		if (mSportInfo != null) {
			mSportInfo.endDate = System.currentTimeMillis();
			mSportInfo.saveOrUpdate(this);
			if(DBManager.getInstance(StepService.this).getSportInfoCountById(mSportId)==0){
				DBManager.getInstance(StepService.this).clearInvalidSportInfo(mSportId);
			}
			mSportInfo = null;
			HarwkinLogUtils.getInstance().error("StepService save sport info");
			HarwkinLogUtils.getInstance().writeLog();
		}
		try {
			unregisterSportCallback();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		countAccelerData(event);
	}

	/**
	 * Only the three-argument onStep does any work; the other two methods are empty.
	 */
	private IStepListener mStepListener = new IStepListener() {

		@Override
		public void onStep(int value) {
			
		}

		@Override
		public void onStateChanged(int state) {
			
		}

		@Override
		public void onStep(int detectType, int value, double time) {
			HarwkinLogUtils.getInstance().error(TAG,
					"onStep : value = " + value + ",intTime = " + (System.currentTimeMillis() - mLastStepDayTime));
			
			final long now = System.currentTimeMillis();
			// A step on a new day stores the new day start and zeroes every counter, including
			// mSportsTotal, before this batch is added.
			if (!DateUtil.isSameDay(now, mLastStepDayTime)) {
				initDayTimeValue();
				resetValues();
			}
			getStepTime(now);
			
			// During an active walk, run or ride record, steps go to the record instead of the
			// daily counters. Only a walking record adds steps, distance, speed and heat here. The
			// speed is per-step distance times value divided by the interval in seconds: with 0.7
			// per step, 6 steps over 3 s give 1.4.
			if (isTargetWalkType() || isTargetRunType() || isTargetRideType()) {
				if(isTargetWalkType()){
					mSportInfo.sportSteps += value;
					switch (detectType) {
					case STEP_TYPE_WALK:
						mSportInfo.sportDistance += Pedometer.getInstance().getWalkDistanceFromSteps() * value;
						mSportInfo.sportSpeed = Pedometer.getInstance().getWalkDistanceFromSteps() * value / time;
						mSportInfo.sportHeat += Pedometer.getInstance().getWalkCalorieFromSteps() * value;
						break;
					case STEP_TYPE_RUN:
						mSportInfo.sportDistance += Pedometer.getInstance().getRunDistanceFromSteps() * value;
						mSportInfo.sportSpeed = Pedometer.getInstance().getRunDistanceFromSteps() * value / time;
						mSportInfo.sportHeat += Pedometer.getInstance().getRunCalorieFromSteps() * value;
						break;
					default:
						break;
					}
				}
				
			} else {
				// With no active record, walk and run batches add to the daily counters; any other
				// type, such as STEP_TYPE_BIKE, adds nothing.
				switch (detectType) {
				case STEP_TYPE_WALK:
					mStepWalk += value;
					mWalkDistance += Pedometer.getInstance().getWalkDistanceFromSteps() * value;
					mWalkCalories += Pedometer.getInstance().getWalkCalorieFromSteps() * value;
					break;
				case STEP_TYPE_RUN:
					mStepRun += value;
					mRunDistance += Pedometer.getInstance().getRunDistanceFromSteps() * value;
					mRunCalories += Pedometer.getInstance().getRunCalorieFromSteps() * value;
					break;
				default:
					break;
				}
			}

			// 1-进行中 3-结束
			int loggingState = SharedPreferenceUtil.getLoggingState(getApplicationContext());
			// State 1 counts the batch toward mSportsTotal for any record type. State 3 clears the
			// record id, so the next steps go to the daily counters.
			if (loggingState == 1) {
				mSportsTotal += value;
				if (mSportInfo != null) {
					mSportInfo.saveOrUpdate(StepService.this);
				}
			} else if (loggingState == 3) {
				resetTargetSport();
			}

			HarwkinLogUtils.getInstance().error(TAG,"loggingState = " + loggingState + ", mSportsTotal = " + mSportsTotal);
			// Counters are written to preferences and the database after every batch, so a crash
			// loses at most the current step.
			crashProjectState();
			save(detectType);

           // The notification is updated only when it is enabled and no sport is running, and it
           // uses the same totals as getSteps.
           if(SharedPreferenceUtil.isNeedShowStepNotify(getApplicationContext())){
        	   if(SharedPreferenceUtil.isNotSportRunning(getApplicationContext())){
        		   if(isTargetWalkType()){
        			   NotifyManager.getInstance(StepService.this).updateStepsNotify(mStepWalk+mSportsTotal+(int)mCurrentDaySportSteps);
        		   }else{
        			   NotifyManager.getInstance(StepService.this).updateStepsNotify(mStepWalk+ (int)mCurrentDaySportSteps);
        		   }
        	   }
           }
           if (isTargetWalkType()) {
				callback(mStepWalk + mSportsTotal + (int)mCurrentDaySportSteps);
		   }else{
			   callback(mStepWalk + (int)mCurrentDaySportSteps);
		   }
			sportCallback(mSportsTotal);
			printAllParamsLog();

			// 达成目标热量时提醒一次
			if (TargetUtils.isReachTargetHeat(StepService.this)
					&& SharedPreferenceUtil.needNotifyTargetHeat(StepService.this)) {
				NotifyManager.getInstance(StepService.this).notifyTargetHeatReached();
				SharedPreferenceUtil.setNotifyTargetHeat(StepService.this, false);
			}
		}
	};

	// 运动类型：0-走路 1-跑步 2-骑行
	private boolean isTargetWalkType(){
		boolean isTarget = false;
		if (mSportId >= 0) {
			int loggingState = SharedPreferenceUtil
					.getLoggingState(getApplicationContext());
			if (mSportInfo!=null&&loggingState == 1
					&& mSportInfo.sportType == 0) {
				isTarget = true;
			}
		}
		return isTarget;
	}
	
	private boolean isTargetRunType(){
		boolean isTarget = false;
		if (mSportId >= 0) {
			SportInfo sportInfo = SportInfo.getSportInfoById(StepService.this,
					mSportId);
			int loggingState = SharedPreferenceUtil
					.getLoggingState(getApplicationContext());
			if (sportInfo != null && loggingState == 1
					&& sportInfo.sportType == 1) {
				isTarget = true;
			}
		}
		return isTarget;
	}
	
	private boolean isTargetRideType(){
		boolean isTarget = false;
		if (mSportId >= 0) {
			SportInfo sportInfo = SportInfo.getSportInfoById(StepService.this,
					mSportId);
			int loggingState = SharedPreferenceUtil
					.getLoggingState(getApplicationContext());
			if (sportInfo != null && loggingState == 1
					&& sportInfo.sportType == 2) {
				isTarget = true;
			}
		}
		return isTarget;
	}
	
	
	/**
	 * 计步相关日志打印
	 */
	private void printAllParamsLog() {
		HarwkinLogUtils.getInstance().error(
				TAG,
				"mStepWalk = " + mStepWalk + ",mTotalWalkSteps:"
						+ String.valueOf(mStepWalk + mSportsTotal + mCurrentDaySportSteps) + ",mSpeed:" + mSpeed
						+ ",mRunDistance is: " + mRunDistance + ",mWalkCalories is: "
						+ mWalkCalories + ",mRunCalories is: " + mRunCalories + ",mPace = "
						+ mPace);
	}

	/**
	 * 重置目标运动状态配置
	 */
	private void resetTargetSport() {
		// Clears the record's step count and sets the id to -1.
		mSportsTotal = 0;
		mSportId = -1;
	}

	public void reloadSettings() {
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
	}
	
	/**
	 * 重新设置数据信息
	 */
	public void resetValues() {
		// Clears the in-memory counters only; the stored preferences and mLastStepDayTime are left
		// as they are.
		HarwkinLogUtils.getInstance().error("resetValues");
		mStepWalk = 0;
		mStepRun = 0;
		mSportsTotal = 0;
		mWalkDistance = 0;
		mRunDistance = 0;
		mLastDistance = 0;
		mStepTime = 0;
		mSpeed = 0;
		mWalkCalories = 0;
		mRunCalories = 0;
		mPace = 0;
		mCurrentDaySportSteps = 0;
	}

	/**
	 * 初始化当天开始时间
	 */
	private void initDayTimeValue() {
		mLastStepDayTime = DateUtil.getDayStartTimer(System
				.currentTimeMillis());
		mStateEditor = mState.edit();
		mStateEditor.putLong("daytime", mLastStepDayTime);
		mStateEditor.commit();
	}

	/**
	 * 累计运动时长，两次计步间隔超过10秒的时间不计入
	 * @param msec
	 * @return
	 */
	private long getStepTime(long msec) {
		// Gaps above 10 s add nothing. For example, steps at 100,000 and 104,000 ms add 4,000 ms,
		// while a following step at 120,000 ms adds 0 because its gap is 16,000 ms.
		long subtractTime = 0;
		if ((msec - mLastStepTime) > TIME_BACK_READ_STEPS_INTEVAL) {
			subtractTime = msec - mLastStepTime;
		}
		mStepTime += msec - mLastStepTime - subtractTime;
		mLastStepTime = msec;
		return mStepTime;
	}

	/**
	 * 方法保存计步的数据信息
	 */
	public void save(int stepType) {
		// While a walk or run record is active the daily rows are left alone; a ride record still
		// saves them. The last argument is the step type: 0 walk, 1 run.
		HarwkinLogUtils.getInstance().error("save");
		if(isTargetRunType() || isTargetWalkType()){
			//运动记录中，不保存日常步数
		}else{
			// 步数类型：0-走路 1-跑步
			StepsInfoDbManage.getInstance(StepService.this).updateStepInfo(
					StepsInfo.generateStepsInfo(StepService.this, mStepWalk,
							mWalkCalories, mWalkDistance,0));
			StepsInfoDbManage.getInstance(StepService.this).updateStepInfo(
					StepsInfo.generateStepsInfo(StepService.this, mStepRun,
							mRunCalories,mRunDistance,  1));

		}
	}

	/**
	 * 方法在程序运行过程中实时保存计步的数据信息
	 */
	public void flush() {
		// On a new day the counters are only reset and nothing is written; otherwise both daily
		// rows are saved.
		HarwkinLogUtils.getInstance().error("flush");
		final long now = System.currentTimeMillis();

		if (!DateUtil.isSameDay(now, mLastStepDayTime)) {
			initDayTimeValue();
			resetValues();
		} else {
			StepsInfoDbManage.getInstance(StepService.this).updateStepInfo(
					StepsInfo.generateStepsInfo(StepService.this, mStepRun,
							mRunCalories,mRunDistance,  1));
			StepsInfoDbManage.getInstance(StepService.this).updateStepInfo(
					StepsInfo.generateStepsInfo(StepService.this, mStepWalk,
							mWalkCalories, mWalkDistance, 0));
		}

	}

	// 清空所有计步数据
	public void clearAll() {
		// Clears every key in the step-state preferences, including "daytime"; the in-memory
		// mLastStepDayTime stays as it was.
		HarwkinLogUtils.getInstance().error("clearAll");
		resetValues();
		mState.edit().clear().commit();
	}

	private void startStepCount(){
		// The rate of 50000 µs asks for about 20 samples per second. The counting state is reset
		// only when registration succeeds.
		boolean isSuccess = mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),50000);
				
		if(isSuccess){
			lastMoveTs = 0.0f;
			lastStepTs = 0.0f;
			countState = StepCountState.STEP_COUNT_PREPARE;
			possibleStepStart.ts = lastMoveTs;	
			possibleStepStart.value = 0;
			stepCount = 0;
			stepAlgorithm = new StepAlgorithm();
		}
	}
	
	private void stopStepCount(){
		mSensorManager.unregisterListener(this);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// Screen off calls wakeAggressively on the pedometer settings.
				mPedometerSettings.wakeAggressively();
			}
			else if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)){
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
				//wifi state
				switch (state) {
				case WifiManager.WIFI_STATE_ENABLING:
					break;
				case WifiManager.WIFI_STATE_ENABLED:
					// Only logged-in users trigger a sync; message 0 arrives 10 s later and also
					// arms the six-hour repeat.
					if(SharedPreferenceUtil.isLogin(context))
						 handler.sendEmptyMessageDelayed(0,10000);
					break;
				case WifiManager.WIFI_STATE_DISABLING:
					break;
				case WifiManager.WIFI_STATE_DISABLED:
					break;
			
				default:
					break;
				}
			}
			else if("com.solnonix.qzsport.LOGGING_STATE_CHANGED".equals(action)){
				// The default is 3 (ended). The record's step total is written before
				// resetTargetSport clears mSportsTotal and mSportId, because updateSportSteps
				// reads both.
				int loggingState = intent.getIntExtra("com.solnonix.qzsport.EXTRA_LOGGING_STATE", 3);
				HarwkinLogUtils.getInstance().error(TAG,"LOGGING_STATE_CHANGED_ACTION : loggingState = " + loggingState);
				if(loggingState == 3){
					updateSportSteps();
					mCurrentDaySportSteps = DBManager.getInstance(StepService.this).queryTodayWalkSteps();
					resetTargetSport();
				}
			}
		}
	};
	 
}
