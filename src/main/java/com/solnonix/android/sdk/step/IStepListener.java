package com.solnonix.android.sdk.step;

public interface IStepListener 
{
	public void onStep(int count);

	/**
	 * Overload of onStep: calories arrive as an int, distance as a double.
	 */
	public void onStep(int type, int calories, double distance);

	public void onStateChanged(int type);

}
