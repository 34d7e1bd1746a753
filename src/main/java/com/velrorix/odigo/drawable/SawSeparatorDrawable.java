/*
 * Draws a zigzag band of teeth, each 2h wide and h tall, where h is the bounds height. A row of
 * downward triangles in col1 hangs from the top, and upward triangles in col2 sit between them.
 * Both paths are cached until onBoundsChange clears them.
 */
package com.velrorix.odigo.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class SawSeparatorDrawable extends Drawable {
    int col1, col2;
    Paint paint;

    Path tri1;
    Path tri2;

    SawSeparatorDrawable(int col1, int col2) {
        this.col1 = col1;
        this.col2 = col2;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int wd = bounds.width();
        int h = bounds.height();

        // Both paths are built with the current height and rebuilt after the bounds change.
        if (tri1 == null) {
            tri1 = new Path();
            tri1.moveTo(0, 0);
            // The first tooth points down: (0,0) to (h,h) to (2h,0).
            tri1.lineTo(h,h);
            tri1.lineTo(h+h, 0);
            tri1.lineTo(0,0);
            tri1.close();
        }
        if (tri2 == null) {
            tri2 = new Path();
            tri2.moveTo(0,0);
            // The second tooth points up with its apex at the origin, so it sits in the gap
            // between two downward teeth.
            tri2.lineTo(-h, h);
            tri2.lineTo(h, h);
            tri2.lineTo(0,0);
            tri2.close();
        }
        paint.setColor(col1);
        canvas.save();
        // Each pass shifts by one tooth width, 2h, for wd passes; save and restore return the
        // canvas to the start before the second row.
        for (int i=0; i<wd; i++) {
            canvas.drawPath(tri1,paint);
            canvas.translate(h+h,0);
        }
        canvas.restore();
        paint.setColor(col2);
        canvas.save();
        for (int i=0; i<wd; i++) {
            canvas.drawPath(tri2,paint);
            canvas.translate(h+h, 0);
        }
        canvas.restore();
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Clearing the paths here is what makes draw() rebuild them for the new height.
        super.onBoundsChange(bounds);
        tri1 = null;
        tri2 = null;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
