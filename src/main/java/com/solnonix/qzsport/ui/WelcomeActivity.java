/*
 * Shows the welcome layout for SHOW_TIME ms and then, unless the isSign extra is true, opens
 * MainActivity; in both cases the screen finishes itself.
 */
package com.solnonix.qzsport.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.solnonix.eggplantsport.R;

/**
 * 欢迎页：停留片刻后进入首页；从设置打开（isSign为true）时只展示后关闭
 */
public class WelcomeActivity extends Activity {

	private static final long SHOW_TIME = 2000;

	private Handler handler = new Handler();

	private Runnable goOn = new Runnable() {
		@Override
		public void run() {
			if (!getIntent().getBooleanExtra("isSign", false)) {
				startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
			}
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// The delayed task runs on the main thread after 2000 ms.
		handler.postDelayed(goOn, SHOW_TIME);
	}

	@Override
	protected void onDestroy() {
		// Removing the pending task means that leaving early never launches MainActivity after
		// this screen is gone.
		handler.removeCallbacks(goOn);
		super.onDestroy();
	}
}
