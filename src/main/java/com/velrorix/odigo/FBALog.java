/*
 * Every public method here passes a fixed event name (for set, the caller's own name) and at most
 * one detail, such as an avatar id, help key or login, to log, which writes a single info line
 * under the tag FBALog.
 */
package com.velrorix.odigo;

import android.util.Log;

// analytics events; with no analytics SDK each one is a log line

public class FBALog {

	private static void log(String event, String value) {
		// A null value logs only the event; avapick("7") logs "ava_pick: 7".
		Log.i("FBALog", value == null ? event : event + ": " + value);
	}

	public static void avaopen() { log("ava_open", null); }

	public static void avapick(String id) { log("ava_pick", id); }

	public static void help(String key) { log("help", key); }

	public static void impok() { log("import_ok", null); }

	public static void impfail() { log("import_fail", null); }

	public static void impopen() { log("import_open", null); }

	public static void set(String name) { log(name, null); }

	public static void share() { log("share", null); }

	public static void signin(String login) { log("sign_in", login); }

	public static void signup(String login) { log("sign_up", login); }

	public static void tutbegin() { log("tutorial_begin", null); }

	public static void tutcomplete() { log("tutorial_complete", null); }

	public static void vipopen() { log("vip_open", null); }

	public static void vipclose() { log("vip_close", null); }
}
