/*
 * Draws a row of equal segments with one of them highlighted, and slides the highlight to another
 * segment when the position changes. onDraw lays out the segments and records each segment's left
 * edge in segmentStarts. setPosition only records the wanted index; anm then animates from the
 * shown index to it, but only once those edges have been recorded. The animation first stretches
 * the highlight's leading edge to the target and then pulls its trailing edge after it, and it
 * starts another run if the wanted index changed in the meantime.
 */
package com.velrorix.odigo.ctls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.Consts;

public class ScrollingIndicator extends View {

    Paint inactivePaint = new Paint();
    Paint activePaint = new Paint();

    /**
     * count is the number of segments, pos is the index shown or being animated to, and needpos is
     * the latest requested index.
     */
    int count = 1;
    int pos = 0;
    int needpos = 0;

    boolean animating = false;
    /**
     * Stays false until onDraw has filled segmentStarts for the current count, because anm reads
     * its edges from that array.
     */
    boolean startsReady = false;
    boolean ffwd = false;
    /**
     * animx0 is the trailing edge of the moving highlight; animx1, declared further down, is the
     * leading edge.
     */
    float[] segmentStarts = new float[1];
    float animx0 = 0;

    public ScrollingIndicator(Context context) {
        this(context, null, 0);
    }

    public ScrollingIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollingIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inactivePaint.setColor(0xff808080); // 50%
        activePaint.setColor(0xffffffff);
    }

    public final void setCount(int newcount)
    {
        // pos is left unchanged, so if it is at or past the new count, onDraw draws nothing until
        // a valid position is set.
        count = newcount;
        segmentStarts = new float[count];
        startsReady = false;
        invalidate();
    }

    public final void setPosition(int newPos)
    {
        needpos = newPos;
        // Before the first draw this only stores needpos; onDraw starts the animation once the
        // edges are known.
        if(pos != newPos && startsReady)
            anm();
    }

    private void anm()
    {
        // Skips when already at the target, while a run is active (its last callback calls anm
        // again), or when either index falls outside the recorded edges.
        if(pos != needpos && !animating && needpos >= 0 && needpos < segmentStarts.length && pos >= 0 && pos < segmentStarts.length) {
            final float start = segmentStarts[pos];
            final float end = segmentStarts[needpos];
            animx0 = start;
            animx1 = start;
            final boolean forward = needpos > pos;
            ffwd = forward;
            // For t below 0.5 the leading edge moves; after that the trailing edge follows.
            // Example with start 0 and end 204: at t 0.25, animx1 is 102 and animx0 is 0; at t
            // 0.75, animx1 is 204 and animx0 is 102.
            Anim.animate(0, 1, 200, 2, (float t, boolean last) -> {
                if(t < 0.5f)
                    animx1 = Bench.lerpFloat(start, end, t * 2);
                else {
                    animx1 = end;
                    animx0 = Bench.lerpFloat(start, end, (t - 0.5f) * 2);
                }
                invalidate();
                if(last)
                {
                    animating = false;
                    if(needpos != pos)
                        anm();
                }
            });
            // pos jumps to the target at once, so setPosition compares against the destination,
            // and a repeated request for the same index does nothing.
            pos = needpos;
            animating = true;
        }
    }

    float animx1 = 0.0f;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(count <= 1 || pos >= count)
            return;

        int w =canvas.getWidth();
        int h = canvas.getHeight();
        float space = Consts.dp3;
        // Gaps are taken out first and the rest is split evenly; with w 300, count 3 and a 6 px
        // gap, step is 96 and the edges are 0, 102 and 204.
        float step = (w - (count-1) * space) / count;

        for(int i = 0; i < count; ++i)
        {
            final float x = (step + space) * i;
            segmentStarts[i] = x;
            // The inactive rectangle at pos is skipped when idle because the active one covers it;
            // during a run every segment needs its grey base.
            if(animating || i != pos)
                canvas.drawRect(x, 0, x + step, h, inactivePaint);
        }
        if(animating)
        {
            // Going forward, the highlight spans from the trailing edge to the end of the leading
            // segment; going back, the edges swap roles.
            if(ffwd)
                canvas.drawRect(animx0, 0, animx1 + step, h, activePaint);
            else
                canvas.drawRect(animx1, 0, animx0 + step, h, activePaint);

        }
        else
        {
            final float x = segmentStarts[pos];
            canvas.drawRect(x, 0, x+step, h, activePaint);
        }

        // Starts a position change that was requested before any edges had been recorded.
        if(!startsReady && needpos != pos)
            anm();

        startsReady = true;
    }
}
