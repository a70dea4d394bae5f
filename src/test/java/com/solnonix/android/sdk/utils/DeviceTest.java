/*
 * Robolectric tests for how Device reads the hardware and power state. A helper sets the shadowed
 * Build brand, manufacturer and model and asks Device which type they map to. The screen test
 * flips the shadow power manager's interactive flag. The wake-lock test checks acquire and release
 * through both the shadow's latest lock and Device's own flag.
 */
package com.solnonix.android.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	/**
	 * All three Build fields are set on every call, so no value from an earlier case carries into
	 * the next lookup.
	 */
	private static Device.DeviceType device(String brand, String manufacturer, String model) {
		ShadowBuild.setBrand(brand);
		ShadowBuild.setManufacturer(manufacturer);
		ShadowBuild.setModel(model);
		return Device.whichDevice();
	}

	@Test
	public void whichDeviceReadsBrandManufacturerAndModel() {
		// The model separates the two Xiaomi types: MI 3W gives Xiaomi3 while MI NOTE falls back
		// to plain Xiaomi, and a Google Pixel gives Normal.
		assertEquals(Device.DeviceType.Xiaomi3, device("Xiaomi", "Xiaomi", "MI 3W"));
		assertEquals(Device.DeviceType.Xiaomi, device("Xiaomi", "Xiaomi", "MI NOTE"));
		assertEquals(Device.DeviceType.Note2, device("samsung", "samsung", "GT-N7100"));
		assertEquals(Device.DeviceType.Normal, device("google", "Google", "Pixel"));
	}

	@Test
	public void screenOnFollowsThePowerManager() {
		PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		shadowOf(pm).setIsInteractive(false);
		// isScreenOn follows the interactive flag in both directions, so both values are checked.
		assertFalse(Device.isScreenOn(RuntimeEnvironment.getApplication()));
		shadowOf(pm).setIsInteractive(true);
		assertTrue(Device.isScreenOn(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void partialWakelockHeldUntilReleased() {
		Device device = Device.currentDevice(RuntimeEnvironment.getApplication());
		device.acquirePartialWakelock();
		// The shadow returns the lock created most recently, which here is the one
		// acquirePartialWakelock just took.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertTrue(device.isHeldWakeLock());
		device.releaseWakeLock();
		assertFalse(lock.isHeld());
		assertFalse(device.isHeldWakeLock());
	}
}
