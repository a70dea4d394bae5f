/*
 * Edits the stored user profile and pushes height and weight to the shared Pedometer. On save,
 * input is validated, the profile is written through DBManager, today's target heat is recomputed
 * from age, gender and TARGET_INTENSITY, and a profile sync is requested from StepService when
 * logged in. applyProfile repeats the Pedometer and target-heat part from the stored profile
 * without overwriting an existing target.
 */
package com.solnonix.qzsport.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.solnonix.android.sdk.db.DBManager;
import com.solnonix.android.sdk.db.TargetHeatInfoDbManager;
import com.solnonix.android.sdk.db.UserInfo;
import com.solnonix.android.sdk.step.Pedometer;
import com.solnonix.android.sdk.step.StepService;
import com.solnonix.android.sdk.utils.SharedPreferenceUtil;
import com.solnonix.eggplantsport.R;

/**
 * 个人资料：身高、体重、年龄、性别
 */
public class ProfileActivity extends Activity implements View.OnClickListener {

	/** 目标热量按的运动强度（0-4，越大越高） */
	private static final int TARGET_INTENSITY = 1;

	private EditText height_et, weight_et, age_et;
	private RadioGroup gender_rg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		height_et = (EditText) findViewById(R.id.profile_height_et);
		weight_et = (EditText) findViewById(R.id.profile_weight_et);
		age_et = (EditText) findViewById(R.id.profile_age_et);
		gender_rg = (RadioGroup) findViewById(R.id.profile_gender_rg);
		findViewById(R.id.profile_save_btn).setOnClickListener(this);

		UserInfo info = DBManager.getInstance(this).findUserInfo();
		if (info != null) {
			height_et.setText(String.valueOf(info.height));
			weight_et.setText(String.valueOf(info.weight));
			age_et.setText(String.valueOf(info.age));
			// Gender 1 is female, and any other value selects male.
			gender_rg.check(info.gender == 1 ? R.id.profile_female_rb : R.id.profile_male_rb);
		}
	}

	@Override
	public void onClick(View v) {
		UserInfo info = new UserInfo();
		try {
			info.height = Float.parseFloat(height_et.getText().toString());
			info.weight = Float.parseFloat(weight_et.getText().toString());
			info.age = Integer.parseInt(age_et.getText().toString());
		} catch (NumberFormatException e) {
			info.height = 0;
		}
		// All three values must be strictly positive before anything is saved.
		if (info.height <= 0 || info.weight <= 0 || info.age <= 0) {
			Toast.makeText(this, R.string.profile_invalid, Toast.LENGTH_SHORT).show();
			return;
		}
		info.gender = gender_rg.getCheckedRadioButtonId() == R.id.profile_female_rb ? 1 : 0;
		// The saved record always has isSync cleared to 0.
		info.isSync = 0;
		DBManager.getInstance(this).saveUserInfo(info);
		Pedometer pedometer = Pedometer.getInstance();
		pedometer.setHeight(info.height);
		pedometer.setWeight(info.weight);
		// Saving the profile always replaces today's target heat, unlike applyProfile.
		TargetHeatInfoDbManager.getInstance(this).saveTodayTargetHeat(
				pedometer.getRefCalorieFromDetail(info.age, info.gender, TARGET_INTENSITY));
		if (SharedPreferenceUtil.isLogin(this)) {
			// The sync request is sent as an explicit intent to StepService with a custom action,
			// and only when a user is logged in.
			startService(new Intent("com.solnonix.qzsport.action_start_sync_profile_data").setClass(this, StepService.class));
		}
		finish();
	}

	/**
	 * 计步器用保存的身高体重；今天还没有目标热量时按资料设定
	 */
	public static void applyProfile(Context context) {
		// Without a stored profile, neither the Pedometer nor the target heat is touched.
		UserInfo info = DBManager.getInstance(context).findUserInfo();
		if (info == null) {
			return;
		}
		Pedometer pedometer = Pedometer.getInstance();
		pedometer.setHeight(info.height);
		pedometer.setWeight(info.weight);
		TargetHeatInfoDbManager heatManager = TargetHeatInfoDbManager.getInstance(context);
		// A target of 0 counts as unset, so a value already chosen for today is kept.
		if (heatManager.getTodayTargetHeat() == 0) {
			heatManager.saveTodayTargetHeat(pedometer.getRefCalorieFromDetail(info.age, info.gender, TARGET_INTENSITY));
		}
	}
}
