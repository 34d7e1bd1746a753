package com.velrorix.odigo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.velrorix.odigo.net.CommCore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Server;

/** Starts the stand-in server, points the app at it and runs the main looper at the pace of real time. */
public class Harness {
	public static Server server;

	public static Server server() throws Exception {
		if (server == null) {
			server = Server.start(0);
			System.setProperty("giphy.api", server.httpBase());
			System.setProperty("recaptcha.api", server.httpBase());
		}
		return server;
	}

	public static MainActivity launch() throws Exception {return launch(null);}

	/** The settings MainActivity loads, pointed at the stand-in server, then the launch (with the intent, if any). */
	public static MainActivity launch(Intent in) throws Exception {
		App.settings.server = CommCore.servers.length;
		App.settings.saddr = server().wsUrl();
		App.settings.trurl = server.httpBase();
		App.saveSettingsNow();
		// Robolectric installs no manifest providers: Picasso.get() takes its context from this one
		Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, in).setup();
		return c.get();
	}

	/** Launched, signed up through the app's own sign-up as login, past the wizard: Main shows. */
	public static MainActivity signedUp(String login) throws Exception {
		App.settings.showintro = false;
		MainActivity a = launch();
		assertTrue("connected", until(App.meteor::isConnected, 10000));
		App.meteor.signUp(login, "", ok -> {});
		assertTrue("signed up", until(App.meteor::isLoggedIn, 10000));
		// the sign-up's profile values follow it, the country last: the test starts once they are in
		assertTrue("profile sent", until(() -> server.doc("users", server.userId(login)).getAsJsonObject("profile").has("country"), 10000));
		App.settings.regpage = 0;
		a.backToMain(1);
		until(() -> a.isTop(com.velrorix.odigo.frags.Main.class), 5000);
		return a;
	}

	/** Runs the looper for ms of the app's clock, which never runs ahead of real time. */
	public static void run(long ms) {
		for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; ) step();
	}

	public static void step() {
		try {Thread.sleep(10);} catch (InterruptedException e) {throw new RuntimeException(e);}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** Runs the looper until cond holds; false after ms of the app's clock (so at least ms of real time, more under load). */
	public static boolean until(BooleanSupplier cond, long ms) {
		for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; step())
			if (cond.getAsBoolean()) return true;
		return cond.getAsBoolean();
	}

	/** Whether a window shows the text s. */
	public static boolean shown(String s) {return view(s, false) != null;}

	/** Taps the shown text s (the clickable view around it), newest window first; else the first text holding s. */
	public static boolean tap(String s) {
		View v = view(s, true);
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		String[] n = g.getViewRootNames();
		for (int i = n.length - 1; v == null && i >= 0; i--) v = find(g.getRootView(n[i]), s);
		return v != null && v.performClick();
	}

	static View view(String s, boolean click) {
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		String[] n = g.getViewRootNames();
		View v = null;
		for (int i = n.length - 1; v == null && i >= 0; i--) v = exact(g.getRootView(n[i]), s, click);
		return v;
	}

	static View exact(View v, String s, boolean click) {
		if (!v.isShown()) return null;
		if (v instanceof TextView && s.contentEquals(((TextView) v).getText()))
			for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) if (!click || p.hasOnClickListeners()) return p;
		if (v instanceof ViewGroup) for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
			View f = exact(((ViewGroup) v).getChildAt(i), s, click);
			if (f != null) return f;
		}
		return null;
	}

	static View find(View v, String s) {
		if (!v.isShown()) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(s))
			for (View p = v; ; p = (View) p.getParent()) if (p.hasOnClickListeners() || !(p.getParent() instanceof View)) return p;
		if (v instanceof ViewGroup) for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
			View f = find(((ViewGroup) v).getChildAt(i), s);
			if (f != null) return f;
		}
		return null;
	}
}
