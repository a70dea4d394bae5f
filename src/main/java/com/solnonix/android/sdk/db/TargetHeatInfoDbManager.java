/*
 * Reads and writes today's target heat row through DBManager's shared DbUtils. Both public methods
 * locate the row whose date equals today's local midnight; saving updates that row in place or
 * creates it, and sets isSync to 0 so the next upload sends the change.
 */
package com.solnonix.android.sdk.db;

import android.content.Context;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.solnonix.android.sdk.utils.DateUtil;

/**
 * 类名：TargetHeatInfoDbManager
 * <p>
 * 功能：每天目标热量的读写
 * <p>
 */
public class TargetHeatInfoDbManager {

	private final Context mContext;

	private TargetHeatInfoDbManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static TargetHeatInfoDbManager getInstance(Context context) {
		return new TargetHeatInfoDbManager(context);
	}

	private TargetHeatInfo findToday() {
		try {
			return DBManager.getDefaultDbUtils(mContext).findFirst(
					Selector.from(TargetHeatInfo.class).where("date", "=",
							DateUtil.getDayStartTimer(System.currentTimeMillis())));
		} catch (DbException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 今日目标热量，未设置时为0
	 */
	public double getTodayTargetHeat() {
		TargetHeatInfo info = findToday();
		// A missing row and a database error both read as 0.
		return info == null ? 0 : info.heat;
	}

	/**
	 * 保存今日目标热量
	 */
	public void saveTodayTargetHeat(double heat) {
		TargetHeatInfo info = findToday();
		if (info == null) {
			info = new TargetHeatInfo();
			// A new row gets today's day start so findToday finds it on later calls.
			info.date = DateUtil.getDayStartTimer(System.currentTimeMillis());
		}
		info.heat = heat;
		// Every save marks the row for upload again, even when the value is unchanged.
		info.isSync = 0;
		try {
			DBManager.getDefaultDbUtils(mContext).saveOrUpdate(info);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
