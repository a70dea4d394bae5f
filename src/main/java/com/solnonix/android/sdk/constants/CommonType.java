package com.solnonix.android.sdk.constants;

/**
 * 类名：CommonType
 * <p>
 * 功能：通用类型类
 * <p>
 *
 */
public class CommonType {
	
	/**
	 * 登陆类型:微信登陆
	 */
	public static final int WECHAT = 0;
	
	/**
	 * 登陆类型:新浪登陆
	 */
	public static final int SINA = 1;
	
	/**
	 * 登陆类型: qq登陆
	 */
	public static final int QQ = 2;
	
	/**
	 * 登陆类型: 设备ID登陆
	 */
	public static final int DEVICEID = 3;
	
	//上传动作
	public static final String UPLOAD_END_ACTION = "com.solnonix.android.upload_end_action";
}
