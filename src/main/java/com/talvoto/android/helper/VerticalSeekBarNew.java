/*
 * Turns a standard SeekBar a quarter turn by swapping width and height when measuring and sizing,
 * rotating the canvas before drawing, and mapping touches from the bottom edge itself. setProgress
 * forces a resize pass so the thumb follows changes made in code.
 */
package com.talvoto.android.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically: the minimum at the bottom, the maximum at the top.
 */
public class VerticalSeekBarNew extends SeekBar {

    public VerticalSeekBarNew(Context context) {
        super(context);
    }

    public VerticalSeekBarNew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBarNew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent sees the swapped size, so it lays the track out along this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Measured with the specs swapped and the result swapped back, so the view takes a tall
        // box.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 and shifting by -height maps the parent's horizontal drawing into this
        // view's vertical space, with the start at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    /**
     * The thumb is placed for the new progress at once, since the rotated bar does not relayout.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int range = getMax() - getMin();
                float fromBottom = getHeight() - event.getY();
                // Distance from the bottom as a fraction of the height, scaled to the range: with
                // min 0, max 100 and height 200, a touch at y 50 gives fromBottom 150 and progress
                // 75. Math.max(1, height) avoids dividing by zero before layout, and the clamp
                // handles touches outside the view.
                int progress = getMin() + Math.round(range * fromBottom / Math.max(1, getHeight()));
                setProgress(Math.max(getMin(), Math.min(getMax(), progress)));
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        return true;
    }
}
