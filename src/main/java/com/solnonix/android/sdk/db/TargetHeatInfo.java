/*
 * Persisted daily target heat in target_heat_info, keyed by local day start; rows with isSync 0
 * are sent by DBManager.uploadTargetHeatsData and downloaded rows arrive with 1.
 */
package com.solnonix.android.sdk.db;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 类名：TargetHeatInfo
 * <p>
 * 功能：每天的目标热量
 * <p>
 */
@Table(name = "target_heat_info")
public class TargetHeatInfo {

	@Id
	@Column(column = "id")
	public long id;

	@Column(column = "date", defaultValue = "0")
	/** 当天起始时间 */
	public long date;

	@Column(column = "heat", defaultValue = "0")
	/** 目标热量（卡） */
	public double heat;

	@Column(column = "isSync")
	/** 是否需要更新到服务器上，0,需要更新；1,不需要更新 */
	public int isSync;
}
