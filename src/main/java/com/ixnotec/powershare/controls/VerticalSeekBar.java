/*
 * A seek bar laid out, drawn and dragged vertically: width and height are swapped when measuring,
 * the canvas is turned a quarter turn so the minimum sits at the bottom, and a touch sets the
 * progress from its height on the bar. A disabled bar ignores touches.
 */
package com.ixnotec.powershare.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar
{
    public VerticalSeekBar(Context ctx)
    {
        super(ctx);
    }

    public VerticalSeekBar(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas c)
    {
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    /**
     * The thumb is placed during onSizeChanged, so it is run again to move the thumb with the new
     * progress.
     */
    @Override
    public synchronized void setProgress(int progress)
    {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            setPressed(true);
            setProgressFromTouch(event);
            break;
        case MotionEvent.ACTION_MOVE:
            setProgressFromTouch(event);
            break;
        case MotionEvent.ACTION_UP:
            setProgressFromTouch(event);
            setPressed(false);
            break;
        case MotionEvent.ACTION_CANCEL:
            setPressed(false);
            break;
        }
        return true;
    }

    /**
     * The bottom of the bar is 0 and the top is getMax(); a touch outside the bar is clamped by
     * setProgress, which also tells the seek bar's listener.
     */
    private void setProgressFromTouch(MotionEvent event)
    {
        int height = getHeight() - getPaddingLeft() - getPaddingRight();
        float fromBottom = getHeight() - getPaddingLeft() - event.getY();
        int progress = Math.round(getMax() * fromBottom / height);
        setProgress(progress);
    }
}
