/*
 * Base FragmentActivity that gives subclasses typed access to the title bar included in their
 * layouts.
 */
package com.solnonix.qzsport.ui;

import android.support.v4.app.FragmentActivity;

import com.solnonix.eggplantsport.R;
import com.solnonix.qzsport.ui.views.TitleBar;

/**
 * 界面基类
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * 布局中 <include layout="@layout/title_bar"/> 的标题栏
	 */
	public TitleBar getTitleBar() {
		// findViewById returns null when the current layout has no title_bar view, so callers get
		// null.
		return (TitleBar) findViewById(R.id.title_bar);
	}
}
