/*
 * Saves step rows keeping at most one per day and type: updateStepInfo looks up the existing row
 * through DBManager and reuses its id before saveOrUpdate on the shared DbUtils. getInstance
 * creates a new object on each call.
 */
package com.solnonix.android.sdk.db;

import android.content.Context;

import com.lidroid.xutils.exception.DbException;

/**
 * 类名：StepsInfoDbManage
 * <p>
 * 功能：日常计步数据的保存
 * <p>
 */
public class StepsInfoDbManage {

	private final Context mContext;

	private StepsInfoDbManage(Context context) {
		mContext = context.getApplicationContext();
	}

	public static StepsInfoDbManage getInstance(Context context) {
		return new StepsInfoDbManage(context);
	}

	/**
	 * 新增或更新该天该类型的计步记录
	 */
	public void updateStepInfo(StepsInfo info) {
		StepsInfo old = DBManager.getInstance(mContext).findStepsInfo(info.date, info.type);
		if (old != null) {
			// Copying the id turns the save into an update of the existing row instead of
			// inserting a duplicate.
			info.id = old.id;
		}
		try {
			DBManager.getDefaultDbUtils(mContext).saveOrUpdate(info);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
