/*
 * Tests the home screen and what it opens, with each test writing its own step and sport rows
 * before calling AppStart.start() and then driving views by id. Every click is followed by
 * SystemPart.idle() so posted fragment changes, broadcasts and service work settle before the next
 * check. setUp resets SystemPart and tearDown stops the server that start() left running. Results
 * are read from the fragment in the content container, the next started activity, the notification
 * manager and the alarm manager's schedule.
 */
package com.solnonix.qzsport;

import static com.solnonix.qzsport.AppStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.solnonix.SystemPart;
import com.solnonix.android.sdk.db.*;
import com.solnonix.android.sdk.step.Pedometer;
import com.solnonix.android.sdk.utils.DateUtil;
import com.solnonix.android.sdk.utils.NotifyManager;
import com.solnonix.android.sdk.utils.SharedPreferenceUtil;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.constant.Prefs;
import com.solnonix.qzsport.fragments.*;
import com.solnonix.qzsport.ui.MainActivity;
import com.solnonix.qzsport.ui.WelcomeActivity;

import java.time.Duration;
import java.util.Calendar;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home, history, profile, daily reminder and score share, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Read once per test instance, since JUnit builds a new instance for each test, so all helpers
	 * and checks in one test share the same clock reading.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final long now = System.currentTimeMillis();
	private MainActivity main;

	@Before
	public void setUp() {
		SystemPart.reset();
	}

	@After
	public void tearDown() {
		AppStart.stop();
	}

	/**
	 * The row's date is replaced with the start of the given day, so any time inside a day stands
	 * for that whole day.
	 */
	private void steps(long day, int steps, double cal, double metres) {
		StepsInfo info = StepsInfo.generateStepsInfo(app, steps, cal, metres, 0);
		info.date = DateUtil.getDayStartTimer(day);
		StepsInfoDbManage.getInstance(app).updateStepInfo(info);
	}

	/**
	 * Each record lasts 30 minutes (end = start + 1800000 ms) and its id is set to its start time,
	 * so a test can match it later from the value it passed.
	 */
	private SportInfo sport(int type, long start, double metres, double heat, int steps) {
		SportInfo info = SportInfo.generateSportInfo(1, start + 1800000, metres, heat, type, start);
		info.id = start;
		info.sportSteps = steps;
		info.saveOrUpdateSelf(app);
		return info;
	}

	/**
	 * Idling after the click lets the work the click posted finish before the next assertion.
	 */
	private void click(int id) {
		main.findViewById(id).performClick();
		SystemPart.idle();
	}

	private Object content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.home_content_fragment);
	}

	private Intent next() {
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Calls onKeyDown directly instead of dispatching the event, so only the activity's own back
	 * handling runs.
	 */
	private void back() {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void openApp() throws Exception {
		main = start();
		// At least one started-service intent reached a service once the home screen was up.
		assertTrue(AppStart.delivered > 0);
		assertTrue(content() instanceof SportCenterFragment);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MenuFragment);
		// The row is written after the screen is up, so it is the update broadcast that makes the
		// screen show it.
		steps(now, 1234, 56, 900);
		app.sendBroadcast(new Intent(SportCenterFragment.UPDATE_DATA_ACTION));
		SystemPart.idle();
		// 900 metres show as 0.9 km, while the 1234 steps and 56 calories show unchanged.
		assertEquals("今日步数 1234|今日热量 56 千卡|今日里程 0.9 公里", text(main, R.id.sc_steps_tv) + "|"
				+ text(main, R.id.sc_cal_tv) + "|" + text(main, R.id.sc_distance_tv));
		click(R.id.image_my);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		// a tap on the content beside the menu, on 自由运动: the menu closes and nothing opens
		View freeBtn = main.findViewById(R.id.sc_free_btn);
		// The tap point is made relative to the sliding menu: the button's window position minus
		// the menu's, plus the button's width minus 5 pixels and half its height, so it lands just
		// inside the button's right edge.
		int[] at = new int[2], menu = new int[2];
		freeBtn.getLocationInWindow(at);
		main.getSlidingMenu().getLocationInWindow(menu);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			main.getSlidingMenu().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
					at[0] - menu[0] + freeBtn.getWidth() - 5, at[1] - menu[1] + freeBtn.getHeight() / 2, 0));
		}
		SystemPart.idle();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertNull(next());
		click(R.id.image_my);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		click(R.id.image_my);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		click(R.id.sc_menu_btn);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		click(R.id.menu_home_btn);
		assertFalse(main.getSlidingMenu().isMenuShowing());

		click(R.id.sc_run_rb);
		// With the run type chosen but no value entered, the target button starts nothing.
		click(R.id.sc_target_btn);
		assertNull(next());
		click(R.id.sc_free_btn);
		Intent free = next();
		assertEquals("com.solnonix.qzsport.ui.DefaultRunActivity", free.getComponent().getClassName());
		// A free run started after sc_run_rb carries sportType 1.
		assertEquals(1, free.getIntExtra("sportType", -1));
		click(R.id.sc_time_rb);
		((EditText) main.findViewById(R.id.sc_value_et)).setText("30");
		click(R.id.sc_target_btn);
		Intent target = next();
		assertEquals("com.solnonix.qzsport.ui.RunActivity", target.getComponent().getClassName());
		// The 30 entered after choosing the time button arrives as 1800, so the value is turned
		// into seconds (30 * 60); targetType is 2 and sportType stays 1.
		assertEquals("1 2 1800", target.getIntExtra("sportType", -1) + " " + target.getIntExtra("targetType", -1) + " "
				+ target.getIntExtra("value", -1));

		click(R.id.image_my);
		click(R.id.menu_login_btn);
		View login = main.findViewById(R.id.menu_login_btn);
		// The login completes in the background, so this waits up to 50 times 100 ms (5 s), idling
		// after each sleep, until the login button is hidden.
		for (int i = 0; i < 50 && login.isShown(); i++) {
			Thread.sleep(100);
			SystemPart.idle();
		}
		assertTrue(SharedPreferenceUtil.isLogin(app) && !login.isShown());

		// The first back press leaves the activity running; only the second finishes it.
		back();
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void introFromSettingsOnlyCloses() {
		// Unlike the launch path in AppStart.start(), which follows the welcome screen to the next
		// activity, the isSign extra makes the screen finish after its two seconds without
		// starting anything.
		Intent intent = new Intent(app, WelcomeActivity.class).putExtra("isSign", true);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(welcome.isFinishing());
		assertNull(shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void history() throws Exception {
		// A run (type 1) two hours ago and a walk (type 0) two and a half hours ago, both saved
		// before start so the history screen loads them.
		SportInfo run = sport(1, now - 7200000, 5000, 300, 0);
		sport(0, now - 9000000, 800, 40, 1000);
		steps(now, 2000, 80, 1500);
		main = start();
		click(R.id.image_my);
		click(R.id.menu_history_btn);
		assertTrue(content() instanceof GpsAnalysisFragment);
		ListView list = (ListView) main.findViewById(R.id.ga_list_lv);
		assertEquals(2, list.getAdapter().getCount());
		// The two data types add up to 1, so one item has type 0 and the other type 1, in either
		// order.
		assertEquals(1, ((SportInfo) list.getItemAtPosition(0)).dataType + ((SportInfo) list.getItemAtPosition(1)).dataType);
		// 3000 is the day's 2000 steps plus the walk's 1000, and 120 is the day's 80 plus the
		// walk's 40 heat; the run's 300 is not included.
		assertEquals("3000|120", pages());
		click(R.id.ga_run_rb);
		// After the run filter the pages show the run alone: 5000 m as 5 and its heat of 300.
		assertEquals("5|300", pages());
		assertEquals(1, list.getAdapter().getCount());
		// Clicking the one remaining row opens the map screen with the run's id, which sport() set
		// to its start time.
		list.performItemClick(null, 0, 0);
		Intent map = next();
		assertEquals("com.solnonix.qzsport.ui.GpsAnalysisMapActivity", map.getComponent().getClassName());
		assertEquals(run.id, map.getLongExtra(Prefs.EXTRA_KEY_SPORT_ID, 0));
		click(R.id.image_my);
		click(R.id.menu_home_btn);
		assertTrue(content() instanceof SportCenterFragment);
		click(R.id.sc_menu_btn);
		assertTrue(main.getSlidingMenu().isMenuShowing());
	}

	/** The pager's numbers: page 0 | page 1 (total heat). */
	private String pages() {
		ViewPager pager = (ViewPager) main.findViewById(R.id.ga_pager);
		String[] texts = new String[2];
		for (int i = 0; i < pager.getChildCount(); i++) {
			String unit = ((TextView) pager.getChildAt(i).findViewById(R.id.unit_tv)).getText().toString();
			texts[unit.equals(main.getString(R.string.total_heat)) ? 1 : 0] =
					((TextView) pager.getChildAt(i).findViewById(R.id.num_tv)).getText().toString();
		}
		return texts[0] + "|" + texts[1];
	}

	@Test
	public void profile() throws Exception {
		main = start();
		// The dialog shown on the first start; its positive button starts the activity that next()
		// then returns and launch() builds.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SystemPart.idle();
		Activity profile = launch(next());
		((EditText) profile.findViewById(R.id.profile_height_et)).setText("180");
		((EditText) profile.findViewById(R.id.profile_weight_et)).setText("70");
		((EditText) profile.findViewById(R.id.profile_age_et)).setText("30");
		SharedPreferenceUtil.setLoginUser(app, "u1");
		profile.findViewById(R.id.profile_save_btn).performClick();
		assertTrue(profile.isFinishing());
		assertEquals(70f, DBManager.getInstance(app).findUserInfo().weight, 0);
		// Step length follows height: 180 * 0.455 / 100 = 0.819 m per step.
		assertEquals(180 * 0.455f / 100, Pedometer.getInstance().getWalkDistanceFromSteps(), 1e-5);
		// The daily target heat follows weight: (70 * 11.5 + 830) * 0.15 = (805 + 830) * 0.15 =
		// 245.25.
		assertEquals((70 * 11.5 + 830) * 0.15, TargetHeatInfoDbManager.getInstance(app).getTodayTargetHeat(), 0.01);
		assertEquals("com.solnonix.qzsport.action_start_sync_profile_data", shadowOf(app).getNextStartedService().getAction());
	}

	/**
	 * Returns the first posted notification whose text contains the fragment, or null if none
	 * does, so a missing one fails at the caller's first use.
	 */
	private Notification notice(String text) {
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) return n;
		}
		return null;
	}

	@Test
	public void dailyReminder() throws Exception {
		// Yesterday's row, one day before now, is the data the morning reminder is expected to
		// report.
		steps(now - 86400000L, 4321, 300, 3000);
		start();
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Only broadcast alarms are kept and the last one found wins; if there is none, alarm
			// stays null and the lines below throw.
			if (shadowOf(a.operation).isBroadcast()) alarm = a;
		}
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
		// The reminder is due at 8 o'clock local time, later than now and at most one day ahead.
		assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
		alarm.operation.send();
		SystemPart.idle();
		Notification n = notice("4321");
		// Besides the 4321 steps, the text holds the 300 calories and the 3000 m as 1.0 km, in
		// that order.
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches(".*300.*1\\.0.*"));
		assertEquals(WelcomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void scoreShare() throws Exception {
		steps(now, 3000, 450, 2000);
		start();
		NotifyManager.getInstance(app).notifyTargetHeatReached();
		Intent intent = shadowOf(notice("450").contentIntent).getSavedIntent();
		// The saved intent is made explicit by resolving it to its activity, because launch()
		// needs a component class name.
		intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		Activity score = launch(intent);
		// 450 calories show as 1.5 hamburgers, so one hamburger counts as 300 calories.
		assertEquals("今日消耗 450 千卡|相当于 1.5 个汉堡|今日步数 3000", text(score, R.id.score_cal_tv) + "|"
				+ text(score, R.id.score_hamburger_tv) + "|" + text(score, R.id.score_steps_tv));
		score.findViewById(R.id.score_share_btn).performClick();
		// The started intent carries the send intent under EXTRA_INTENT, as a chooser intent does.
		Intent send = shadowOf(score).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("3000"));
	}
}
