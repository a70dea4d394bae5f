/*
 * Draws a 200 by 12 pixel calorie progress bar: a light gray background with a green fill
 * proportional to the percent.
 */
package com.solnonix.android.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class BitmapUtils {

	private static final int BAR_WIDTH = 200;
	private static final int BAR_HEIGHT = 12;

	/**
	 * 生成热量完成度进度条图片：灰色底，绿色按百分比填充
	 */
	public static Bitmap generateCalRateBitmap(int percent) {
		// Percent is clamped to 0..100 so the fill never exceeds the bar.
		if (percent < 0) {
			percent = 0;
		} else if (percent > 100) {
			percent = 100;
		}
		Bitmap bmp = Bitmap.createBitmap(BAR_WIDTH, BAR_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(0, 0, BAR_WIDTH, BAR_HEIGHT, paint);
		paint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
		// Integer math: 37 percent fills 200*37/100 = 74 pixels.
		canvas.drawRect(0, 0, BAR_WIDTH * percent / 100, BAR_HEIGHT, paint);
		return bmp;
	}
}
