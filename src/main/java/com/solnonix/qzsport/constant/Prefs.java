package com.solnonix.qzsport.constant;

/**
 * 页面间传递的常量
 */
public class Prefs {

	/** 运动记录ID（long） */
	public static final String EXTRA_KEY_SPORT_ID = "extra_key_sport_id";
}
