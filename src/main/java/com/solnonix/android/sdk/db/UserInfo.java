/*
 * Persisted profile row in user_info. DBManager.saveUserInfo reuses the existing row's id so only
 * one row is kept, and NetManager.doUpdateProfile sends its height, weight, age and gender as
 * JSON.
 */
package com.solnonix.android.sdk.db;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 类名：UserInfo
 * <p>
 * 功能：个人信息
 * <p>
 */
@Table(name = "user_info")
public class UserInfo {

	@Id
	@Column(column = "id")
	public long id;

	@Column(column = "height", defaultValue = "0")
	/** 身高（厘米） */
	public float height;

	@Column(column = "weight", defaultValue = "0")
	/** 体重（千克） */
	public float weight;

	@Column(column = "age", defaultValue = "0")
	public int age;

	@Column(column = "gender", defaultValue = "0")
	/** 性别：0男 1女 */
	public int gender;

	@Column(column = "isSync")
	/** 是否需要更新到服务器上，0,需要更新；1,不需要更新 */
	public int isSync;
}
