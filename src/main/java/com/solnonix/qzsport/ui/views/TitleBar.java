/*
 * Compound title bar whose child views come from the title_bar layout and are looked up once
 * inflation finishes. The setters change those children directly, so they can only be used after
 * onFinishInflate.
 */
package com.solnonix.qzsport.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnonix.eggplantsport.R;

/**
 * 标题栏（布局 title_bar）：左图标、标题、右图标
 */
public class TitleBar extends RelativeLayout {

	private ImageView leftIv;
	private TextView titleTv;
	private ImageView rightIv;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Before this runs, the three child fields are null and the setters would throw.
		leftIv = (ImageView) findViewById(R.id.title_bar_iv_left);
		titleTv = (TextView) findViewById(R.id.title_bar_tv_title);
		rightIv = (ImageView) findViewById(R.id.title_bar_iv_right);
	}

	public void setBackColor(int color) {
		setBackgroundColor(color);
	}

	public void setTitle(String title) {
		titleTv.setText(title);
	}

	public void setTitleColor(int color) {
		titleTv.setTextColor(color);
	}

	public void setLeftIcon(int resId, View.OnClickListener listener) {
		// The left icon accepts -1 in the same way to hide itself.
		setIcon(leftIv, resId, listener);
	}

	/** resId -1 隐藏右图标 */
	public void setRightIcon(int resId, View.OnClickListener listener) {
		setIcon(rightIv, resId, listener);
	}

	private void setIcon(ImageView iv, int resId, View.OnClickListener listener) {
		// Passing -1 also removes the listener so a hidden icon holds no handler; any other id
		// shows the icon with the given listener.
		if (resId == -1) {
			iv.setVisibility(View.GONE);
			iv.setOnClickListener(null);
			return;
		}
		iv.setImageResource(resId);
		iv.setOnClickListener(listener);
		iv.setVisibility(View.VISIBLE);
	}
}
