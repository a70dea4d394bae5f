/*
 * Callback receiving the current sport's step count after each counted step.
 */
package com.solnonix.android.sdk.step;

/**
 * 运动计步回调：StepService 每计一步后回调当前运动的步数
 */
public interface ISportStepCallback {

	void onStep(int steps);
}
