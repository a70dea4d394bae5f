/*
 * Shows the outcome of one saved sport session, loaded by the id in the intent extra. onCreate
 * fills the title and five text rows from describe, then drawTrack plots the route with start and
 * end markers on the map. The sport type selects the name, the line colour and the icons, and
 * types outside 0..2 fall back to index 1. MapView lifecycle calls are forwarded because the map
 * library needs them, and the share button passes the same id on to SportResultShareActivity.
 */
package com.solnonix.qzsport.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.solnonix.android.sdk.db.LocationInfo;
import com.solnonix.android.sdk.db.SportInfo;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.constant.Prefs;
import com.solnonix.qzsport.utils.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 一次运动的结果：地图上的轨迹（起点、终点），里程、用时、热量、时速或配速（步行为步数），可分享
 */
public class GpsAnalysisMapActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * These three arrays run parallel and are indexed by sport type: 0 walk, 1 run, 2 ride.
	 */
	private static final int[] LINE_COLORS = { R.color.walk_color, R.color.run_color, R.color.ride_color };
	private static final int[] START_ICONS = { R.drawable.start_location_icon, R.drawable.run_start_icon,
			R.drawable.ride_start_icon };
	private static final int[] END_ICONS = { R.drawable.location_end, R.drawable.run_end_icon,
			R.drawable.ride_end_icon };

	private MapView mapView;
	private long sportId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gps_analysis_map);
		mapView = (MapView) findViewById(R.id.mapView);
		// The saved state must reach MapView.onCreate before getMap is used in drawTrack.
		mapView.onCreate(savedInstanceState);
		findViewById(R.id.analysis_share_tv).setOnClickListener(this);
		// A missing extra gives 0, and if no record is found for the id the screen finishes before
		// drawing anything.
		sportId = getIntent().getLongExtra(Prefs.EXTRA_KEY_SPORT_ID, 0);
		SportInfo sportInfo = SportInfo.getSportInfoById(this, sportId);
		if (sportInfo == null) {
			finish();
			return;
		}
		// The type is clamped so the array lookups below cannot go out of bounds; for example,
		// type 5 is drawn as a run.
		int type = sportInfo.sportType >= 0 && sportInfo.sportType <= 2 ? sportInfo.sportType : 1;
		getTitleBar().setTitle(getResources().getStringArray(R.array.run_sport_names)[type]);
		String[] figures = describe(this, sportInfo);
		int[] ids = { R.id.analysis_sport_tv, R.id.analysis_distance_tv, R.id.analysis_time_tv,
				R.id.analysis_calc_tv, R.id.analysis_speed_tv };
		// The ids array must stay in the same order as the five strings that describe returns.
		for (int i = 0; i < ids.length; i++) {
			((TextView) findViewById(ids[i])).setText(figures[i]);
		}
		drawTrack(sportInfo.locations, type);
	}

	/**
	 * 轨迹、起点和终点，镜头对准轨迹中心
	 */
	private void drawTrack(List<LocationInfo> locations, int type) {
		AMap aMap = mapView.getMap();
		aMap.getUiSettings().setZoomControlsEnabled(false);
		List<LatLng> tracks = new ArrayList<LatLng>();
		for (LocationInfo info : locations) {
			// Coordinates are stored as strings, and a point that fails to parse is skipped
			// instead of aborting the whole track.
			try {
				tracks.add(new LatLng(Double.parseDouble(info.lan), Double.parseDouble(info.lon)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// With no usable points there is no line, no markers and no camera move, so the map keeps
		// its default view.
		if (tracks.isEmpty()) {
			return;
		}
		aMap.addPolyline(new PolylineOptions().addAll(tracks).color(getResources().getColor(LINE_COLORS[type]))
				.width(6));
		aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(tracks.get(0))
				.icon(BitmapDescriptorFactory.fromResource(START_ICONS[type])));
		aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).position(tracks.get(tracks.size() - 1))
				.icon(BitmapDescriptorFactory.fromResource(END_ICONS[type])));
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (LatLng latLng : tracks) {
			builder.include(latLng);
		}
		LatLngBounds bounds = builder.build();
		// The camera centres on the midpoint of the bounding box at a fixed zoom of 16 instead of
		// fitting the bounds, so a long route can extend past the screen.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
				(bounds.southwest.longitude + bounds.northeast.longitude) / 2), 16));
	}

	/**
	 * 运动的文字描述：运动名和开始时间、里程、用时、热量，以及时速（骑行）、配速（跑步）或步数（步行）
	 */
	public static String[] describe(Context context, SportInfo info) {
		String[] names = context.getResources().getStringArray(R.array.run_sport_names);
		// An out-of-range type gives an empty name here, while onCreate substitutes type 1.
		String name = info.sportType >= 0 && info.sportType < names.length ? names[info.sportType] : "";
		// Durations are clamped at zero; for example, 3725 s formats as 01:02:05.
		long seconds = Math.max(0, info.endDate - info.startDate) / 1000;
		String time = String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		String last;
		// Type 0 shows steps, type 1 shows pace, and every other type, including unknown ones,
		// shows speed in km/h.
		if (info.sportType == 0) {
			last = context.getString(R.string.run_analysis_steps, info.sportSteps);
		} else if (info.sportType == 1) {
			// 配速：分钟/公里，低于 1 m/s 记 0
			double pace = info.sportSpeed >= 1 ? 60 / (info.sportSpeed * 3.6) : 0;
			last = context.getString(R.string.run_analysis_pace, CommonUtil.splitDot(CommonUtil.round(pace, 2)));
		} else {
			// Speed is converted from m/s to km/h: 5 m/s gives 18.0, which splitDot shows as 18.
			last = context.getString(R.string.run_analysis_speed,
					CommonUtil.splitDot(CommonUtil.round(info.sportSpeed * 3.6, 2)));
		}
		// Distance is in metres, so 5230 becomes 5.23; the start time uses the default locale and
		// time zone.
		return new String[] {
				name + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(info.startDate)),
				context.getString(R.string.run_analysis_distance,
						CommonUtil.splitDot(CommonUtil.round(info.sportDistance / 1000.0, 2))),
				context.getString(R.string.run_analysis_time, time),
				context.getString(R.string.run_analysis_calc, CommonUtil.splitDot(CommonUtil.round(info.sportHeat, 2))),
				last };
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.analysis_share_tv) {
			Intent intent = new Intent(this, SportResultShareActivity.class);
			intent.putExtra(Prefs.EXTRA_KEY_SPORT_ID, sportId);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// MapView is destroyed after the activity's own teardown, and onPause and
		// onSaveInstanceState are forwarded the same way.
		mapView.onDestroy();
	}
}
