/*
 * Base screen that connects to the pedometer, binds the GPS logging service through
 * GPSLoggerServiceManager, and prepares a Jackson ObjectMapper during onCreate. Subclasses can use
 * these protected fields once super.onCreate has returned.
 */
package com.solnonix.qzsport.ui;

import android.content.Context;
import android.os.Bundle;

import com.solnonix.android.sdk.step.Pedometer;
import com.solnonix.qzsport.gpstracker.GPSLoggerServiceManager;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * 需要计步服务和GPS记录服务的界面基类。计步连接在 onDestroy 断开；GPS 服务由各界面自己 shutdown。
 */
public class BaseServiceActivity extends BaseActivity {

	protected Context mContext;
	protected Pedometer mPedometer;
	protected GPSLoggerServiceManager mLoggerServiceManager;
	protected ObjectMapper objectMapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mPedometer = Pedometer.getInstance();
		mPedometer.connect(this);
		mLoggerServiceManager = new GPSLoggerServiceManager(this);
		// The bind completes later, so manager calls made right after onCreate are no-ops, and
		// startGPSLogging returns -1.
		mLoggerServiceManager.startup(this);
		objectMapper = new ObjectMapper();
		// With this setting, JSON containing properties that the target class lacks still maps
		// instead of throwing.
		objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	@Override
	protected void onDestroy() {
		// Disconnected before super.onDestroy, using the same activity that connect received.
		mPedometer.disconnect(this);
		super.onDestroy();
	}
}
