/*
 * Singleton front end to StepService. connect binds to the service, and once the binding arrives
 * the connection registers a step callback. That callback pulls steps, speed, calories, time and
 * run distance from the service and passes them to the daily listener through updateSteps. Sport
 * tracking works the same way through updateSportSteps and a SportInfo snapshot, but its callback
 * is registered only by the start and register sport methods. Methods that need the service do
 * nothing, or return -1, until the binding has arrived; the rest are stand-alone formulas turning
 * mHeight and mWeight into stride, speed, distance and calories.
 */
package com.solnonix.android.sdk.step;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.solnonix.android.sdk.db.SportInfo;

import java.util.Date;

/**
 * pedometer & sport pedometer & absolute calories of both
 *
 */
public class Pedometer {
	
	/**
	 * Set when the binding arrives and cleared on disconnection; every service call below is
	 * guarded by a null check on it.
	 */
	private StepService mStepService;

	double mCalories;
	float mDistance;
	float mSpeed;
	/**
	 * Last counts pushed by updateSteps and updateSportSteps.
	 */
	int mSteps = 0;
	int mSportSteps = 0;
	/**
	 * Defaults used by the formulas until set; getStepLength divides its height-based result by
	 * 100.
	 */
	float mHeight = 170;
	float mWeight = 60;
	
	
	private static Pedometer mInstance = null; 
	private OnStepListener mStepListener;
	private OnStepListener mSportStepListener;

	/**
	 * On connection it pushes the current totals once, so a listener set before connect gets
	 * values without waiting for a step, then registers for further steps.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className,IBinder service) {
			mStepService = ((StepService.StepBinder) service).getService();
			updateSteps(mStepService.getSteps(), mStepService.getSpeed(), mStepService.getCalories(), mStepService.getTime(), mStepService.getRunDistance());
			
			try {
				mStepService.registerCallback(new IStepCallback() {
					@Override
					public void onStep(int steps) {
						updateSteps(mStepService.getSteps(), mStepService.getSpeed(), mStepService.getCalories(), mStepService.getTime(), mStepService.getRunDistance());
					}
				});
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.

			try {
				mStepService.unregisterCallback();
				mStepService.unregisterSportCallback();
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Cleared so later calls take the not-connected paths.
			mStepService = null;
		}
	};

	public float getWeight() {
		return mWeight;
	}

	public void setWeight(float weight) {
		mWeight = weight;
	}

	public float getHeight() {
		return mHeight;
	}

	public void setHeight(float height) {
		mHeight = height;
	}
	
	/**
	 * Stores the count that getSteps returns, then forwards all values to the listener if one is
	 * set.
	 */
	private void updateSteps(int steps, float speed, float calories, long time, float distance) {
		mSteps = steps;
		if(mStepListener != null) {
			mStepListener.onStep(steps, speed, calories, time, distance);
		}
	}
	private void updateSportSteps(int steps, float speed, float calories, long time, float distance) {
		mSportSteps = steps;
		if(mSportStepListener != null) {
			mSportStepListener.onStep(steps, speed, calories, time, distance);
		}
	}
	
	/**
	 * The listener is stored even without a binding; onServiceConnected registers the callback
	 * later, so calling this before connect still delivers updates.
	 */
	public void registerStepsCallback(OnStepListener lsn) {
		mStepListener = lsn;
		if(mStepService != null) {
			try {
				mStepService.registerCallback(new IStepCallback() {
					@Override
					public void onStep(int steps) {
						updateSteps(mStepService.getSteps(), mStepService.getSpeed(), mStepService.getCalories(), mStepService.getTime(), mStepService.getRunDistance());
					}
				});
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void flush(){
		if(mStepService != null){
			mStepService.flush();
		}
	}
	
	/**
	 * Nulling the listener first means any later service callback stops at the null check in
	 * updateSteps.
	 */
	public void unregisterStepsCallback() {
		synchronized(this) {
			mStepListener = null;
			if(mStepService != null) {
				try {
					mStepService.unregisterCallback();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}			
		}
	}

	/**
	 * 启动运动追踪记步
	 * 
	 * */
	public long startSportStep(int sportType, int targetType, String targetValue, OnStepListener lsn) {
		// Returns -1 without a binding, otherwise whatever the service returns for the new
		// session; the listener is kept either way. Each step fetches a fresh SportInfo and
		// reports its endDate as the time.
		mSportStepListener = lsn;
		if(mStepService == null){
			return -1;
		}
		return mStepService.startSportStep(sportType, targetType, targetValue, new ISportStepCallback() {
			@Override
			public void onStep(int steps) {
				SportInfo info = mStepService.getSportInfo();
				updateSportSteps(info.sportSteps, (float)info.sportSpeed, (float)info.sportHeat, info.endDate, (float)info.sportDistance);
			}
		});
	}
	
	/**
	 * Continues the session with the given id; without a binding only the listener is stored and
	 * nothing starts.
	 */
	public void startSportStep(long id, OnStepListener lsn){
		mSportStepListener = lsn;
		if(mStepService != null){
			mStepService.startSportStep(id, new ISportStepCallback(){
				@Override
				public void onStep(int steps) {
					SportInfo info = mStepService.getSportInfo();
					updateSportSteps(info.sportSteps, (float)info.sportSpeed, (float)info.sportHeat, info.endDate, (float)info.sportDistance);
				}
				
			});
		}
	}
	
	/**
	 * 停止运动追踪记步
	 **/
	public void stopSportStep() {
		// Unregistering first leaves the listener null, so no sport update reaches it once the
		// service is told to stop; pauseSportStep uses the same order.
		unregisterSportStepsCallback();
		if(mStepService != null){
			mStepService.stopSportStep();
		}
	}
	
	/**
	 * 暂停运动追踪记步
	 * */
	public void pauseSportStep(){
		unregisterSportStepsCallback();
		if(mStepService != null){
			mStepService.pauseSportStep();
		}
	}

	/**
	 * Unlike the start methods, this callback skips the update when the service has no SportInfo.
	 */
	public void registerSportStepsCallback(OnStepListener lsn) {

		mSportStepListener = lsn;
		if (mStepService != null) {
			try {
				mStepService.registerSportCallback(new ISportStepCallback() {
					@Override
					public void onStep(int steps) {
						SportInfo info = mStepService.getSportInfo();
						if(info != null){
							updateSportSteps(info.sportSteps, (float)info.sportSpeed, (float)info.sportHeat, info.endDate, (float)info.sportDistance);
						}
					}
				});
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void unregisterSportStepsCallback() {
		synchronized(this) {
			mSportStepListener = null;
			if(mStepService != null) {
				try {
					mStepService.unregisterSportCallback();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * startService keeps the service running apart from any binding; connect is still needed to
	 * receive steps.
	 */
	public void startStepService(Context context) {
		Intent it = new Intent(context, StepService.class);
		context.startService(it);
	}
	
	public void stopStepService(Context context) {
		Intent it = new Intent(context, StepService.class);
		context.stopService(it);
	}

	/**
	 * Lazily creates the single shared instance; synchronized so concurrent first calls cannot
	 * create two.
	 */
	public static synchronized Pedometer getInstance() {
		if (mInstance == null) {
			mInstance = new Pedometer();
		}
		return mInstance;
	}

	public void connect(Context c) {
		Log.e("pdx", "ped connect");
		// BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later in
		// mConnection.
		c.bindService(new Intent(c,StepService.class), mConnection,Context.BIND_AUTO_CREATE);
	}

	public void disconnect(Context c) {
		Log.e("pxd", "ped disconnect");
		// Android rejects unbinding a connection that is not bound, so call this only after
		// connect.
		c.unbindService(mConnection);
	}

	
	/**
	 * Returns the count last stored by updateSteps; the date argument is not used.
	 */
	public int getSteps(Date date) {
		return mSteps;
	}

	public float getSpeed(float intervalOfSteps) {
		// Multiplies the rate by the stride from getStepLength: a rate of 1.2 at 170 gives 1.2 *
		// 0.425 = 0.51.
		return intervalOfSteps * getStepLength(intervalOfSteps);
	}

	public float getStepLength(float intervalOfSteps) {

		double defaultStrideLength = 10.0f + mHeight / 4.0f;
		double strideLength = defaultStrideLength;
		// Picks the stride as a fraction of height by rate band: at 170 and a rate of 1.2, 170 / 4
		// = 42.5 becomes 0.425 after the division by 100. A rate of zero or below fails the first
		// test and lands in the /4 band; rates of 4 and above use 1.2 times height.
		if(intervalOfSteps > 0 && intervalOfSteps < 1){
			strideLength = mHeight / 5;
		}
		else if (intervalOfSteps < 1.5) {
			strideLength = mHeight / 4;
		} else if (intervalOfSteps < 2.0f) {
			strideLength = mHeight / 3;
		} else if (intervalOfSteps < 2.5) {
			strideLength = mHeight / 2;
		} else if (intervalOfSteps < 3.0f) {
			strideLength = mHeight / 1.2;
		} else if (intervalOfSteps < 4.0f) {
			strideLength = mHeight;
		} else {
			strideLength = mHeight * 1.2;
		}

		return (float) (strideLength / 100);
	}

	public float getCalories(float intervalOfSteps) {
		// Also keeps the result in mCalories: 60 kg and a rate of 60 give 4.5 * 60 * 60 / 3600 =
		// 4.5.
		mCalories = (4.5 * mWeight * intervalOfSteps)/3600;
		return (float) mCalories;
	}

	public float getCaloriesByDis(float dis){
		// 60 kg over 1000 gives 60 * 1000 * 0.436 / 1000 = 26.16.
		return (float) (mWeight * dis * 0.436f / 1000);
	}

	private static double METRIC_WALKING_FACTOR = 0.708;
	private static double METRIC_RUNNING_FACTOR = 1.02784823;

	public float getCaloriesByDistance(float speed, float distance) {
		double factor = METRIC_WALKING_FACTOR;
		// Above 1 m/s the running factor is used. Example: 60 kg walking 1000 m gives
		// 60 * 0.708 = 42.48.
		if (speed > 1) {
			// Running...
			factor = METRIC_RUNNING_FACTOR;
		}
		// At exactly 1 the walking factor stays; running 1000 at 60 kg gives about 61.67.
		return (float) (mWeight * factor * distance / 1000);
	}
	
	/** 9 kCal per unit of fat **/
	public float getFat(float calories){
		// 90 calories give 10.
		return calories / 9;
	}
	
	/**
	 * set current sport id
	 * @param id
	 */
	public void setCurrentSportId(long id){
		if(mStepService != null){
			mStepService.setCurrentSportId(id);
		}
	}
	
	public void clearAll(){
		if(mStepService != null){
			mStepService.clearAll();
		}
	}

	/**
	 * 根据步数计算行走距离
 	 */
	public float getWalkDistanceFromSteps() {
			// One walking step is 0.455 of height: 170 gives 0.7735.
			return mHeight * 0.455f / 100;
	}

	public float getWalkCalorieFromSteps() {
		// At the defaults, 0.7735 * 60 * 0.686 / 1000 is about 0.0318 per step.
		return (float)(getWalkDistanceFromSteps() * mWeight * 0.686 / 1000);
	}

	public float getRunDistanceFromSteps() {
		// One running step at 170 is 170 * 0.82857144 / 100, about 1.4086.
		return mHeight * 0.82857144f / 100;
	}

	public float getRunCalorieFromSteps() {
		// At the defaults, 1.4086 * 60 * 1.036 / 1000 is about 0.0876 per step.
		return (float)(getRunDistanceFromSteps() * mWeight * 1.036 / 1000);
	}

	public float getCalorieFromDistance(float totalDistance, float averageSpeed){
		// Guards the division below; speeds under 0.001 count as standing still.
		if (averageSpeed < 0.001) {
			return 0.0f;
		}

		// Example: distance 5 at speed 10 gives 5 / 10 * 60 = 30.
		float totalKMTime = totalDistance / averageSpeed * 60.0f;

		float factor;

		// Three speed bands pick the factor; at 10 it is 0.1797, so 60 kg and 30 give 60 * 30 *
		// 0.1797 / 1000, about 0.323.
		if (averageSpeed < 8.0) {
			factor = 0.1355f;
		}
		else if (averageSpeed < 12.0) {
			factor = 0.1797f;
		}
		else {
			factor = 0.1875f;
		}

		return mWeight * totalKMTime * factor / 1000;
	}


	/**
	 * Reference calorie from age, gender and exercise intensity.
	 * @param age
	 * @param gendar
	 * @param intensity 运动强度
	 * @return
	 */
	public float getRefCalorieFromDetail(int age, int gendar, int intensity){

		float unitCal;

		// Gender 0 takes the first table and any other value the second; age 30 falls in the
		// middle band and 60 in the last. Example: gender 0, age 25, 60 kg gives 60 * 15.2 + 680 =
		// 1592.
		if (gendar == 0) {
			if (age < 30) {
				unitCal = mWeight * 15.2f + 680;
			} else if (age < 60) {
				unitCal = mWeight * 11.5f + 830;
			} else {
				unitCal = mWeight * 13.4f + 490;
			}
		}
		else {
			if (age < 30) {
				unitCal = mWeight * 14.6f + 450;
			}
			else if (age < 60) {
				unitCal = mWeight * 8.6f + 830;
			}
			else {
				unitCal = mWeight * 10.4f + 600;
			}
		}

		float factor = 0.55f;
		// Intensities 0 to 3 lower the factor to 0.05, 0.15, 0.25 and 0.35; any other value keeps
		// 0.55. Intensity 2 turns 1592 into 398.
		switch (intensity) {
			case 0:
				factor -= 0.5f;
				break;
			case 1:
				factor -= 0.4f;
				break;
			case 2:
				factor -= 0.3f;
				break;
			case 3:
				factor -= 0.2f;
				break;
			default:
				break;
		}

		return unitCal * factor;
	}

	/**
	 * Receives the values pushed by updateSteps and updateSportSteps; time is the service time for
	 * daily steps and SportInfo.endDate for sport steps.
	 */
	public interface OnStepListener {
		void onStep(int steps, float speed, float calories, long time, float distance);
	}
	
}
