package com.velrorix.toolkit.ui.ctls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.R;

/**
 * A rounded box that fills with the checked colour from its centre, then draws the tick. A click
 * toggles it, or goes to the parent handler once one is set.
 */
public class SmoothCheckBox extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked);
    }

    /**
     * Gets the clicks on the box and on its parent, and sets the new state itself.
     */
    public interface ParentHandler {
        void onClick(SmoothCheckBox checkBox);
    }

    boolean checked = false;
    /**
     * Drawn state: 0 unchecked, 1 checked. The fill grows in the first half, the tick in the second.
     */
    float prog = 0;
    ValueAnimator anim;
    OnCheckedChangeListener listener;
    ParentHandler parentHandler;

    int checkedColor = CoreApp.getResColor(R.color.yellowbutton);
    int tickColor = CoreApp.getResColor(R.color.colorPrimaryDark);
    int uncheckedColor = CoreApp.getResColor(R.color.colorPrimary);
    int borderColor = 0xFFCCCCCC;
    int disabledColor = 0xFFA6B2BC;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF box = new RectF();

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setOnClickListener(v -> {
            if (parentHandler != null) parentHandler.onClick(this);
            else setChecked(!checked, true);
        });
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
        listener = l;
    }

    /**
     * Clicks on the parent view act as clicks on the box. A null handler leaves both to toggle the box.
     */
    public void setParentHandler(ParentHandler handler) {
        parentHandler = handler;
        ((View)getParent()).setOnClickListener(v -> callOnClick());
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean c) {
        setChecked(c, false);
    }

    /**
     * The listener hears only a real change, whether it came from a click or from code.
     */
    public void setChecked(boolean c, boolean animate) {
        if (anim != null) anim.cancel();
        if (animate) {
            anim = ValueAnimator.ofFloat(prog, c ? 1 : 0);
            anim.setDuration(300);
            anim.addUpdateListener(a -> {
                prog = (float)a.getAnimatedValue();
                invalidate();
            });
            anim.start();
        } else {
            prog = c ? 1 : 0;
            invalidate();
        }
        if (checked != c) {
            checked = c;
            if (listener != null) listener.onCheckedChanged(this, c);
        }
    }

    public void setCheckedColor(int color) {
        checkedColor = color;
        invalidate();
    }

    public void setTickColor(int color) {
        tickColor = color;
        invalidate();
    }

    public void setUncheckedColor(int color, int border) {
        uncheckedColor = color;
        borderColor = border;
        invalidate();
    }

    public void setDisabledColor(int color) {
        disabledColor = color;
        invalidate();
    }

    public int getDisabledColor() {
        return disabledColor;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int d = Consts.DpToPix(25);
        setMeasuredDimension(resolveSize(d, widthMeasureSpec), resolveSize(d, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = Math.min(getWidth(), getHeight()), st = s / 12, r = s / 5;
        box.set(st / 2, st / 2, s - st / 2, s - st / 2);
        box.offset((getWidth() - s) / 2, (getHeight() - s) / 2);
        boolean en = isEnabled();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(uncheckedColor);
        canvas.drawRoundRect(box, r, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(st);
        paint.setColor(en ? borderColor : disabledColor);
        canvas.drawRoundRect(box, r, r, paint);

        float f = Math.min(prog * 2, 1);
        if (f > 0) {
            float h = s / 2 * f, x = box.centerX(), y = box.centerY();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(en ? checkedColor : disabledColor);
            canvas.drawRoundRect(x - h, y - h, x + h, y + h, r * f, r * f, paint);
        }

        // The tick runs A-B-C; A-B is about a third of its length.
        float t = prog * 2 - 1;
        if (t > 0) {
            float w = box.width(), ax = box.left + w * .25f, ay = box.top + w * .52f,
                bx = box.left + w * .43f, by = box.top + w * .7f, cx = box.left + w * .76f, cy = box.top + w * .34f;
            float k = Math.min(t / .34f, 1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s / 8);
            paint.setColor(tickColor);
            canvas.drawLine(ax, ay, ax + (bx - ax) * k, ay + (by - ay) * k, paint);
            k = (t - .34f) / .66f;
            if (k > 0) canvas.drawLine(bx, by, bx + (cx - bx) * k, by + (cy - by) * k, paint);
        }
    }
}
