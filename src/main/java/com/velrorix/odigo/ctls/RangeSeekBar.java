/*
 * Holds the span as ints clamped to absMin..absMax and maps each value linearly onto the padded
 * track for drawing. On ACTION_DOWN the nearer thumb is held, every move turns x back into a
 * rounded value through drag, and release clears the hold and reports the pair to the listener.
 * The setters clamp and push the other end along but never notify. Values are stored as int and
 * handed out as Integer cast to T.
 */
package com.velrorix.odigo.ctls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.toolkit.Consts;

/**
 * Two thumbs on a track pick a span of whole numbers (ages, 18 to 99). Setting one end past the
 * other pushes the other along. In single-thumb mode one thumb carries min and max together.
 */
public class RangeSeekBar<T extends Number> extends View {

    /**
     * Runs on every release of a held thumb, whether or not anything changed. During a drag it
     * runs on each real change, but only when notifyWhileDragging is set.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Largest span allowed between the thumbs while dragging: the dragged thumb pulls the other
     * one along. Negative means no limit.
     */
    public int maxdelta = -1;

    /**
     * Inclusive bounds; pos and drag divide by their difference, so the two must differ.
     */
    int absMin = 18, absMax = 99;
    /**
     * Kept as absMin <= selMin <= selMax <= absMax by clamp and by pushing the other end.
     */
    int selMin = 18, selMax = 99;
    boolean single = false;
    boolean notifyWhileDragging = false;
    /**
     * Thumb being dragged: 0 none, 1 min, 2 max.
     */
    int pressed = 0;
    OnRangeSeekBarChangeListener<T> listener;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The track is inset by this on both sides, so a thumb at either end stays inside the padding.
     */
    final float radius = Consts.dp10;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @SuppressWarnings("unchecked")
    public T getAbsoluteMinValue() {
        return (T)Integer.valueOf(absMin);
    }

    public void setSelectedMinValue(T value) {
        // With selMax 30, a min of 40 makes both 40; a min of 10 is clamped to 18.
        selMin = clamp(value.intValue());
        if (selMax < selMin) selMax = selMin;
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        selMax = clamp(value.intValue());
        if (selMin > selMax) selMin = selMax;
        invalidate();
    }

    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> l) {
        listener = l;
    }

    /**
     * Turning it on collapses the span onto the min value.
     */
    public void singleThumb(boolean on) {
        single = on;
        if (on) selMax = selMin;
        invalidate();
    }

    int clamp(int v) {
        return Math.max(absMin, Math.min(absMax, v));
    }

    float left() {
        return getPaddingLeft() + radius;
    }

    float width() {
        return getWidth() - getPaddingRight() - radius - left();
    }

    float pos(int v) {
        // With left 30 and width 810, value 58 sits at 30 + 810 * 40 / 81 = 430.
        return left() + width() * (v - absMin) / (absMax - absMin);
    }

    @SuppressWarnings("unchecked")
    void notifyListener() {
        if (listener != null)
            listener.onRangeSeekBarValuesChanged(this, (T)Integer.valueOf(selMin), (T)Integer.valueOf(selMax));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) return false;
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; on top of each other, the side of the touch decides.
                pressed = x - pos(selMin) < pos(selMax) - x ? 1 : 2;
                // Keeps a scrolling parent from taking over the gesture once a thumb is held.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Falls through: the thumb jumps to the touch.
            case MotionEvent.ACTION_MOVE:
                if (pressed != 0) drag(x);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressed == 0) break;
                pressed = 0;
                invalidate();
                // Reports the final pair even if the drag changed nothing.
                notifyListener();
        }
        return true;
    }

    void drag(float x) {
        // Inverse of pos, rounded to a whole value: with left 30 and width 810, x 430 gives 18 +
        // 400 * 81 / 810 = 58.
        int v = clamp(Math.round(absMin + (x - left()) * (absMax - absMin) / width()));
        int m0 = selMin, m1 = selMax;
        if (single) selMin = selMax = v;
        else if (pressed == 1) {
            selMin = v;
            if (selMax < v) selMax = v;
            // With maxdelta 10, selMax 60 and the min dragged to 45, the gap of 15 is too wide, so
            // selMax drops to 55.
            if (maxdelta >= 0 && selMax - selMin > maxdelta) selMax = selMin + maxdelta;
        } else {
            selMax = v;
            if (selMin > v) selMin = v;
            if (maxdelta >= 0 && selMax - selMin > maxdelta) selMin = selMax - maxdelta;
        }
        invalidate();
        if (notifyWhileDragging && (m0 != selMin || m1 != selMax)) notifyListener();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wants 200 dp by 40 dp plus vertical padding, within what the parent's spec allows.
        setMeasuredDimension(resolveSize(Consts.DpToPix(200), widthMeasureSpec),
            resolveSize(Consts.dp40 + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x0 = pos(selMin), x1 = pos(selMax);
        paint.setStrokeWidth(Consts.dp3);
        paint.setColor(0x66FFFFFF);
        canvas.drawLine(left(), y, left() + width(), y, paint);
        paint.setColor(App.getResColor(R.color.yellowbutton));
        canvas.drawLine(x0, y, x1, y, paint);
        paint.setColor(0xFFFFFFFF);
        // The held thumb is drawn at full radius and an idle one at 80%; in single mode any press
        // enlarges the lone thumb.
        canvas.drawCircle(x0, y, pressed == 1 || pressed != 0 && single ? radius : radius * .8f, paint);
        if (!single) canvas.drawCircle(x1, y, pressed == 2 ? radius : radius * .8f, paint);
    }
}
