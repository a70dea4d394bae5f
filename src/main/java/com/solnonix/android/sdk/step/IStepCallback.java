/*
 * Callback receiving today's total step count after each counted step.
 */
package com.solnonix.android.sdk.step;

/**
 * 日常计步回调：StepService 每计一步后回调当日总步数
 */
public interface IStepCallback {

	void onStep(int steps);
}
