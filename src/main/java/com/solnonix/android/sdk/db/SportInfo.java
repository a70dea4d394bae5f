/*
 * Holds one sport session in the sport_info table, together with the list of LocationInfo track
 * points whose sportId equals the session id. The static lookups load sessions and then fill each
 * one's locations with a second query on sportId. series and deseries convert a session to and
 * from JSON, and deseries also builds the nested points and gives each one the session's id.
 * saveOrUpdateSelf writes the session and then its points. Every DbException is printed and
 * swallowed, so lookups can return null.
 */
package com.solnonix.android.sdk.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Finder;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.solnonix.android.sdk.utils.HarwkinLogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名：SportInfo
 * <p>
 * 功能：运动信息聚合类
 * <p>
 * 
 */
@Table(name = "sport_info")
public class SportInfo implements Serializable {

	private static final long serialVersionUID = -5955624115730947299L;

	/**
	 * The database does not generate this id, so it is whatever the caller set; on download
	 * deseries uses the start time.
	 */
	@Id
	@NoAutoIncrement
	@Column(column = "id")
	/** ID */
	public long id;
	
	@Column(column = "sport_type", defaultValue = "-1")
	/** 记录的运动类型 */
	public int sportType;
	

	@Column(column = "target_type", defaultValue = "-1")
	/** 运动目标类型 */
	public int detailType;
	
	@Column(column = "start_date", defaultValue = "0")
	/** 起始时间*/
	public long startDate;

	@Column(column = "end_date", defaultValue = "0")
	/** 结束时间*/
	public long endDate;

	/**
	 * Neither series nor deseries handles this field.
	 */
	public int dataType = 1;

	@Column(column = "sport_distance", defaultValue = "0")
	/** 运动距离 */
	public double sportDistance;

	@Column(column = "sport_heat", defaultValue = "0")
	/** 运动热量 */
	public double sportHeat;

	@Column(column = "sport_speed", defaultValue = "0")
	/** 运动速度 */
	public double sportSpeed;

	/**
	 * The target value is kept as text, with "-1" as its column default.
	 */
	@Column(column = "target_value", defaultValue = "-1")
	/** 运动目标值 */
	public String targetValue;
	
	@Column(column = "sport_steps")
	/** 运动步数 */
	public int sportSteps;

	@Column(column = "isSync")
	/** 是否需要更新到服务器上，0,需要更新；1,不需要更新 */
	public int isSync;

	/**
	 * Matches LocationInfo rows whose sportId equals this id; the static lookups also fill the
	 * list explicitly.
	 */
	@Finder(targetColumn = "sportId", valueColumn = "id")
	public List<LocationInfo> locations = new ArrayList<LocationInfo>();

	public void saveOrUpdate(Context context) {
		DbUtils db = DBManager.getDefaultDbUtils(context);
		try {
			db.saveOrUpdate(this);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回运动ID,即传入的时间
	 */
	public long getSportId(Context context, long recentDate) {
		
		// Returns recentDate unchanged and ignores the context.
		return recentDate;
	}

	/**
	 * 查找运动ID对应的运动信息及其位置数据
	 */
	public static SportInfo getSportInfoById(Context context, long sportId) {
		Selector selector = Selector.from(SportInfo.class);
		selector.where(WhereBuilder.b().and("id", "=", sportId));
		DbUtils db = DBManager.getDefaultDbUtils(context);
		SportInfo sportInfo = null;
		try {
			// findFirst gives null when no row matches, so the location query is skipped and null
			// is returned; a DbException also leaves null.
			sportInfo = db.findFirst(selector);
			if (null != sportInfo) {
				// 增添位置数据
				Selector locSel = Selector.from(LocationInfo.class);
				locSel.where(WhereBuilder.b().and("sportId", "=", sportId));
				List<LocationInfo> locInfo = db.findAll(locSel);
				// When findAll returns null, the list keeps its initial empty value.
				if (null != locInfo)
					sportInfo.locations = locInfo;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

		return sportInfo;
	}

	/**
	 * 
	 * @param sportType
	 *            : 指定运动种类
	 */
	public static List<SportInfo> getSportsListByDate(Context context,
			int sportType, long startDate, long endDate) {
		Selector selector = Selector.from(SportInfo.class);
		// Both bounds are inclusive, and end_date > 0 drops sessions still holding the default end
		// of 0. With startDate 1000 and endDate 5000, a row running from 1000 to 4000 matches,
		// while rows starting at 900 or ending at 0 do not.
		selector.where(WhereBuilder
				.b()
				.and("start_date", ">=", startDate)
				.and("end_date", "<=", endDate)
				.and("end_date", ">", 0)
				.and("sport_type", "=", sportType));

		DbUtils db = DBManager.getDefaultDbUtils(context);
		List<SportInfo> sportInfos = null;
		try {
			// The result is null on a DbException.
			sportInfos = db.findAll(selector);

			if (null != sportInfos) {
				// Runs one extra location query per session found.
				for (SportInfo sportInfo : sportInfos) {
					// 增添位置数据
					Selector locSel = Selector.from(LocationInfo.class);
					locSel.where(WhereBuilder.b()
							.and("sportId", "=", sportInfo.id));
					List<LocationInfo> locInfo = db.findAll(locSel);
					if (null != locInfo)
						sportInfo.locations = locInfo;
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

		return sportInfos;
	}

	//串行化
	public String series() throws Exception {
		// The times use the keys startTime and endTime, which deseries reads back; locations,
		// sportSteps and isSync are not written.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("id", id);
		jsonObj.put("sportType", sportType);
		jsonObj.put("detailType", detailType);
		jsonObj.put("sportDistance", sportDistance);
		jsonObj.put("sportHeat", sportHeat);
		jsonObj.put("sportSpeed", sportSpeed);
		jsonObj.put("startTime", startDate);
		jsonObj.put("endTime", endDate);
		jsonObj.put("targetValue", targetValue);

		return jsonObj.toString();
	}

	//反串行化
	public static SportInfo deseries(JSONObject deseriesObj,
			boolean downLoadFlag) throws JSONException {
		
		SportInfo si = new SportInfo();		
		//下载时，以起始时间作为ID，更改状态
		if (downLoadFlag) {
			// If startTime is missing, optLong gives 0 and the id becomes 0.
			si.id = deseriesObj.optLong("startTime");
			si.isSync = 1;
		}
		
		si.sportType = deseriesObj.optInt("sportType");
		si.detailType = deseriesObj.optInt("detailType");
		si.sportDistance = deseriesObj.optDouble("sportDistance");
		si.sportHeat = deseriesObj.optDouble("sportHeat");
		si.sportSpeed = deseriesObj.optDouble("sportSpeed");
		si.startDate = deseriesObj.optLong("startTime");
		si.endDate = deseriesObj.optLong("endTime");
		si.targetValue = deseriesObj.optString("targetValue");
		
		// The locations array is optional; if it is absent, the list stays empty.
		JSONArray locationsArray = deseriesObj.optJSONArray("locations");
		if (null != locationsArray) {
			List<LocationInfo> locs = new ArrayList<LocationInfo>();
			for (int i = 0; i < locationsArray.length(); i++) {
				// getJSONObject throws a JSONException when an element is not an object, and the
				// method passes it on.
				LocationInfo lc = LocationInfo.deseries(locationsArray.getJSONObject(i), downLoadFlag);
				// Replaces any sportId read from the JSON with this session's id, which is 0 when
				// downLoadFlag is false.
				lc.sportId = si.id;
				locs.add(lc);
			}
			si.locations = locs;
		}

		return si;
	}
	
	/**
	 * 组装运动信息数据模型
	 */
	public static SportInfo generateSportInfo(int detailType, long endTime, 
			double sportDistance, double sportHeat, int sportType, long startTime) {
		SportInfo sportInfo = new SportInfo();
		sportInfo.detailType = detailType;
		sportInfo.endDate = endTime;
		sportInfo.sportDistance = sportDistance;
		sportInfo.sportHeat = sportHeat;
		sportInfo.sportType = sportType;
		sportInfo.startDate = startTime;

		// Only the six given fields are set; id, speed, targetValue, steps and isSync keep their
		// defaults.
		HarwkinLogUtils.getInstance().error(sportInfo.toString());

		return sportInfo;
	}
	
	/**
	 * 本类方法，保存自身及其位置数据
	 */
	public void saveOrUpdateSelf(Context context) {
		DbUtils db = DBManager.getDefaultDbUtils(context);
		
		try {
			// The session is saved before its points; the loop stops at the first DbException, and
			// earlier saves are not undone here.
			db.saveOrUpdate(this);
			if(null != locations && locations.size() >= 1) {
				for (LocationInfo locationInfo : locations) {
					db.saveOrUpdate(locationInfo);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		// Leaves out id, speed, steps and sync state.
		return "sportInfo --- toString :detailType : " + detailType+  "," + "endDate = " + endDate + "," + "sportDistance = " + sportDistance
				+ "," + "sportHeat = " + sportHeat + "," + "sportType = "
				+ sportType +"," + " startDate = " + startDate;
	}
}
