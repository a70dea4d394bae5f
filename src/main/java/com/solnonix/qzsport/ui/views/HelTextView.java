/*
 * TextView whose constructors all apply a typeface loaded from a font file in the app assets.
 */
package com.solnonix.qzsport.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 使用细体字 (assets/font/HelveticaNeueThin.ttf) 的 TextView
 */
public class HelTextView extends TextView {

	public HelTextView(Context context) {
		super(context);
		init(context);
	}

	public HelTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HelTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Every constructor calls this, so views built in code and from XML get the same font; the
		// file is loaded again for each view.
		setTypeface(Typeface.createFromAsset(context.getAssets(), "font/HelveticaNeueThin.ttf"));
	}
}
