/*
 * Draws a rounded track with centred text and a draggable knob that can only be grabbed on the
 * knob itself. offset moves between 0 and maxOffset while grabX is non-negative, and releasing at
 * the far end calls SlideListener.onDone. A release anywhere else, or a cancel, returns the knob
 * to the start through reset. Without a bitmap, the knob is a grey circle whose diameter equals
 * the view height.
 */
package com.solnonix.qzsport.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solnonix.eggplantsport.R;

/**
 * 滑动控制条：把左边的图标拖到右端松手即完成 (SlideListener.onDone)，没拖到头则弹回起点
 */
public class SlideView extends View {

	public interface SlideListener {
		void onDone();
	}

	private SlideListener slideListener;
	private Bitmap slideIcon;
	private String slideText;
	/** 图标当前左边距 */
	private float offset = 0;
	/** 按下时手指在图标内的位置，-1 表示没有在拖动 */
	private float grabX = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 布局中 android:text="@string/..." 为初始文字
		slideText = context.getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android",
				"text", R.string.run_slide_start));
	}

	public void setSlideListener(SlideListener listener) {
		slideListener = listener;
	}

	public void setSlideIcon(Bitmap icon) {
		slideIcon = icon;
		invalidate();
	}

	public void setSlideText(String text) {
		slideText = text;
		invalidate();
	}

	/** 图标回到起点 */
	public void reset() {
		offset = 0;
		grabX = -1;
		invalidate();
	}

	private float iconSize() {
		// The fallback to the view height matches the circle drawn in onDraw when there is no
		// icon.
		return slideIcon != null ? slideIcon.getWidth() : getHeight();
	}

	private float maxOffset() {
		// Zero when the view is narrower than the icon, so the knob cannot move.
		return Math.max(0, getWidth() - iconSize());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press outside the knob returns false, so this view gets no further events for that
			// gesture.
			if (event.getX() < offset || event.getX() > offset + iconSize()) {
				return false;
			}
			// Keeping the finger's offset inside the knob stops it from jumping on the first move.
			grabX = event.getX() - offset;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (grabX >= 0) {
				// The knob is clamped to the track; for example, with a width of 300, an icon of
				// 60 and a grab at 20, a finger at 150 gives an offset of 130, and a finger at 400
				// gives 240.
				offset = Math.min(maxOffset(), Math.max(0, event.getX() - grabX));
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			// After success the knob stays at the end until reset is called, and with no listener
			// even a complete slide snaps back.
			if (grabX >= 0 && offset >= maxOffset() && slideListener != null) {
				grabX = -1;
				slideListener.onDone();
			} else {
				reset();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			reset();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		rect.set(0, 0, getWidth(), h);
		paint.setColor(0x33000000);
		canvas.drawRoundRect(rect, h / 2, h / 2, paint);
		if (slideText != null) {
			paint.setColor(Color.DKGRAY);
			paint.setTextSize(h / 3);
			paint.setTextAlign(Paint.Align.CENTER);
			// Subtracting ascent, which is negative, and descent centres the text vertically
			// around the middle of the track.
			canvas.drawText(slideText, getWidth() / 2f, (h - paint.ascent() - paint.descent()) / 2, paint);
		}
		if (slideIcon != null && !slideIcon.isRecycled()) {
			// A recycled bitmap is not drawn; the plain circle is used in its place.
			canvas.drawBitmap(slideIcon, offset, (h - slideIcon.getHeight()) / 2, null);
		} else {
			paint.setColor(Color.GRAY);
			canvas.drawCircle(offset + h / 2, h / 2, h / 2, paint);
		}
	}
}
