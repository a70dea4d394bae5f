package com.solnonix.android.sdk.step;

public interface IStepListener 
{
	public void onStep(int count);

	/**
	 * Overload of onStep: the step type, the steps counted and the seconds since the last count.
	 */
	public void onStep(int type, int steps, double time);

	public void onStateChanged(int type);

}
