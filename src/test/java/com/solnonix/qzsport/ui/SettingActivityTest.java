/*
 * Robolectric tests of the settings screen: each test clicks a toggle or row and then checks the
 * notification it posts or cancels, the preferences it saves, a toast, the services it starts or
 * the step database. setUp resets SystemPart, starts a SportServer that tearDown stops, binds the
 * step and GPS services, builds the activity and then calls deliverStarted. Work that finishes off
 * the main thread is waited for with await, which keeps idling the main looper until a condition
 * holds.
 */
package com.solnonix.qzsport.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solnonix.SystemPart;
import com.solnonix.android.sdk.NetManager;
import com.solnonix.android.sdk.constants.CommonType;
import com.solnonix.android.sdk.db.DBManager;
import com.solnonix.android.sdk.db.StepsInfo;
import com.solnonix.android.sdk.db.StepsInfoDbManage;
import com.solnonix.android.sdk.step.StepService;
import com.solnonix.android.sdk.utils.SharedPreferenceUtil;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.fragments.SportCenterFragment;
import com.solnonix.qzsport.gpstracker.GPSLoggerService;
import com.solnonix.qzsport.utils.DateUtil;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sportserver.SportServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private Application app;
	private SportServer server;
	private SettingActivity settings;

	@Before
	public void setUp() throws Exception {
		SystemPart.reset();
		app = RuntimeEnvironment.getApplication();
		server = SystemPart.startServer();
		SystemPart.bind(StepService.class);
		SystemPart.bind(GPSLoggerService.class);
		// 如侧边菜单一样打开设置
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		SystemPart.deliverStarted();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void click(int id) {
		// Idling after the click lets work the click posted to the main looper run before the
		// caller asserts anything.
		settings.findViewById(id).performClick();
		SystemPart.idle();
	}

	/** Runs the main looper while background work finishes, at most 10 s. */
	private static boolean await(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms give the 10 s bound; the condition is checked before each sleep, so
		// a result that is already done returns at once without sleeping.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			SystemPart.idle();
		}
		// The final check returns false when time runs out, so the caller's assertTrue fails
		// instead of the test hanging.
		return done.getAsBoolean();
	}

	private StepsInfo saveTodaySteps() throws Exception {
		StepsInfo info = new StepsInfo();
		info.id = 1;
		info.date = System.currentTimeMillis();
		info.steps = 100;
		DBManager.getDefaultDbUtils(app).saveOrUpdate(info);
		return info;
	}

	@Test
	public void stepsNotifyToggleCancelsOrPostsAndIsSaved() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(4098)); // on by default: the step service posted it
		click(R.id.noti_tb);
		assertNull(shadowOf(nm).getNotification(4098));
		assertFalse(SharedPreferenceUtil.isNeedShowStepNotify(app));
		// The second click must undo the first, so the notification with id 4098 is posted again
		// and the preference goes back to true.
		click(R.id.noti_tb);
		assertNotNull(shadowOf(nm).getNotification(4098));
		assertTrue(SharedPreferenceUtil.isNeedShowStepNotify(app));
	}

	@Test
	public void pushToggleStopsOrResumesAndIsSaved() {
		click(R.id.msg_tb);
		assertFalse(SharedPreferenceUtil.getBoolean("others", app, "notification_msg"));
		// Each getBoolean default is the opposite of the value expected, so a key that was never
		// written fails the assertion instead of passing on its default.
		assertTrue(app.getSharedPreferences("jpush", 0).getBoolean("push_stopped", false));
		click(R.id.msg_tb);
		assertTrue(SharedPreferenceUtil.getBoolean("others", app, "notification_msg"));
		assertFalse(app.getSharedPreferences("jpush", 0).getBoolean("push_stopped", true));
	}

	@Test
	public void backupSignedOutShowsToast() {
		click(R.id.upload_data_rl);
		assertEquals(app.getString(R.string.toast_not_login), ShadowToast.getTextOfLatestToast());
		// Signed out, the click only shows the toast and starts no service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void backupSignedInShowsLastBackupTime() throws Exception {
		final TextView time = (TextView) settings.findViewById(R.id.upload_time_tv);
		// No upload time is shown before a backup has run.
		assertEquals(View.GONE, time.getVisibility());
		saveTodaySteps();
		NetManager.getInstance(app).doLogin(CommonType.DEVICEID, null);
		// doLogin finishes off the main thread, so the test waits until the login flag is saved
		// before clicking backup.
		assertTrue(await(() -> SharedPreferenceUtil.isLogin(app)));
		click(R.id.upload_data_rl);
		// Exactly one service start comes from the backup click.
		assertEquals(1, SystemPart.deliverStarted());
		assertTrue(await(() -> time.getVisibility() == View.VISIBLE)); // on UPLOAD_END_ACTION
		// The expected text puts today's date, formatted by DateUtil.formatYYMMdd, into
		// R.string.upload_time.
		String today = DateUtil.formatYYMMdd(System.currentTimeMillis());
		assertEquals(app.getString(R.string.upload_time, today), time.getText().toString());
	}

	@Test
	public void deleteFromPopupRemovesRecordsAndRefreshesHome() throws Exception {
		StepsInfoDbManage.getInstance(app).updateStepInfo(StepsInfo.generateStepsInfo(app, 100, 5, 70, 0));
		// the step service restarted with today's 100 steps, as the screen opens again
		StepService steps = SystemPart.bind(StepService.class);
		// Replaces the activity built in setUp, so the clicks below reach the screen that was
		// opened after the steps were written.
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Starting from 100 makes the final check for 0 prove that the delete reset the service's
		// count.
		assertEquals(100, steps.getSteps());
		click(R.id.delete_rl);
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		// Clicking btn_pick_photo in the popup starts the delete, and the popup must close at
		// once.
		pop.getContentView().findViewById(R.id.btn_pick_photo).performClick();
		assertFalse(pop.isShowing());
		// The delete finishes off the main thread; the UPDATE_DATA_ACTION broadcast marks its end,
		// and only after it are the table and the step count checked.
		assertTrue(await(() -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(sent -> SportCenterFragment.UPDATE_DATA_ACTION.equals(sent.getAction()))));
		assertTrue(DBManager.getDefaultDbUtils(app).findAll(StepsInfo.class).isEmpty());
		assertEquals(0, steps.getSteps());
	}
}
