/*
 * One signal value and its time in seconds, as StepAlgorithm stores them.
 */
package com.solnonix.android.sdk.step;

public class SensorValue {

    public double value;
    public double ts;
}
