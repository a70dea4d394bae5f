/*
 * Turns accelerometer events into step detections. processAccelerData mixes the y and z axes,
 * smooths them with a five-sample weighted average in lpMAOutputFor and passes the result to
 * detectActivity, which keeps an eight-sample window to find peaks and troughs. A step is accepted
 * from the peak-to-trough swing and the time since the previous peak, then classified by
 * thresholds. The returned int carries a type in the 0xf0000 bits (0x10000 walk, 0x20000 run) and
 * a value in the low bits, with 0 meaning no step. All state lives in the instance, so events must
 * reach one instance in time order.
 */
package com.solnonix.android.sdk.step;

import android.hardware.SensorEvent;
import android.util.Log;

import com.solnonix.android.sdk.utils.Device;

public class StepAlgorithm {

	private static final String TAG = "StepCounter";
	public static final double GRAVITY = -9.81;
	private static final double refLowest = 999;
	private static final double refHighest = -100;
	private static final double[] weight = { 1.2, 1.5, 2.0, 2.3, 3.0 };

	public static double minMM = 0;
	public static double maxMM = 0;

	private static final int CM_SENSOR_MEAN_ORDER = 5;
	private static final int OUTPUT_BUFFER_SAMPLES = 8;

	private static final double MIN_STEP_INTERVAL = 1.0;

	private static final double MAX_SPS = 4;

	private static final double WALK_THRESHOLD = 0.4;
	private static final double WALKLIKE_THRESHOLD = 0.2;

	/**
	 * Number of following walk-type steps still to be counted as running.
	 */
	private int runStateLasts;

	private double[] inputHistory = new double[CM_SENSOR_MEAN_ORDER];

	private SensorValue[] outputHistory = new SensorValue[OUTPUT_BUFFER_SAMPLES];

	private SensorValue peak = new SensorValue();
	private SensorValue trough = new SensorValue();
	private SensorValue lastPeak = new SensorValue();

	public double mSample = 0;
	public double mDiff = 0;

	/**
	 * All four thresholds move by one offset; for the device model matched below it is 2 - 1.0 =
	 * 1.0, giving 2.0, 2.4, 3.4 and 5.5.
	 */
	private class Threshold {
		double firstRunThreshold = 1.4;
		double secondRunThreshold = 2.4;
		double thirdRunThreshold = 4.5;
		double maxWalkThreshold = 1.0;

		public Threshold() {

			double offset = 0;
			switch (Device.whichDevice()) {
			case Xiaomi3:
				offset = 2 - maxWalkThreshold;
				break;
			default:
				break;
			}

			maxWalkThreshold += offset;
			firstRunThreshold += offset;
			secondRunThreshold += offset;
			thirdRunThreshold += offset;
		}
	}

	private Threshold threshold = new Threshold();

	public static final int STEP_TYPE_MASK = 0xf0000;
	public static final int STEP_VALUE_MASK = 0xffff;

	public StepAlgorithm() {
		for (int i = 0; i < outputHistory.length; i++) {
			outputHistory[i] = new SensorValue();
		}

	}

	private double lpMAOutputFor(double curr) {

		// Shifts out the oldest input; the first four calls average against the zeros the array
		// starts with.
		for (int i = 0; i < CM_SENSOR_MEAN_ORDER - 1; i++) {
			inputHistory[i] = inputHistory[i + 1];
		}
		inputHistory[CM_SENSOR_MEAN_ORDER - 1] = curr;

		double m = 0;
		double p = 0;
		// Weights rise from 1.2 to 3.0 toward the newest sample and sum to 10, so a steady input
		// of 1 gives 1.6 * 10 / 10 = 1.6.
		for (int i = 0; i < CM_SENSOR_MEAN_ORDER; i++) {
			m += weight[i] * inputHistory[i];
			p += weight[i];
		}

		// Scaled weighted mean
		m = 1.6 * m / p;
		return m;
	}

	private int getMaxIndex(SensorValue[] array) {
		double max = array[0].value;
		int maxIndex = 0;
		for (int i = 1; i < array.length; i++) {
			// Strict comparison keeps the earliest index on ties; getMinIndex does the same.
			if (array[i].value > max) {
				max = array[i].value;
				maxIndex = i;
			}
		}

		return maxIndex;
	}

	private int getMinIndex(SensorValue[] array) {
		double min = array[0].value;
		int minIndex = 0;
		for (int i = 1; i < array.length; i++) {
			if (array[i].value < min) {
				min = array[i].value;
				minIndex = i;
			}
		}

		return minIndex;
	}

	private int detectActivity(double output, double nsTimestamp) {
		// Event timestamps are nanoseconds; everything after works in seconds.
		double timestamp = nsTimestamp / 1000000000;
		boolean isStep = false;
		int stepType = 0;
		
		for (int i = 0; i < OUTPUT_BUFFER_SAMPLES - 1; i++) {
			outputHistory[i].value = outputHistory[i + 1].value;
			outputHistory[i].ts = outputHistory[i + 1].ts;
		}
		int i = OUTPUT_BUFFER_SAMPLES - 1;
		outputHistory[i].value = output;
		outputHistory[i].ts = timestamp;

		int index = getMaxIndex(outputHistory);
		// An extreme at either end of the window is ignored, so only a point with neighbours on
		// both sides counts as a peak.
		if (index > 0 && index < OUTPUT_BUFFER_SAMPLES - 1) {
			peak.value = outputHistory[index].value;
			peak.ts = outputHistory[index].ts;

			// If no peak was taken for over 1.5 s, the reference peak jumps to the current one, so
			// a pause does not leave a stale interval.
			if (lastPeak.ts < peak.ts - MIN_STEP_INTERVAL * 1.5) {
				lastPeak.value = peak.value;
				lastPeak.ts = peak.ts;
			}
		}

		index = getMinIndex(outputHistory);
		if (index > 0 && index < OUTPUT_BUFFER_SAMPLES - 1) {
			trough.value = outputHistory[index].value;
			trough.ts = outputHistory[index].ts;
		}

		double diff = peak.ts - lastPeak.ts;
		double mm = peak.value - trough.value;

		mDiff = diff;

		// A step needs the order reference peak, trough, peak and a gap between 0.25 and 1.0 s; a
		// swing above 0.2 then counts.
		if (lastPeak.ts < trough.ts && trough.ts < peak.ts && diff > 0.25
				&& diff < MIN_STEP_INTERVAL) {

			if (mm > WALK_THRESHOLD) {
				isStep = true;
				stepType = 1;
			} else if (mm > WALKLIKE_THRESHOLD) {
				isStep = true;
				stepType = 1;
			}
			if (isStep) {
				// Checked in order, first match wins: a swing above 4.5 with a gap of 0.417 to 0.8
				// s is 0x20002; above 2.4 with 0.324 to 0.4 s, or at least 1.4 under 0.4 s, is
				// 0x20001; a swing between 0.4 and 1.0, or a gap of 0.429 to 1.0 s, is 0x10001;
				// otherwise the step keeps type 0 and value 1.
				if (mm > threshold.thirdRunThreshold
						&& (diff > 60.0 / 144 && diff < 0.8)) {
					Log.d(TAG, "mm : " + mm);
					isStep = true;
					stepType = 0x20002;
				} else if (mm > threshold.secondRunThreshold
						&& (diff > 60.0 / 185 && diff < 0.4)) {
					isStep = true;
					stepType = 0x20001;
				} else if (diff < 0.4
						&& mm >= threshold.firstRunThreshold) {
					isStep = true;
					stepType = 0x20001;
				} else if (mm > WALK_THRESHOLD
						&& mm < threshold.maxWalkThreshold) {
					isStep = true;
					stepType = 0x10001;
				} else if (diff > 60.0 / 140 && diff < 1.0) {
					isStep = true;
					stepType = 0x10001;
				}

				// The accepted peak becomes the reference for the next interval.
				lastPeak.ts = peak.ts;
				lastPeak.value = peak.value;
			}

			// 跑一般都会有多步，如果一直是跑而且步频很快的话，是不会有一个mm很小的步的，那么，只要设置一个
			// run lasts count，只要这个
			// count没有到0，中途出现的走路一律算作跑。

			int type = stepType & STEP_TYPE_MASK;
			// A run step sets the counter to 2, and later walk or untyped steps become run steps
			// while it lasts. Example: run, walk, walk, walk yields run, run, run, walk.
			if (0x10000 == type) {
				if (runStateLasts > 0) {
					stepType = 0x20000 | (stepType & STEP_VALUE_MASK);
					runStateLasts--;
				}
			} else if (0x20000 == type) {
				runStateLasts = 2;
			} else if (isStep) {
				if (runStateLasts > 0) {
					stepType = 0x20001;
					runStateLasts--;
				}
			}
		}

		return stepType;
	}

	public double getSampleValue(SensorEvent sensorEvent) {

		// Same mixing as processAccelerData but on raw values with a 1.1 z weight; it advances the
		// same average history, so calling both mixes their samples.
		double y = sensorEvent.values[1];
		double z = sensorEvent.values[2];

		double y1 = 1.2 * y;
		double z1 = 1.1 * z;

		y1 += z1;

		y1 = lpMAOutputFor(y1);

		return y1;
	}

	public int processAccelerData(SensorEvent sensorEvent) {
		// Dividing by GRAVITY expresses the axes in units of g with the sign flipped: y = -9.81
		// and z = 0 give 1.2 before smoothing.
		double y = sensorEvent.values[1] / GRAVITY;
		double z = sensorEvent.values[2] / GRAVITY;

		double y1 = 1.2 * y;
		double z1 = 0.8 * z;

		y1 += z1;
		y1 = lpMAOutputFor(y1);
		// Keeps the smoothed sample readable by callers.
		mSample = y1;
		return detectActivity(y1, sensorEvent.timestamp);
	}
}
