/*
 * Simple timer: tmStart marks a time; tmEnd logs the milliseconds since then, under tag s, when at
 * least 1ms passed. tmEnd then restarts the clock, so consecutive tmEnd calls time consecutive
 * spans.
 */
package com.velrorix.toolkit;

import android.util.Log;

public class Dbg
{
    static long time;

    public static void tmStart()
    {
        time = System.nanoTime();
    }

    public static void tmEnd(String s)
    {
        long curtime = System.nanoTime();
        long diff = curtime - time;
        if (diff >= 1000000)
            Log.d(s, "" + diff / 1E06);
        time = curtime;
    }
}
