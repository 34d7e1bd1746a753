package com.velrorix.odigo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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

	/** The settings MainActivity loads, pointed at the stand-in server, then the launch. */
	public static MainActivity launch() throws Exception {
		App.settings.server = CommCore.servers.length;
		App.settings.saddr = server().wsUrl();
		App.settings.trurl = server.httpBase();
		App.saveSettingsNow();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		return c.get();
	}

	/** Launched, signed up through the app's own sign-up as login, past the wizard: Main shows. */
	public static MainActivity signedUp(String login) throws Exception {
		App.settings.showintro = false;
		MainActivity a = launch();
		until(App.meteor::isConnected, 10000);
		App.meteor.signUp(login, "", ok -> {});
		until(App.meteor::isLoggedIn, 10000);
		App.settings.regpage = 0;
		a.backToMain(1);
		until(() -> a.isTop(com.velrorix.odigo.frags.Main.class), 5000);
		return a;
	}

	public static void run(long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) step();
	}

	public static void step() {
		try {Thread.sleep(10);} catch (InterruptedException e) {throw new RuntimeException(e);}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** Runs the looper until cond holds; false after ms of real time. */
	public static boolean until(BooleanSupplier cond, long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; step())
			if (cond.getAsBoolean()) return true;
		return cond.getAsBoolean();
	}

	/** Taps the shown text s (the clickable view around it), newest window first; false if none. */
	public static boolean tap(String s) {
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		String[] n = g.getViewRootNames();
		for (int i = n.length - 1; i >= 0; i--) {
			View v = find(g.getRootView(n[i]), s);
			if (v != null) return v.performClick();
		}
		return false;
	}

	static View find(View v, String s) {
		if (!v.isShown()) return null;
		if (v instanceof TextView && s.contentEquals(((TextView) v).getText()))
			for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) if (p.hasOnClickListeners()) return p;
		if (v instanceof ViewGroup) for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
			View f = find(((ViewGroup) v).getChildAt(i), s);
			if (f != null) return f;
		}
		return null;
	}
}
