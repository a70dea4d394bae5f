/*
 * Stand-in for the SlidingMenu side-menu library's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
 * (not served by a package registry). Only what the app calls: one frame holding the content
 * ("above") view and the menu ("behind") view; the menu lies over the left part of the content
 * while showing and is hidden otherwise; a tap on the content beside the shown menu closes it and
 * reaches nothing else. No drag or swipe.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View mContent;
	private View mMenu;
	private int mTouchModeAbove;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View view) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = view;
		addView(view, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		boolean showing = isMenuShowing();
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = view;
		// the menu leaves a strip of the content visible on the right
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.rightMargin = (int) (60 * getResources().getDisplayMetrics().density);
		addView(view, params);
		view.setVisibility(showing ? VISIBLE : GONE);
	}

	/** Kept only: the stand-in opens and closes the menu by calls, not by touch. */
	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	/** While the menu shows, a touch on the content beside it goes to this view, not the content. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return onContentBesideMenu(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!onContentBesideMenu(ev)) {
			return super.onTouchEvent(ev);
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			showContent();
		}
		return true;
	}

	private boolean onContentBesideMenu(MotionEvent ev) {
		return isMenuShowing() && ev.getX() >= mMenu.getRight();
	}

	public boolean isMenuShowing() {
		return mMenu != null && mMenu.getVisibility() == VISIBLE;
	}

	public void showMenu() {
		if (mMenu != null) {
			mMenu.setVisibility(VISIBLE);
		}
	}

	public void showContent() {
		if (mMenu != null) {
			mMenu.setVisibility(GONE);
		}
	}
}
