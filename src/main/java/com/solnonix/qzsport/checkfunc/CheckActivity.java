/*
 * Shows one pass/fail line per device capability in a vertical LinearLayout built in code. The
 * step service result comes from the binding callbacks, and each connect or disconnect redraws the
 * whole list, re-evaluating the other three checks at the same time.
 */
package com.solnonix.qzsport.checkfunc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnonix.android.sdk.step.StepService;
import com.solnonix.android.sdk.utils.NetworkUtil;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.utils.LocalUtils;

/**
 * 功能检测：逐项检查应用依赖的功能（加速度传感器、GPS、网络、计步服务），当前检查项记在
 * "sp_check_flag" 的 sp_check_item_key 中。
 */
public class CheckActivity extends Activity {
	private LinearLayout check_ll;
	private SharedPreferences spf;
	/**
	 * Stays false until the binding connects, so the first draw in onCreate reports the step
	 * service as failing.
	 */
	private boolean isStepRunning = false;

	//不带 BIND_AUTO_CREATE：计步服务已在运行时才会连上
	private ServiceConnection stepConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			isStepRunning = true;
			showChecks();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isStepRunning = false;
			showChecks();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		check_ll = new LinearLayout(this);
		check_ll.setOrientation(LinearLayout.VERTICAL);
		setContentView(check_ll);
		spf = getSharedPreferences("sp_check_flag", Context.MODE_PRIVATE);
		bindService(new Intent(this, StepService.class), stepConnection, 0);
		showChecks();
	}

	@Override
	protected void onDestroy() {
		unbindService(stepConnection);
		super.onDestroy();
	}

	private void showChecks() {
		SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Order matters: results[i] is shown with items[i] from R.array.check_items, so that array
		// must list accelerometer, GPS, network and step service in this order.
		boolean[] results = { sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null,
				LocalUtils.isOPenGPS(this), NetworkUtil.isNetworkAvailable(this), isStepRunning };
		String[] items = getResources().getStringArray(R.array.check_items);
		// Clears earlier rows so that a redraw replaces the list instead of appending to it.
		check_ll.removeAllViews();
		for (int i = 0; i < items.length; i++) {
			// Each pass stores the current index with a synchronous commit, so after the loop the
			// preference holds the last item's index.
			spf.edit().putInt("sp_check_item_key", i).commit();
			TextView item_tv = new TextView(this);
			item_tv.setText(items[i] + "：" + getString(results[i] ? R.string.check_ok : R.string.check_fail));
			check_ll.addView(item_tv);
		}
	}
}
