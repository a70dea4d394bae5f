/*
 * Runs the live screen for one walk, run or ride. A slide control starts a three-step animated
 * countdown with tones, after which logging starts through the GPS logger service and, in walk
 * mode, the pedometer; later slides, the back key and the stop and go buttons pause, stop or
 * resume it. Locations arrive through a binder callback and a broadcast, are handed to the
 * main-thread handler, appended to the tracks list and redrawn on the AMap view as a polyline with
 * start and end markers, while four stat fields show values chosen by sportType. The sport id
 * stored under sport_id and the logging state kept in shared preferences let onResume rebuild the
 * track and the controls when the user returns to a sport in progress.
 */
package com.solnonix.qzsport.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 默认的运动模式
 */
public class DefaultRunActivity extends BaseServiceActivity implements View.OnClickListener {
    private static final long DELAY_START_RUN = 3000;
    /**
     * Message codes handled by the handler below: LOCATION_UPDATE carries an ILocationInfo,
     * MSG_SPORT_TIME_UPDATE carries the sport time in milliseconds as a Long, and START_ANIM and
     * END_ANIM bracket the countdown animation.
     */
    public static final int START_LOCATION = 8720;
    public static final int LOCATION_UPDATE = 8721;
    public static final int TIMER_START = 8722;
    public static final int MSG_START_RUN = 8723;
    public static final int RE_DRAW_LINE = 8724;
    public static final int MSG_SPORT_TIME_UPDATE = 8725;
    public static final int START_ANIM = 8726;
    public static final int END_ANIM = 8727;
    /**
     * Chronometer base minus the clock at the moment of pausing, so it is zero or negative, minus
     * the elapsed milliseconds; onResumeLogging adds it back to the clock to continue from the
     * paused time.
     */
    private long recordingTime = 0;
    /**
     * Passed unchanged to startGPSLogging as the target type, with value passed in its string form
     * as the target; nothing in this class changes either.
     */
    private int targetType = 1;
    private int value = 5000000;
    /**
     * In every switch here, case 0 uses the walk icon, walk colour and the pedometer, case 1 the
     * run ones and case 2 the ride ones. It is set from the sportType extra in onCreate and
     * overwritten from the stored SportInfo in onResume and getSportLocation.
     */
    private int sportType;
    private AMap aMap;
    private MapView mapView;
    /**
     * Points of the current track in order: index 0 gets the start marker, and the last element
     * gets the end marker and is where the camera follows. Rebuilt from the database in
     * getSportLocation and the receiver, and appended to on each LOCATION_UPDATE.
     */
    private List<LatLng> tracks;
    /**
     * First location seen by the binder callback while tracks was empty; it is set once and not
     * reset here.
     */
    private LatLng startLocation = null;
    private BitmapDescriptor startBitmap;
    private BitmapDescriptor endBitmap;
    private Polyline line;
    private RelativeLayout param_rl;
    private SlideView slideView;
    private UiSettings mUiSettings;
    private LinearLayout pause_ll;
    private TextView one_tv;
    private TextView two_tv;
    private TextView three_tv;
    private TextView four_tv;
    private HelTextView calc_tv;
    private HelTextView speed_tv;
    private HelTextView distance_tv;
    private HelTextView pace_tv;
    private Chronometer time_num_tv;
    private ImageView o_iv;
    private ImageView tw_iv;
    private ImageView t_iv;
    private AnimatorSet o_set;
    private AnimatorSet tw_set;
    private AnimatorSet t_set;
    private TextView stop_tv;
    private TextView go_tv;
    private MediaPlayer mediaPlayer;
    private AssetFileDescriptor startAfd = null;
    private AssetFileDescriptor endAfd = null;
    private QzSportApplication qzApplication;
    public final int START_AUDIO = 0;
    public final int END_AUDIO = 1;
    /**
     * Last speed reported by the logger service, in metres per second; saved as a string in
     * onPause and read back in getSportLocation to compute pace after the activity returns.
     */
    private double runSpeed = 0;
    /**
     * Step listener for walk mode, passed to the pedometer when logging starts or resumes. In walk
     * mode the fields are repurposed: distance_tv shows steps, speed_tv the distance in kilometres
     * (metres / 1000), calc_tv the calories and pace_tv the pedometer speed, each rounded to two
     * places. Nothing is written until a sport id exists (sportId != -1).
     */
    private Pedometer.OnStepListener mStepListener = new Pedometer.OnStepListener() {

        @Override
        public void onStep(int step, float speed, float calories, long time, float distance) {
            switch (sportType) {
                case 0:
                    if (sportId != -1) {
                        distance_tv.setText(String.valueOf(step));
                        speed_tv.setText(String.valueOf(CommonUtil.round(distance / 1000.0f, 2)));
                        calc_tv.setText(String.valueOf(CommonUtil.round(calories, 2)));
                        pace_tv.setText(String.valueOf(CommonUtil.round(speed, 2)));
                    }
                    break;
                case 1:
                    break;
                case 2:
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * False until the first slide completes; it decides whether the slide control starts a sport
     * or pauses one. onResume sets it to true when the stored logging state is LOGGING.
     */
    private boolean isStart = false;
    /**
     * Zoom used whenever the camera follows the track; updated when a camera move finishes, saved
     * in onPause and restored in onResume for paused or logging sports.
     */
    private float mapZoom = 18.0f;
    private DBManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_run);
        lineColor = Color.parseColor("#BC00F7");
        // The receiver stays registered until onDestroy. Its callback uses aMap and tracks, which
        // are only set later in this method, but because onReceive runs on the main thread it
        // cannot run before onCreate returns.
        IntentFilter intentFilter = new IntentFilter(QzSportApplication.LOCATION_UPDATE_ACTION);
        registerReceiver(locationReceiver, intentFilter);
        dbManager = DBManager.getInstance(mContext);
        // A missing extra gives 0, the walk case.
        sportType = getIntent().getIntExtra("sportType", 0);
        mapView = (MapView) findViewById(R.id.mapView);
        // MapView needs the activity lifecycle forwarded to it; the matching onResume, onPause,
        // onSaveInstanceState and onDestroy calls are below, and this call must come before init()
        // reads the map.
        mapView.onCreate(savedInstanceState);
        tracks = new ArrayList<LatLng>();
        qzApplication = (QzSportApplication) getApplication();
        mediaPlayer = new MediaPlayer();
        // Both tones are opened once as asset descriptors and reused by play(). If opening fails
        // the fields stay null, play() then cannot set a data source, and its catch absorbs the
        // resulting exception.
        try {
            startAfd = getAssets().openFd("audio/dong.mp3");
            endAfd = getAssets().openFd("audio/ding.mp3");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // init() must run before the camera moves below because it is what sets aMap.
        init();
        initRes();
        // Centres the map on the last known position before any sport data exists. The position is
        // converted from GPS to AMap coordinates, whose E6 integers are scaled back to degrees,
        // for example 39904200 × 1E-6 = 39.9042; the camera then uses zoom 18, tilt 30 and bearing
        // 0.
        Location lastLocation = LocationUtils.getLastKnownLocation(this);
        if (lastLocation != null) {
            GeoPoint startPoint = CoordinateConvert.fromGpsToAMap(lastLocation.getLatitude(), lastLocation.getLongitude());
            GeoPoint endPoint = CoordinateConvert.fromGpsToAMap(lastLocation.getLatitude(), lastLocation.getLongitude());
            if (startPoint != null && endPoint != null) {
                LatLng latLng = new LatLng(startPoint.getLatitudeE6() * 1E-6, endPoint.getLongitudeE6() * 1E-6);
                aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 18, 30, 0)));
                aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 18, 30, 0)));
            }
        }
    }

    /**
     * 初始化控件及所需资源
     */
    private void initRes() {
        param_rl = (RelativeLayout) findViewById(R.id.param_rl);
        slideView = (SlideView) findViewById(R.id.sliderView);
        Typeface toneThinType = Typeface.createFromAsset(getAssets(), "font/HelveticaNeueThin.ttf");
        // The same slide gesture has two meanings chosen by isStart. The first completion relabels
        // the slider as a stop slider and starts the countdown; any later one pauses logging and
        // swaps the slider for the pause panel holding the stop and go buttons.
        slideView.setSlideListener(new SlideView.SlideListener() {

            @Override
            public void onDone() {
                if (!isStart) {
                    slideView.setSlideText(getResources().getString(R.string.slide_stop));
                    slideView.reset();
                    isStart = true;
                    startRun();
                } else {
                    pause_ll.setVisibility(View.VISIBLE);
                    slideView.setVisibility(View.GONE);
                    // 滑动结束时设置为初始状态
                    slideView.reset();
                    onPauseLogging();
                }
            }
        });
        one_tv = (TextView) findViewById(R.id.one_tv);
        two_tv = (TextView) findViewById(R.id.two_tv);
        three_tv = (TextView) findViewById(R.id.three_tv);
        four_tv = (TextView) findViewById(R.id.four_tv);
        calc_tv = (HelTextView) findViewById(R.id.calc_tv);
        speed_tv = (HelTextView) findViewById(R.id.speed_tv);
        time_num_tv = (Chronometer) findViewById(R.id.time_num_tv);
        time_num_tv.setTypeface(toneThinType);
        distance_tv = (HelTextView) findViewById(R.id.distance_tv);
        stop_tv = (TextView) findViewById(R.id.stop_tv);
        stop_tv.setOnClickListener(this);
        go_tv = (TextView) findViewById(R.id.go_tv);
        go_tv.setOnClickListener(this);
        pace_tv = (HelTextView) findViewById(R.id.pace_tv);
        pause_ll = (LinearLayout) findViewById(R.id.pause_ll);
        slideView = (SlideView) findViewById(R.id.sliderView);
        time_num_tv.setText("00:00:00");
        // Chronometer text is MM:SS under one hour and H:MM:SS from one to ten hours; the tick
        // listener pads both to HH:MM:SS, so 05:42 becomes 00:05:42 and 1:05:42 becomes 01:05:42.
        // Longer texts are left as they are.
        time_num_tv.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

            @Override
            public void onChronometerTick(Chronometer chronometer) {
                CharSequence time = chronometer.getText();
                if (time.length() == 5) {
                    chronometer.setText("00:" + time);
                } else if (time.length() == 7) {
                    chronometer.setText("0" + time);
                }
            }
        });
        o_iv = (ImageView) findViewById(R.id.o_iv);
        tw_iv = (ImageView) findViewById(R.id.tw_iv);
        t_iv = (ImageView) findViewById(R.id.t_iv);
        o_iv.setImageResource(R.drawable.o);
        tw_iv.setImageResource(R.drawable.tw);
        t_iv.setImageResource(R.drawable.t);
        // Countdown images: t_set, tw_set and o_set each scale their image from 0.1 to 2 times its
        // size and fade it in over 1000 ms. They chain through their end listeners, t to tw to o,
        // so the countdown takes about three seconds after START_ANIM.
        o_set = new AnimatorSet();
        o_set.playTogether(ObjectAnimator.ofFloat(o_iv, "scaleX", 0.1f, 2f),
                ObjectAnimator.ofFloat(o_iv, "scaleY", 0.1f, 2f), ObjectAnimator.ofFloat(o_iv, "alpha", 0.1f, 1f));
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
                // The last countdown step restores the slider and stat panel, plays the end tone
                // and sends END_ANIM, which marks any existing points and starts logging.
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
        tw_set.playTogether(ObjectAnimator.ofFloat(tw_iv, "scaleX", 0.1f, 2f),
                ObjectAnimator.ofFloat(tw_iv, "scaleY", 0.1f, 2f), ObjectAnimator.ofFloat(tw_iv, "alpha", 0.1f, 1f));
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
                // Second step finished: plays the start tone again, swaps tw for o and starts the
                // final o_set.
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
        t_set.playTogether(ObjectAnimator.ofFloat(t_iv, "scaleX", 0.1f, 2f),
                ObjectAnimator.ofFloat(t_iv, "scaleY", 0.1f, 2f), ObjectAnimator.ofFloat(t_iv, "alpha", 0.1f, 1f));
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
                // First step finished: plays the start tone again, swaps t for tw and starts
                // tw_set.
                play(START_AUDIO);
                t_iv.setVisibility(View.GONE);
                tw_iv.setVisibility(View.VISIBLE);
                tw_set.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        // Per-sport images, line colour and starting texts. Walk starts its first field at a whole
        // step count of 0, while run and ride start it at 0.00 km. An unknown sportType keeps the
        // drawables set above and the colour from onCreate.
        switch (sportType) {
            case 0:
                o_iv.setImageResource(R.drawable.o);
                tw_iv.setImageResource(R.drawable.tw);
                t_iv.setImageResource(R.drawable.t);
                lineColor = getResources().getColor(R.color.walk_color);
                distance_tv.setText("0");
                speed_tv.setText("0.00");
                calc_tv.setText("0.00");
                pace_tv.setText("0.00");
                break;
            case 1:
                o_iv.setImageResource(R.drawable.o_blue);
                tw_iv.setImageResource(R.drawable.tw_blue);
                t_iv.setImageResource(R.drawable.t_blue);
                lineColor = getResources().getColor(R.color.run_color);
                distance_tv.setText("0.00");
                speed_tv.setText("0.00");
                calc_tv.setText("0.00");
                pace_tv.setText("0.00");
                break;
            case 2:
                o_iv.setImageResource(R.drawable.o_red);
                tw_iv.setImageResource(R.drawable.tw_red);
                t_iv.setImageResource(R.drawable.t_red);
                lineColor = getResources().getColor(R.color.ride_color);
                distance_tv.setText("0.00");
                speed_tv.setText("0.00");
                calc_tv.setText("0.00");
                pace_tv.setText("0.00");
                break;

            default:
                break;
        }
        // The stop and go buttons take the sport's line colour so the pause panel matches the
        // track.
        stop_tv.setTextColor(lineColor);
        go_tv.setTextColor(lineColor);
    }

    /**
     * 初始化AMap对象
     */
    private void init() {
        // The map is fetched only once, so later calls keep the existing AMap and its listeners.
        if (aMap == null) {
            aMap = mapView.getMap();
            mUiSettings = aMap.getUiSettings();
            aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                }

                @Override
                public void onCameraChangeFinish(CameraPosition cameraPosition) {
                    // Remembered so that track redraws and onPause keep the user's last zoom
                    // instead of returning to 18.
                    mapZoom = cameraPosition.zoom;
                    System.out.println("zoom level is:" + cameraPosition.tilt);
                }
            });

            // The built-in zoom buttons are hidden; the listener above still records any zoom
            // change.
            mUiSettings.setZoomControlsEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The binder callback is registered each time the screen resumes, and onPause removes it
        // again.
        mLoggerServiceManager.registerGPSListener(locationUpdatedCallback);
        mapView.onResume();
        // Without GPS the dialog either opens the location settings or closes the activity, and
        // the rest of this set-up waits for the next onResume.
        boolean isOPenGPS = LocalUtils.isOPenGPS(this);
        if (!isOPenGPS) {
            DialogUtil.createDialog(this, getString(R.string.open_gps), getString(R.string.gps_str),
                    new DialogCallBack() {

                        @Override
                        public void ok() {
                            // 跳转到GPS设置界面
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 0);
                        }

                        @Override
                        public void cancel() {
                            finish();
                        }
                    }, getString(R.string.gps_ok), getString(R.string.cancel));
        } else {
            // Loads the sport whose id is stored under sport_id (0 when none), so that a sport
            // already in progress restores its id and type; with no record, sportId and sportType
            // stay as they were.
            sportInfo = SportInfo.getSportInfoById(mContext,
                    PreferenceManager.getDefaultSharedPreferences(this).getLong("sport_id", 0));
            if (sportInfo != null) {
                sportId = sportInfo.id;
                sportType = sportInfo.sportType;
            }
            // The stored logging state decides which controls show. A paused sport shows the pause
            // panel and redraws its track. A logging sport shows the stop slider, sets isStart so
            // the next slide pauses, redraws the track and reconnects the walk step listener. Any
            // other state keeps the initial slider.
            if (SharedPreferenceUtil.getLoggingState(this) == GPSLoggerService.PAUSED) {
                param_rl.setVisibility(View.VISIBLE);
                slideView.setVisibility(View.GONE);
                pause_ll.setVisibility(View.VISIBLE);
                slideView.reset();
                handler.sendEmptyMessage(RE_DRAW_LINE);
                mapZoom = SharedPreferenceUtil.getFloat("others", this, "map_zoom");
                decodeBitmap();
            } else if (SharedPreferenceUtil.getLoggingState(this) == GPSLoggerService.LOGGING) {
                mapZoom = SharedPreferenceUtil.getFloat("others", this, "map_zoom");
                TTSHelper.startSpeak(mContext, null, 8194);
                isStart = true;
                param_rl.setVisibility(View.VISIBLE);
                slideView.setVisibility(View.VISIBLE);
                slideView.setSlideText(getResources().getString(R.string.slide_stop));
                pause_ll.setVisibility(View.GONE);
                slideView.reset();
                handler.sendEmptyMessage(RE_DRAW_LINE);
                decodeBitmap();
                if (sportInfo != null) {
                    mPedometer.registerSportStepsCallback(mStepListener);
                }
            }
            // Fills the stat fields from the stored sport, or with zeros. Run and ride divide
            // metres by 1000 for km and multiply m/s by 3.6 for km/h, and pace in minutes per km
            // is 60 divided by km/h: 2.5 m/s is 9 km/h, giving 6.67. Speeds below 1 m/s, including
            // 0, show a pace of 0 instead of dividing by zero.
            switch (sportType) {
                case 0:
                    slideView
                            .setSlideIcon(BitmapFactory.decodeResource(getResources(), R.drawable.slide_walk_icon));
                    // Walk uses the same field layout as the step listener: steps, km, calories
                    // and speed.
                    if (sportInfo != null) {
                        distance_tv.setText(String.valueOf(sportInfo.sportSteps));
                        speed_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportDistance / 1000.0,2)));
                        calc_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportHeat,2)));
                        pace_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportSpeed,2)));
                    } else {
                        distance_tv.setText("0");
                        speed_tv.setText("0.00");
                        calc_tv.setText("0.00");
                        pace_tv.setText("0.00");
                    }
                    break;
                case 1:
                    slideView.setSlideIcon(BitmapFactory.decodeResource(getResources(), R.drawable.slide_run_icon));
                    if (sportInfo != null) {
                        double pace = 0;
                        if (sportInfo.sportSpeed >= 1) {
                            pace = 60 / (sportInfo.sportSpeed * 3.6);
                        }
                        pace_tv.setText(String.valueOf(CommonUtil.round(pace,2)));
                        distance_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportDistance / 1000.0,2)));
                        speed_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportSpeed * 3.6,2)));
                        calc_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportHeat,2)));
                        pace_tv.setText(String.valueOf(CommonUtil.round(pace,2)));
                    } else {
                        distance_tv.setText("0.00");
                        speed_tv.setText("0.00");
                        calc_tv.setText("0.00");
                        pace_tv.setText("0.00");
                    }
                    break;
                case 2:
                    slideView.setSlideIcon(BitmapFactory.decodeResource(getResources(), R.drawable.slide_ride_icon));
                    if (sportInfo != null) {
                        distance_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportDistance / 1000.0,2)));
                        speed_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportSpeed * 3.6,2)));
                        calc_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportHeat,2)));
                        pace_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportSpeed >= 1 ? 60 / (sportInfo.sportSpeed * 3.6) : 0,2)));
                    } else {
                        distance_tv.setText("0.00");
                        speed_tv.setText("0.00");
                        calc_tv.setText("0.00");
                        pace_tv.setText("0.00");
                    }
                    break;
                default:
                    break;
            }

            // Labels above the four fields. Walk reads steps, distance, speed and calories; run
            // and ride read distance, speed, pace and calories.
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
            // A second listener that writes only the step count, and only in walk mode once a
            // sport id exists; it is registered on every onResume where GPS is on.
            mPedometer.registerSportStepsCallback(new Pedometer.OnStepListener() {

                @Override
                public void onStep(int step, float speed, float calories, long time, float distance) {
                    Log.i("wxf", "step = " + step + ",speed = " + speed + ",calories = " + calories + ",time = "
                            + time + ",distance = " + distance);
                    switch (sportType) {
                        case 0:
                            if (sportId != -1) {
                                distance_tv.setText(String.valueOf(step));
                            }
                            break;
                        case 1:
                            break;
                        case 2:
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // runSpeed and mapZoom are stored so that getSportLocation and the next onResume can use
        // them after the activity is recreated.
        SharedPreferenceUtil.save("others", this, "run_speed", String.valueOf(runSpeed));
        // Pairs with the registration in onResume.
        mLoggerServiceManager.removeGPSListener();
        SharedPreferenceUtil.save("others", this, "map_zoom", mapZoom);
        if (sportType == 0) {
            // Walk step counting pauses whenever the screen leaves the foreground; onResume
            // re-registers mStepListener only when the stored state is LOGGING.
            mPedometer.pauseSportStep();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (mediaPlayer != null) {
            // Only a playing tone is stopped: stop() on a player that never played throws.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        // The asset descriptors opened in onCreate are closed and cleared here.
        try {
            if (startAfd != null) {
                startAfd.close();
            }
            if (endAfd != null) {
                endAfd.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        startAfd = null;
        endAfd = null;
        unregisterReceiver(locationReceiver);
    }

    /**
     * Plays one of the two tones: START_AUDIO for each countdown step, END_AUDIO when it finishes.
     * Resetting first lets the player take a new data source even after a previous tone. Any other
     * type leaves it with no source, so prepare() throws; the catch absorbs that and any other
     * playback error.
     */
    private void play(int type) {
        try {
            mediaPlayer.reset();
            switch (type) {
                case START_AUDIO:
                    mediaPlayer.setDataSource(startAfd.getFileDescriptor(), startAfd.getStartOffset(),
                            startAfd.getLength());
                    break;
                case END_AUDIO:
                    mediaPlayer
                            .setDataSource(endAfd.getFileDescriptor(), endAfd.getStartOffset(), endAfd.getLength());
                    break;
                default:
                    break;
            }

            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Begins the countdown by hiding the controls; after one second START_ANIM clears the map and
     * starts the first animation, and logging itself only starts at END_ANIM.
     */
    private void startRun() {
        // 保存目标运动类型状态
        SharedPreferenceUtil.save("others", mContext, "target_run", false);
        slideView.setVisibility(View.GONE);
        param_rl.setVisibility(View.GONE);
        handler.sendEmptyMessageDelayed(START_ANIM, 1000);
    }

    /**
     * Starts a new sport. It asks the application for a fresh location, marks a sport as running,
     * cancels the step notification and starts GPS logging with sportType and the target fields.
     * The id that startGPSLogging returns becomes sportId, and only a positive id is handed to the
     * pedometer. The chronometer restarts from zero with its base at the current elapsed time.
     */
    public void onStartLogging() {
        qzApplication.requestCurrentLocations();
        SharedPreferenceUtil.setNotSportRunning(this, false);
        TTSHelper.startSpeak(this, null, 8193);
        NotifyManager.getInstance(this).getNoticationManager().cancel(NotifyManager.NOTIFY_ID_STEPS_UPDATE);
        SharedPreferenceUtil.save("others", this, "target_run", false);
        sportId = mLoggerServiceManager
                .startGPSLogging(sportType, targetType, String.valueOf(value));
        if (sportId > 0) {
            mPedometer.setCurrentSportId(sportId);
        }
        switch (sportType) {
            case 0:
                // Only walk mode counts steps, with mStepListener filling the fields.
                mPedometer.startSportStep(sportId, mStepListener);
                break;
            case 1:
                break;
            case 2:
                break;
            default:
                break;
        }
        recordingTime = 0;
        time_num_tv.setBase(SystemClock.elapsedRealtime());
        time_num_tv.start();
        Log.i("wxf", "sportId = " + sportId);
    }

    /**
     * Back finishes only when the stored state is STOPPED. While logging it pauses, the same as
     * the stop slide. While paused it does nothing but still returns true, so the key is consumed
     * and the screen stays. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean back = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (SharedPreferenceUtil.getLoggingState(this) == GPSLoggerService.STOPPED) {
                finish();
            } else if (SharedPreferenceUtil.getLoggingState(this) == GPSLoggerService.PAUSED) {
            } else if (SharedPreferenceUtil.getLoggingState(this) == GPSLoggerService.LOGGING) {
                pause_ll.setVisibility(View.VISIBLE);
                slideView.setVisibility(View.GONE);
                slideView.reset();
                onPauseLogging();
            }
        } else {
            back = super.onKeyDown(keyCode, event);
        }
        return back;
    }

    /**
     * Ends the sport. The empty run_speed makes the next parse in getSportLocation fail, which
     * leaves runSpeed unchanged, and target_run is set back to true. onClick calls this before
     * deciding whether to keep the record.
     */
    public void onStopLogging() {
        SharedPreferenceUtil.setNotSportRunning(this, true);
        SharedPreferenceUtil.save("others", this, "run_speed", "");
        mLoggerServiceManager.stopGPSLogging();
        recordingTime = 0;
        time_num_tv.stop();
        SharedPreferenceUtil.save("others", this, "target_run", true);
        mPedometer.stopSportStep();
    }

    public void onPauseLogging() {
        mLoggerServiceManager.pauseGPSLogging();
        // Stores the chronometer base minus now, the negative elapsed time: a base of 1,000 ms and
        // a pause at 61,000 ms give -60,000.
        recordingTime = time_num_tv.getBase() - SystemClock.elapsedRealtime();
        time_num_tv.stop();
        if (sportType == 0) {
            mPedometer.pauseSportStep();
        }
    }

    public void onResumeLogging() {
        mLoggerServiceManager.resumeGPSLogging();
        // Setting the base to now plus the negative recordingTime continues from the paused time:
        // resuming at 100,000 ms with -60,000 gives a base of 40,000, so the chronometer reads
        // 01:00 again.
        time_num_tv.setBase(SystemClock.elapsedRealtime() + recordingTime);
        time_num_tv.start();
        // Walk step counting restarts under the same sportId.
        if (sportType == 0) {
            mPedometer.startSportStep(sportId, mStepListener);
        }
    }

    /**
     * Marks the first track point with the start icon and the last with the end icon, and moves
     * the camera to the last point at the saved zoom; an empty track is left untouched. The icons
     * are decoded first so they match the current sportType.
     */
    private void addStartLocation() {
        if (tracks.size() > 0) {
            decodeBitmap();
            aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(tracks.get(0)).icon(startBitmap));
            aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(tracks.get(tracks.size() - 1),
                    mapZoom, 30, 0)));
            aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(tracks.get(tracks.size() - 1))
                    .icon(endBitmap));
        }
    }

    /**
     * 获取本次运动的位置信息并重绘轨迹
     */
    private void getSportLocation() {
        // A missing or empty run_speed makes parseDouble throw. The exception is ignored and
        // runSpeed keeps its current value, so the pace below may use an earlier speed or 0.
        try {
            String speed = SharedPreferenceUtil.getString("others", this, "run_speed");
            runSpeed = Double.parseDouble(speed);
        } catch (Exception e) {
        }
        // The map and the tracks list are rebuilt from the stored copy of the sport, so the stored
        // points replace any held only in memory.
        aMap.clear();
        tracks.clear();
        long mLocationSportId = PreferenceManager.getDefaultSharedPreferences(this).getLong("sport_id", 0);
        SportInfo sportInfo = SportInfo.getSportInfoById(this, mLocationSportId);
        if (sportInfo != null) {
            sportType = sportInfo.sportType;
            if (sportInfo.locations != null && sportInfo.locations.size() > 0) {
                for (LocationInfo locationInfo : sportInfo.locations) {
                    // Stored coordinates are strings; lan is used as latitude and lon as
                    // longitude, in the LatLng(latitude, longitude) order.
                    tracks.add(new LatLng(Double.parseDouble(locationInfo.lan), Double.parseDouble(locationInfo.lon)));
                }
                addStartLocation();
            }
            // Walk has no step count here, so only speed_tv (km), pace_tv (km/h) and calc_tv are
            // refreshed. Run and ride take pace from runSpeed, the last live speed, not from the
            // stored sportSpeed.
            switch (sportType) {
                case 0:
                    speed_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportDistance / 1000.0,2)));
                    pace_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportSpeed * 3.6,2)));
                    calc_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportHeat,2)));
                    break;
                case 1:
                case 2:
                    distance_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportDistance / 1000.0,2)));
                    calc_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportHeat,2)));
                    speed_tv.setText(String.valueOf(CommonUtil.round(sportInfo.sportSpeed * 3.6,2)));
                    double pace = 0;
                    if (runSpeed >= 1) {
                        pace = 60 / (runSpeed * 3.6);
                    }
                    pace_tv.setText(String.valueOf(CommonUtil.round(pace,2)));
                    break;
                default:
                    break;
            }
            // The whole track is drawn as one polyline of width 6 in the sport's colour; with no
            // stored points it has no points.
            PolylineOptions ooPolyline = new PolylineOptions().addAll(tracks).color(lineColor).width(6);
            aMap.addPolyline(ooPolyline);
        }
    }

    /**
     * Created with the activity on the main thread. Binder callbacks and the countdown post here,
     * so that all map and view changes run on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Starts logging directly on a cleared map, without the countdown.
                case MSG_START_RUN:
                    aMap.clear();
                    onStartLogging();
                    Toast.makeText(DefaultRunActivity.this, getString(R.string.sport_start), 500).show();
                    break;
                case START_LOCATION:
                    break;
                case LOCATION_UPDATE:
                    // Each update appends a point. For run and ride it also shows the total
                    // distance in km, calories, speed in km/h and the pace from the reported
                    // speed; walk fields come from the pedometer instead.
                    if (msg.obj != null) {
                        ILocationInfo locationInfo = (ILocationInfo) msg.obj;
                        tracks.add(new LatLng(locationInfo.lan, locationInfo.lon));
                        switch (sportType) {
                            case 0:
                                break;
                            case 1:
                            case 2:
                                distance_tv.setText(String.valueOf(CommonUtil.round(locationInfo.totalDistance / 1000.0f, 2)));
                                calc_tv.setText(String.valueOf(CommonUtil.round(locationInfo.totalCal,2)));
                                speed_tv.setText(String.valueOf(CommonUtil.round(locationInfo.speed * 3.6,2)));
                                double pace = 0;
                                if (locationInfo.speed >= 1) {
                                    pace = 60 / (locationInfo.speed * 3.6);
                                }
                                pace_tv.setText(String.valueOf(CommonUtil.round(pace,2)));
                                break;
                            default:
                                break;
                        }
                    }
                    // Instead of extending the old line, the map is cleared, and the camera, both
                    // markers and the full polyline are redrawn from tracks on every update.
                    line = null;
                    aMap.clear();
                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(tracks.get(tracks.size() - 1),
                            mapZoom, 30, 0)));
                    decodeBitmap();
                    aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(tracks.get(0)).icon(startBitmap));
                    aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(tracks.get(tracks.size() - 1))
                            .icon(endBitmap));
                    PolylineOptions ooPolyline = new PolylineOptions().addAll(tracks).color(lineColor).width(6);
                    line = aMap.addPolyline(ooPolyline);
                    break;
                case RE_DRAW_LINE:
                    getSportLocation();
                    break;
                case START_ANIM:
                    // Clears the map and starts the first countdown image with its tone.
                    aMap.clear();
                    play(START_AUDIO);
                    t_iv.setVisibility(View.VISIBLE);
                    t_set.start();
                    break;
                case END_ANIM:
                    // Countdown finished: marks any existing points and starts logging.
                    addStartLocation();
                    onStartLogging();
                    break;
                case MSG_SPORT_TIME_UPDATE:
                    // The service's sport time sets the display: base = now - sportTime, so a
                    // sportTime of 125,000 ms shows 02:05, padded to 00:02:05. recordingTime
                    // becomes -125,000, ready for a later pause.
                    time_num_tv.setBase(SystemClock.elapsedRealtime() - (Long) msg.obj);
                    recordingTime = time_num_tv.getBase() - SystemClock.elapsedRealtime();
                    if (time_num_tv.getText().length() < 8) {
                        time_num_tv.setText("00:" + time_num_tv.getText());
                    }
                    // Only a logging sport keeps the chronometer ticking. A stopped one is reset
                    // to zero, and a paused one stays frozen at the new value.
                    switch (mLoggerServiceManager.getGpsLoggingState()) {
                        case GPSLoggerService.LOGGING:
                            time_num_tv.start();
                            break;
                        case GPSLoggerService.STOPPED:
                            time_num_tv.setText("00:00:00");
                            break;
                        case GPSLoggerService.PAUSED:
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Binder callback registered in onResume. Its methods only log, hand data to the handler or
     * finish, because they may run on a binder thread rather than the main thread.
     */
    ILocationUpdatedCallback.Stub locationUpdatedCallback = new ILocationUpdatedCallback.Stub() {

        @Override
        public void onSportIdUpdated(long id) throws RemoteException {
            Log.i("wxf", String.valueOf(id));
        }

        @Override
        public void onLocationUpdated(ILocationInfo locationInfo) throws RemoteException {
            if (locationInfo != null) {
                Log.i("wxf", "lon = " + locationInfo.lon + ",lan = " + locationInfo.lan + ",sportTime = "
                        + locationInfo.sportTime + ",speed = " + locationInfo.speed + ",totalDistance = "
                        + locationInfo.totalDistance + ",totalCal = " + locationInfo.totalCal);
                // Remembers the very first location of a fresh track.
                if (startLocation == null && tracks.size() == 0) {
                    startLocation = new LatLng(locationInfo.lan, locationInfo.lon);
                    handler.sendEmptyMessage(START_LOCATION);
                }
                // Kept for onPause, which saves it as run_speed.
                runSpeed = locationInfo.speed;
                Message msg = handler.obtainMessage();
                msg.what = LOCATION_UPDATE;
                msg.obj = locationInfo;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onSportTimeUpdated(long sportTime) throws RemoteException {
            Log.i("wxf", "sportTime = " + sportTime);
            // Boxes the time as a Long, which MSG_SPORT_TIME_UPDATE casts back.
            Message.obtain(handler, MSG_SPORT_TIME_UPDATE, sportTime).sendToTarget();
        }

        @Override
        public void onSportTargetReached(long sportId) throws RemoteException {
            // Reaching the sport target closes the screen.
            finish();
        }
    };

    /**
     * 根据运动类型交换点资源
     */
    private void decodeBitmap() {
        // The previous icons are recycled before new ones are loaded, so calling this on every
        // redraw does not keep the old bitmaps. A sportType outside 0 to 2 leaves both null.
        if (startBitmap != null) {
            startBitmap.recycle();
            startBitmap = null;
        }
        if (endBitmap != null) {
            endBitmap.recycle();
            endBitmap = null;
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Stop ends logging, then decides by the count the database returns for sportId. From
            // 1 to 5 it asks whether to keep the sport: keeping just finishes, and declining
            // deletes it through clearInvalidSportInfo. Above 5 it opens GpsAnalysisMapActivity
            // for the sport. At 0 it deletes the sport and finishes. Without a positive sportId
            // the screen just closes.
            case R.id.stop_tv:
                onStopLogging();
                SharedPreferenceUtil.save("others", mContext, "target_run", true);
                if (sportId > 0) {
                    long count = dbManager.getSportInfoCountById(sportId);
                    if (count > 0 && count <= 5) {
                        DialogUtil.createDialog(this, getString(R.string.gps_title), getString(R.string.gps_msg),
                                new DialogCallBack() {

                                    @Override
                                    public void ok() {
                                        // Restores or cancels the daily step notification before
                                        // leaving.
                                        openStepNotification();
                                        DefaultRunActivity.this.finish();
                                    }

                                    @Override
                                    public void cancel() {
                                        openStepNotification();
                                        dbManager.clearInvalidSportInfo(sportId);
                                        DefaultRunActivity.this.finish();
                                    }
                                }, getString(R.string.gps_save_ok), getString(R.string.gps_save_cancel));
                    } else if (count > 5) {
                        openStepNotification();
                        Intent intent = new Intent(mContext, GpsAnalysisMapActivity.class);
                        intent.putExtra(Prefs.EXTRA_KEY_SPORT_ID, sportId);
                        intent.putExtra("isDefault", true);
                        startActivity(intent);
                        finish();
                    } else {
                        dbManager.clearInvalidSportInfo(sportId);
                        finish();
                    }
                } else {
                    openStepNotification();
                    finish();
                }
                break;
            case R.id.go_tv:
                // Go resumes logging, and the pause panel gives way to the stop slider again.
                pause_ll.setVisibility(View.GONE);
                slideView.setVisibility(View.VISIBLE);
                slideView.setSlideText(getResources().getString(R.string.slide_stop));
                onResumeLogging();
                break;

            default:
                break;
        }
    }

    /**
     * Runs on each LOCATION_UPDATE_ACTION broadcast and reloads the stored points of the current
     * sport into tracks. If there are none yet, it takes the broadcast's lat and lng extras (0
     * when missing) as the first point, stores it with LocationInfo.saveOrUpdate under the sport's
     * id, and centres the map on it at zoom 18 with a start marker.
     */
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            sportInfo = SportInfo.getSportInfoById(mContext,
                    PreferenceManager.getDefaultSharedPreferences(DefaultRunActivity.this).getLong("sport_id", 0));
            if (sportInfo != null) {
                tracks.clear();
                if (sportInfo.locations != null && sportInfo.locations.size() > 0) {
                    for (LocationInfo locationInfo : sportInfo.locations) {
                        tracks.add(new LatLng(Double.parseDouble(locationInfo.lan), Double.parseDouble(locationInfo.lon)));
                    }
                }
                if (tracks.size() == 0) {
                    double lat = intent.getDoubleExtra("lat", 0);
                    double lon = intent.getDoubleExtra("lng", 0);
                    LatLng latLng = new LatLng(lat, lon);
                    tracks.add(latLng);
                    new LocationInfo().saveOrUpdate(DefaultRunActivity.this, sportInfo.id, 0L, lat, lon, 0.0f);
                    decodeBitmap();
                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 18, 30, 0)));
                    aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(latLng).icon(startBitmap));
                }
            }
        }
    };
    /**
     * Shared by onResume, the receiver and the stat code; getSportLocation uses its own local
     * copy.
     */
    private SportInfo sportInfo;
    private int lineColor;
    /**
     * Stays -1 until logging starts or a stored sport is found; the step listeners write nothing
     * while it is -1.
     */
    private long sportId = -1;

    /**
     * Shows today's walk step total in the notification when the notification_step preference is
     * on, querying between the day's start and end times; otherwise it removes that notification.
     * The total is cast to int for the notification.
     */
    private void openStepNotification() {
        boolean isNotifi = SharedPreferenceUtil.getBoolean("others", this, "notification_step");
        Log.d("wxf", "isNotifi=" + isNotifi);
        if (isNotifi) {
            long mStepTotal = DBManager.getInstance(mContext).queryCommonWalkSteps(
                    mContext,
                    DateUtil.getDayStartTimer(System.currentTimeMillis()),
                    DateUtil.getDayEndTimer(System.currentTimeMillis()));
            NotifyManager.getInstance(this).updateStepsNotify((int) mStepTotal);
        } else {
            NotifyManager.getInstance(this).getNoticationManager().cancel(NotifyManager.NOTIFY_ID_STEPS_UPDATE);
        }
    }
}
