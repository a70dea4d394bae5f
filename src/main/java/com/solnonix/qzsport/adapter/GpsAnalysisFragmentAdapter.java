/*
 * Supplies ViewPager pages that each show one string from the list, coloured and labelled
 * according to sportType. Page 0 is labelled steps for type 0 and distance for types 1 and 2, page
 * 1 is labelled heat, and each type uses its own text colour. Both setters replace state and call
 * notifyDataSetChanged. getItemPosition then makes the pager rebuild every page so the new values
 * show.
 */
package com.solnonix.qzsport.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnonix.eggplantsport.R;

import java.util.List;

public class GpsAnalysisFragmentAdapter extends PagerAdapter{
	private Context context;
	private List<String> list;
	private LayoutInflater inflater;
	public int sportType = 0;

	public GpsAnalysisFragmentAdapter(List<String> list, final Context context) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	//改进图片切换时不刷新问题
	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE tells the pager to destroy and re-create each page after
		// notifyDataSetChanged, so instantiateItem reapplies the text and colour.
		return POSITION_NONE;
	}

	public Object instantiateItem(ViewGroup view, int position) {
		// The page view is added to the container and also returned as the page key, which
		// isViewFromObject compares by identity.
		View imageLayout = inflater.inflate(R.layout.adapter_fragment_gps_analysis, view, false);

		((ViewPager) view).addView(imageLayout);

		TextView num_tv = (TextView)imageLayout.findViewById(R.id.num_tv);
		TextView unit_tv = (TextView)imageLayout.findViewById(R.id.unit_tv);

		switch (sportType) {
		case 0:
			num_tv.setTextColor(Color.parseColor("#BB00F7"));
			unit_tv.setTextColor(Color.parseColor("#BB00F7"));
			if(position == 0)unit_tv.setText(context.getString(R.string.total_steps));
			break;
		case 1:
			num_tv.setTextColor(Color.parseColor("#00CDC7"));
			unit_tv.setTextColor(Color.parseColor("#00CDC7"));
			if(position == 0)unit_tv.setText(context.getString(R.string.total_distance));
			break;
		case 2:
			if(position == 0)unit_tv.setText(context.getString(R.string.total_distance));
			num_tv.setTextColor(Color.parseColor("#FF0091"));
			unit_tv.setTextColor(Color.parseColor("#FF0091"));
			break;
		}
		// Pages past index 1 get no label from this code and keep the layout's own text.
		if(position == 1)unit_tv.setText(context.getString(R.string.total_heat));

		num_tv.setText(list.get(position));

		return imageLayout;
	}


	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {}

	/**
	 * No page state is saved, and restoreState ignores whatever it is given.
	 */
	@Override
	public Parcelable saveState() {return null;}

	@Override
	public void startUpdate(View container) {}

	@Override
	public void finishUpdate(View container) {}

	/**
	 * Removes the page view that instantiateItem added, casting the container to ViewPager as
	 * instantiateItem does.
	 */
	@Override
	public void destroyItem(View view, int position, Object object) {
		((ViewPager) view).removeView((View) object);
	}

	public void setDataChange(List<String> list){
		this.list = list;
		notifyDataSetChanged();
	}

	public void setSportType(int sportType){
		this.sportType = sportType;
		notifyDataSetChanged();
	}
}
