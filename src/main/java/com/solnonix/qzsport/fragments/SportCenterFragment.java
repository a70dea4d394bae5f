/*
 * Runs the home screen. While resumed, it listens to Pedometer step callbacks and
 * UPDATE_DATA_ACTION broadcasts, and both trigger refresh, which reads today's steps, calories and
 * distance from DBManager. The two buttons start DefaultRunActivity for a free workout or
 * RunActivity with a target, passing the sport type taken from the position of the checked radio
 * button.
 */
package com.solnonix.qzsport.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonix.android.sdk.db.DBManager;
import com.solnonix.android.sdk.step.Pedometer;
import com.solnonix.android.sdk.utils.DateUtil;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.ui.DefaultRunActivity;
import com.solnonix.qzsport.ui.ProfileActivity;
import com.solnonix.qzsport.ui.RunActivity;
import com.solnonix.qzsport.utils.CommonUtil;

/**
 * 首页：今日步数、热量、里程，自由运动和目标运动的入口
 */
public class SportCenterFragment extends Fragment implements View.OnClickListener {

	/** 本地数据变了（如删除数据），首页重新读取 */
	public static final String UPDATE_DATA_ACTION = "com.solnonix.qzsport.action_update_sport_center";

	/**
	 * Read only in onCreateView, so setMenuIconLsn must be called before the view is created to
	 * take effect.
	 */
	private View.OnClickListener menuIconLsn;
	private TextView steps_tv, cal_tv, distance_tv;
	private RadioGroup sport_rg, target_rg;
	private EditText value_et;
	private Pedometer mPedometer;

	private Pedometer.OnStepListener stepListener = new Pedometer.OnStepListener() {
		@Override
		public void onStep(int steps, float speed, float calories, long time, float distance) {
			// Step callbacks are posted to the UI thread before touching views, and they are
			// dropped if the fragment has no activity.
			FragmentActivity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			}
		}
	};

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	public void setMenuIconLsn(View.OnClickListener lsn) {
		menuIconLsn = lsn;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPedometer = Pedometer.getInstance();
		ProfileActivity.applyProfile(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sport_center, container, false);
		view.findViewById(R.id.sc_menu_btn).setOnClickListener(menuIconLsn);
		steps_tv = (TextView) view.findViewById(R.id.sc_steps_tv);
		cal_tv = (TextView) view.findViewById(R.id.sc_cal_tv);
		distance_tv = (TextView) view.findViewById(R.id.sc_distance_tv);
		sport_rg = (RadioGroup) view.findViewById(R.id.sc_sport_rg);
		target_rg = (RadioGroup) view.findViewById(R.id.sc_target_rg);
		value_et = (EditText) view.findViewById(R.id.sc_value_et);
		view.findViewById(R.id.sc_free_btn).setOnClickListener(this);
		view.findViewById(R.id.sc_target_btn).setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Everything registered here is undone in onPause, so updates arrive only while the screen
		// is resumed.
		getActivity().registerReceiver(updateReceiver, new IntentFilter(UPDATE_DATA_ACTION));
		mPedometer.registerStepsCallback(stepListener);
		mPedometer.connect(getActivity());
		// Refreshes at once so that figures changed while paused show up without waiting for a
		// step.
		refresh();
	}

	@Override
	public void onPause() {
		mPedometer.unregisterStepsCallback();
		mPedometer.disconnect(getActivity());
		getActivity().unregisterReceiver(updateReceiver);
		super.onPause();
	}

	/**
	 * 今日的步数（日常走路加步行运动）、热量和里程
	 */
	private void refresh() {
		Context context = getActivity();
		// Guards against calls after detach and before onCreateView has created the views.
		if (context == null || steps_tv == null) {
			return;
		}
		long now = System.currentTimeMillis();
		long start = DateUtil.getDayStartTimer(now);
		long end = DateUtil.getDayEndTimer(now);
		DBManager db = DBManager.getInstance(context);
		// Today's steps add daily walking from queryCommonWalkSteps to steps from walking
		// workouts; all queries use the start and end of the day containing now.
		long steps = db.queryCommonWalkSteps(context, start, end) + db.queryWalkSteps(start, end);
		double cal = db.queryOneDayAllHeat(context, start, end);
		double distance = db.queryRunDistance(context, start, end);
		steps_tv.setText(String.format(getString(R.string.home_today_steps), steps));
		// The cast drops the fraction, so 123.9 kcal shows as 123.
		cal_tv.setText(String.format(getString(R.string.home_today_cal), (int) cal));
		distance_tv.setText(String.format(getString(R.string.home_today_distance),
				CommonUtil.splitDot(CommonUtil.round(distance / 1000D, 2))));
	}

	@Override
	public void onClick(View v) {
		// 选中的顺序即运动类型：0走路 1跑步 2骑行
		int sportType = sport_rg.indexOfChild(sport_rg.findViewById(sport_rg.getCheckedRadioButtonId()));
		Intent intent;
		if (v.getId() == R.id.sc_free_btn) {
			intent = new Intent(getActivity(), DefaultRunActivity.class);
		} else {
			int value;
			try {
				// Empty or non-numeric input parses to 0 and, like negative values, ends with a
				// toast and no navigation.
				value = Integer.parseInt(value_et.getText().toString());
			} catch (NumberFormatException e) {
				value = 0;
			}
			if (value <= 0) {
				Toast.makeText(getActivity(), R.string.home_target_value, Toast.LENGTH_SHORT).show();
				return;
			}
			intent = new Intent(getActivity(), RunActivity.class);
			// 目标类型：1距离（米） 2时间（输入分钟，按秒传递） 3热量（千卡）
			int targetType = target_rg.indexOfChild(target_rg.findViewById(target_rg.getCheckedRadioButtonId())) + 1;
			intent.putExtra("targetType", targetType);
			// For example, 30 entered for a time target is sent as 1800.
			intent.putExtra("value", targetType == 2 ? value * 60 : value);
		}
		// Both paths carry sportType; the free path has no targetType or value extras.
		intent.putExtra("sportType", sportType);
		startActivity(intent);
	}
}
