package com.velrorix.odigo;

import com.velrorix.odigo.net.CommCore;
import com.velrorix.toolkit.Glob;

/** Robolectric keeps static fields from one test to the next: each test starts the app afresh. */
public class TestApp extends App {
	@Override
	public void onCreate() {
		meteor.disconnect();
		meteor = new CommCore();
		settings = new Settings();
		acc = new Account();
		Glob.inst = null;
		java.util.Arrays.fill(G.gridopen, 0);
		java.util.Arrays.fill(G.gridretry, null);
		CommCore.dirtyprofile = CommCore.dirtyprofileerror = 0;
		RuntimeStorage.top100.clear();
		RuntimeStorage.top100loading = null;
		Location.inst = null;
		RuntimeStorage.avas = new Avas();
		tick1000 = new com.velrorix.toolkit.Ticker(1000);
		billconip = false;
		super.onCreate();
	}
}
