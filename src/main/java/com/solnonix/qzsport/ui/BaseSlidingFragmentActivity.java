/*
 * Hosts a SlidingMenu as the real content view, so the layout passed to setContentView becomes the
 * front panel and the one passed to setBehindContentView becomes the menu. Both setters use
 * mSlidingMenu, so they work only after this class's onCreate has created it.
 */
package com.solnonix.qzsport.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * 带侧滑菜单的FragmentActivity：setContentView的布局为上层内容，setBehindContentView的布局为菜单
 */
public class BaseSlidingFragmentActivity extends FragmentActivity {

	private int mTitleRes;
	private SlidingMenu mSlidingMenu;

	/**
	 * @param titleRes 标题字符串，-1 不设标题
	 */
	public BaseSlidingFragmentActivity(int titleRes) {
		mTitleRes = titleRes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only positive resource ids set a title, so -1 and 0 both leave the default.
		if (mTitleRes > 0) {
			setTitle(mTitleRes);
		}
		mSlidingMenu = new SlidingMenu(this);
		// This goes to the superclass because the overridden setContentView would try to place the
		// menu inside itself.
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflating with the menu as parent but attachToRoot false gives the view its layout
		// params without adding it to the menu directly.
		mSlidingMenu.setContent(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}
}
