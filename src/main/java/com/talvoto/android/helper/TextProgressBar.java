/*
 * A progress bar that paints a fixed message in black over itself; each draw sizes the text to
 * half the bar's height and centres it.
 */
package com.talvoto.android.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.talvoto.android.R;

public class TextProgressBar extends ProgressBar {

	private String text = "Recording in progress..Please remain still";
	private Paint textPaint = new Paint();

	public TextProgressBar(Context context) {
		super(context);
		textPaint.setColor(context.getResources().getColor(R.color.black));
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setColor(context.getResources().getColor(R.color.black));
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint.setColor(context.getResources().getColor(R.color.black));
	}

	/**
	 * Draws the bar, then the text centred over it.
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Text size follows the current height, so a 40-pixel-tall bar gets 20-pixel text.
		textPaint.setTextSize(getHeight() / 2f);
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Bounds are measured from the baseline origin, so subtracting their centre moves the text
		// box's middle onto the view's middle.
		canvas.drawText(text, getWidth() / 2f - bounds.centerX(), getHeight() / 2f - bounds.centerY(), textPaint);
	}
}
