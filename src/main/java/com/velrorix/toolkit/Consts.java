/*
 * Shared UI constants and sizes in pixels. The dp fields and bar heights are computed once, when
 * the class is first loaded. Screen width, screen height and the navigation bar height are
 * measured lazily and cached, with -1 meaning not yet measured; onRotate clears those caches.
 * const_actionbarheight reads the registered activity's theme, so CoreApp.ca() must be set before
 * this class first loads.
 */
package com.velrorix.toolkit;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;

public class Consts
{
    public static final String S_3DOTS = "...";
    public static final String S_EMPTY = "";
    public static final String S_PALKA = "|";

    /**
     * Uses the display density at class load time.
     */
    public static final int dp3 = DpToPix(3f);
    public static final int dp5 = DpToPix(5f);
    public static final int dp10 = DpToPix(10f);
    public static final int dp20 = DpToPix(20f);
    public static final int dp40 = DpToPix(40f);
    public static final int dp48 = DpToPix(48f);
    public static final int dp60 = DpToPix(60f);

    /**
     * The next call to each lazy getter measures again; the final status and action bar heights
     * are not refreshed.
     */
    public static final void onRotate()
    {
        const_screenwidth = -1;
        const_screenheight = -1;
        const_softbtnsbarheight = -1;
    }

    private static int const_screenwidth = -1;
    private static int const_screenheight = -1;
    /**
     * getRealMetrics includes the system bar areas in the width.
     */
    public static int screenWidth()
    {
        if (const_screenwidth >= 0)
            return const_screenwidth;
        DisplayMetrics metrics = new DisplayMetrics();
        CoreApp.ca().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        const_screenwidth = metrics.widthPixels;
        return const_screenwidth;
    }

    public static int screenHeight()
    {
        if (const_screenheight >= 0)
            return const_screenheight;
        // Height of the activity's decor view, as laid out at the time of the call.
        const_screenheight = CoreApp.ca().getWindow().getDecorView().getHeight();
        return const_screenheight;
    }


    public static final int const_statusbarheight = getStatusBarHeight();
    private static int const_softbtnsbarheight = -1;

    private static int getStatusBarHeight()
    {
        int mStatusHeight = 0;
        // Looks up the platform dimension by name; stays 0 when the resource does not exist.
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            mStatusHeight = Resources.getSystem().getDimensionPixelSize(resourceId);
        return mStatusHeight;
    }


    public static int getSoftbuttonsbarHeight() {
        if (const_softbtnsbarheight >= 0)
            return const_softbtnsbarheight;

        int mSoftbuttonsbarHeight = 0;
        int resourceId = Resources.getSystem().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0)
            mSoftbuttonsbarHeight = Resources.getSystem().getDimensionPixelSize(resourceId);
        const_softbtnsbarheight = mSoftbuttonsbarHeight;
        return mSoftbuttonsbarHeight;
    }

    public static final int const_actionbarheight = getActionBarSize();

    private static int getActionBarSize()
    {
        int actionBarSize = 0;
        TypedArray tarray = CoreApp.ca().getTheme().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        actionBarSize = (int) tarray.getDimension(0, 0);
        tarray.recycle();
        return actionBarSize;
    }

    /**
     * Rounded to whole pixels: 10dp at density 2.75 is 27.5, which becomes 28.
     */
    public static int DpToPix(float f)
    {
        return Math.round(f * Resources.getSystem().getDisplayMetrics().density);
    }

    public static float SpToPix(float f)
    {
        // Not rounded; scaledDensity also includes the user's font scale.
        return f * Resources.getSystem().getDisplayMetrics().scaledDensity;
    }

    public static final int CLICK_ACTION_THRESHHOLD = dp5;
    /**
     * Squared distance, a third of 48dp squared: at density 2, 96*96*.333 ≈ 3069 px².
     */
    public static final float const_touch_sqDist = dp48*dp48*.333f;
}
