package com.velrorix.odigo;

import android.os.SystemClock;

import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Glob;

// the app's Glob: global bits, events, and keyed delayed and rate-limited calls

public class G extends Glob {

	public static G get() {
		return (G)Glob.get(G.class);
	}

	// delay in ms of each delayCall key: 0 settings save, 4 geo status tick, 5 blurer release,
	// 6 status tap reset, 7 avatar refresh, 8 products retry, 9 search refresh, 11 giphy refresh,
	// 13 connection failure check, 14 avatar settings write, 15 unsent save
	private static final int[] DELAYS = {1000, 0, 0, 0, 500, 5000, 1000, 100, 5000, 300, 0, 1000, 0, 5000, 500, 1000};

	/**
	 * Debounce: runs r DELAYS[key] ms after the last call with this key. CallProxy.fin(key) cancels it.
	 */
	public static void delayCall(int key, Runnable r) {
		CallProxy.post(key, DELAYS[key], r);
	}

	// gate period in ms of each gridCall slot: 1 profile send, 2 resend of unsent messages,
	// 3 e-mail check, 12 login check
	private static final int[] GRID = {0, 1000, 5000, 1000, 0, 0, 0, 0, 0, 0, 0, 0, 1000};
	static final long[] gridopen = new long[GRID.length];
	static final Runnable[] gridretry = new Runnable[GRID.length];

	/**
	 * True when the slot's gate is open; the call then closes it for GRID[slot] ms. Otherwise retry
	 * (the latest one per slot) runs when the gate opens again. A null retry closes the gate anew.
	 */
	public static boolean gridCall(int slot, Runnable retry) {
		long now = SystemClock.uptimeMillis(), left = gridopen[slot] - now;
		if (left <= 0 || retry == null) {
			gridopen[slot] = now + GRID[slot];
			return left <= 0;
		}
		if (gridretry[slot] == null) CallProxy.post((int)left, () -> {
			Runnable r = gridretry[slot];
			gridretry[slot] = null;
			r.run();
		});
		gridretry[slot] = retry;
		return false;
	}
}
