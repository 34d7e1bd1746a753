/*
 * Robolectric checks of rules the app relies on. They cover login-name validation on Register, the
 * method names and login flags CommCore builds for commands, and the replay of calls made while
 * offline. The command test reaches nested classes of CommCore by reflection. The offline test
 * breaks the connection by pointing settings at an unreachable address and later restores the
 * server's URL.
 */
package com.velrorix.odigo;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velrorix.odigo.frags.Register;
import com.velrorix.odigo.net.CommCore;
import com.velrorix.odigo.tools.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/** Rules the jobs rest on: login names, wire method names, offline calls. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void loginNameRules() throws Exception {
		// With the intro off, the launch goes straight to Register.
		App.settings.showintro = false;
		MainActivity a = Harness.launch();
		assertTrue(Harness.until(() -> a.isTop(Register.class), 10000));
		a.findViewById(R.id.loginclickarea).performClick();
		EditText login = a.findViewById(R.id.login);
		TextView info = a.findViewById(R.id.login_info);
		String bad = Utils.concatText(R.string.main_signup_msg_login_uncorrect, R.string.main_signup_msg_rules).toString();
		// Names from 5 to 20 characters, using letters, digits and single separators, must be
		// accepted.
		String[] ok = {"abcde", "ab1cd", "a-b.c_d", "abcd_", "abcdefghijklmnopqrst"};
		// Each rejected name has a single flaw: four characters, a leading digit or underscore,
		// two separators in a row, a space, or an accented letter.
		String[] no = {"abcd", "1abcd", "_abcd", "ab__cd", "ab-.cd", "ab cd", "abécd"};
		for (String s : ok) {
			login.setText(s);
			assertNotEquals(s, bad, info.getText().toString());
		}
		for (String s : no) {
			login.setText(s);
			assertEquals(s, bad, info.getText().toString());
		}
		login.setText("");
		// An empty field shows only the rules, without the "incorrect" part.
		assertEquals(App.gets(R.string.main_signup_msg_rules, true), info.getText().toString());
	}

	@Test
	public void commandWireNames() throws Exception {
		Class<?> cmd = Class.forName("com.velrorix.odigo.net.CommCore$CMD"), cl = Class.forName("com.velrorix.odigo.net.CommCore$caller");
		// The constructor of the nested caller takes the outer CommCore first, so App.meteor is
		// passed as that instance.
		Constructor<?> c = cl.getDeclaredConstructor(CommCore.class, cmd);
		c.setAccessible(true);
		Field method = cl.getDeclaredField("method"), need = cl.getDeclaredField("needlogin");
		method.setAccessible(true);
		need.setAccessible(true);
		// Each case gives an enum constant, the expected wire name and needlogin. For example,
		// _users_reset becomes users.reset with needlogin false. The leading underscore is
		// dropped, the other underscore becomes a dot, and only the names without a leading
		// underscore need a login.
		String[][] cases = {{"_login", "login", "false"}, {"_users_reset", "users.reset", "false"},
			{"friends_like", "friends.like", "true"}, {"reCaptcha_checkAnd", "reCaptcha.checkAnd", "true"}};
		for (String[] k : cases) {
			// The raw Class cast lets Enum.valueOf accept the wildcard-typed enum class.
			Object o = c.newInstance(App.meteor, Enum.valueOf((Class) cmd, k[0]));
			assertEquals(k[1], method.get(o));
			assertEquals(Boolean.valueOf(k[2]), need.get(o));
		}
	}

	@Test
	public void offlineCallsReplayAfterLogin() throws Exception {
		Harness.signedUp("offline_1");
		String me = App.acc.getUserId();
		// the sign-up's own profile sends (one per second at most) are over before the line drops
		Harness.run(2000);
		// Nothing answers on port 1, so the reconnect fails and the client stays offline.
		App.settings.saddr = "ws://127.0.0.1:1/websocket";
		App.meteor.reconnect(true);
		// 9 only marks that the callback has not run yet; -1 is the offline result waited for.
		int[] r = {9};
		App.meteor.captchaCheckResult("x", v -> r[0] = v);
		assertTrue(Harness.until(() -> r[0] == -1, 30000));
		App.settings.selfinfo = "said offline";
		App.meteor.sendProfileInfo(CommCore.PV_ABOUT);
		App.meteor.execSearch(false, null);
		// a call made while a reconnect is pending waits for it (5 s) before it is queued
		boolean queued = Harness.until(() -> App.settings.resendmask == CommCore.PV_ABOUT && App.meteor.isAnyActivePickup(), 30000);
		assertTrue("queued " + App.settings.resendmask + " " + App.meteor.isAnyActivePickup(), queued);
		// Nothing has reached the server yet: no pickup for this user, and an empty about.
		assertFalse(has("pickups", me));
		assertEquals("", Harness.server.doc("users", me).getAsJsonObject("profile").get("about").getAsString());

		// Back on the real address, the queued profile send and the search must both be replayed.
		App.settings.saddr = Harness.server.wsUrl();
		App.meteor.reconnect(true);
		assertTrue(Harness.until(() -> "said offline".equals(Harness.server.doc("users", me).getAsJsonObject("profile").get("about").getAsString())
			&& (has("pickups", me) || has("friends", me)), 15000));
		// resendmask returns to 0 once the queued sends have gone out.
		assertEquals(0, App.settings.resendmask);
	}

	static boolean has(String coll, String me) {
		for (JsonObject d : Harness.server.docs(coll)) if (d.has("userId") && me.equals(d.get("userId").getAsString())) return true;
		return false;
	}
}
