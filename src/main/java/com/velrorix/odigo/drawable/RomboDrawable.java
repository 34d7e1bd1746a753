/*
 * Fills a horizontal hexagon over the bounds. It is pointed at mid-height on the left and right,
 * with a flat top and bottom inset from each end by a quarter of the height.
 */
package com.velrorix.odigo.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class RomboDrawable extends Drawable {
    Paint paint;
    Path p;
    int pw, ph;
    public RomboDrawable(int color) {
        p = null;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        int wd = r.width(), h = r.height();
        // Integer division happens before the conversion: h = 10 gives hp2 = 5 and odd = 2.
        float hp2 = h/2;
        float odd = h/4;
        // The path is cached and rebuilt only when the width or height changes; its coordinates
        // start at the canvas origin.
        if (p==null || wd!=pw || h!=ph) {
            pw = wd;
            ph = h;
            p = new Path();
            p.moveTo(0, hp2);
            p.lineTo(odd, 0);
            p.lineTo(wd-odd, 0);
            p.lineTo(wd, hp2);
            p.lineTo(wd-odd, h);
            p.lineTo(odd, h);
            p.close();
        }
        canvas.drawPath(p, paint);
    }

    @Override
    public void setBounds(Rect bounds) {
        super.setBounds(bounds);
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
