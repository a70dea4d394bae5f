/*
 * Shows today's heat, its hamburger-equivalent text and step count, and shares them as plain text.
 * All figures are read once in onCreate for the current day's bounds.
 */
package com.solnonix.qzsport.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnonix.android.sdk.db.DBManager;
import com.solnonix.android.sdk.utils.DateUtil;
import com.solnonix.android.sdk.utils.LocalUtils;
import com.solnonix.eggplantsport.R;

/**
 * 今日成绩：热量、折合汉堡、步数，以文字分享
 */
public class ScoreShareActivity extends Activity {

	private String shareText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score_share);

		long now = System.currentTimeMillis();
		long start = DateUtil.getDayStartTimer(now);
		long end = DateUtil.getDayEndTimer(now);
		DBManager db = DBManager.getInstance(this);
		// Heat is truncated to an int, not rounded, so 123.9 shows as 123.
		int cal = (int) db.queryOneDayAllHeat(this, start, end);
		// Daily steps add two separate step sources before truncating to int.
		int steps = (int) (db.queryCommonWalkSteps(this, start, end) + db.queryWalkSteps(start, end));
		String hamburger = String.format(getString(R.string.heat_hamburger_string), LocalUtils.calEqualValue(this, cal));

		((TextView) findViewById(R.id.score_cal_tv)).setText(String.format(getString(R.string.score_cal), cal));
		((TextView) findViewById(R.id.score_hamburger_tv)).setText(hamburger);
		((TextView) findViewById(R.id.score_steps_tv)).setText(String.format(getString(R.string.score_steps), steps));
		// The share text is built once here, so the figures shared are those computed when the
		// screen opened.
		shareText = String.format(getString(R.string.score_share_text), steps, cal, hamburger);

		findViewById(R.id.score_share_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				// A chooser lists every app that accepts text/plain sends.
				startActivity(Intent.createChooser(intent, getString(R.string.score_share)));
			}
		});
	}
}
