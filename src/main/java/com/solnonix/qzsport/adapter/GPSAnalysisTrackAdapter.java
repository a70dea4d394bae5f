/*
 * Fills a list view with one row per SportInfo, storing a view holder in each row's tag so
 * inflated rows can be reused. Rows with dataType 0 show the distance and a number derived from
 * it. Other rows show start and end hours, the duration and a dot. The sportType field picks walk,
 * run or ride icons, with a separate icon set for each row kind. setDataChange swaps the backing
 * list and setSportType changes the icon set, and both trigger a redraw.
 */
package com.solnonix.qzsport.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnonix.android.sdk.db.SportInfo;
import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.utils.CommonUtil;
import com.solnonix.qzsport.utils.DateUtil;

import java.util.List;

public class GPSAnalysisTrackAdapter extends BaseAdapter{
	/**
	 * Backing list. getCount, getItem and getView read it directly, so it must not be null.
	 */
	private List<SportInfo> list;
	private LayoutInflater mInflater;
	public Context context;
	public int sportType = 0;

	public GPSAnalysisTrackAdapter(final Context context, List<SportInfo> value) {
		this.list = value;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		Holder holder;
		// A new row is inflated and its holder is filled once. Recycled rows reuse the holder
		// stored in their tag.
		if (view == null) {
			holder = new Holder();
			view = mInflater.inflate(R.layout.adapter_fragment_gps_analysis_track, null);
			view.setTag(holder);
			holder.sport_iv = (ImageView)view.findViewById(R.id.sport_iv);
			holder.time_tv = (TextView)view.findViewById(R.id.time_tv);
			holder.distance_tv = (TextView)view.findViewById(R.id.distance_tv);
			holder.sportTime_tv = (TextView)view.findViewById(R.id.sportTime_tv);
			holder.dot_iv = (ImageView)view.findViewById(R.id.dot_iv);
			holder.heat_tv = (TextView)view.findViewById(R.id.heat_tv);
		}else{
			holder = (Holder)view.getTag();
		}
		SportInfo info = list.get(position);

		// sportDistance is divided by 1000 and rounded by CommonUtil.round to two places. The
		// result feeds both the distance text and the derived value below.
		double sportDistance = CommonUtil.round(info.sportDistance/1000D, 2);
		holder.distance_tv.setText(sportDistance+"");
		if(info.dataType == 0){
			holder.time_tv.setVisibility(View.GONE);
			holder.dot_iv.setVisibility(View.GONE);


			// The value is distance / 5 * 60, truncated, so 2.5 gives 30. A small distance such as
			// 0.05 gives 0.6, which truncates to 0 and is shown as "1". Only a distance of exactly
			// 0 shows "0".
			int realPace = (int) ((sportDistance/5D) * 60);
			if(realPace == 0 && sportDistance==0){
				holder.sportTime_tv.setText("0");
			}else{
				holder.sportTime_tv.setText(realPace==0?"1":realPace+"");
			}

			// Only sportType 0, 1 and 2 set an image. Any other value leaves whatever image the
			// row view already shows.
			switch (sportType) {
			case 0:
				holder.sport_iv.setImageResource(R.drawable.analysis_item_walk);
				break;
			case 1:
				holder.sport_iv.setImageResource(R.drawable.analysis_item_run);
				break;
			case 2:
				holder.sport_iv.setImageResource(R.drawable.analysis_item_ride);
				break;
			}
		}else{
			holder.time_tv.setText(DateUtil.getHourFromTime(info.startDate)+" — "+DateUtil.getHourFromTime(info.endDate));
			holder.time_tv.setVisibility(View.VISIBLE);
			// The duration text comes from DateUtil.getOffsetTimes applied to the start and end
			// dates.
			holder.sportTime_tv.setText(DateUtil.getOffsetTimes(info.startDate, info.endDate)+"");
			holder.dot_iv.setVisibility(View.VISIBLE);

			switch (sportType) {
			case 0:
				holder.sport_iv.setImageResource(R.drawable.walk_item_bg);
				break;
			case 1:
				holder.sport_iv.setImageResource(R.drawable.run_item_bg);
				break;
			case 2:
				holder.sport_iv.setImageResource(R.drawable.ride_item_bg);
				break;
			}

		}
		// For both row kinds, heat is rounded to one place and formatted by CommonUtil.splitDot.
		holder.heat_tv.setText(CommonUtil.splitDot(CommonUtil.round(info.sportHeat, 1)));

		return view;
	} 

	public void setDataChange(List<SportInfo> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public void setSportType(int sportType){
		this.sportType = sportType;
		notifyDataSetChanged();
	}

	private final class Holder{
		ImageView sport_iv;
		TextView time_tv;
		TextView sportTime_tv;
		TextView distance_tv;
		ImageView dot_iv;
		TextView heat_tv;
	}

}
