/*
 * Drives the app end to end against a local Server through Robolectric. Each test signs up a new
 * login with Harness, creates other accounts and their actions by direct server calls, then taps
 * views and waits with Harness.until for screens or server documents to change. Harness keeps a
 * single server, so tests use distinct logins and clear earlier searches with noPickups. The
 * helpers read views of the active fragment, find the friends doc one user holds about another,
 * and build Top-100 rows through the list's adapter.
 */
package com.velrorix.odigo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velrorix.odigo.ctls.AvatarsView;
import com.velrorix.odigo.frags.AlienProfile;
import com.velrorix.odigo.frags.BigText;
import com.velrorix.odigo.frags.Chat;
import com.velrorix.odigo.frags.ListStories;
import com.velrorix.odigo.frags.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsodium.jni.Sodium;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.stream.IntStream;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class MeetTest {
	/**
	 * The same 24-byte nonce as the app's message boxes, used here to open and to make them.
	 */
	static final byte[] NONCE = "odigo.chat-it's amazing!".getBytes(StandardCharsets.UTF_8);

	/**
	 * Arguments alternate key and value; each value goes through Gson's toJsonTree, so an o(...)
	 * passed as a value nests as an object. Keys must be Strings and the count even.
	 */
	static JsonObject o(Object... kv) {
		JsonObject r = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) r.add((String) kv[i], new Gson().toJsonTree(kv[i + 1]));
		return r;
	}

	/** A second account on the server; with sk, it gets a key pair. */
	static String user(String login, byte[] sk) {
		byte[] pk = new byte[32];
		// The keypair call fills the caller's sk with a new secret key, so the test can later open
		// boxes sent to this user. With no sk, the profile key is empty. Flag 2 is Base64.NO_WRAP.
		if (sk != null) Sodium.crypto_box_curve25519xsalsa20poly1305_keypair(pk, sk);
		return Harness.server.callAs(null, "createUser", o("username", login, "profile", o("publicKey", sk == null ? "" : Base64.encodeToString(pk, 2))))
			.getAsJsonObject().get("id").getAsString();
	}

	/** Searches left by other tests would match first. */
	static void noPickups() {
		// Each search is deleted by a call made as its own userId.
		for (JsonObject d : Harness.server.docs("pickups")) Harness.server.callAs(d.get("userId").getAsString(), "pickups.deletePickup", new JsonObject());
	}

	/** The friends doc owned by uid about the other user. */
	static JsonObject friend(String uid, String other) {
		for (JsonObject f : Harness.server.docs("friends"))
			if (uid.equals(f.get("userId").getAsString()) && other.equals(f.get("friendUserId").getAsString())) return f;
		return null;
	}

	/** Main's tab n through the bottom bar, once the view id shows. */
	static View tab(MainActivity a, int n, int id) {
		assertTrue(Harness.until(() -> v(a, R.id.nav) != null, 5000));
		((ViewGroup) v(a, R.id.nav)).getChildAt(n).performClick();
		assertTrue(Harness.until(() -> shown(a, id), 5000));
		return v(a, id);
	}

	/** The Top-100 row of login, built by the tab's adapter (null when not listed). */
	static View row(ListView l, String login) {
		// getView with no convertView builds a new row whose click acts like the shown one's.
		for (int i = 0; i < l.getCount(); i++)
			if (((Data.Top100Item) l.getItemAtPosition(i)).username.equals(login)) return l.getAdapter().getView(i, null, l);
		return null;
	}

	/** A view of the screen on top (null while it has none). */
	static <T extends View> T v(MainActivity a, int id) {
		// Searches only the active fragment's view, not dialogs or other windows.
		View r = a.getActiveFrag() == null ? null : a.getActiveFrag().getView();
		return r == null ? null : r.findViewById(id);
	}

	/** c on top, its animation over (a new screen is refused before). */
	static boolean at(MainActivity a, Class c) {return a.isTop(c) && a.frag_trans_anm_left_ms == 0;}

	static boolean shown(MainActivity a, int id) {return v(a, id) != null && v(a, id).isShown();}

	/** Some window shows the text. */
	static boolean shows(String s) {
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		for (String n : g.getViewRootNames()) if (Harness.find(g.getRootView(n), s) != null) return true;
		return false;
	}

	/**
	 * False on an empty list; otherwise compares the first row's username.
	 */
	static boolean top(ListView l, String login) {return l.getCount() > 0 && ((Data.Top100Item) l.getItemAtPosition(0)).username.equals(login);}

	@Test
	public void searchFindsAPartner() throws Exception {
		MainActivity a = Harness.signedUp("seek_9");
		Server s = Harness.server;
		String me = s.userId("seek_9");
		s.robotEvery(0);
		noPickups();
		assertTrue(Harness.until(() -> v(a, R.id.search) != null, 5000));
		v(a, R.id.search).performClick();
		assertTrue(Harness.until(() -> v(a, R.id.bcancel).isShown(), 5000));
		// After noPickups, the only search is this account's, sent with the full age range 0 to
		// 99.
		JsonObject p = s.docs("pickups").get(0);
		assertEquals(me, p.get("userId").getAsString());
		assertEquals("[0,99]", p.get("hAgeRange").toString());
		TextView all = v(a, R.id.info_count_all);
		// The all-users counter ends with the size of the server's users collection.
		assertTrue(Harness.until(() -> all.getText().toString().endsWith(" " + s.docs("users").size()), 5000));
		v(a, R.id.bcancel).performClick();
		assertTrue(Harness.until(() -> v(a, R.id.research).isShown(), 5000));
		assertTrue(s.docs("pickups").isEmpty());
		// the server wants a captcha: a cancelled one cancels the search
		s.robotEvery(1);
		v(a, R.id.research).performClick();
		assertTrue(Harness.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(Harness.until(() -> s.docs("pickups").isEmpty() && v(a, R.id.research).isShown(), 5000));
		v(a, R.id.research).performClick();
		// Accepting is answered by the server itself, because Harness points the recaptcha API at
		// it; the search then needs no robot check.
		assertTrue(Harness.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Harness.until(() -> s.docs("pickups").size() == 1 && !s.docs("pickups").get(0).get("needRobotCheck").getAsBoolean(), 5000));
		s.robotEvery(0);
		// a second account searches too: the chat opens by itself
		String bob = user("peer_9", new byte[32]);
		s.callAs(bob, "pickups.newPickup", new JsonObject());
		// The two searches match, so the app opens the chat itself and the friends doc stops being
		// new.
		assertTrue(Harness.until(() -> a.isTop(Chat.class), 10000));
		assertTrue(Harness.until(() -> !friend(me, bob).get("new").getAsBoolean(), 5000));
	}

	@Test
	public void top100ListsUsers() throws Exception {
		// the users are there before the app starts, so its first load has them
		Server s = Harness.server();
		// 17 users with no gender or age, plus top_f10, which gets gender 'f'.
		for (int i = 0; i < 17; i++) user("top_" + i + "x", null);
		String f = user("top_f10", null);
		s.callAs(f, "users.setProfileValue", o("name", "gender", "value", "f"));
		MainActivity a = Harness.signedUp("top_10");
		ListView l = ((View) tab(a, 3, R.id.refresher)).findViewById(R.id.list);
		// more than one page of 17; a row without gender or age says so
		assertTrue(Harness.until(() -> l.getCount() > 17 && RuntimeStorage.top100loading == null, 10000));
		// Finds the first row with neither gender nor age; its description falls back to
		// top_no_data.
		int i = 0;
		while (((Data.Top100Item) l.getItemAtPosition(i)).getGender() != 0 || ((Data.Top100Item) l.getItemAtPosition(i)).getAge0() != 0) i++;
		assertEquals(App.gets(R.string.top_no_data), ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.desc)).getText().toString());
		// gender_2 narrows the list to gender 2, which top_f10's 'f' maps to.
		v(a, R.id.gender_2).performClick();
		assertTrue(Harness.until(() -> row(l, "top_f10") != null
			&& IntStream.range(0, l.getCount()).allMatch(j -> ((Data.Top100Item) l.getItemAtPosition(j)).getGender() == 2), 5000));
		v(a, R.id.gender_0).performClick();
		assertTrue(Harness.until(() -> l.getCount() > 17 && RuntimeStorage.top100loading == null, 5000));
		// pull to refresh shows who climbed to the top meanwhile
		s.addPromo("climb10", 100000);
		// The promo lifts top_f10 on the server, yet 300 ms later the list keeps its order: only a
		// refresh reloads it.
		s.callAs(f, "promocodes.activate", o("promocode", "climb10"));
		Harness.run(300);
		assertFalse(top(l, "top_f10"));
		long t = SystemClock.uptimeMillis();
		View r = v(a, R.id.refresher);
		// A drag from y 10 to 400 at x 100, every event stamped t, pulls the refresher far enough
		// to reload.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}})
			r.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		assertTrue(Harness.until(() -> top(l, "top_f10"), 5000));
		row(l, "top_f10").performClick();
		assertTrue(Harness.until(() -> a.isTop(AlienProfile.class), 5000));
		assertTrue(Harness.until(() -> v(a, R.id.login) != null, 5000));
		assertEquals("top_f10", ((TextView) v(a, R.id.login)).getText().toString());
	}

	@Test
	public void profileSendsARequestAndLikes() throws Exception {
		MainActivity a = Harness.signedUp("prof_11");
		Server s = Harness.server;
		String me = s.userId("prof_11");
		byte[] sk = new byte[32];
		// y gets a key pair, an about text and two avatars, each set as main in turn.
		String y = user("prof_y11", sk);
		s.callAs(y, "users.setProfileValue", o("name", "about", "value", "Hiking and tea"));
		s.callAs(y, "avatars.col2my", o("avatarId", "animals1", "setMain", true));
		s.callAs(y, "avatars.col2my", o("avatarId", "people2", "setMain", true));
		ListView l = ((View) tab(a, 3, R.id.refresher)).findViewById(R.id.list);
		assertTrue(Harness.until(() -> row(l, "prof_y11") != null, 10000));
		row(l, "prof_y11").performClick();
		// users.getOne brings the key (the request button) and the rest; avatars.u the gallery
		assertTrue(Harness.until(() -> a.isTop(AlienProfile.class) && shown(a, R.id.chat), 5000));
		assertEquals("Hiking and tea", ((TextView) v(a, R.id.selfinfo)).getText().toString());
		// Both avatars must reach the profile gallery.
		assertTrue(Harness.until(() -> ((AvatarsView) v(a, R.id.avatar)).count() == 2, 5000));
		v(a, R.id.chat).performClick();
		assertTrue(Harness.until(() -> a.isTop(BigText.class) && v(a, R.id.custom) != null, 5000));
		EditText t = v(a, R.id.text);
		View send = v(a, R.id.custom);
		t.setText("Hi there");
		// The 8-character 'Hi there' leaves send disabled; the 34-character text below enables it.
		assertFalse(send.isEnabled());
		t.setText("Hi there, shall we talk about tea?");
		send.performClick();
		assertTrue(Harness.until(() -> a.isTop(Chat.class), 5000));
		JsonObject f = friend(me, y);
		// Sending turns the friends doc into a request_out one and opens the chat.
		assertEquals("request_out", f.get("finish").getAsString());
		String box = null;
		// Of this friendship's messages, the one that is not a service message holds the box.
		for (JsonObject m : s.docs("messages"))
			if (m.get("friendId").getAsString().equals(f.get("friendIamId").getAsString()) && !m.get("service").getAsBoolean()) box = m.get("messageText").getAsString();
		byte[] c = Base64.decode(box, 2), m = new byte[c.length - 16];
		// It opens with this account's public key as sender and y's secret key, so it was sealed
		// from this account to y.
		assertEquals(0, Sodium.crypto_box_open_easy(m, c, c.length, NONCE, App.acc.getPK(), sk));
		assertEquals("Hi there, shall we talk about tea?", new String(m, StandardCharsets.UTF_8));
		// now a partner: like, then unlike
		a.back();
		assertTrue(Harness.until(() -> at(a, Main.class), 5000));
		row(l, "prof_y11").performClick();
		assertTrue(Harness.until(() -> a.isTop(AlienProfile.class) && shown(a, R.id.like), 5000));
		v(a, R.id.like).callOnClick();
		assertTrue(Harness.until(() -> friend(me, y).get("likeByMe").getAsBoolean(), 5000));
		// The like is stored with y as the liked user and this account as the liker.
		assertTrue(s.docs("likes").stream().anyMatch(d -> d.get("userId").getAsString().equals(y) && d.get("fromUserId").getAsString().equals(me)));
		// Lets the first toggle finish before the second tap undoes it.
		Harness.run(300);
		v(a, R.id.like).callOnClick();
		assertTrue(Harness.until(() -> !friend(me, y).get("likeByMe").getAsBoolean(), 5000));
	}

	@Test
	public void chatsListShowsPartners() throws Exception {
		MainActivity a = Harness.signedUp("list_12");
		Server s = Harness.server;
		String me = s.userId("list_12");
		byte[] sk = new byte[32];
		String p = user("pal_12", sk);
		View list = tab(a, 0, R.id.list);
		noPickups();
		// After noPickups, these two searches can only match each other, so the accounts become
		// partners.
		s.callAs(me, "pickups.newPickup", new JsonObject());
		s.callAs(p, "pickups.newPickup", new JsonObject());
		// The pal's text is boxed to this account with the pal's secret key; the leading '|' is
		// dropped from the displayed text.
		byte[] t = "|Hello from pal".getBytes(StandardCharsets.UTF_8), c = new byte[t.length + 16];
		Sodium.crypto_box_easy(c, t, t.length, NONCE, App.acc.getPK(), sk);
		// The send goes into the friends doc the pal holds about this account; messageTextMy is
		// the sender's own copy.
		s.callAs(p, "messages.send", o("friendId", friend(p, me).get("_id").getAsString(), "id", "m12pal", "msgType", 0,
			"messageText", Base64.encodeToString(c, 2), "messageTextMy", "x"));
		s.callAs(me, "stories.create", o("id", "s12mine", "sTitle", "Mine", "sText", "A story"));
		assertTrue(Harness.until(() -> Harness.find(list, "Hello from pal") != null, 5000));
		View row = Harness.find(list, "pal_12");
		// The row is kept for later taps; its unread counter shows the one message.
		assertEquals("1", ((TextView) row.findViewById(R.id.unread)).getText().toString());
		assertTrue(Harness.until(() -> Harness.find(list, App.gets(R.string.stories_mine_button)) != null, 5000));
		Harness.find(list, App.gets(R.string.stories_mine_button)).performClick();
		// The stories button opens this account's story list with the story just created.
		assertTrue(Harness.until(() -> a.isTop(ListStories.class) && a.getActiveFrag().getView() != null && Harness.find(a.getActiveFrag().getView(), "Mine") != null, 5000));
		a.back();
		assertTrue(Harness.until(() -> at(a, Main.class), 5000));
		// The row found before still opens the chat once Main is back on top.
		row.performClick();
		assertTrue(Harness.until(() -> a.isTop(Chat.class), 5000));
		a.back();
		assertTrue(Harness.until(() -> at(a, Main.class), 5000));
		// swipe, delete; cancel keeps the chat
		Harness.find(list, "pal_12").findViewById(R.id.delete).performClick();
		// The tap is retried until the dialog shows its cancel button.
		assertTrue(Harness.until(() -> Harness.tap(App.gets(R.string.friend_dialog_cancel)), 5000));
		// Half a second gives any deletion time to reach the server before the check that none
		// happened.
		Harness.run(500);
		assertNotNull(friend(me, p));
		Harness.find(list, "pal_12").findViewById(R.id.delete).performClick();
		assertTrue(Harness.until(() -> Harness.tap(App.gets(R.string.friend_dialog_just_del)), 5000));
		// Deleting removes both the friends doc and its row in the list.
		assertTrue(Harness.until(() -> friend(me, p) == null && Harness.find(list, "pal_12") == null, 5000));
	}

	@Test
	public void nearbySearchSendsTheLocation() throws Exception {
		// Granted before launch so the app can request locations.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity a = Harness.signedUp("geo_32");
		Server s = Harness.server;
		noPickups();
		assertTrue(Harness.until(() -> v(a, R.id.range_nearby) != null, 5000));
		v(a, R.id.range_nearby).performClick();
		// no fix yet: a nearby search is refused
		assertTrue(Harness.until(() -> ((TextView) v(a, R.id.locstatus)).getText().toString().startsWith(App.gets(R.string.main_where_inprogress)), 5000));
		v(a, R.id.search).performClick();
		assertTrue(Harness.until(() -> shows(App.gets(R.string.main_alert_cant_search_geo)), 5000));
		assertTrue(Harness.tap(App.gets(R.string.alert_button_close)));
		assertTrue(s.docs("pickups").isEmpty());
		android.location.Location l = new android.location.Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(52.37);
		l.setLongitude(4.89);
		l.setTime(System.currentTimeMillis());
		// A current time and elapsed-realtime stamp keep the simulated fix fresh for the app.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) a.getSystemService(LocationManager.class)).simulateLocation(l);
		// Gives the looper time to deliver the fix before searching.
		Harness.run(300);
		v(a, R.id.search).performClick();
		assertTrue(Harness.until(() -> s.docs("pickups").size() == 1, 5000));
		JsonObject p = s.docs("pickups").get(0);
		assertTrue(p.get("nearby").getAsBoolean());
		// The search carries the nearby flag and the simulated latitude.
		assertEquals(52.37, p.getAsJsonObject("location").get("lat").getAsDouble(), 1e-6);
		// someone searching 429 km away: the hint gives the distance in km
		s.callAs(user("geo_far", null), "pickups.newPickup", o("location", o("lat", 48.86, "lng", 2.35)));
		// The expected hint is coincided_no_range with its {1} filled by the distance.
		assertTrue(Harness.until(() -> shows(App.gets(R.string.coincided_no_range).replace("{1}", "429")), 5000));
		// Removes both searches so later tests find none.
		noPickups();
	}
}
