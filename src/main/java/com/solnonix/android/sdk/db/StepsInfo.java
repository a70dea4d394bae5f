/*
 * Persisted daily step row in steps_info, one per local day start and type. generateStepsInfo
 * builds today's row with isSync 0 so DBManager's upload picks it up, and getStepValue reads back
 * steps for type 0 and distance for type 1.
 */
package com.solnonix.android.sdk.db;

import android.content.Context;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.solnonix.android.sdk.utils.DateUtil;

/**
 * 类名：StepsInfo
 * <p>
 * 功能：日常计步，每天每种类型（0走路，1跑步）一条
 * <p>
 */
@Table(name = "steps_info")
public class StepsInfo {

	@Id
	@Column(column = "id")
	public long id;

	@Column(column = "date", defaultValue = "0")
	/** 当天起始时间 */
	public long date;

	@Column(column = "type", defaultValue = "0")
	/** 步数类型：0-走路 1-跑步 */
	public int type;

	@Column(column = "steps", defaultValue = "0")
	public int steps;

	@Column(column = "calories", defaultValue = "0")
	public double calories;

	@Column(column = "distance", defaultValue = "0")
	/** 距离（米） */
	public double distance;

	@Column(column = "isSync")
	/** 是否需要更新到服务器上，0,需要更新；1,不需要更新 */
	public int isSync;

	/**
	 * 组装今天的计步数据
	 */
	public static StepsInfo generateStepsInfo(Context context, int steps,
			double calories, double distance, int type) {
		StepsInfo info = new StepsInfo();
		// Local midnight of today, the value DBManager.findStepsInfo matches exactly.
		info.date = DateUtil.getDayStartTimer(System.currentTimeMillis());
		info.steps = steps;
		info.calories = calories;
		info.distance = distance;
		info.type = type;
		// 0 marks the row for upload; DBManager sets it to 1 after a successful upload.
		info.isSync = 0;
		return info;
	}

	/**
	 * 计步值：走路为步数，跑步为距离（StepService恢复跑步距离用）
	 */
	public double getStepValue() {
		// Any type other than 1 returns the step count widened to double.
		return type == 1 ? distance : steps;
	}

	public double getStepHeat() {
		return calories;
	}
}
