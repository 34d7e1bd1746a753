/*
 * Fills its bounds with one color, leaving the top paddingTop pixels empty.
 */
package com.velrorix.odigo.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class PaddingDrawable extends Drawable {

    Paint paint;
    int paddingTop;
    public PaddingDrawable(int  paddingTop, int color) {
        this.paddingTop = paddingTop;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int h = b.height();
        // Coordinates start at the canvas origin rather than bounds.left and bounds.top; the
        // height h is not used.
        canvas.drawRect(0, paddingTop, b.width(), b.height(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha goes to the fill paint and triggers a redraw.
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
