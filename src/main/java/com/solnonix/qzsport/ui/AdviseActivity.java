/*
 * Shows the advise text resource in a single TextView that is built in code and used as the whole
 * content view.
 */
package com.solnonix.qzsport.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.solnonix.eggplantsport.R;

public class AdviseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView advise_tv = new TextView(this);
		advise_tv.setText(R.string.advise_text);
		setContentView(advise_tv);
	}
}
