/*
 * Tests the GPS logging service through its manager, the way a run screen uses it. setUp binds the
 * service, starts the manager and registers a callback stub that records each location update, the
 * last sport time and the id of a reached target into fields the tests check. fix() advances the
 * main looper by the given seconds and then feeds a position further north, so distances and times
 * follow from the latitude steps and the seconds added. The logging state is read from the default
 * preferences, where the assertions show 1 while logging, 2 while paused and 3 once stopped.
 */
package com.solnonix.qzsport.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.amap.api.location.core.CoordinateConvert;
import com.solnonix.SystemPart;
import com.solnonix.android.sdk.db.SportInfo;
import com.solnonix.android.sdk.utils.SharedPreferenceUtil;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.ui.RunActivity;
import com.solnonix.qzsport.utils.TTSHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class GPSLoggerServiceTest {

	private Application app;
	private LocationManager lm;
	private GPSLoggerServiceManager manager;
	private final List<ILocationInfo> infos = new ArrayList<ILocationInfo>();
	/**
	 * sportTime and reached stay -1 until the service reports them; seconds is the running offset
	 * used to stamp each position.
	 */
	private long sportTime = -1;
	private long reached = -1;
	private int seconds = 0;

	/**
	 * The binder stub the service calls back through; it only stores what it receives.
	 */
	private final ILocationUpdatedCallback.Stub callback = new ILocationUpdatedCallback.Stub() {
		@Override
		public void onSportIdUpdated(long sportId) {
		}

		@Override
		public void onLocationUpdated(ILocationInfo info) {
			infos.add(info);
		}

		@Override
		public void onSportTimeUpdated(long time) {
			sportTime = time;
		}

		@Override
		public void onSportTargetReached(long sportId) {
			reached = sportId;
		}
	};

	@Before
	public void setUp() {
		SystemPart.reset();
		app = RuntimeEnvironment.getApplication();
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		SystemPart.bind(GPSLoggerService.class);
		// as the run screens do: startup in onCreate, listener in onResume
		manager = new GPSLoggerServiceManager(app);
		manager.startup(app);
		manager.registerGPSListener(callback);
		SystemPart.idle();
	}

	/** One GPS fix going north, `secs` seconds after the last one. */
	private void fix(double lat, int secs) {
		// The looper moves first, so timers inside the service count the gap before the position
		// arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs));
		seconds += secs;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(121.586);
		// The wall time and the elapsed-realtime stamp both advance by the same number of seconds
		// from a fixed starting time.
		location.setTime(1500000000000L + seconds * 1000L);
		location.setElapsedRealtimeNanos(seconds * 1000000000L);
		shadowOf(lm).simulateLocation(location);
		SystemPart.idle();
	}

	private int prefState() {
		return PreferenceManager.getDefaultSharedPreferences(app).getInt("logging_state", 0);
	}

	private Notification notification(int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	@Test
	public void runFixesGiveDistanceSpeedAndCalories() throws Exception {
		SharedPreferenceUtil.save("others", app, "target_run", true); // as RunActivity: a tap opens the target run
		// Sport type 1 with target type 1 and a value of 5000, a distance target as in the run
		// screens; the returned sport id must be above zero.
		long id = manager.startGPSLogging(1, 1, "5000");
		assertTrue(id > 0);
		assertEquals(1, prefState());
		assertEquals(id, PreferenceManager.getDefaultSharedPreferences(app).getLong("sport_id", 0));
		// The last broadcast sent must be the change to the logging state.
		Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.solnonix.qzsport.LOGGING_STATE_CHANGED", last.getAction());
		assertEquals(1, last.getIntExtra("com.solnonix.qzsport.EXTRA_LOGGING_STATE", 0));
		assertNotNull(notification(R.layout.map_widgets));

		for (int i = 0; i < 4; i++) {
			// Four positions 0.001 degree apart, from 31.200 to 31.203, each 30 s after the last.
			fix(31.2 + i * 0.001, 30);
		}
		assertEquals(4, infos.size());
		for (int i = 1; i < 4; i++) {
			assertTrue(infos.get(i).totalDistance > infos.get(i - 1).totalDistance);
			assertTrue(infos.get(i).totalCal > infos.get(i - 1).totalCal);
		}
		ILocationInfo info = infos.get(3);
		// 0.001 degree of latitude is about 111 m, every 30 s
		assertEquals(333, info.totalDistance, 2);
		// About 111 m every 30 s gives 111 / 30 = 3.7 m/s.
		assertEquals(3.7, info.speed, 0.05);
		// above 1 m/s the running factor: 60 kg * 1.02784823 per km
		assertEquals(60 * 1.02784823 * info.totalDistance / 1000, info.totalCal, 0.01);
		// lan holds the last position converted from GPS to AMap coordinates; the expected value
		// turns the E6 integer latitude back into degrees.
		assertEquals(CoordinateConvert.fromGpsToAMap(31.203, 121.586).getLatitudeE6() * 1E-6, info.lan, 1E-6);
		// Each of the four calls to fix() adds 30 s, giving 120 s.
		assertEquals(120000, info.sportTime, 1000);

		SportInfo saved = SportInfo.getSportInfoById(app, id);
		// The saved record holds all four positions and the same distance and heat as the last
		// callback.
		assertEquals(4, saved.locations.size());
		assertEquals(info.totalDistance, saved.sportDistance, 0.01);
		assertEquals(info.totalCal, saved.sportHeat, 0.01);

		// GPS switched off while logging
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		SystemPart.idle();
		// Turning the provider off posts its own notification, keyed by the string resource id,
		// next to the run notification.
		assertNotNull(notification(R.string.service_connectiondisabled));
		notification(R.layout.map_widgets).contentIntent.send(); // the run notification still opens the run screen
		assertEquals(RunActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		manager.stopGPSLogging();
		// Stopping sets state 3, gives the record an end date and removes the run notification.
		assertEquals(3, prefState());
		assertTrue(SportInfo.getSportInfoById(app, id).endDate > 0);
		assertNull(notification(R.layout.map_widgets));
	}

	@Test
	public void pauseDropsFixesAndTime() {
		// Type 2 with a value of 50000, far more than these positions cover, so the target is
		// never reached.
		long id = manager.startGPSLogging(2, 1, "50000");
		fix(31.2, 10);
		fix(31.201, 10);
		manager.pauseGPSLogging();
		assertEquals(2, prefState());
		assertEquals(2, manager.getGpsLoggingState());
		assertEquals("已暂停", notification(R.layout.map_widgets).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		long paused = manager.getTrackedTime();
		// Two calls of 10 s each give about 20 s tracked.
		assertEquals(20000, paused, 1000);

		// While paused, the position and the 60 s of looper time change nothing: no callback and
		// no added time.
		fix(31.25, 60);
		assertEquals(2, infos.size());
		assertEquals(paused, manager.getTrackedTime());

		manager.resumeGPSLogging();
		assertEquals(1, prefState());
		// the way covered while paused does not count
		fix(31.26, 10);
		fix(31.261, 10);
		assertEquals(4, infos.size());
		// 111 m from before the pause plus 111 m from 31.26 to 31.261; the jump from 31.201 to
		// 31.26 is not counted.
		assertEquals(222, infos.get(3).totalDistance, 2);
		// The paused time plus the two 10 s steps after resuming.
		assertEquals(paused + 20000, sportTime, 1000);
		// The position sent while paused is not stored, leaving four.
		assertEquals(4, SportInfo.getSportInfoById(app, id).locations.size());
	}

	@Test
	public void distanceTargetPromptsAndEnds() {
		TTSHelper.getInstance(app); // the voice engine has started
		// Reporting the engine as ready lets the shadow record what is spoken.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		long id = manager.startGPSLogging(1, 1, "2500");
		// Positions 0.0025 degree apart, about 278 m, one a minute; the loop stops as soon as the
		// target callback fires, or after 11.
		for (int i = 0; i <= 10 && reached < 0; i++) {
			fix(31.2 + i * 0.0025, 60);
		}
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		List<String> spoken = shadowOf(tts).getSpokenTextList();
		assertEquals(app.getString(R.string.voice_reach_one_km), spoken.get(0));
		assertEquals(app.getString(R.string.voice_reach_last_one_km), spoken.get(1));
		assertEquals(app.getString(R.string.voice_reach_one_km), spoken.get(2));
		// Four prompts in all, the last naming the 2.5 km target; reaching it also stops logging
		// and gives the record an end date.
		assertEquals("恭喜您，完成了2.5公里的目标", spoken.get(3));
		assertEquals(4, spoken.size());
		assertEquals(id, reached);
		assertEquals(3, prefState());
		assertEquals(3, manager.getGpsLoggingState());
		assertTrue(SportInfo.getSportInfoById(app, id).endDate > 0);
	}
}
