/*
 * Paints a star field sized to the screen, using a seeded random generator that is reset on every
 * draw, so each redraw shows the same stars in the same places. Each star gets a colour, a radius
 * and a position that keeps it fully inside the screen.
 */
package com.velrorix.odigo.ctls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velrorix.toolkit.Consts;

import java.util.Random;

public class StarsBackground extends View {

    Random rnd = new Random();
    Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The star count scales with screen area; for example, 1080 by 1920 gives 2073600 / 9111,
     * which is 227 stars.
     */
    int numstars = Consts.screenHeight() * Consts.screenWidth() / 9111;

    public StarsBackground(Context context) {
        this(context, null);
    }

    public StarsBackground(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StarsBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Reseeding makes the sequence repeat, so invalidations do not make the stars jump around.
        rnd.setSeed(22);
        int width = Consts.screenWidth();
        int height = Consts.screenHeight();
        for(int i =0; i < numstars; ++i)
        {
            // About half of the stars are white; the rest get each channel from 200 to 254, giving
            // pale tints.
            if (rnd.nextInt(100) < 50)
                starPaint.setColor(0xffffffff);
            else {
                int c = (0xff << 24) |
                        (rnd.nextInt(55) + 200 << 16) |
                        (rnd.nextInt(55) + 200 << 8) |
                        (rnd.nextInt(55) + 200);
                starPaint.setColor(c);
            }
            // The radius is from 1 to 5 px.
            float rad = rnd.nextFloat() * 4 + 1;
            float x = rnd.nextFloat();
            float y = rnd.nextFloat();

            float drad = rad + rad;
            // Scales into the screen size minus one diameter and then shifts by one radius, so a
            // star with radius 3 on a width of 100 lands between 3 and 97.
            x = x * (width - drad) + rad;
            y = y * (height - drad) + rad;
            canvas.drawCircle(x, y, rad, starPaint);
        }
    }
}
