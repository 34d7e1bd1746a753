/*
 * Base for indeterminate ProgressBar drawables kept in a static pool. recycle() detaches an
 * instance from its ProgressBar and adds it to the pool as a soft reference. get(type) returns a
 * pooled instance of the requested class, or a new one made with the no-argument constructor.
 * draw() records the frame time for subclasses, and run() redraws.
 */
package com.velrorix.odigo.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ProgressBar;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

public abstract class ReusableAnimation extends Drawable implements Runnable {
    @Override
    public void run() {
        invalidateSelf();
    }
    public final void recycle(ProgressBar dest) {
            dest.setIndeterminateDrawable(null);
            unused.add(new SoftReference<>(this));
    }

    private static LinkedList<SoftReference<ReusableAnimation>> unused = new LinkedList<>();
    public static ReusableAnimation get(Class type) {
        if (!unused.isEmpty()) {
            // Soft references can be cleared by the garbage collector; cleared entries are simply
            // dropped.
            ReusableAnimation ret = unused.removeFirst().get();

            if (ret != null && type.isInstance(ret)) {
                return ret;
            }
            // An entry that does not match is taken out while the rest of the pool is searched
            // recursively, then put back at the end. Each call therefore checks every entry once,
            // with recursion as deep as the pool is long.
            ReusableAnimation l = get(type);
            if (ret!=null) unused.add(new SoftReference(ret));
            return l;
        }

        try {
            // This needs an accessible no-argument constructor; any failure gives null.
            return (ReusableAnimation) type.newInstance();
        } catch (Exception e) {
        }
        return null;
    }

    protected long last_ct = 0;

    @Override
    public void draw(Canvas canvas) {
        // Subclasses call this to record when the frame was drawn.
        last_ct = SystemClock.uptimeMillis();
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
