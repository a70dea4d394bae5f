/*
 * Exercises the local database through SportInfo, LocationInfo, StepsInfo, UserInfo and the
 * DBManager queries, each test on a fresh DBManager after SystemPart clears the singletons. All
 * times are built from the start of today, so day-range queries have fixed answers. The sport
 * helper uses the start time as the row id. The tests then use that id to look sports up, count
 * their points and clear them.
 */
package com.solnonix.android.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.location.Location;

import com.solnonix.SystemPart;
import com.solnonix.android.sdk.utils.DateUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbTest {

	/**
	 * One hour in milliseconds; sports are laid out in whole hours after or before the day's
	 * start.
	 */
	private static final long HOUR = 3600000L;
	private Context ctx;
	private long day;
	private DBManager db;

	@Before
	public void setUp() {
		SystemPart.reset();
		ctx = RuntimeEnvironment.getApplication();
		day = DateUtil.getDayStartTimer(System.currentTimeMillis());
		db = DBManager.getInstance(ctx);
	}

	private SportInfo sport(int type, long start, long end, double distance, double heat, int steps) {
		// Setting the id to the start time means a sport's id and start always match in these
		// tests. Each sport has a target of "3000".
		SportInfo s = SportInfo.generateSportInfo(1, end, distance, heat, type, start);
		s.id = start;
		s.sportSteps = steps;
		s.targetValue = "3000";
		return s;
	}

	private LocationInfo point(long sportId, double lat, double lng) {
		LocationInfo l = new LocationInfo();
		l.sportId = sportId;
		l.lan = String.valueOf(lat);
		l.lon = String.valueOf(lng);
		l.distance = 10;
		// Each point's date is its sport id plus 1000, and its distance is 10.
		l.date = sportId + 1000;
		return l;
	}

	@Test
	public void sportWithLocationsComesBackWhole() {
		long start = day + HOUR;
		SportInfo s = sport(1, start, start + HOUR, 2500.5, 180.25, 3000);
		s.sportSpeed = 8.5;
		s.locations.add(point(start, 31.1, 121.5));
		s.saveOrUpdateSelf(ctx);
		Location fix = new Location("gps");
		fix.setLatitude(31.2027642031);
		fix.setLongitude(121.586042095);
		// Saving a raw Location fix with the sport's id adds it as the second point of the same
		// sport.
		new LocationInfo().saveOrUpdate(ctx, start, 20, fix, 2f);
		sport(1, start + 2 * HOUR, 0, 100, 10, 0).saveOrUpdateSelf(ctx); // unfinished
		sport(2, start + 3 * HOUR, start + 4 * HOUR, 100, 10, 0).saveOrUpdateSelf(ctx); // ride

		// Reading back gives every saved field and both points, in the order they were inserted.
		SportInfo back = SportInfo.getSportInfoById(ctx, start);
		assertEquals(1, back.sportType);
		assertEquals(1, back.detailType);
		assertEquals(start + HOUR, back.endDate);
		assertEquals(2500.5, back.sportDistance, 0);
		assertEquals(180.25, back.sportHeat, 0);
		assertEquals(8.5, back.sportSpeed, 0);
		assertEquals("3000", back.targetValue);
		assertEquals(3000, back.sportSteps);
		assertEquals(2, back.locations.size());
		assertEquals("31.1", back.locations.get(0).lan);
		// GPS fix converted to AMap coordinates
		assertEquals(31.200562, Double.parseDouble(back.locations.get(1).lan), 1e-6);
		assertEquals(121.590252, Double.parseDouble(back.locations.get(1).lon), 1e-6);
		assertEquals(start, back.locations.get(1).sportId);

		// Listing type 1 for today returns only the finished run: the unfinished one has an end of
		// 0 and the other is type 2.
		List<SportInfo> list = SportInfo.getSportsListByDate(ctx, 1, day, DateUtil.getDayEndTimer(day));
		assertEquals(1, list.size());
		assertEquals(start, list.get(0).id);
		assertEquals(2, list.get(0).locations.size());
		// An id with no row gives null, not an empty sport.
		assertNull(SportInfo.getSportInfoById(ctx, 42));
	}

	@Test
	public void seriesDeseriesKeepsFiguresAndRelinksLocations() throws Exception {
		long start = day + HOUR;
		SportInfo s = sport(0, start, start + HOUR, 1200, 60.5, 1500);
		// Builds the upload JSON by hand: the sport's own fields plus two points that claim sport
		// 777.
		JSONObject json = new JSONObject(s.series());
		JSONArray locs = new JSONArray();
		LocationInfo p = point(777, 31.1, 121.5);
		locs.put(new JSONObject(p.series()));
		locs.put(new JSONObject(p.series()));
		json.put("locations", locs);

		// With true, deseries marks the result as synced and ties the points to the sport's id, so
		// after saving none are counted under 777.
		SportInfo d = SportInfo.deseries(json, true);
		assertEquals(start, d.id);
		assertEquals(1, d.isSync);
		assertEquals(0, d.sportType);
		assertEquals(start + HOUR, d.endDate);
		assertEquals(1200, d.sportDistance, 0);
		assertEquals(60.5, d.sportHeat, 0);
		assertEquals("3000", d.targetValue);
		assertEquals(2, d.locations.size());
		d.saveOrUpdateSelf(ctx);
		assertEquals(2, db.getSportInfoCountById(start));
		assertEquals(0, db.getSportInfoCountById(777));
		assertEquals(2, SportInfo.getSportInfoById(ctx, start).locations.size());
	}

	@Test
	public void stepsKeepOneRowPerDayAndType() throws Exception {
		StepsInfoDbManage m = StepsInfoDbManage.getInstance(ctx);
		// The arguments are steps, heat, distance and type, with 0 for walking and 1 for running.
		// A later call for the same type today replaces the earlier figures rather than adding to
		// them, so 250 wins over 100.
		m.updateStepInfo(StepsInfo.generateStepsInfo(ctx, 100, 4, 70, 0));
		m.updateStepInfo(StepsInfo.generateStepsInfo(ctx, 30, 3, 40, 1));
		m.updateStepInfo(StepsInfo.generateStepsInfo(ctx, 250, 10, 175, 0));
		m.updateStepInfo(StepsInfo.generateStepsInfo(ctx, 60, 6, 80, 1));

		// Four updates leave two rows, one per type for today.
		assertEquals(2, DBManager.getDefaultDbUtils(ctx).findAll(StepsInfo.class).size());
		// walk gives its steps, run its distance (what StepService restores)
		assertEquals(250, db.getTodayWalkStepInfo().getStepValue(), 0);
		assertEquals(10, db.getTodayWalkStepInfo().getStepHeat(), 0);
		assertEquals(80, db.getTodayRunStepInfo().getStepValue(), 0);
		assertEquals(250, db.queryCommonWalkSteps(ctx, day, DateUtil.getDayEndTimer(day)));
	}

	@Test
	public void clearInvalidSportRemovesSportAndPoints() {
		long start = day + HOUR;
		SportInfo s = sport(1, start, start + HOUR, 100, 10, 0);
		s.locations.add(point(start, 31.1, 121.5));
		s.locations.add(point(start, 31.2, 121.6));
		s.saveOrUpdateSelf(ctx);
		sport(1, start + 2 * HOUR, start + 3 * HOUR, 100, 10, 0).saveOrUpdateSelf(ctx);
		// The count is 2 here, matching the sport's two points.
		assertEquals(2, db.getSportInfoCountById(start));

		// Clearing by id removes this sport and its points but leaves the later sport alone.
		db.clearInvalidSportInfo(start);
		assertEquals(0, db.getSportInfoCountById(start));
		assertNull(SportInfo.getSportInfoById(ctx, start));
		assertNotNull(SportInfo.getSportInfoById(ctx, start + 2 * HOUR));
	}

	@Test
	public void daySumsOnAMixedDay() {
		long end = DateUtil.getDayEndTimer(day);
		// An empty database reports -1 for the oldest sport and 0 for today's target heat.
		assertEquals(-1, db.getOldestSportTime());
		assertEquals(0, TargetHeatInfoDbManager.getInstance(ctx).getTodayTargetHeat(), 0);
		StepsInfoDbManage.getInstance(ctx).updateStepInfo(StepsInfo.generateStepsInfo(ctx, 1000, 40, 700, 0));
		StepsInfoDbManage.getInstance(ctx).updateStepInfo(StepsInfo.generateStepsInfo(ctx, 200, 20, 300, 1));
		sport(0, day + HOUR, day + 2 * HOUR, 400, 25, 500).saveOrUpdateSelf(ctx);
		sport(1, day + 3 * HOUR, day + 4 * HOUR, 2000, 60, 0).saveOrUpdateSelf(ctx);
		sport(2, day + 5 * HOUR, day + 6 * HOUR, 5000, 30, 0).saveOrUpdateSelf(ctx);
		sport(0, day - 5 * HOUR, day - 4 * HOUR, 900, 90, 900).saveOrUpdateSelf(ctx); // yesterday
		TargetHeatInfoDbManager.getInstance(ctx).saveTodayTargetHeat(300);

		// Only today's walking sport counts here, 500 steps; the 1000 steps of the daily walk row
		// are a separate figure.
		assertEquals(500, db.queryTodayWalkSteps());
		// Stretching the range back a day adds yesterday's 900 walking-sport steps: 500 + 900 =
		// 1400.
		assertEquals(1400, db.queryWalkSteps(day - HOUR * 24, end));
		assertEquals(1000, db.queryCommonWalkSteps(ctx, day, end));
		// 175 is the three sports' 25 + 60 + 30 plus the step rows' 40 + 20.
		assertEquals(175, db.queryOneDayAllHeat(ctx, day, end), 1e-9);
		// 8400 is 400 + 2000 + 5000 from today's sports plus 700 + 300 from the step rows, so
		// every kind of row counts.
		assertEquals(8400, db.queryRunDistance(ctx, day, end), 1e-9);
		// Only the type 1 sport's 2000 counts toward the run target.
		assertEquals(2000, db.queryTargetRunDistance(ctx, day, end), 1e-3);
		assertEquals(day - 5 * HOUR, db.getOldestSportTime());
		assertEquals(300, TargetHeatInfoDbManager.getInstance(ctx).getTodayTargetHeat(), 0);

		// deleteAll also clears the target heat and puts the oldest time back at -1.
		db.deleteAll();
		assertEquals(0, db.queryOneDayAllHeat(ctx, day, end), 0);
		assertEquals(-1, db.getOldestSportTime());
		assertEquals(0, TargetHeatInfoDbManager.getInstance(ctx).getTodayTargetHeat(), 0);
	}

	@Test
	public void profileKeepsOneRow() throws Exception {
		assertNull(db.findUserInfo());
		UserInfo u = new UserInfo();
		u.height = 175;
		u.weight = 70.5f;
		db.saveUserInfo(u);
		UserInfo v = new UserInfo();
		v.height = 180;
		v.gender = 1;
		db.saveUserInfo(v);
		// destroy drops the open instance, so the check below goes through a new DBManager.
		db.destroy();
		UserInfo back = DBManager.getInstance(ctx).findUserInfo();
		// The second save replaces the first: one row remains, with a height of 180 and gender 1.
		assertEquals(180, back.height, 0);
		assertEquals(1, back.gender);
		assertEquals(1, DBManager.getDefaultDbUtils(ctx).findAll(UserInfo.class).size());
	}
}
