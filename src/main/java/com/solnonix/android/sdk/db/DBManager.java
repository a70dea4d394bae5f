/*
 * Wraps one xUtils DbUtils handle on sport.db and answers queries over sports, their location
 * points, daily step records, daily target heat and the profile row. Aggregates are computed in
 * Java by loading matching rows with findSports or findSteps and summing a field. The upload
 * methods read rows whose isSync is 0, send each through NetManager's blocking uploadData and set
 * isSync to 1 only after that call returns, so they must run off the main thread. The download
 * methods fetch through the blocking downloadData and store rows already marked synced. Database
 * errors in queries are caught and turned into empty lists, null, 0 or -1.
 */
package com.solnonix.android.sdk.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.solnonix.android.sdk.NetManager;
import com.solnonix.android.sdk.lsn.OnResponseListener;
import com.solnonix.android.sdk.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类名：DBManager
 * <p>
 * 功能：本地数据库管理，运动、位置、计步、目标热量及个人信息的查询
 * <p>
 */
public class DBManager {

	private static final String DB_NAME = "sport.db";

	private static DBManager instance;

	private final Context mContext;

	/**
	 * Also handed out by getDefaultDbUtils, so StepsInfoDbManage and TargetHeatInfoDbManager write
	 * through this same handle.
	 */
	private final DbUtils db;

	private DBManager(Context context) {
		mContext = context.getApplicationContext();
		db = DbUtils.create(mContext, DB_NAME);
	}

	public static synchronized DBManager getInstance(Context context) {
		if (instance == null) {
			instance = new DBManager(context);
		}
		return instance;
	}

	/**
	 * Goes through getInstance, so callers get a working handle without creating the manager
	 * first.
	 */
	public static DbUtils getDefaultDbUtils(Context context) {
		return getInstance(context).db;
	}

	/**
	 * 释放共享实例，下次getInstance重新创建
	 */
	public void destroy() {
		// Locks the class, the same monitor the synchronized static getInstance uses, so clearing
		// cannot interleave with creation; a stale instance calling destroy after a new one exists
		// leaves the new one in place.
		synchronized (DBManager.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	/**
	 * 指定时间内开始的运动，sportType为-1时不限类型
	 */
	private List<SportInfo> findSports(int sportType, long start, long end) {
		// Both bounds are inclusive and compare start_date only, so a sport that started inside
		// the range counts in full even if it ended after end.
		WhereBuilder wb = WhereBuilder.b().and("start_date", ">=", start)
				.and("start_date", "<=", end);
		// -1 means all types; queryWalkSteps passes 0 and queryTargetRunDistance passes 1.
		if (sportType != -1) {
			wb.and("sport_type", "=", sportType);
		}
		try {
			return db.findAll(Selector.from(SportInfo.class).where(wb));
		} catch (DbException e) {
			e.printStackTrace();
			// An empty list instead of null lets the summing loops run unchanged on failure and
			// yield 0.
			return new ArrayList<SportInfo>();
		}
	}

	/**
	 * 指定时间内的日常计步记录，type为-1时不限类型
	 */
	private List<StepsInfo> findSteps(int type, long start, long end) {
		// date holds a day start, so with day bounds this matches the one record per day and type.
		WhereBuilder wb = WhereBuilder.b().and("date", ">=", start)
				.and("date", "<=", end);
		if (type != -1) {
			wb.and("type", "=", type);
		}
		try {
			return db.findAll(Selector.from(StepsInfo.class).where(wb));
		} catch (DbException e) {
			e.printStackTrace();
			return new ArrayList<StepsInfo>();
		}
	}

	/**
	 * 某天（日起始时间）某类型的计步记录，无则null
	 */
	StepsInfo findStepsInfo(long date, int type) {
		try {
			// Matches only when date is exactly the day start from DateUtil; any other millisecond
			// value for the same day is not found.
			return db.findFirst(Selector.from(StepsInfo.class).where(
					WhereBuilder.b().and("date", "=", date).and("type", "=", type)));
		} catch (DbException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 今日步行运动的步数
	 */
	public long queryTodayWalkSteps() {
		// Today's bounds run from local midnight to the millisecond before the next midnight, both
		// inclusive in findSports.
		long now = System.currentTimeMillis();
		return queryWalkSteps(DateUtil.getDayStartTimer(now), DateUtil.getDayEndTimer(now));
	}

	/**
	 * 指定时间内步行运动的步数
	 */
	public long queryWalkSteps(long start, long end) {
		long steps = 0;
		for (SportInfo info : findSports(0, start, end)) {
			steps += info.sportSteps;
		}
		return steps;
	}

	/**
	 * 指定时间内运动之外的日常走路步数
	 */
	public long queryCommonWalkSteps(Context context, long start, long end) {
		long steps = 0;
		// Only type 0 daily records are summed, so running step records are excluded.
		for (StepsInfo info : findSteps(0, start, end)) {
			steps += info.steps;
		}
		return steps;
	}

	/**
	 * 指定时间内日常计步与运动的总热量
	 */
	public double queryOneDayAllHeat(Context context, long start, long end) {
		double heat = 0;
		// Daily records of every type and sports of every type are added together, so a day with
		// 120 kcal of steps and a 300 kcal sport gives 420.
		for (StepsInfo info : findSteps(-1, start, end)) {
			heat += info.calories;
		}
		for (SportInfo info : findSports(-1, start, end)) {
			heat += info.sportHeat;
		}
		return heat;
	}

	/**
	 * 指定时间内日常计步与运动的总距离
	 */
	public double queryRunDistance(Context context, long start, long end) {
		double distance = 0;
		for (StepsInfo info : findSteps(-1, start, end)) {
			distance += info.distance;
		}
		for (SportInfo info : findSports(-1, start, end)) {
			distance += info.sportDistance;
		}
		return distance;
	}

	/**
	 * 指定时间内跑步运动的距离
	 */
	public float queryTargetRunDistance(Context context, long start, long end) {
		// Sums in double and narrows to float once at the end.
		double distance = 0;
		for (SportInfo info : findSports(1, start, end)) {
			distance += info.sportDistance;
		}
		return (float) distance;
	}

	public StepsInfo getTodayWalkStepInfo() {
		// Type 0 record for today, or null if none has been saved yet.
		return findStepsInfo(DateUtil.getDayStartTimer(System.currentTimeMillis()), 0);
	}

	public StepsInfo getTodayRunStepInfo() {
		return findStepsInfo(DateUtil.getDayStartTimer(System.currentTimeMillis()), 1);
	}

	/**
	 * 运动的位置记录数
	 */
	public long getSportInfoCountById(long sportId) {
		try {
			// Counts location points belonging to the sport, not sports.
			return db.count(Selector.from(LocationInfo.class).where("sportId", "=", sportId));
		} catch (DbException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 删除运动及其位置记录
	 */
	public void clearInvalidSportInfo(long sportId) {
		try {
			// Location rows are deleted before the sport row; if the second delete throws, the
			// points are already gone.
			db.delete(LocationInfo.class, WhereBuilder.b("sportId", "=", sportId));
			db.delete(SportInfo.class, WhereBuilder.b("id", "=", sportId));
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 最早运动的开始时间，无运动时为-1
	 */
	public long getOldestSportTime() {
		try {
			// false asks for ascending order by start_date, so the first row is the earliest
			// sport.
			SportInfo info = db.findFirst(Selector.from(SportInfo.class).orderBy("start_date", false));
			return info == null ? -1 : info.startDate;
		} catch (DbException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public UserInfo findUserInfo() {
		try {
			return db.findFirst(Selector.from(UserInfo.class));
		} catch (DbException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 保存个人信息（只保留一条）
	 */
	public void saveUserInfo(UserInfo info) {
		UserInfo old = findUserInfo();
		if (old != null) {
			// Reusing the existing row's id makes saveOrUpdate overwrite it, so saving through
			// here keeps a single profile row.
			info.id = old.id;
		}
		try {
			db.saveOrUpdate(info);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除运动、位置、计步及目标热量数据
	 */
	public void deleteAll() {
		try {
			// UserInfo is not among the cleared tables, so the profile survives.
			db.deleteAll(LocationInfo.class);
			db.deleteAll(SportInfo.class);
			db.deleteAll(StepsInfo.class);
			db.deleteAll(TargetHeatInfo.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上传未同步(isSync为0)的运动及其位置，成功后标记为已同步
	 */
	public boolean uploadSyncSportData(OnResponseListener<String> lsn) {
		try {
			// uploadData throws on any non-200 reply, which jumps to the catch before the isSync
			// update, so the failing sport stays unsynced and later sports in the list are not
			// tried this round; sports sent earlier stay marked.
			List<SportInfo> sports = db.findAll(Selector.from(SportInfo.class).where("isSync", "=", 0));
			for (SportInfo sport : sports) {
				// The payload is sport.series() parsed as a JSON object, with the sport's location
				// points added as the locations array.
				JSONObject json = new JSONObject(sport.series());
				JSONArray locations = new JSONArray();
				List<LocationInfo> locs = db.findAll(Selector.from(LocationInfo.class).where("sportId", "=", sport.id));
				for (LocationInfo loc : locs) {
					locations.put(new JSONObject(loc.series()));
				}
				json.put("locations", locations);
				// The sport id is the record key and its start time the record time, which
				// downloadServerSportData's time range later filters on.
				NetManager.getInstance(mContext).uploadData("sports", String.valueOf(sport.id), sport.startDate, json.toString());
				// Raw SQL: sport_info, locations and the column names must match the table and
				// column names of SportInfo and LocationInfo.
				db.getDatabase().execSQL("update sport_info set isSync = 1 where id = ?", new Object[] { sport.id });
				db.getDatabase().execSQL("update locations set isSync = 1 where sportId = ?", new Object[] { sport.id });
			}
			// Also returns true when there was nothing to upload.
			return answer(lsn, true, null);
		} catch (Exception e) {
			e.printStackTrace();
			return answer(lsn, false, e.toString());
		}
	}

	/**
	 * 上传未同步的日常计步记录，成功后标记为已同步
	 */
	public boolean uploadSyncStepData(OnResponseListener<String> lsn) {
		try {
			List<StepsInfo> steps = db.findAll(Selector.from(StepsInfo.class).where("isSync", "=", 0));
			for (StepsInfo info : steps) {
				JSONObject json = new JSONObject();
				json.put("date", info.date);
				json.put("type", info.type);
				json.put("steps", info.steps);
				json.put("calories", info.calories);
				json.put("distance", info.distance);
				// The key joins date and type, e.g. day start 1700000000000 with type 1 gives
				// "1700000000000_1", one key per day and type.
				NetManager.getInstance(mContext).uploadData("steps", info.date + "_" + info.type, info.date, json.toString());
				// steps_info matches StepsInfo's table name.
				db.getDatabase().execSQL("update steps_info set isSync = 1 where id = ?", new Object[] { info.id });
			}
			return answer(lsn, true, null);
		} catch (Exception e) {
			e.printStackTrace();
			return answer(lsn, false, e.toString());
		}
	}

	/**
	 * 上传未同步的每日目标热量，成功后标记为已同步
	 */
	public boolean uploadTargetHeatsData(OnResponseListener<String> lsn) {
		try {
			List<TargetHeatInfo> heats = db.findAll(Selector.from(TargetHeatInfo.class).where("isSync", "=", 0));
			for (TargetHeatInfo info : heats) {
				JSONObject json = new JSONObject();
				json.put("date", info.date);
				json.put("heat", info.heat);
				// The key is the day start alone, giving one target per day.
				NetManager.getInstance(mContext).uploadData("targetHeats", String.valueOf(info.date), info.date, json.toString());
				db.getDatabase().execSQL("update target_heat_info set isSync = 1 where id = ?", new Object[] { info.id });
			}
			return answer(lsn, true, null);
		} catch (Exception e) {
			e.printStackTrace();
			return answer(lsn, false, e.toString());
		}
	}

	/**
	 * 下载服务器上开始时间在[start, end]内的运动及其位置，存为已同步
	 */
	public void downloadServerSportData(long start, long end, OnResponseListener<String> lsn) {
		try {
			// An IOException or JSON error anywhere aborts the loop; rows saved before it stay
			// saved.
			JSONArray array = new JSONArray(NetManager.getInstance(mContext).downloadData("sports", start, end));
			for (int i = 0; i < array.length(); i++) {
				SportInfo.deseries(array.getJSONObject(i), true).saveOrUpdateSelf(mContext);
			}
			// The boolean from answer is dropped; callers learn the result only through lsn.
			answer(lsn, true, null);
		} catch (Exception e) {
			e.printStackTrace();
			answer(lsn, false, e.toString());
		}
	}

	/**
	 * 下载服务器上[start, end]内的日常计步记录，本地已有该天该类型记录时保留本地的
	 */
	public void downloadServerStepData(long start, long end, OnResponseListener<String> lsn) {
		try {
			JSONArray array = new JSONArray(NetManager.getInstance(mContext).downloadData("steps", start, end));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				StepsInfo info = new StepsInfo();
				// Missing date and type become 0 through optLong and optInt, while missing
				// calories or distance become NaN through optDouble.
				info.date = json.optLong("date");
				info.type = json.optInt("type");
				info.steps = json.optInt("steps");
				info.calories = json.optDouble("calories");
				info.distance = json.optDouble("distance");
				info.isSync = 1;
				// Local records win: a server record is saved only when no local row exists for
				// that day and type, so unsynced local counts are not overwritten.
				if (findStepsInfo(info.date, info.type) == null) {
					db.saveOrUpdate(info);
				}
			}
			answer(lsn, true, null);
		} catch (Exception e) {
			e.printStackTrace();
			answer(lsn, false, e.toString());
		}
	}

	/**
	 * 下载服务器上[start, end]内的每日目标热量，本地已有该天记录时保留本地的
	 */
	public void downloadServerTargetHeatsData(long start, long end, OnResponseListener<String> lsn) {
		try {
			JSONArray array = new JSONArray(NetManager.getInstance(mContext).downloadData("targetHeats", start, end));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				TargetHeatInfo info = new TargetHeatInfo();
				info.date = json.optLong("date");
				info.heat = json.optDouble("heat");
				info.isSync = 1;
				// Same rule as steps: a local target for that day is kept and the server's is
				// skipped.
				if (db.findFirst(Selector.from(TargetHeatInfo.class).where("date", "=", info.date)) == null) {
					db.saveOrUpdate(info);
				}
			}
			answer(lsn, true, null);
		} catch (Exception e) {
			e.printStackTrace();
			answer(lsn, false, e.toString());
		}
	}

	/**
	 * Reports every sync outcome through onComplete with null result and code 0, and returns the
	 * same flag for the boolean upload methods.
	 */
	private static boolean answer(OnResponseListener<String> lsn, boolean isOK, String errMsg) {
		if (lsn != null) {
			lsn.onComplete(isOK, null, 0, errMsg);
		}
		return isOK;
	}
}
