/*
 * Read-only view over a SharedPreferences supplied by the caller; it exposes the wake_aggressively
 * flag, which reads false until it is set.
 */
package com.solnonix.android.sdk.step;

import android.content.SharedPreferences;

/**
 * 计步设置，保存在默认的 SharedPreferences 中
 */
public class PedometerSettings {

	SharedPreferences mSettings;

	public PedometerSettings(SharedPreferences settings) {
		mSettings = settings;
	}

	/**
	 * 熄屏后是否强制唤醒以继续计步（设置项 wake_aggressively，默认否）
	 */
	public boolean wakeAggressively() {
		return mSettings.getBoolean("wake_aggressively", false);
	}
}
