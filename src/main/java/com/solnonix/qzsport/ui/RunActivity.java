/*
 * Drives the live workout screen: a three-step countdown animation with tones, then GPS logging
 * through the inherited mLoggerServiceManager, plus step counting through mPedometer for walks.
 * Route points and totals arrive from the logging service in two ways: a Binder callback that
 * forwards them to handler on the main thread, and a broadcast whose receiver reloads the stored
 * SportInfo and marks the starting point. handler updates the figures and the target progress, and
 * on every fifth point it also redraws the map's markers and polyline from tracks. onResume picks
 * the screen state from the persisted logging state, and onPause saves the zoom and last speed
 * that this restore reads back. Pausing comes from the slider or the back key and resuming from
 * go_tv; stop_tv ends the session and then asks whether to keep a short record, opens the analysis
 * screen, or discards the record.
 */
package com.solnonix.qzsport.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.core.CoordinateConvert;
import com.amap.api.location.core.GeoPoint;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.solnonix.android.sdk.db.DBManager;
import com.solnonix.android.sdk.db.LocationInfo;
import com.solnonix.android.sdk.db.SportInfo;
import com.solnonix.android.sdk.step.Pedometer;
import com.solnonix.android.sdk.utils.DateUtil;
import com.solnonix.android.sdk.utils.NotifyManager;
import com.solnonix.android.sdk.utils.SharedPreferenceUtil;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.QzSportApplication;
import com.solnonix.qzsport.constant.Prefs;
import com.solnonix.qzsport.gpstracker.GPSLoggerService;
import com.solnonix.qzsport.gpstracker.ILocationInfo;
import com.solnonix.qzsport.gpstracker.ILocationUpdatedCallback;
import com.solnonix.qzsport.lsn.DialogCallBack;
import com.solnonix.qzsport.ui.views.HelTextView;
import com.solnonix.qzsport.ui.views.SlideView;
import com.solnonix.qzsport.utils.CommonUtil;
import com.solnonix.qzsport.utils.DialogUtil;
import com.solnonix.qzsport.utils.LocalUtils;
import com.solnonix.qzsport.utils.LocationUtils;
import com.solnonix.qzsport.utils.TTSHelper;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.tendcloud.tenddata.TCAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * mLoggerServiceManager, mPedometer and mContext are not declared here, so they come from
 * BaseServiceActivity; every logging, step and database call below depends on them being ready by
 * onCreate.
 */
public class RunActivity extends BaseServiceActivity implements View.OnClickListener {
	
	/**
	 * Zoom used whenever the camera follows the route; the camera listener keeps it current,
	 * onPause saves it as "map_zoom", and onResume reads it back for a paused or running session.
	 */
	private float mapZoom = 18;
	/**
	 * Message codes for handler; they only need to differ from each other within this class.
	 */
	public static final int LOCATION_UPDATE = 0x2211;
	
	public static final int START_LOCATION = 0x2210;
	
	private double lat=31.2027642031;
	private double lng=121.586042095;
	private LatLng startLocation = null;
	
	public static final int TIMER_START = 0x2212;
	public static final int MSG_START_RUN = 0x2213;
	public static final int RE_DRAW_LINE = 0x2214;
	public static final int MSG_SPORT_TIME_UPDATE = 0x2215;
	public static final int START_ANIM = 0x2216;
	public static final int END_ANIM = 0x2217;
	public static final int RFRESH_TIME = 0x2218;
	
	/**
	 * Chooses the tone in play(): START_AUDIO plays at each countdown step and END_AUDIO once when
	 * the last step finishes.
	 */
	public final int START_AUDIO = 0x0;
	public final int END_AUDIO = 0x1;
	
	private boolean isStart=false;
	
	/**
	 * Holds the chronometer base minus the current time, which is the negative elapsed time, so
	 * onResumeLogging can rebuild the base by adding it to the current time.
	 */
	private long recordingTime=0;//记录的时间长度(ms)

	private SlideView slideView;
	
	/**
	 * 0 walk, 1 run, 2 ride, following the branch comments in initParam; 0 also selects the
	 * pedometer path instead of the GPS figures.
	 */
	private int sportType = 0;
	/**
	 * 1 distance, 2 time, 3 calories. value is the target in the unit each branch divides by:
	 * metres (shown as value/1000.0 km), seconds (shown as value/60 minutes), or calories.
	 */
	private int targetType = 1;
	private int value = 0;
	
	
	private QzSportApplication qzApplication;
	
	/**
	 * Column captions whose order depends on sportType; initParam assigns them.
	 */
	private TextView one_tv;
	private TextView two_tv;
	private TextView three_tv;
	private TextView four_tv;
	
	private MapView mapView;
	private AMap aMap;
	/**定位需要的声明*/
	private UiSettings mUiSettings;//定义一个UiSettings对象

	private BitmapDescriptor startBitmap;
	private BitmapDescriptor endBitmap;
	
	private Polyline line;
	
	//里程\速度\卡路里\配速
	private HelTextView distance_tv;
	private HelTextView speed_tv;
	private HelTextView calc_tv;
	private HelTextView pace_tv;
	
	//目 标：总进度
	private TextView target_tv;
	private TextView process_tv;
	
	/**
	 * Its text is padded to HH:MM:SS by the tick listener, and that text is parsed back by
	 * CommonUtil.timeToMin for time-target progress, so the format matters.
	 */
	private Chronometer time_num_tv;
	
	//暂停
	private LinearLayout pause_ll;
	
	private RelativeLayout param_rl;
	
	private TextView stop_tv;
	private TextView go_tv;
	
	
	private ImageView o_iv;
	private ImageView tw_iv;
	private ImageView t_iv;
	

	/**
	 * One player serves both tones; play() resets it before every use and onDestroy releases it.
	 */
	private MediaPlayer mediaPlayer;
	
	private DBManager dbManager;
	
	/**
	 * Created in onCreate so that initParam can schedule the time-target refresh; onDestroy
	 * cancels it and sets it to null.
	 */
	private Timer mTimer;
	
	private int lineColor;
	private Bitmap runBitmap;
	private Bitmap rideBitmap;
	
	private Bitmap walkBitmap;
	

	private AnimatorSet o_set;
	private AnimatorSet tw_set;
	private AnimatorSet t_set;
	
	/**
	 * Route in map coordinates. The receiver and getSportLocation rebuild it from the stored
	 * locations, and each LOCATION_UPDATE appends one point.
	 */
	private List<LatLng> tracks;
	
	/**
	 * Stays -1 until onStartLogging or the running-state restore in onResume sets it; the step
	 * listener ignores steps while it is -1, and stopRun only saves or analyses when it is above
	 * 0.
	 */
	private long sportId = -1;
	
	/**
	 * Reloaded from the database by the id under "sport_id" in the default preferences; it is null
	 * until then and when no record matches.
	 */
	private SportInfo sportInfo;
	
	private Context context;
	
	
	/**
	 * Opened once in onCreate and closed in onDestroy; if opening fails they stay null and play()
	 * catches the resulting exception.
	 */
	private AssetFileDescriptor startAfd=null;
	private AssetFileDescriptor endAfd=null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before initParam runs, because a time target schedules its refresh task on this
		// timer.
		mTimer = new Timer(); 
		lineColor = Color.parseColor("#BC00F7");
		setContentView(R.layout.activity_run);
		IntentFilter filter = new IntentFilter(QzSportApplication.LOCATION_UPDATE_ACTION);
		// Paired with unregisterReceiver in onDestroy, so the receiver stays active while the
		// activity sits in the background.
		registerReceiver(locationReceiver, filter);
		qzApplication = (QzSportApplication) this.getApplication();
		mediaPlayer = new MediaPlayer();
		
		try {
			startAfd = getAssets().openFd("audio/dong.mp3");
			endAfd= getAssets().openFd("audio/ding.mp3");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Must run before the slider listener and initParam, since both use views that initRes
		// looks up.
		initRes();
		dbManager = DBManager.getInstance(mContext);//数据库实例
		
		context = this;
		this.tracks = new ArrayList<LatLng>();
		
		mapView = (MapView) findViewById(R.id.mapView);
		// Forwards the lifecycle to the map view; init() reads the map after this call, and
		// onResume, onPause, onSaveInstanceState and onDestroy forward the rest.
		mapView.onCreate(savedInstanceState);
		
		//滑动控制台的回调函数
		slideView.setSlideListener(new SlideView.SlideListener() {
			@Override
			public void onDone() {
				pause_ll.setVisibility(View.VISIBLE);
				slideView.setVisibility(View.GONE);
				slideView.reset();
				onPauseLogging();
			}
		});
		
		// Must come before the camera move below, which needs aMap.
		init();
		
		Location location = LocationUtils.getLastKnownLocation(this);// 用这个函数设置地图要定在哪一点
		if(location!=null){
			double gps_lat = location.getLatitude();
			double gps_lng = location.getLongitude();
			// Converts the raw GPS fix to map coordinates. Both conversions use the same input, so
			// the LatLng below is one point; the E6 values are scaled back, for example 31500000 ×
			// 0.000001 = 31.5 degrees.
			GeoPoint startGPS = CoordinateConvert.fromGpsToAMap(gps_lat, gps_lng);
			GeoPoint endGPS = CoordinateConvert.fromGpsToAMap(gps_lat, gps_lng);
			if(startGPS != null && endGPS != null){
				LatLng startLatLng = new LatLng(startGPS.getLatitudeE6()*0.000001, endGPS.getLongitudeE6()*0.000001);
				// Zoom 18, tilt 30, bearing 0, animated over 1000 ms.
				aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(startLatLng, 18, 30, 0)), 1000, null);
			}
		}
		
		Intent newIntent = getIntent();
		// With no extras the defaults are a walk with a distance target of 0.
		sportType = newIntent.getIntExtra("sportType", 0);
		targetType = newIntent.getIntExtra("targetType", 1);
		value = newIntent.getIntExtra("value", 0);
		
		// Runs after the extras are read, because every branch depends on them; sportInfo is still
		// null here, so the zero placeholders are shown.
		initParam();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only replaces what getIntent returns; the extras are read in onCreate alone, so a new
		// intent does not change sportType, targetType or value.
		setIntent(intent);
	}

	/**
	 * 设置进度
	 * @param steps
	 * @param pace
	 * @param cal
	 * @param distance
	 */
	private void setProcess(int steps, float pace, float cal, float distance) {
		
		// Example for a distance target with value 5000 and distance 1250: 1250/5000 = 0.25, shown
		// as 25 after rounding. steps and pace do not take part.
		double process = 0;
		
		// process is a fraction of the target, capped at 1 before it is shown as a percentage. For
		// the time target, the chronometer time in seconds is divided by value (seconds).
		switch (targetType) {
		case 1://目标里程
			process = distance/value;
			break;
		case 2://目标时间
			String time = time_num_tv.getText().toString();
			process = CommonUtil.timeToMin(time)*60/value;
			break;
		case 3://目标卡路里
			process = cal/value;
			break;
		default:
			break;
		}
		
		// Going past the target still shows 100%.
		if(process>=1){
			process = 1;
		}
		process_tv.setText(String.format(getResources().getString(R.string.target_total_process), 
				CommonUtil.splitDot(CommonUtil.round(CommonUtil.round(100*process, 2), 1)))+"%");
	}

	/**
	 * 初始化跑步目标参数
	 */
	private void initParam(){
		// Example: a distance value of 5000 shows 5.0 km. A time value of 1800 shows 1800/60 = 30
		// minutes; this is integer division, so 1850 also shows 30.
		switch (targetType) {
		case  1://距离目标:0.01公里
			target_tv.setText(String.format(getResources().getString(R.string.target_all_distance), CommonUtil.splitDot(CommonUtil.round(value/1000.0, 1))));
			break;
		case 2://时间目标:0.01分
			target_tv.setText(String.format(getResources().getString(R.string.target_all_time), value/60));
			isCountTime = true;
			// Only a time target has a progress that changes without new location or step data, so
			// only this branch starts the 1 s refresh.
			setTimerTask();
			break;
		case 3://卡路里目标 0.1千卡
			target_tv.setText(String.format(getResources().getString(R.string.target_all_cacl), value));
			break;
		default:
			break;
		}
		
		// Walks lead with steps; runs and rides lead with distance and show pace in place of
		// steps.
		switch (sportType) {
		case 0:
			one_tv.setText(getResources().getString(R.string.target_step));
			two_tv.setText(getResources().getString(R.string.distance));
			three_tv.setText(getResources().getString(R.string.target_hour_speed));
			four_tv.setText(getResources().getString(R.string.calc));
			break;
		case 1:
		case 2:
			one_tv.setText(getResources().getString(R.string.distance));
			two_tv.setText(getResources().getString(R.string.target_hour_speed));
			three_tv.setText(getResources().getString(R.string.target_p_speed));
			four_tv.setText(getResources().getString(R.string.calc));
			break;
		default:
			break;
		}
		
		//运动类型
		switch (sportType) {
		case 0://步行
			o_iv.setImageResource(R.drawable.o);
			tw_iv.setImageResource(R.drawable.tw);
			t_iv.setImageResource(R.drawable.t);
			slideView.setSlideIcon(walkBitmap);
			lineColor = getResources().getColor(R.color.walk_color);
			processDrawable = getResources().getDrawable(R.drawable.walk_sport_process_icon);
			targetDrawable = getResources().getDrawable(R.drawable.walk_sport_target_icon);
			if(sportInfo!=null){
				distance_tv.setText(sportInfo.sportSteps+"");
				speed_tv.setText(CommonUtil.round(sportInfo.sportDistance/1000,2)+"");
				calc_tv.setText(CommonUtil.round(sportInfo.sportHeat,2)+"");
				pace_tv.setText(CommonUtil.round(sportInfo.sportSpeed,2) + "");
				
				setProcess(sportInfo.sportSteps, (float)sportInfo.sportSpeed,(float)sportInfo.sportHeat, (float)sportInfo.sportDistance);
			}else{
				distance_tv.setText("0");
				speed_tv.setText("0.00");
				calc_tv.setText("0.00");
				pace_tv.setText("0.00");
			}
			break;
		case 1://跑步
			o_iv.setImageResource(R.drawable.o_blue);
			tw_iv.setImageResource(R.drawable.tw_blue);
			t_iv.setImageResource(R.drawable.t_blue);
			slideView.setSlideIcon(runBitmap);
			lineColor = getResources().getColor(R.color.run_color);
			processDrawable = getResources().getDrawable(R.drawable.run_sport_process_icon);
			targetDrawable = getResources().getDrawable(R.drawable.run_sport_target_icon);
			if(sportInfo!=null){
				// Pace in minutes per km is 60 divided by the speed in km/h, where km/h is m/s ×
				// 3.6. For example, 2.5 m/s gives 9 km/h and 60/9 ≈ 6.67. Below 1 m/s the pace
				// stays 0, which also keeps a zero speed out of the divisor.
				double pace=0;// 单位：分钟 如：12.4 代表12分24秒 表示配速 跑1公里所需要的时间
				if(sportInfo.sportSpeed>=1){
					pace = 60/(sportInfo.sportSpeed*3.6);//总时间
				}
				pace_tv.setText(CommonUtil.round(pace,2)+ "");
				
				distance_tv.setText(CommonUtil.round(sportInfo.sportDistance/1000,2)+"");
				speed_tv.setText(CommonUtil.round(sportInfo.sportSpeed*3.6,2)+"");
				calc_tv.setText(CommonUtil.round(sportInfo.sportHeat,2)+"");
				pace_tv.setText(CommonUtil.round(pace,2) + "");
			}else{
				distance_tv.setText("0.00");
				speed_tv.setText("0.00");
				calc_tv.setText("0.00");
				pace_tv.setText("0.00");
			}
			break;
		case 2://骑行
			o_iv.setImageResource(R.drawable.o_red);
			tw_iv.setImageResource(R.drawable.tw_red);
			t_iv.setImageResource(R.drawable.t_red);
			slideView.setSlideIcon(rideBitmap);
			lineColor = getResources().getColor(R.color.ride_color);
			processDrawable = getResources().getDrawable(R.drawable.ride_sport_process_icon);
			targetDrawable = getResources().getDrawable(R.drawable.ride_sport_target_icon);
			if(sportInfo!=null){
				distance_tv.setText(CommonUtil.round(sportInfo.sportDistance/1000,2)+"");
				speed_tv.setText(CommonUtil.round(sportInfo.sportSpeed,2)+"");
				calc_tv.setText(CommonUtil.round(sportInfo.sportHeat,2)+"");
				pace_tv.setText(CommonUtil.round(sportInfo.sportSpeed,2) + "");
			}else{
				distance_tv.setText("0.00");
				speed_tv.setText("0.00");
				calc_tv.setText("0.00");
				pace_tv.setText("0.00");
			}
			break;
		}
		
		// The pause panel buttons take the sport's route colour.
		go_tv.setTextColor(lineColor);
		stop_tv.setTextColor(lineColor);
		
		// setCompoundDrawables draws nothing for a drawable without bounds, so each drawable is
		// given its own minimum size first.
		processDrawable.setBounds(0, 0, processDrawable.getMinimumWidth(), processDrawable.getMinimumHeight());
		targetDrawable.setBounds(0, 0, targetDrawable.getMinimumWidth(), targetDrawable.getMinimumHeight());
		target_tv.setCompoundDrawables(targetDrawable, null, null, null);
		process_tv.setCompoundDrawables(processDrawable, null, null, null);
	}
	
	
	/**
	 * Recycles the previous marker icons and creates the start and end icons for the current
	 * sportType; for any other type both stay null. Callers run it before adding markers after the
	 * map is cleared.
	 */
	private void decodeBitmap() {
		if(startBitmap!=null){
			startBitmap.recycle();
			startBitmap=null;
		}
		if(endBitmap != null){
			endBitmap.recycle();
			endBitmap=null;
		}
			
		switch (sportType) {
		case 0:
			startBitmap = BitmapDescriptorFactory.fromResource(R.drawable.start_location_icon);
			endBitmap = BitmapDescriptorFactory.fromResource(R.drawable.location_end);
			break;
		case 1:
			startBitmap = BitmapDescriptorFactory.fromResource(R.drawable.run_start_icon);
			endBitmap = BitmapDescriptorFactory.fromResource(R.drawable.run_end_icon);
			break;
		case 2:
			startBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ride_start_icon);
			endBitmap = BitmapDescriptorFactory.fromResource(R.drawable.ride_end_icon);
			break;
		default:
			break;
		}
	}


	/**
	 * Looks up the views and builds the countdown. START_ANIM starts t_set; the end of t_set
	 * starts tw_set, the end of tw_set starts o_set, and the end of o_set posts END_ANIM, which
	 * starts logging. Each step lasts 1000 ms, scaling its image from 0.1 to 2 while fading it in.
	 */
	private void initRes(){
		param_rl = (RelativeLayout) findViewById(R.id.param_rl);
		
		// Decoded once for the slider icon and recycled in onDestroy.
		runBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slide_run_icon);
		rideBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slide_ride_icon);
		walkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slide_walk_icon);
		
		// The figures stay hidden until the countdown ends or onResume restores a paused or
		// running session.
		param_rl.setVisibility(View.GONE);
		o_iv = (ImageView) findViewById(R.id.o_iv);
		tw_iv = (ImageView) findViewById(R.id.tw_iv);
		t_iv = (ImageView) findViewById(R.id.t_iv);
		o_iv.setImageResource(R.drawable.o);
		tw_iv.setImageResource(R.drawable.tw);
		t_iv.setImageResource(R.drawable.t);
		o_set = new AnimatorSet();
		o_set.playTogether(
				 ObjectAnimator.ofFloat(o_iv, "scaleX", 0.1f,2f),
				 ObjectAnimator.ofFloat(o_iv, "scaleY", 0.1f,2f),
				 ObjectAnimator.ofFloat(o_iv, "alpha", 0.1f,1.0f));
		o_set.setDuration(1000);
		o_set.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Final countdown step: it reveals the slider and figures, plays the end tone, and
				// hands off to handler, which calls onStartLogging.
				o_iv.setVisibility(View.GONE);
				slideView.setVisibility(View.VISIBLE);
				param_rl.setVisibility(View.VISIBLE);
				
				play(END_AUDIO);
				handler.sendEmptyMessage(END_ANIM);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		
		tw_set = new AnimatorSet();
		tw_set.playTogether(
				 ObjectAnimator.ofFloat(tw_iv, "scaleX", 0.1f,2f),
				 ObjectAnimator.ofFloat(tw_iv, "scaleY", 0.1f,2f),
				 ObjectAnimator.ofFloat(tw_iv, "alpha", 0.1f,1.0f));
		tw_set.setDuration(1000);
		tw_set.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Each middle step plays a tick, hides its own image, and starts the next,
				// smaller-numbered step.
				play(START_AUDIO);
				o_iv.setVisibility(View.VISIBLE);
				tw_iv.setVisibility(View.GONE);
				o_set.start();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		
		t_set = new AnimatorSet();
		t_set.playTogether(
				 ObjectAnimator.ofFloat(t_iv, "scaleX", 0.1f,2f),
				 ObjectAnimator.ofFloat(t_iv, "scaleY", 0.1f,2f),
				 ObjectAnimator.ofFloat(t_iv, "alpha", 0.1f,1.0f));
		t_set.setDuration(1000);
		t_set.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				play(START_AUDIO);
				t_iv.setVisibility(View.GONE);
				tw_iv.setVisibility(View.VISIBLE);
				tw_set.start();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		
		
		target_tv = (TextView) findViewById(R.id.target_tv);
		process_tv = (TextView) findViewById(R.id.process_tv);
		
		one_tv = (TextView) findViewById(R.id.one_tv);
		two_tv = (TextView) findViewById(R.id.two_tv);
		three_tv = (TextView) findViewById(R.id.three_tv);
		four_tv = (TextView) findViewById(R.id.four_tv);
		
		
		// Placeholder until initParam writes the real target.
		target_tv.setText(String.format(getResources().getString(R.string.target_all_distance), 0));
		process_tv.setText(String.format(getResources().getString(R.string.target_total_process), "0%"));
		Typeface tf = Typeface.createFromAsset( getAssets(),"font/HelveticaNeueThin.ttf");
		calc_tv = (HelTextView) findViewById(R.id.calc_tv);
		speed_tv = (HelTextView) findViewById(R.id.speed_tv);
		time_num_tv = (Chronometer) findViewById(R.id.time_num_tv);
		time_num_tv.setTypeface(tf);
		distance_tv  = (HelTextView) findViewById(R.id.distance_tv);

		stop_tv = (TextView) findViewById(R.id.stop_tv);
		stop_tv.setOnClickListener(this);
		go_tv = (TextView) findViewById(R.id.go_tv);
		go_tv.setOnClickListener(this);
		
		pace_tv = (HelTextView) findViewById(R.id.pace_tv);
		pause_ll = (LinearLayout) findViewById(R.id.pause_ll);
		slideView = (SlideView) findViewById(R.id.sliderView);
		slideView.setVisibility(View.GONE);
		
		time_num_tv.setText("00:00:00");
		// Chronometer shows "MM:SS" under an hour and "H:MM:SS" after that. The listener pads both
		// to HH:MM:SS, so "04:31" becomes "00:04:31" and "1:02:03" becomes "01:02:03".
		time_num_tv.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				CharSequence text = chronometer.getText();

	            if (text.length() == 5) { 
	                chronometer.setText("00:" + text);

	            } else if (text.length() == 7) {
	                chronometer.setText("0" + text);
	            }
			}
		});
	}
	
	

	/**
	 * 初始化aMap对象
	 */
	private void init() {
		// The null check means the map and its listener are set up only once.
		if (aMap == null) {
			aMap = mapView.getMap();
			mUiSettings=aMap.getUiSettings();//实例化UiSettings类
			//添加缩放变化的监听器
			aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
				
				@Override
				public void onCameraChangeFinish(CameraPosition cameraPosition) {
					// Keeps the user's zoom, so later camera moves along the route reuse it
					// instead of resetting to 18.
					mapZoom = cameraPosition.zoom;
					System.out.println("zoom level is:"+cameraPosition.tilt);
				}
				
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
				}
			});
			mUiSettings.setZoomControlsEnabled(false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with removeGPSListener in onPause, so service updates reach this screen only
		// while it is in the foreground.
		mLoggerServiceManager.registerGPSListener(locationUpdatedCallback);
		mapView.onResume();
		
		boolean isOPenGPS = LocalUtils.isOPenGPS(this);
		// When GPS is off, only the dialog runs. Confirming opens the location settings and
		// cancelling closes the screen; the state restore below waits for the next onResume.
		if (!isOPenGPS) {//GPS没开请先打开
			DialogUtil.createDialog(
					this,
					getString(R.string.open_gps),
					getString(R.string.gps_str),
					new DialogCallBack() {
						@Override
						public void ok() {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(intent, 0);
						}

						@Override
						public void cancel() {
							finish();
						}
					}, getString(R.string.gps_ok), getString(R.string.cancel));
			
		}else{
			mLoggerServiceManager.getTrackedTime();
			// The session id comes from "sport_id", with 0 when it is absent, so sportInfo is null
			// when no session is stored.
			sportInfo = SportInfo.getSportInfoById(mContext, PreferenceManager.getDefaultSharedPreferences(this).getLong("sport_id", 0));
			// 记录状态：3 未开始，2 暂停，1 运动中
			if(SharedPreferenceUtil.getLoggingState(this)==GPSLoggerService.STOPPED){
				// Any resume in the stopped state starts the countdown, including the return from
				// the location settings screen.
				startRun();
			}else if (SharedPreferenceUtil.getLoggingState(this)==GPSLoggerService.PAUSED) {
				param_rl.setVisibility(View.VISIBLE);
				slideView.setVisibility(View.GONE);
				pause_ll.setVisibility(View.VISIBLE);
				slideView.reset();
				// RE_DRAW_LINE is handled after onResume returns, so getSportLocation sees the
				// sportType and value set just below.
				handler.sendEmptyMessage(RE_DRAW_LINE);
				
				mapZoom = SharedPreferenceUtil.getFloat("others", this, "map_zoom");
				
				if(sportInfo != null){
					sportType = sportInfo.sportType;
					targetType = sportInfo.detailType;
					// targetValue must parse as an int, or parseInt throws here.
					value = Integer.parseInt(sportInfo.targetValue);
					sportId = sportInfo.id;
					initParam();//初始化暂停
					decodeBitmap();
				}
			} else if(SharedPreferenceUtil.getLoggingState(this)==GPSLoggerService.LOGGING){
				{
					TTSHelper.startSpeak(mContext, null, 8194);
					
					mapZoom = SharedPreferenceUtil.getFloat("others", this, "map_zoom");
					
					param_rl.setVisibility(View.VISIBLE);
					slideView.setVisibility(View.VISIBLE);
					pause_ll.setVisibility(View.GONE);
					slideView.reset();
					
					handler.sendEmptyMessage(RE_DRAW_LINE);
					
					if(sportInfo != null){
						sportType = sportInfo.sportType;
						targetType = sportInfo.detailType;
						value = Integer.parseInt(sportInfo.targetValue);
						sportId = sportInfo.id;
						initParam();
						decodeBitmap();
						// Re-registers the step callback that onPause removed, so a running walk
						// keeps updating its figures.
						mPedometer.registerSportStepsCallback(mStepListener);
					}

				}
			}
		}
	}

	

	/**
	 * The countdown starts after a 1 s delay.
	 */
	private void startRun() {
		//进入启动动画
		handler.sendEmptyMessageDelayed(START_ANIM, 1000);
	}
	
	private void setTimerTask(){
		if(mTimer== null){
			mTimer = new Timer();
		}
		// Runs immediately and then every 1000 ms on the timer thread; it only posts RFRESH_TIME,
		// so the view work happens on handler's thread.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				msg.what=RFRESH_TIME;
				handler.sendMessage(msg);
			}
		}, 0,1000);
	}
	
	private void play(int type){
		try {
			// The player must be reset before it can take a new data source.
			mediaPlayer.reset();
			switch (type) {
			case START_AUDIO:
				// Assets share one file descriptor, so the offset and length pick out this tone.
				mediaPlayer.setDataSource(startAfd.getFileDescriptor(), startAfd.getStartOffset(), startAfd.getLength());
				break;
			case END_AUDIO:
				mediaPlayer.setDataSource(endAfd.getFileDescriptor(), endAfd.getStartOffset(), endAfd.getLength());
				break;
			}
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**定位的回调*/
	BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
				// Each broadcast reloads the stored session and rebuilds tracks from its saved
				// points, with lan read as latitude and lon as longitude.
				sportInfo = SportInfo.getSportInfoById(mContext, PreferenceManager.getDefaultSharedPreferences(RunActivity.this).getLong("sport_id", 0));
				if(sportInfo !=null){
					tracks.clear();
					if(sportInfo.locations!=null&& sportInfo.locations.size()>0){
						for (LocationInfo locationInfo : sportInfo.locations) {
							tracks.add(new LatLng(Double.parseDouble(locationInfo.lan), Double.parseDouble(locationInfo.lon)));
						}
					}
					
					// With no saved points yet, the broadcast's lat and lng extras (0 when absent)
					// become the first point. That point is saved, the camera moves to it, and the
					// start marker is drawn there.
					if(tracks.size()==0){//如果没有运动记录 画起点
						double lat = intent.getDoubleExtra("lat", 0);
						double lng = intent.getDoubleExtra("lng", 0);
						LatLng latLng = new LatLng(lat, lng);
						tracks.add(latLng);
						LocationInfo locationInfo = new LocationInfo();
						locationInfo.saveOrUpdate(RunActivity.this,sportInfo.id,0,lat,lng,0);
						decodeBitmap();
						aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 18, 30, 0)));
						aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
								.position(latLng).icon(startBitmap));
					}
					
					
				}
		}
	};
	/**
	 * Binder callback from the logging service. Its methods may run off the main thread, so
	 * location and time updates go to handler as messages and do no view work here.
	 */
	ILocationUpdatedCallback.Stub locationUpdatedCallback = new ILocationUpdatedCallback.Stub() {
		@Override
		public void onSportIdUpdated(long sportId) throws RemoteException {
			Log.i("wxf", String.valueOf(sportId));
			
		};
		
		@Override
		public void onLocationUpdated(ILocationInfo info)
				throws RemoteException {
			if (info != null) {
				Log.i("wxf", "lon = " + info.lon + ",lan = " + info.lan
						+ ",sportTime = " + info.sportTime + ",speed = "
						+ info.speed + ",totalDistance = " + info.totalDistance
						+ ",totalCal = " + info.totalCal);
				// startLocation is set on the first fix of an empty route and stays set, so this
				// happens only once.
				if(startLocation==null && tracks.size() == 0){
					startLocation = new LatLng(info.lan, info.lon);
					handler.sendEmptyMessage(START_LOCATION);
				}
				// Kept so onPause can save it as "run_speed" for getSportLocation.
				runSpeed = info.speed;
				Message msg = handler.obtainMessage();
				msg.what = LOCATION_UPDATE;
				msg.obj = info;
				handler.sendMessage(msg);
			}
		}
		
		@Override
		public void onSportTimeUpdated(long sportTime) throws RemoteException {
			// The boxed sportTime travels as msg.obj; the handler casts it back to Long.
			Message.obtain(handler, MSG_SPORT_TIME_UPDATE, sportTime)
			.sendToTarget();
		};
		@Override
		public void onSportTargetReached(long sportId) throws RemoteException {
			// Reaching the target closes the screen directly, without going through stopRun's save
			// or analysis steps.
			finish();
		};
	};
	
	private int count=0;
	private boolean isCountTime = false;
	/**
	 * Created while the activity is constructed on the main thread, so all these cases run there
	 * and may touch views and the map.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case START_ANIM:
				play(START_AUDIO);
				t_iv.setVisibility(View.VISIBLE);
				t_set.start();
				break;
			case END_ANIM:
				onStartLogging();
				break;
			// Each fix adds one point. Runs and rides refresh their figures here, while walks
			// leave that to the step listener.
			case LOCATION_UPDATE:
				if (msg.obj != null ) {
					ILocationInfo info = (ILocationInfo) msg.obj;
					tracks.add(new LatLng(info.lan, info.lon));
					isCountTime = false;
					switch (sportType) {
					case 1:
					case 2:
						//里程\速度\卡路里\配速
						distance_tv.setText(CommonUtil.round((info.totalDistance/1000),2)+"");
						calc_tv.setText(CommonUtil.round(info.totalCal,2)+"");
						speed_tv.setText(CommonUtil.round((info.speed*3.6),2)+"");
						double pace = 0;//配速
						if(info.speed>=1){
							pace = 60/(info.speed * 3.6);
						}
						pace_tv.setText(CommonUtil.round(pace,2)+"");
						
						//进度
						double process = 0;
						switch (targetType) {
						case 1://目标里程
							// Example: value 5000 and a totalDistance of 4000 gives 0.8, shown as
							// 80%.
							process = info.totalDistance/value;
							break;
						case 2:
							String time = time_num_tv.getText().toString();
							process = CommonUtil.timeToMin(time)*60/value;
							break;
						case 3://目标卡路里
							process = info.totalCal/value;
							break;
						default:
							break;
						}

						if(process>=1){
							process=1;
						}
						
						process_tv.setText(String.format(getResources().getString(R.string.target_total_process),
								CommonUtil.splitDot(CommonUtil.round(100*process, 1)))+"%");
						break;
					case 0://走路
						break;
					}
					// The map is redrawn when the route reaches 1, 6, 11 and so on points, so
					// points in between appear at the next redraw. clear() removes the markers and
					// polyline, which is why the start marker, end marker and full polyline are
					// all added again.
					if (tracks.size() % 5 == 1 && aMap != null) {
						aMap.clear();
						aMap.animateCamera(CameraUpdateFactory
								.newCameraPosition(new CameraPosition(tracks
										.get(tracks.size() - 1), mapZoom, 30,
										0)));
						line = null;
						decodeBitmap();
						aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
								.position(tracks.get(0)).icon(startBitmap));
						aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
								.position(tracks.get(tracks.size() - 1))
								.icon(endBitmap));
						PolylineOptions polylineOptions = new PolylineOptions()
								.addAll(tracks).color(lineColor).width(6f);
						line = aMap.addPolyline(polylineOptions);
					}
				}
				break;
			case MSG_START_RUN:
				onStartLogging();
				Toast.makeText(RunActivity.this, "开始运动", 500).show();
				break;
			// The time-target refresh from the timer; it reuses the chronometer-based formula from
			// setProcess.
			case RFRESH_TIME:
				String time = time_num_tv.getText().toString();
				double process = CommonUtil.timeToMin(time)*60/value;
				if(process>=1){
					process = 1;
				}
				process_tv.setText(String.format(getResources().getString(R.string.target_total_process), CommonUtil.splitDot(CommonUtil.round(100*process, 1)))+"%");
				break;
			case RE_DRAW_LINE:
				getSportLocation();
				break;
			case MSG_SPORT_TIME_UPDATE:
				// Aligns the chronometer with the service's elapsed time sportTime (ms).
				// recordingTime becomes -sportTime, the same sign convention onPauseLogging uses.
				time_num_tv.setBase(SystemClock.elapsedRealtime() - (Long)msg.obj);
				recordingTime = time_num_tv.getBase() - SystemClock.elapsedRealtime();
				if(time_num_tv.getText().length()<8){
					time_num_tv.setText("00:"+time_num_tv.getText());
				}
				// A stopped service resets the display. A logging service starts the chronometer
				// and then falls through to default, which only breaks.
				switch (mLoggerServiceManager.getGpsLoggingState()) {
				case GPSLoggerService.STOPPED:
					time_num_tv.setText("00:00:00");
					break;
				case GPSLoggerService.LOGGING:
					time_num_tv.start();
				default:
					break;
				}
				break;
			default:
				break;
			}
		};
	};

	private double runSpeed = 0;
	
	/**
	 * Called once the countdown ends. It marks a sport as running, removes the steps notification,
	 * and asks the service for a new session id.
	 */
	public void onStartLogging() { //开始时
		
		qzApplication.requestCurrentLocations(); 
		
		
		SharedPreferenceUtil.setNotSportRunning(this, false);
		NotifyManager.getInstance(this).getNoticationManager().cancel(NotifyManager.NOTIFY_ID_STEPS_UPDATE);
		TCAgent.onEvent(this, "sport_detail", "ts_start_sport");
		
		TTSHelper.startSpeak(this, null, 8193);
		
		sportId = mLoggerServiceManager.startGPSLogging(sportType,targetType,value+""); // 运动开始
		// The pedometer is told the id only when the service returned a positive one.
		if(sportId>0){//开始跟踪计步数据
			mPedometer.setCurrentSportId(sportId);
		}
		switch (sportType) {
		case 0:
			// Only walks count steps. sportId has to be set before this, since the step listener
			// ignores steps while it is -1.
			mPedometer.startSportStep(sportId, mStepListener);
			break;
		default:
			break;
		}
		
		Log.e("wxf", "onStartLogging=  sportType="+sportType+",targetType="+targetType+",sportId="+sportId);
		recordingTime = 0;
		// The base is the current time, so the display starts from 00:00:00.
		time_num_tv.setBase(SystemClock.elapsedRealtime()); // 初始化时间
		time_num_tv.start();
		Log.i("wxf", "sportId = " + sportId);
	}

	/**
	 * Stops the service, the chronometer and the pedometer for every sport type, unlike pause,
	 * which stops step counting only for walks.
	 */
	public void onStopLogging() { //停止时
		TCAgent.onEvent(this, "sport_detail", "ts_stop_sport");
		SharedPreferenceUtil.setNotSportRunning(this, true);
		mLoggerServiceManager.stopGPSLogging(); // 停止定位
		recordingTime = 0;
		time_num_tv.stop();
		mPedometer.stopSportStep();//结束计步
	}

	public void onPauseLogging() { //暂停时
		TCAgent.onEvent(this, "sport_detail", "ts_pause_sport");
		mLoggerServiceManager.pauseGPSLogging();//暂停定位
		// Example: pausing 90 s in stores -90000, which onResumeLogging adds back.
		recordingTime = time_num_tv.getBase() - SystemClock.elapsedRealtime();
		time_num_tv.stop();
		// 只有步行时才暂停计步
		if(sportType == 0){
			mPedometer.pauseSportStep();//暂停计步
		}
	}
	
	public void onResumeLogging() {//继续时
		TCAgent.onEvent(this, "sport_detail", "ts_resume_sport");
		mLoggerServiceManager.resumeGPSLogging();//继续定位
		// With recordingTime at -90000 the base becomes 90 s before now, so the display continues
		// from 00:01:30.
		time_num_tv.setBase(SystemClock.elapsedRealtime()+recordingTime);
		time_num_tv.start();
		if(sportType == 0){
			mPedometer.startSportStep(sportId, mStepListener);
		}
		
		
	}
	
	private Drawable processDrawable;
	
	private Drawable targetDrawable;
	
	/**
	 * Updates the figures only for walks, and only once sportId is set. onStartLogging or the
	 * running-state restore registers it, and onPause unregisters it.
	 */
	private Pedometer.OnStepListener mStepListener = new Pedometer.OnStepListener() {
		@Override
		public void onStep(int step, float speed, float cal, long sportTime,
				float distance) {
			switch (sportType) {
			case 0:
				if(sportId!=-1){
					distance_tv.setText(String.valueOf(step));
					speed_tv.setText(CommonUtil.round(distance/1000,2)+"");
					calc_tv.setText(CommonUtil.round(cal, 2)+"");
					pace_tv.setText(CommonUtil.round(speed, 2) + "");
					
					setProcess(step, speed, cal, distance);
				}
				break;
			default:
				break;
			}
		}
	};

	/** 运动开始 起点图标 **/
	private void addStartLocation(){
		// Requires a non-empty route. It draws the start marker at the first point and the end
		// marker at the latest, and moves the camera to the latest; the caller adds the polyline.
		if(tracks.size()>0){
			decodeBitmap();
			aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
				.position(tracks.get(0)).icon(startBitmap));
			aMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(new CameraPosition(tracks
						.get(tracks.size() - 1), mapZoom, 30f,
						0f)));
			
			aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
			.position(tracks.get(tracks.size()-1)).icon(endBitmap));
		} 
	}

	/**
	 * 重新绘制路线
	 */
	private void getSportLocation(){
		try {
			// The speed saved by onPause; a missing or non-numeric value is caught, and runSpeed
			// keeps its current value.
			String speed = SharedPreferenceUtil.getString("others", this, "run_speed");
			runSpeed = Double.parseDouble(speed);
		} catch (Exception e) {}
		// The map and route are rebuilt from scratch from the stored points, so nothing drawn
		// earlier survives.
		aMap.clear();//清楚地图绘画内容 重绘
		tracks.clear();
		// These locals shadow the fields of the same names inside this method.
		long sportId = PreferenceManager.getDefaultSharedPreferences(this).getLong("sport_id", 0);
		SportInfo sportInfo = SportInfo.getSportInfoById(this,sportId); 
		if(sportInfo !=null){
			if(sportInfo.detailType ==2){
				String time = time_num_tv.getText().toString();
				double process = CommonUtil.timeToMin(time)*60/value;
				process_tv.setText(String.format(getResources().getString(R.string.target_total_process), 
						CommonUtil.splitDot(CommonUtil.round(100*process, 1)))+"%");
			}
			
			sportType = this.sportInfo.sportType; //运动类型
			if(sportInfo.locations!=null&& sportInfo.locations.size()>0){
				for (LocationInfo locationInfo : sportInfo.locations) {
					tracks.add(new LatLng(Double.parseDouble(locationInfo.lan), Double.parseDouble(locationInfo.lon)));
				}
				addStartLocation();
				PolylineOptions polylineOptions = new PolylineOptions()
						.addAll(tracks).color(lineColor).width(6f);
				aMap.addPolyline(polylineOptions);
			}
			
			switch (sportType) {
			case 0:
				// For a walk, speed_tv shows km and pace_tv shows the last GPS speed converted to
				// km/h.
				speed_tv.setText(CommonUtil.round(sportInfo.sportDistance/1000,2)+"");
				pace_tv.setText(CommonUtil.round(runSpeed*3.6,2) + "");
				calc_tv.setText(CommonUtil.round(sportInfo.sportHeat,2)+"");
				break;
			case 1:
			case 2:
				distance_tv.setText(CommonUtil.round(sportInfo.sportDistance/1000,2)+"");
				calc_tv.setText(CommonUtil.round(sportInfo.sportHeat,2)+"");
				speed_tv.setText(CommonUtil.round((runSpeed*3.6),2)+"");
				
				double pace=0;// 单位：分钟 如：12.4 代表12分24秒 表示配速 跑1公里所需要的时间
				if(runSpeed>=1){
					// Same pace formula as in initParam, with the saved speed: 3 m/s gives 10.8
					// km/h and a pace of about 5.56.
					pace = 60/(runSpeed*3.6);//总时间
				}
				
				pace_tv.setText(CommonUtil.round((pace),2)+"");
				break;
			}
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {//点击按钮
		case R.id.stop_tv://保存运动结果
			stopRun();
			break;
		case R.id.go_tv://继续
			//开启 滑动控制台
			pause_ll.setVisibility(View.GONE);
			slideView.setVisibility(View.VISIBLE);
			onResumeLogging();
			break;
		default:
			break;
		}
	}

	/**
	 * Ends the session. It clears the saved speed, stops logging, and refreshes the steps
	 * notification with today's walking total.
	 */
	private void stopRun() {//停止跑步后返回 sportId>0运动的id大于0就可以跳到分析界面		 
		SharedPreferenceUtil.save("others", this, "run_speed", "");
		SharedPreferenceUtil.setNotSportRunning(this, true);
		onStopLogging();
		
		long mStepTotal = DBManager.getInstance(mContext).queryCommonWalkSteps(mContext,
				DateUtil.getDayStartTimer(System.currentTimeMillis()),DateUtil.getDayEndTimer(System.currentTimeMillis()));
		NotifyManager.getInstance(this).updateStepsNotify((int) mStepTotal);
		
		// The number of stored records for the session decides the outcome. For example, 3 asks
		// whether to keep the record, 12 opens the analysis screen, and 0 deletes it silently.
		if(sportId>0){//有效运动
			long count = dbManager.getSportInfoCountById(sportId);//计算sportId的数量
			if(count>0 && count<=5){//计算sportId的数量不大于5的时候执行下面的方法
				//无效计步
				DialogUtil.createDialog(this, getString(R.string.gps_title),
						getString(R.string.gps_msg),
						new DialogCallBack() {
					@Override
					public void ok() {  //保存
						openStepNotification();
						finish();
					}
					@Override
					public void cancel() {//不保存
						openStepNotification();
						dbManager.clearInvalidSportInfo(sportId);
						finish();
					}
				}, getString(R.string.gps_save_ok),
					getString(R.string.gps_save_cancel));
			}else if(count>5){
				openStepNotification();
				Intent intent = new Intent(mContext, GpsAnalysisMapActivity.class);
				intent.putExtra(Prefs.EXTRA_KEY_SPORT_ID, sportId);
				startActivity(intent);
				finish();
			}else{
				dbManager.clearInvalidSportInfo(sportId);
				openStepNotification();
				finish();
			}
		}else{
			openStepNotification();
			finish();
		}
	}
	
	private void openStepNotification(){
		// The "notification_step" preference decides whether today's step total is shown or the
		// notification is removed.
		boolean isNotifi = SharedPreferenceUtil.getBoolean("others", this, "notification_step");
		Log.d("wxf", "isNotifi="+isNotifi);
		if (isNotifi) {
			long mStepTotal = DBManager.getInstance(mContext).queryCommonWalkSteps(mContext,DateUtil.getDayStartTimer(System.currentTimeMillis()),DateUtil.getDayEndTimer(System.currentTimeMillis()));
			NotifyManager.getInstance(this).updateStepsNotify((int) mStepTotal);
		}else{
			NotifyManager.getInstance(this).getNoticationManager().cancel(NotifyManager.NOTIFY_ID_STEPS_UPDATE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the map, detaches from service updates, and saves the zoom and speed that
		// onResume and getSportLocation read back.
		mapView.onPause();
		mLoggerServiceManager.removeGPSListener();
		SharedPreferenceUtil.save("others", this, "map_zoom", mapZoom);
		SharedPreferenceUtil.save("others", this, "run_speed", runSpeed+"");
		mPedometer.unregisterSportStepsCallback();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the map state that mapView.onCreate receives on recreation.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mapView.onDestroy();
		
		if(mediaPlayer!=null){
			// Only a playing tone is stopped: stop() on a player that never played throws.
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			// Frees the player; it must not be used after this.
			mediaPlayer.release();
		}
		try {
			// Closes the tone descriptors opened in onCreate; these are null when opening failed.
			if(startAfd!=null){
				startAfd.close();
			}
			if(endAfd!=null){
				endAfd.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(mTimer!=null){
			// Stops further RFRESH_TIME posts from the timer thread.
			mTimer.cancel();
			mTimer = null;
		}

		// The isRecycled checks keep each slide bitmap from being recycled twice.
		if(!rideBitmap.isRecycled()){
			rideBitmap.recycle();
		}
		
		if(!runBitmap.isRecycled()){
			runBitmap.recycle();
		}
		
		if(!walkBitmap.isRecycled()){
			walkBitmap.recycle();
		}
		
		processDrawable = null;
		targetDrawable = null;
		
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(locationReceiver);
		mLoggerServiceManager.shutdown(this); // 停止服务
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never leaves this screen: the key is consumed in every state. While logging it
		// pauses the session the same way the slider does, and during the countdown or a pause it
		// does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			//后退键
			if(SharedPreferenceUtil.getLoggingState(this)==GPSLoggerService.STOPPED){
				
			}else if (SharedPreferenceUtil.getLoggingState(this)==GPSLoggerService.PAUSED) {
				
			}else if (SharedPreferenceUtil.getLoggingState(this)==GPSLoggerService.LOGGING) {
				pause_ll.setVisibility(View.VISIBLE);
				slideView.setVisibility(View.GONE);
				slideView.reset();
				onPauseLogging();
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
}
