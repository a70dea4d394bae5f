/*
 * Tests StepService and Pedometer together the way the system would run them. SystemPart binds the
 * service, the Pedometer connects to it, and synthetic accelerometer events go to whichever sensor
 * listeners are registered. The checks follow those events into today's StepsInfo rows, the daily
 * listener's last figures, the step notification and sport rows, and into a restart that has to
 * restore the day's counts. Each test begins with SystemPart.reset and a fresh accelerometer.
 */
package com.solnonix.android.sdk.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solnonix.SystemPart;
import com.solnonix.android.sdk.NetManager;
import com.solnonix.android.sdk.R;
import com.solnonix.android.sdk.ServerBackupTest;
import com.solnonix.android.sdk.constants.CommonType;
import com.solnonix.android.sdk.db.DBManager;
import com.solnonix.android.sdk.db.SportInfo;
import com.solnonix.android.sdk.db.StepsInfo;
import com.solnonix.android.sdk.db.TargetHeatInfoDbManager;
import com.solnonix.android.sdk.db.UserInfo;
import com.solnonix.android.sdk.db.StepsInfoDbManage;
import com.solnonix.android.sdk.utils.LocalUtils;
import com.solnonix.android.sdk.utils.SharedPreferenceUtil;
import com.solnonix.android.sdk.utils.TargetUtils;
import com.solnonix.qzsport.QzSportApplication;
import com.solnonix.qzsport.gpstracker.GPSLoggerService;
import com.solnonix.qzsport.ui.MainActivity;
import com.solnonix.qzsport.ui.SettingActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import sportserver.SportServer;

@RunWith(RobolectricTestRunner.class)
public class StepServiceTest {

	private Application app;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	/**
	 * Kept across move calls so later events never go back in time, even after a simulated restart
	 * within the same test.
	 */
	private double t; // sensor time, seconds
	/** last figures given to a Pedometer listener: {steps, calories, distance} */
	private final float[] daily = new float[3];
	/**
	 * Same layout for the sport listener registered in the walking-sport test.
	 */
	private final float[] sport = new float[3];

	private final Pedometer.OnStepListener dailyListener = new Pedometer.OnStepListener() {
		public void onStep(int steps, float speed, float calories, long time, float distance) {
			daily[0] = steps;
			daily[1] = calories;
			daily[2] = distance;
		}
	};

	@Before
	public void setUp() {
		SystemPart.reset();
		app = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
	}

	/** The service as the system creates it, with the Pedometer bound to it. */
	private StepService start() {
		StepService service = SystemPart.bind(StepService.class);
		// The listener goes in before connect, so figures sent when the Pedometer connects already
		// reach it; the restore test relies on this.
		Pedometer.getInstance().registerStepsCallback(dailyListener);
		Pedometer.getInstance().connect(app);
		SystemPart.idle();
		return service;
	}

	/** A sine on y and z at 20 samples a second, to the registered listeners. */
	private void move(double amplitude, double hz, int seconds) {
		for (int i = 0; i < seconds * 20; i++, t += 0.05) {
			float v = (float) (amplitude * Math.sin(2 * Math.PI * hz * t));
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] {0f, v, v}).setTimestamp((long) (t * 1e9)).build());
		}
		// Idling runs whatever the listeners posted to the main looper before the test reads
		// results.
		SystemPart.idle();
	}

	private void walk() {
		// 20 s at amplitude 1.5 and 2 Hz, the motion StepAlgorithmTest shows gives walk steps
		// only.
		move(1.5, 2, 20);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void walkingRaisesStepsInfoListenerAndNotification() {
		StepService service = start();
		walk();

		StepsInfo walkRow = DBManager.getInstance(app).getTodayWalkStepInfo();
		assertNotNull(walkRow);
		assertTrue("steps " + walkRow.steps, walkRow.steps >= 20);
		assertTrue(walkRow.calories > 0 && walkRow.distance > 0);
		// Distance must be steps times the per-step walk distance, within 0.01.
		assertEquals(walkRow.steps * Pedometer.getInstance().getWalkDistanceFromSteps(), walkRow.distance, 0.01);
		assertEquals(walkRow.steps, service.getSteps());
		assertEquals(walkRow.steps, (int) daily[0]);
		assertEquals(walkRow.calories, daily[1], 0.001);

		Notification n = shadowOf(notifications()).getNotification(4098);
		assertNotNull(n);
		// Inflating the notification's RemoteViews into a throwaway parent shows the step count it
		// displays.
		FrameLayout parent = new FrameLayout(app);
		TextView steps = (TextView) n.contentView.apply(app, parent).findViewById(R.id.steps_counter);
		assertEquals(String.format(app.getString(R.string.unit_steps), walkRow.steps), steps.getText().toString());
	}

	@Test
	public void targetHeatNoticeComesOnce() {
		// A target of 0.5 is reached within the first walk; the second walk, 2 s later, must not
		// raise another ticker notice.
		TargetHeatInfoDbManager.getInstance(app).saveTodayTargetHeat(0.5);
		start();
		walk();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		walk();

		int notices = 0;
		for (Notification n : shadowOf(notifications()).getAllNotifications()) {
			// Only notifications with non-empty ticker text count as notices.
			if (n.tickerText != null && n.tickerText.length() > 0) {
				notices++;
			}
		}
		assertEquals(1, notices);
	}

	@Test
	public void newServiceRestoresTodaysCounts() {
		StepService first = start();
		walk();
		// Five seconds at amplitude 8 and 3 Hz add run steps and run distance on top of the
		// walking.
		move(8, 3, 5); // running
		int steps = first.getSteps();
		float calories = first.getCalories();
		float runDistance = first.getRunDistance();
		assertTrue(first.getRunSteps() > 0 && runDistance > 0);

		// the process is gone; the system starts the service again
		SystemPart.reset();
		// The new service and Pedometer start from the database alone, so matching counts show
		// they were restored from today's rows.
		StepService second = start();
		assertEquals(steps, second.getSteps());
		assertEquals(calories, second.getCalories(), 0.001);
		assertEquals(runDistance, second.getRunDistance(), 0.001);
		assertEquals(steps, (int) daily[0]);
	}

	@Test
	public void serviceStartedWithoutScreensUsesTheSavedProfile() {
		UserInfo user = new UserInfo();
		user.height = 176;
		user.weight = 68;
		DBManager.getInstance(app).saveUserInfo(user);
		// a new process: the app starts, then the system restarts the sticky service
		SystemPart.reset();
		((QzSportApplication) app).onCreate();
		// With the 176 cm, 68 kg profile loaded at app start, the walk distance per step is 0.8008
		// = 176 × 0.00455, not the 0.7735 a fresh Pedometer gives.
		start();
		walk();
		StepsInfo walkRow = DBManager.getInstance(app).getTodayWalkStepInfo();
		assertEquals(0.8008, walkRow.distance / walkRow.steps, 1e-4);
		assertEquals(0.0374, walkRow.calories / walkRow.steps, 1e-4);
	}

	@Test
	@Config(instrumentedPackages = "com.solnonix.android.sdk") // the app's clock is Robolectric's uptime, moved below
	public void newDayLeavesOutYesterdaysWalkingSportSteps() {
		long now = SystemClock.uptimeMillis();
		// A walking sport of 30 steps, stamped with the current uptime, before the clock is moved
		// on a day.
		SportInfo walk = SportInfo.generateSportInfo(0, now, 24, 1, 0, now);
		walk.id = now;
		walk.sportSteps = 30;
		walk.saveOrUpdate(app);
		start();
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		walk();
		// After the day changes, the daily figure equals today's walk row alone, without
		// yesterday's 30 sport steps.
		assertEquals(DBManager.getInstance(app).getTodayWalkStepInfo().steps, (int) daily[0]);
	}

	@Test
	public void walkingSportCountsIntoItsSportInfoWithoutNotification() {
		SportInfo info = new SportInfo();
		info.id = System.currentTimeMillis();
		info.startDate = info.id;
		info.sportType = 0;
		info.saveOrUpdate(app);
		// These preferences are set before the service starts. The checks below then expect no
		// daily walk row and no step notification.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("logging_state", 1).commit();
		SharedPreferenceUtil.save("others", app, "notification_step", false);

		start();
		// Handing the sport id to startSportStep sends the next steps into that SportInfo instead
		// of the daily row.
		Pedometer.getInstance().startSportStep(info.id, new Pedometer.OnStepListener() {
			public void onStep(int steps, float speed, float calories, long time, float distance) {
				sport[0] = steps;
				sport[1] = calories;
				sport[2] = distance;
			}
		});
		walk();

		SportInfo saved = SportInfo.getSportInfoById(app, info.id);
		assertTrue("sport steps " + saved.sportSteps, saved.sportSteps >= 20);
		assertTrue(saved.sportHeat > 0 && saved.sportDistance > 0);
		assertEquals(saved.sportSteps, (int) sport[0]);
		assertEquals(saved.sportHeat, sport[1], 0.001);
		assertNull(DBManager.getInstance(app).getTodayWalkStepInfo());
		assertNull(shadowOf(notifications()).getNotification(4098));
	}

	@Test
	public void restoredTodayStepsGrowWithTheNextSteps() throws Exception {
		SportServer server = SystemPart.startServer();
		try {
			NetManager.getInstance(app).doLogin(CommonType.DEVICEID, null);
			ServerBackupTest.waitFor(() -> SharedPreferenceUtil.isLogin(app));
			final StepService service = start();
			// Binding GPSLoggerService too puts it among the services that deliverStarted can
			// reach.
			SystemPart.bind(GPSLoggerService.class);
			walk();
			final StepsInfo walked = DBManager.getInstance(app).getTodayWalkStepInfo();
			// settings: back up now, then delete the local data
			SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
			// Backing up starts a service intent, delivered here; the walk row's isSync turning 1
			// marks the end of the backup.
			settings.findViewById(R.id.upload_data_rl).performClick();
			SystemPart.deliverStarted();
			ServerBackupTest.waitFor(() -> DBManager.getInstance(app).getTodayWalkStepInfo().isSync == 1);
			settings.findViewById(R.id.delete_rl).performClick();
			// Delete asks in a popup; clicking btn_pick_photo there wipes the data, which brings
			// the service's steps to 0.
			shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
			ServerBackupTest.waitFor(() -> service.getSteps() == 0);
			// the app starts again, signed in: today's rows come down
			Robolectric.buildActivity(MainActivity.class).setup();
			SystemPart.deliverStarted();
			ServerBackupTest.waitFor(() -> service.getSteps() == walked.steps);
			// Eight more seconds of walking must add to the restored count, with distance and
			// calories still steps times the per-step figures.
			move(1.5, 2, 8);
			StepsInfo now = DBManager.getInstance(app).getTodayWalkStepInfo();
			assertTrue(now.steps + " after " + walked.steps, now.steps > walked.steps);
			assertEquals(now.steps * Pedometer.getInstance().getWalkDistanceFromSteps(), now.distance, 0.01);
			assertEquals(now.steps * Pedometer.getInstance().getWalkCalorieFromSteps(), now.calories, 0.01);
		} finally {
			server.stop();
		}
	}

	@Test
	public void targetHeatRules() {
		StepsInfoDbManage.getInstance(app).updateStepInfo(StepsInfo.generateStepsInfo(app, 100, 450, 70, 0));
		// The walk row's heat is 450. No target has been saved yet, so nothing counts as reached.
		assertFalse(TargetUtils.isReachTargetHeat(app)); // no target today
		TargetHeatInfoDbManager.getInstance(app).saveTodayTargetHeat(451);
		assertFalse(TargetUtils.isReachTargetHeat(app));
		// A target equal to the heat counts as reached, while 451 does not.
		TargetHeatInfoDbManager.getInstance(app).saveTodayTargetHeat(450);
		assertTrue(TargetUtils.isReachTargetHeat(app));
		assertEquals("1.5", LocalUtils.calEqualValue(app, 450));
		// 55.9 floors to 55.0, which splitDot writes without its decimal part.
		assertEquals("55", TargetUtils.splitDot(Math.floor(55.9)));
	}
}
