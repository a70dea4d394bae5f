/*
 * Drives StepAlgorithm with synthetic accelerometer sine waves and counts the samples it tags as
 * walk or run steps. Gentle 2 Hz motion gives walk steps only, strong 3 Hz motion gives run steps,
 * and a still or barely moving phone gives none.
 */
package com.solnonix.android.sdk.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class StepAlgorithmTest {

	/** Feeds 20 s of a sine on y and z at 20 samples a second; returns {walk steps, run steps}. */
	static int[] steps(double amplitude, double hz) {
		return steps(amplitude, hz, 20, 0, 0);
	}

	/** As above, with the amplitude `after` from `switchAt` s on, counting from `countFrom` s on. */
	static int[] steps(double amplitude, double hz, double switchAt, double after, double countFrom) {
		StepAlgorithm algorithm = new StepAlgorithm();
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		int[] counted = new int[2];
		// 400 samples 0.05 s apart make 20 s; timestamps are in nanoseconds.
		for (int i = 0; i < 400; i++) {
			double t = i * 0.05;
			float v = (float) ((t < switchAt ? amplitude : after) * Math.sin(2 * Math.PI * hz * t));
			SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor)
					.setValues(new float[] {0f, v, v}).setTimestamp((long) (t * 1e9)).build();
			int type = algorithm.processAccelerData(event) & StepAlgorithm.STEP_TYPE_MASK;
			// Samples before countFrom still reach the algorithm, so its state carries over; only
			// their results are ignored.
			if (t < countFrom) continue;
			if (type == 0x10000) counted[0]++;
			if (type == 0x20000) counted[1]++;
		}
		return counted;
	}

	@Test
	public void walkingGivesWalkSteps() {
		int[] counted = steps(1.5, 2);
		assertTrue("walk steps " + counted[0], counted[0] >= 30);
		assertEquals(0, counted[1]);
	}

	@Test
	public void fasterStrongerMotionGivesRunSteps() {
		int[] counted = steps(8, 3);
		assertTrue("run steps " + counted[1], counted[1] >= 30);
	}

	@Test
	public void swingTooWeakForAStepAfterRunningGivesNoSteps() {
		// Runs 10 s at amplitude 8, then drops to 0.2 and counts from 10.5 s, half a second after
		// the switch.
		int[] counted = steps(8, 3, 10, 0.2, 10.5);
		assertEquals(0, counted[0] + counted[1]);
	}

	@Test
	public void stillPhoneGivesNoSteps() {
		int[] counted = steps(0, 2);
		assertEquals(0, counted[0] + counted[1]);
	}
}
