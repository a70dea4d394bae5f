/*
 * Fills five text views with figures from GpsAnalysisMapActivity.describe for the record whose ID
 * is in the host activity's intent. It shares the same figures as one plain-text message through a
 * chooser.
 */
package com.solnonix.qzsport.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnonix.android.sdk.db.SportInfo;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.constant.Prefs;
import com.solnonix.qzsport.ui.GpsAnalysisMapActivity;

/**
 * 运动结果分享：显示所在界面 intent 中 Prefs.EXTRA_KEY_SPORT_ID 那次运动的数据，以文字分享
 */
public class SportResultShareFragment extends Fragment implements View.OnClickListener {

	private String[] figures;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sport_result_share, container, false);
		// A missing extra gives ID 0; when no record is found, the share button is hidden and the
		// texts keep their layout values.
		long sportId = getActivity().getIntent().getLongExtra(Prefs.EXTRA_KEY_SPORT_ID, 0);
		SportInfo sportInfo = SportInfo.getSportInfoById(getActivity(), sportId);
		View shareTv = view.findViewById(R.id.share_tv);
		if (sportInfo == null) {
			shareTv.setVisibility(View.GONE);
			return view;
		}
		// Kept in a field for onClick; its first five entries map, in order, to the ids below.
		figures = GpsAnalysisMapActivity.describe(getActivity(), sportInfo);
		int[] ids = { R.id.share_sport_tv, R.id.share_distance_tv, R.id.share_time_tv, R.id.share_calc_tv,
				R.id.share_speed_tv };
		for (int i = 0; i < ids.length; i++) {
			((TextView) view.findViewById(ids[i])).setText(figures[i]);
		}
		// The listener is attached only after figures is set, so onClick always has data to join.
		shareTv.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.run_share_text, TextUtils.join("，", figures)));
		startActivity(Intent.createChooser(intent, getString(R.string.run_share)));
	}
}
