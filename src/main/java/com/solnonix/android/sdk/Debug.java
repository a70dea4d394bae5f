package com.solnonix.android.sdk;

/**
 * 调试规范类
 * 
 */
public class Debug {

	/** 是否打印数据库相关日志 */
	public static final boolean DB_DEBUG = false;

	/** 是否打印GPS相关日志 */
	public static final boolean GPS_DEBUG = false;

	/** 是否开启所有的日志 */
	public static final boolean LOG_DEGUG = true;

	/** 是否写入日志至文件 */
	public static final boolean WRITE_DEBUG = false;
}
