/*
 * Shows history for one sport type at a time, chosen by the index of the checked radio button.
 * showType loads that type's records, adds one synthetic row per day of daily walking for type 0,
 * and sorts them newest first. It sums steps, distance and calories into the pager header and
 * hands the same list to the track list. Tapping a row opens the map screen for that record unless
 * it is a daily-walking row.
 */
package com.solnonix.qzsport.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.solnonix.android.sdk.db.DBManager;
import com.solnonix.android.sdk.db.SportInfo;
import com.solnonix.android.sdk.db.StepsInfo;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.adapter.GPSAnalysisTrackAdapter;
import com.solnonix.qzsport.adapter.GpsAnalysisFragmentAdapter;
import com.solnonix.qzsport.constant.Prefs;
import com.solnonix.qzsport.ui.GpsAnalysisMapActivity;
import com.solnonix.qzsport.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 历史记录：按运动类型显示总步数（走路）或总里程、总热量，以及每次运动（走路另有每天的日常步数）
 */
public class GpsAnalysisFragment extends Fragment {

	private GpsAnalysisFragmentAdapter pagerAdapter;
	private GPSAnalysisTrackAdapter trackAdapter;
	/**
	 * Replaced on every showType call; the click handler reads this field, so positions match the
	 * list last given to trackAdapter.
	 */
	private List<SportInfo> sports = new ArrayList<SportInfo>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gps_analysis, container, false);
		pagerAdapter = new GpsAnalysisFragmentAdapter(new ArrayList<String>(), getActivity());
		((ViewPager) view.findViewById(R.id.ga_pager)).setAdapter(pagerAdapter);
		trackAdapter = new GPSAnalysisTrackAdapter(getActivity(), sports);
		ListView list_lv = (ListView) view.findViewById(R.id.ga_list_lv);
		list_lv.setAdapter(trackAdapter);
		list_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SportInfo info = sports.get(position);
				// 每天的日常步数没有轨迹
				if (info.dataType != 0) {
					Intent intent = new Intent(getActivity(), GpsAnalysisMapActivity.class);
					intent.putExtra(Prefs.EXTRA_KEY_SPORT_ID, info.id);
					startActivity(intent);
				}
			}
		});
		final RadioGroup type_rg = (RadioGroup) view.findViewById(R.id.ga_type_rg);
		type_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 顺序即运动类型：0走路 1跑步 2骑行
				showType(group.indexOfChild(group.findViewById(checkedId)));
			}
		});
		// Fills the screen once for the button checked at start; later changes come through the
		// listener above.
		showType(type_rg.indexOfChild(type_rg.findViewById(type_rg.getCheckedRadioButtonId())));
		return view;
	}

	private void showType(int sportType) {
		Context context = getActivity();
		// Loads records from time 0 up to now; a null result is treated as an empty list.
		sports = SportInfo.getSportsListByDate(context, sportType, 0, System.currentTimeMillis());
		if (sports == null) {
			sports = new ArrayList<SportInfo>();
		}
		if (sportType == 0) {
			sports.addAll(findStepDays(context));
		}
		Collections.sort(sports, new Comparator<SportInfo>() {
			@Override
			public int compare(SportInfo a, SportInfo b) {
				// Reversed order puts the larger startDate first: with a=5 and b=3 it returns -1,
				// so the record started at 5 comes first.
				return a.startDate < b.startDate ? 1 : (a.startDate == b.startDate ? 0 : -1);
			}
		});

		long steps = 0;
		double distance = 0, heat = 0;
		for (SportInfo info : sports) {
			steps += info.sportSteps;
			distance += info.sportDistance;
			heat += info.sportHeat;
		}
		List<String> totals = new ArrayList<String>();
		// The first header value is the step count for walking; for other types it is total meters
		// divided by 1000 (12345 m gives 12.345) before CommonUtil formatting.
		totals.add(sportType == 0 ? String.valueOf(steps) : CommonUtil.splitDot(CommonUtil.round(distance / 1000D, 2)));
		totals.add(CommonUtil.splitDot(CommonUtil.round(heat, 1)));

		pagerAdapter.setSportType(sportType);
		pagerAdapter.setDataChange(totals);
		trackAdapter.setSportType(sportType);
		trackAdapter.setDataChange(sports);
	}

	/**
	 * 每天一行的日常走路（dataType 0）
	 */
	private List<SportInfo> findStepDays(Context context) {
		List<SportInfo> days = new ArrayList<SportInfo>();
		List<StepsInfo> steps = null;
		try {
			// Daily step rows are stored as StepsInfo with type 0; a database error is logged and
			// yields an empty list.
			steps = DBManager.getDefaultDbUtils(context).findAll(
					Selector.from(StepsInfo.class).where("type", "=", 0));
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (steps == null) {
			return days;
		}
		for (StepsInfo step : steps) {
			// Days with zero steps are left out of the history.
			if (step.steps > 0) {
				SportInfo day = new SportInfo();
				// dataType 0 marks the row as daily walking, which the click handler uses to skip
				// the map; no id is set.
				day.dataType = 0;
				day.startDate = step.date;
				day.sportSteps = step.steps;
				day.sportDistance = step.distance;
				day.sportHeat = step.calories;
				days.add(day);
			}
		}
		return days;
	}
}
