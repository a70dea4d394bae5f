/*
 * Reads this app's own package info through PackageManager to report its versionCode and
 * versionName.
 */
package com.solnonix.android.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * 本地应用版本
 */
public class VersionUtil {

	/**
	 * 本地versionCode
	 */
	public static int getCurrentLocalVersion(Context context) {
		// A missing package is logged and reported as version 0, whereas getVersionName lets
		// NameNotFoundException reach the caller.
		try {
			return getPackageInfo(context).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 本地versionName
	 */
	public static String getVersionName(Context context) throws NameNotFoundException {
		return getPackageInfo(context).versionName;
	}

	private static PackageInfo getPackageInfo(Context context) throws NameNotFoundException {
		return context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0);
	}
}
