/*
 * Static helpers working on packed ARGB ints: picking black or white text for a background,
 * per-channel blending, reading channels, and making random opaque colors.
 */
package com.velrorix.toolkit;

import android.graphics.Color;

//some color things
public class Colors
{
    //return black or white color (keeping alpha) for contrast background
    public final static int makeTextColor(int bckgr)
    {
        // Luma from the Rec. 709 weights; below 128 means a dark background, so light text is
        // chosen. Example: 0xFF202020 gives 32, so the result is 0xFFFFFFFF.
        boolean light = ( Color.red(bckgr)*.2126f + Color.green(bckgr)*.7152f + Color.blue(bckgr)*.0722f )  < 128;
        return light ? bckgr | 0xFFFFFF : bckgr & ~0xFFFFFF;
    }

    public static int lerpColor(int a, int b, float t)
    {
        float t7 = 1 - t;
        // Each of the four channels, alpha included, is blended on its own and rounded by +.5. t=0
        // gives a, t=1 gives b; t=0.5 between channel values 0 and 255 gives 128.
        return ((int)((((a >> 24) & 0xFF) * t7 + ((b >> 24) & 0xFF) * t)+.5f) << 24) |
                ((int)((((a >> 16) & 0xFF) * t7 + ((b >> 16) & 0xFF) * t)+.5f) << 16) |
                ((int)((((a >>  8) & 0xFF) * t7 + ((b >>  8) & 0xFF) * t)+.5f) <<  8) |
                ((int)((((a >>  0) & 0xFF) * t7 + ((b >>  0) & 0xFF) * t)+.5f));
    }

    public final static int getR(int c)
    {
        return (c >> 16) & 0xFF;
    }

    public final static int getG(int c)
    {
        return (c >> 8) & 0xFF;
    }

    public final static int getB(int c)
    {
        return (c >> 0) & 0xFF;
    }


    public static int randomColor()
    {
        float r = (float) Math.random()*255;
        float g = (float) Math.random()*255;
        float b = (float) Math.random()*255;
        // Each channel is rounded from 0..255; alpha is forced to opaque.
        return 0xFF000000 | (Math.round(b)<<0) | (Math.round(g)<<8) | (Math.round(r)<<16);
    }
}
