/*
 * Shows the about text resource in a single TextView that is built in code and used as the whole
 * content view, with no layout file.
 */
package com.solnonix.qzsport.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.solnonix.eggplantsport.R;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView about_tv = new TextView(this);
		about_tv.setText(R.string.about_text);
		setContentView(about_tv);
	}
}
