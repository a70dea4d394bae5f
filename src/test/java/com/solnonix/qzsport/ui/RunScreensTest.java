/*
 * Drives the run screens from start to finish under Robolectric. setUp grants fine location,
 * enables GPS, adds an accelerometer and binds the step and GPS services. Each test builds an
 * activity, works its slide control, feeds GPS positions or accelerometer samples, then reads the
 * shown text, the logging state and sport id in default preferences, and the activity started
 * next. lat and fixTime carry over between fixes() calls within a test, so each call continues the
 * track north from where the last one ended, and time only passes by idling the main looper.
 */
package com.solnonix.qzsport.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Polyline;
import com.solnonix.SystemPart;
import com.solnonix.android.sdk.db.SportInfo;
import com.solnonix.android.sdk.step.StepService;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.constant.Prefs;
import com.solnonix.qzsport.gpstracker.GPSLoggerService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RunScreensTest {

	private Application app;
	private LocationManager lm;
	private SensorManager sm;
	/**
	 * The current latitude and position time; fixes() advances both and nothing resets them within
	 * a test.
	 */
	private double lat = 31.2;
	private long fixTime = 1000000;

	@Before
	public void setUp() {
		SystemPart.reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		SystemPart.bind(StepService.class);
		SystemPart.bind(GPSLoggerService.class);
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		SystemPart.idle();
		return activity;
	}

	private DefaultRunActivity startFree(int sportType) {
		return start(DefaultRunActivity.class, new Intent(app, DefaultRunActivity.class).putExtra("sportType", sportType));
	}

	private static void idleSeconds(int s) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Parses the shown clock as hours, minutes and seconds, so 00:01:05 gives 0 * 3600 + 1 * 60 +
	 * 5 = 65.
	 */
	private static int seconds(Activity a) {
		String[] t = text(a, R.id.time_num_tv).split(":");
		return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
	}

	/** Drags the slide icon from its start past the far end and lets go. */
	private static void slide(Activity a) {
		View v = a.findViewById(R.id.sliderView);
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		// Down at x = 5, a move to the middle, a move to 50 pixels past the right edge, and the
		// release there, 100 ms apart.
		float[] xs = { 5, v.getWidth() / 2f, v.getWidth() + 50, v.getWidth() + 50 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, actions[i], xs[i], y, 0));
		}
		SystemPart.idle();
	}

	/** n GPS fixes heading north, `metres` apart, one a second. */
	private void fixes(int n, double metres, float speed) {
		float[] perDegree = new float[1];
		// Metres per degree of latitude, measured once per call at the starting latitude, so each
		// step of metres / perDegree degrees covers the distance asked for.
		Location.distanceBetween(lat, 121.5, lat + 1, 121.5, perDegree);
		for (int i = 0; i < n; i++) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			lat += metres / perDegree[0];
			l.setLatitude(lat);
			l.setLongitude(121.5);
			l.setSpeed(speed);
			l.setAccuracy(5);
			// Position times advance by 1000 ms and each position is followed by one second of
			// looper time, so positions are one second apart on both clocks.
			l.setTime(fixTime += 1000);
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
			idleSeconds(1);
		}
	}

	/** 20 s of walking motion on the accelerometer. */
	private void walk() {
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i < 400; i++) {
			// A 2 Hz sine of amplitude 1.5 sampled every 50 ms: 400 samples span 20 s, about 40
			// swings.
			float v = (float) (1.5 * Math.sin(2 * Math.PI * 2 * i * 0.05));
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setValues(new float[] { 0f, v, v }).setTimestamp(i * 50000000L).build());
		}
		SystemPart.idle();
	}

	private void pressBack(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		SystemPart.idle();
	}

	@Test
	public void freeRideFromSlideToAnalysisAndShare() {
		// Sport type 2 is a ride, as the analysis screen's title checked below shows.
		DefaultRunActivity a = startFree(2);
		slide(a);
		assertEquals(View.GONE, a.findViewById(R.id.param_rl).getVisibility());
		idleSeconds(5); // 1 s delay, then 3-2-1
		assertEquals(View.VISIBLE, a.findViewById(R.id.param_rl).getVisibility());
		// The default of 3 makes a missing key read as stopped.
		assertEquals(1, prefs().getInt("logging_state", 3));
		long sportId = prefs().getLong("sport_id", 0);

		fixes(7, 20, 5f);
		// Seven positions 20 m apart make six gaps, 120 m shown as 0.12 km; 5 m/s is 18.0 km/h and
		// 1000 / 5 = 200 s, 3.33 minutes per km.
		assertEquals("0.12", text(a, R.id.distance_tv));
		assertEquals("18.0", text(a, R.id.speed_tv));
		assertEquals("3.33", text(a, R.id.pace_tv));
		assertNotEquals("0.00", text(a, R.id.calc_tv));
		// The polyline is read by reflection from the activity's line field.
		Polyline line = ReflectionHelpers.getField(a, "line");
		assertTrue(line.getPoints().size() >= 7);

		// back pauses; the clock stands still until go
		pressBack(a);
		assertEquals(2, prefs().getInt("logging_state", 3));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause_ll).getVisibility());
		int paused = seconds(a);
		assertTrue(paused >= 7);
		idleSeconds(10);
		assertEquals(paused, seconds(a));
		a.findViewById(R.id.go_tv).performClick();
		idleSeconds(3);
		assertEquals(1, prefs().getInt("logging_state", 3));
		// The three seconds after go add about three seconds to the clock, within one.
		assertEquals(paused + 3, seconds(a), 1);

		slide(a); // sliding while running pauses
		assertEquals(2, prefs().getInt("logging_state", 3));
		a.findViewById(R.id.stop_tv).performClick();
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(GpsAnalysisMapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(sportId, next.getLongExtra(Prefs.EXTRA_KEY_SPORT_ID, 0));

		GpsAnalysisMapActivity m = start(GpsAnalysisMapActivity.class, next);
		assertTrue(text(m, R.id.analysis_sport_tv).startsWith("骑行"));
		assertEquals("里程：0.12公里", text(m, R.id.analysis_distance_tv));
		assertTrue(text(m, R.id.analysis_speed_tv).startsWith("时速："));
		assertEquals(2, ((MapView) m.findViewById(R.id.mapView)).getMap().getMapScreenMarkers().size()); // start, end
		m.findViewById(R.id.analysis_share_tv).performClick();
		Intent share = shadowOf(m).getNextStartedActivity();
		assertEquals(sportId, share.getLongExtra(Prefs.EXTRA_KEY_SPORT_ID, 0));

		SportResultShareActivity s = start(SportResultShareActivity.class, share);
		assertEquals("里程：0.12公里", text(s, R.id.share_distance_tv));
		s.findViewById(R.id.share_tv).performClick();
		Intent sent = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("骑行"));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("里程：0.12公里"));
	}

	@Test
	public void distanceTargetRunShowsProgressAndEndsAtTheTarget() {
		RunActivity a = start(RunActivity.class, new Intent(app, RunActivity.class).putExtra("sportType", 1)
				.putExtra("targetType", 1).putExtra("value", 1500));
		assertEquals("目标：1.5公里", text(a, R.id.target_tv));
		idleSeconds(5); // the countdown starts by itself
		assertEquals(1, prefs().getInt("logging_state", 3));

		// Three positions give only two 200 m gaps, since the first position is the starting
		// point.
		fixes(3, 200, 3f);
		assertEquals("总进度：26.7%", text(a, R.id.process_tv)); // 400 of 1500 m
		assertTrue(!a.isFinishing());
		// Six more positions bring the total to 1600 m, past 1500, so the screen finishes and
		// logging reads as stopped; the default of 1 here makes a missing key fail.
		fixes(6, 200, 3f);
		assertTrue(a.isFinishing());
		assertEquals(3, prefs().getInt("logging_state", 1));
	}

	@Test
	public void shortWalkTakesPedometerStepsAndCanBeDiscarded() {
		DefaultRunActivity a = startFree(0);
		View v = a.findViewById(R.id.sliderView);
		// Down and up are sent straight to the view with no move between them, releasing at half
		// the width.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, v.getWidth() / 2f, 5, 0));
		idleSeconds(5); // let go half way: nothing starts
		assertEquals(View.VISIBLE, a.findViewById(R.id.param_rl).getVisibility());
		assertEquals(3, prefs().getInt("logging_state", 3));
		slide(a);
		idleSeconds(5);
		long sportId = prefs().getLong("sport_id", 0);
		walk();
		// For a walk the distance field must parse as a whole number of at least 20 after walk();
		// the field's text is the failure message.
		assertTrue(text(a, R.id.distance_tv), Integer.parseInt(text(a, R.id.distance_tv)) >= 20);
		fixes(3, 20, 1.2f);

		pressBack(a);
		a.findViewById(R.id.stop_tv).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The negative button discards the walk, so the record for this sport id no longer exists.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		SystemPart.idle();
		assertTrue(a.isFinishing());
		assertNull(SportInfo.getSportInfoById(app, sportId));
	}

	@Test
	public void leavingBeforeTheCountdownToneClosesTheRunScreens() {
		for (Class<? extends Activity> cls : new Class[] { DefaultRunActivity.class, RunActivity.class }) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls,
					new Intent(app, cls).putExtra("sportType", 1).putExtra("targetType", 1).putExtra("value", 1500)).setup();
			MediaPlayer player = ReflectionHelpers.getField(screen.get(), "mediaPlayer");
			// With invalid-state calls made to assert, tearing the screen down before its tone
			// plays fails on any call the player's state does not allow.
			shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // as a device, which throws
			screen.pause().stop().destroy();
			// After destroy, nothing may still be registered for location_update broadcasts.
			assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.solnonix.qzsport.location_update")).isEmpty());
		}
	}

	@Test
	public void freeSportAfterAKeptOneOfAnotherTypeHasTheChosenType() {
		// Each pass picks a type on home, builds the free screen from the intent home started, and
		// keeps the record; the second pass, a run after a kept ride, must still carry type 1.
		MainActivity home = start(MainActivity.class, new Intent(app, MainActivity.class));
		for (int type : new int[] { 2, 1 }) {
			home.findViewById(type == 2 ? R.id.sc_ride_rb : R.id.sc_run_rb).performClick();
			home.findViewById(R.id.sc_free_btn).performClick();
			ActivityController<DefaultRunActivity> screen = Robolectric.buildActivity(DefaultRunActivity.class,
					shadowOf(home).getNextStartedActivity()).setup();
			slide(screen.get());
			idleSeconds(5);
			assertEquals(type, SportInfo.getSportInfoById(app, prefs().getLong("sport_id", 0)).sportType);
			fixes(3, 20, 3f);
			slide(screen.get());
			screen.get().findViewById(R.id.stop_tv).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // keep
			// The screen is torn down before the next pass, so only one run screen exists at a
			// time.
			screen.pause().stop().destroy();
			SystemPart.idle();
		}
	}
}
