/*
 * Runs backup, restore and app-update flows end to end against the local SportServer that
 * SystemPart starts on a free port before each test. A typical test signs in by device id, records
 * a two-point run through a bound StepService, then fires a sync action by intent, which
 * SystemPart delivers to the bound service. The service works on background threads. waitFor polls
 * the resulting notification, broadcasts, preferences and database rows while idling the main
 * looper, so that callbacks posted there get to run. The server is stopped after every test.
 */
package com.solnonix.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.solnonix.SystemPart;
import com.solnonix.android.sdk.constants.CommonType;
import com.solnonix.android.sdk.db.DBManager;
import com.solnonix.android.sdk.db.LocationInfo;
import com.solnonix.android.sdk.db.SportInfo;
import com.solnonix.android.sdk.db.UserInfo;
import com.solnonix.android.sdk.step.StepService;
import com.solnonix.android.sdk.utils.SharedPreferenceUtil;
import com.solnonix.qzsport.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import sportserver.SportServer;

@RunWith(RobolectricTestRunner.class)
public class ServerBackupTest {

	private Application app;
	private SportServer server;
	private StepService service;

	@Before
	public void setUp() throws Exception {
		SystemPart.reset();
		app = RuntimeEnvironment.getApplication();
		server = SystemPart.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Waits for the background threads, idling the main looper. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 400 times at 25 ms apart, about 10 s. The final assert fails on a timeout
		// and also passes a condition that turned true on the last round.
		for (int i = 0; i < 400 && !done.call(); i++) {
			SystemPart.idle();
			Thread.sleep(25);
		}
		assertTrue(done.call());
	}

	/** Signs in by device id, then records a run with two points through StepService. */
	private long signInAndRecord() throws Exception {
		// Sign-in finishes in the background, so the wait holds the test until the login flag is
		// stored.
		NetManager.getInstance(app).doLogin(CommonType.DEVICEID, null);
		waitFor(() -> SharedPreferenceUtil.isLogin(app));
		service = SystemPart.bind(StepService.class);
		// The returned id keys the sport row, and the two points saved next carry it so they
		// belong to this run.
		long id = service.startSportStep(1, 1, "1000", null);
		new LocationInfo().saveOrUpdate(app, id, 0, 31.2, 121.5, 2f);
		new LocationInfo().saveOrUpdate(app, id, 12, 31.2001, 121.5001, 2.5f);
		service.stopSportStep();
		return id;
	}

	private void start(String action) {
		Intent intent = new Intent("com.solnonix.qzsport." + action);
		// deliverStarted resolves this implicit action to the StepService bound earlier; exactly
		// one delivery shows the action reached it.
		intent.putExtra("sync_auto", false);
		app.startService(intent);
		assertEquals(1, SystemPart.deliverStarted());
	}

	/**
	 * Returns null when no notification with this id is showing, which lets the tests wait for the
	 * backup notice to be cleared.
	 */
	private String backupNotice() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(4097);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private boolean uploadEndSent() {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (CommonType.UPLOAD_END_ACTION.equals(i.getAction())) return true;
		}
		return false;
	}

	/**
	 * Joins the fields a restore must give back, for the sport and for each point. isSync is left
	 * out because a backup changes it.
	 */
	private static String describe(SportInfo s) {
		StringBuilder sb = new StringBuilder(s.id + " " + s.sportType + " " + s.startDate + " " + s.endDate
				+ " " + s.targetValue);
		for (LocationInfo l : s.locations) {
			sb.append("; ").append(l.lan).append(' ').append(l.lon).append(' ').append(l.date).append(' ')
					.append(l.distance).append(' ').append(l.speed).append(' ').append(l.sportId);
		}
		return sb.toString();
	}

	@Test
	public void backupThenRestoreGivesTheSameSportAndLocations() throws Exception {
		long id = signInAndRecord();
		String recorded = describe(SportInfo.getSportInfoById(app, id));
		// Holding the server's monitor while waiting keeps the backup from finishing before the
		// start notice is seen. Leaving the block lets it go on to the finish notice.
		synchronized (server) { // the server answers once the start notice is seen
			start("action_start_sync_sport_data");
			waitFor(() -> app.getString(R.string.notify_msg_backup_start).equals(backupNotice()));
		}
		waitFor(() -> app.getString(R.string.notify_msg_backup_finsh).equals(backupNotice()));
		waitFor(this::uploadEndSent);
		// A successful backup stores a time above 0 and marks both the sport and its points as
		// synced.
		assertTrue(SharedPreferenceUtil.getLastBackupDataTime(app) > 0);
		SportInfo synced = SportInfo.getSportInfoById(app, id);
		assertEquals(1, synced.isSync);
		assertEquals(1, synced.locations.get(1).isSync);
		// Waiting for the notice to clear keeps it from carrying into the profile and download
		// steps below.
		waitFor(() -> backupNotice() == null);

		// A profile saved locally is pushed by the profile action, then read back from the server
		// until its height of 172 shows up.
		UserInfo user = new UserInfo();
		user.height = 172;
		DBManager.getInstance(app).saveUserInfo(user);
		start("action_start_sync_profile_data");
		waitFor(() -> NetManager.getInstance(app).downloadData("profile", 0, 0).contains("\"height\":172"));

		// After the local database is wiped the sport is gone. The download action must bring back
		// the sport and both points, equal field by field to what was recorded.
		DBManager.getInstance(app).deleteAll();
		assertEquals(null, SportInfo.getSportInfoById(app, id));
		start("action_start_download_sport_data");
		waitFor(() -> SportInfo.getSportInfoById(app, id) != null
				&& SportInfo.getSportInfoById(app, id).locations.size() == 2);
		assertEquals(recorded, describe(SportInfo.getSportInfoById(app, id)));
	}

	@Test
	public void serverDownFailsTheBackupAndLeavesRowsUnsynced() throws Exception {
		long id = signInAndRecord();
		// With the server stopped, the backup must fail without marking any row synced, sending
		// the upload-end broadcast or storing a backup time.
		server.stop();
		start("action_start_sync_sport_data");
		waitFor(() -> app.getString(R.string.notify_msg_backup_failed).equals(backupNotice()));
		assertEquals(0, SportInfo.getSportInfoById(app, id).isSync);
		assertEquals(0, SportInfo.getSportInfoById(app, id).locations.get(0).isSync);
		assertFalse(uploadEndSent());
		assertEquals(0, SharedPreferenceUtil.getLastBackupDataTime(app));
		waitFor(() -> backupNotice() == null);
	}

	@Test
	public void wifiOnBacksUpAndRepeatsTheBackupThroughTheService() throws Exception {
		long id = signInAndRecord();
		// Turning Wi-Fi on starts a backup by itself; idling 10 s of looper time lets any delayed
		// work run.
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> SportInfo.getSportInfoById(app, id).isSync == 1);
		// The backup also schedules a repeating alarm every 6 h (21,600,000 ms) that starts the
		// service with the sport sync action again.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm();
		assertEquals(6 * 60 * 60 * 1000L, alarm.getIntervalMs());
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		assertEquals("com.solnonix.qzsport.action_start_sync_sport_data", shadowOf(alarm.operation).getSavedIntent().getAction());
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		File apk = new File(app.getCacheDir(), "served.apk");
		Files.write(apk.toPath(), new byte[] { 'P', 'K', 3, 4, 42 });
		// The server offers version 2, described as "2.0", and serves these bytes as its apk.
		server.setVersionCode(2);
		server.setVersionDes("2.0");
		server.setApkFile(apk);
		SystemPart.bind(StepService.class);
		Robolectric.buildActivity(MainActivity.class).setup();
		// The test waits until the latest dialog shows the version description "2.0" as its
		// message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "2.0".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SystemPart.idle();
		// Confirming leads to a started service intent, delivered here to whichever created
		// service it names.
		SystemPart.deliverStarted();
		Intent view = null;
		// Drains started activities until the install view shows up, sleeping only when the queue
		// is empty. Other activities started along the way are skipped.
		for (int i = 0; i < 400 && view == null; i++) {
			SystemPart.idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) view = next;
			if (next == null) Thread.sleep(25);
		}
		assertNotNull(view);
		assertEquals("application/vnd.android.package-archive", view.getType());
		File saved = new File(view.getData().getPath());
		// The apk is saved in the files directory as 2.apk, named after the version code, with the
		// served bytes unchanged.
		assertEquals(new File(app.getFilesDir(), "2.apk"), saved);
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(saved.toPath()));
	}
}
