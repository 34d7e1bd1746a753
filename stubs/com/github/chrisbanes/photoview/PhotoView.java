// Stand-in for com.github.chrisbanes.photoview.PhotoView: an ImageView that fits its picture and zooms it by pinch and double tap.
package com.github.chrisbanes.photoview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private static final float MID_SCALE = 1.75f, MAX_SCALE = 3f;

    // picture -> view: mBase fits the (rotated) picture, mSupp holds the user's zoom and pan
    private final Matrix mBase = new Matrix(), mSupp = new Matrix(), mDraw = new Matrix();
    private float mRotation;
    private final ScaleGestureDetector mScaler;
    private final GestureDetector mGestures;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float s = getScale(), to = Math.max(1, Math.min(MAX_SCALE, s * d.getScaleFactor()));
                zoom(to / s, d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                mSupp.postTranslate(-dx, -dy);
                apply();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float s = getScale();
                animateScale(s < MID_SCALE ? MID_SCALE : s < MAX_SCALE ? MAX_SCALE : 1, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // null while the ImageView constructor sets an android:src
        if (mSupp != null) {
            mSupp.reset();
            fit();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        mScaler.onTouchEvent(e);
        if (!mScaler.isInProgress()) mGestures.onTouchEvent(e);
        return true;
    }

    public float getScale() {
        float[] v = new float[9];
        mSupp.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    /**
     * Takes any scale with no check, while PhotoView throws IllegalArgumentException for a scale
     * outside its minimum and maximum, here 1 and 3.
     */
    public void setScale(float scale, boolean animate) {
        if (animate) animateScale(scale, getWidth() / 2f, getHeight() / 2f);
        else zoom(scale / getScale(), getWidth() / 2f, getHeight() / 2f);
    }

    public void setRotationTo(float degrees) {
        mRotation = degrees % 360;
        fit();
    }

    private void animateScale(float to, float x, float y) {
        ValueAnimator a = ValueAnimator.ofFloat(getScale(), to);
        a.setDuration(200);
        a.addUpdateListener(v -> zoom((Float) v.getAnimatedValue() / getScale(), x, y));
        a.start();
    }

    private void zoom(float factor, float x, float y) {
        mSupp.postScale(factor, factor, x, y);
        apply();
    }

    private void fit() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0) return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mBase.setRotate(mRotation);
        mBase.mapRect(r);
        mBase.postTranslate(-r.left, -r.top);
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, r.width(), r.height()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mBase.postConcat(m);
        apply();
    }

    /** Keeps the picture centred where it is smaller than the view and the view covered where larger. */
    private void apply() {
        Drawable d = getDrawable();
        if (d == null) return;
        mDraw.set(mBase);
        mDraw.postConcat(mSupp);
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mDraw.mapRect(r);
        mSupp.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        mDraw.set(mBase);
        mDraw.postConcat(mSupp);
        setImageMatrix(mDraw);
    }

    private static float shift(float lo, float hi, int size) {
        if (hi - lo <= size) return (size - hi - lo) / 2;
        return lo > 0 ? -lo : hi < size ? size - hi : 0;
    }
}
