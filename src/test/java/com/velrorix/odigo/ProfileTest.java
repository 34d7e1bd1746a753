/*
 * Robolectric tests that drive the profile screens of MainActivity by taps and typed text, then
 * check both what the screen shows and the profile the server stores. Each test signs up a fresh
 * account through Harness and opens Profile from the last toolbar icon of Main. From Profile it
 * moves to sub-screens with open and comes back with onBackPressed. The helpers find views on the
 * fragment on top (v, rite, row) or in any window (any, ok). Most checks poll server documents
 * through prof, val and num, so that sends made on other threads have time to arrive.
 */
package com.velrorix.odigo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.velrorix.odigo.ctls.ScrollingIndicator;
import com.velrorix.odigo.frags.*;
import com.velrorix.toolkit.ui.ctls.ScaleButton;
import com.velrorix.toolkit.ui.ctls.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/** Right icon n of the toolbar of the fragment on top. */
	static View rite(MainActivity a, int n) {
		ViewGroup t = (Toolbar) a.getActiveFrag().getView().findViewById(R.id.toolbar);
		List<View> l = new ArrayList<>();
		for (int i = 0; i < t.getChildCount(); i++) if (t.getChildAt(i) instanceof ScaleButton) l.add(t.getChildAt(i));
		// The list keeps the toolbar's ScaleButton children in child order, so size - 2 + n picks
		// the second-last button for n = 0 and the last for n = 1. With three buttons, n = 1 gives
		// index 2. At least two buttons are needed, or get throws.
		return l.get(l.size() - 2 + n);
	}

	/** Waits until c is on top with its view built. */
	static boolean top(MainActivity a, Class c) {return Harness.until(() -> a.isTop(c) && a.getActiveFrag().getView() != null && a.frag_trans_anm_left_ms == 0, 10000);}

	/**
	 * The return type is inferred from the assignment, so asking for the wrong widget type fails
	 * with a ClassCastException at the caller.
	 */
	static <T extends View> T v(MainActivity a, int id) {return a.getActiveFrag().getView().findViewById(id);}

	/**
	 * The caller is resolved to an id first, so after a rename the new login must be passed.
	 */
	static JsonObject prof(String login) {return Harness.server.doc("users", Harness.server.userId(login)).getAsJsonObject("profile");}

	/** Clicks the tap area (child 0) of row pos of the list on top. */
	static void row(MainActivity a, int pos) {
		ListView lv = v(a, R.id.lv);
		((ViewGroup) lv.getAdapter().getView(pos, null, lv)).getChildAt(0).performClick();
	}

	/** Taps a Profile row and waits for its screen c. */
	static void open(MainActivity a, int id, Class c) {
		assertTrue(top(a, Profile.class));
		v(a, id).performClick();
		assertTrue(top(a, c));
	}

	/**
	 * String.valueOf on a JsonElement gives its JSON text. String fields therefore come back
	 * quoted, such as "f" for gender, which is why the comparisons below include the quotes.
	 */
	static String val(String login, String k) {return String.valueOf(prof(login).get(k));}

	/** Waits for the server to hold an edit, then for its echo (the whole profile) to come back before the next edit. */
	static void echoed(java.util.function.BooleanSupplier c) {
		assertTrue(Harness.until(c, 10000));
		// The condition passes as soon as the server holds the value, but the echoed profile may
		// still be on its way. Without this pause, the echo could refill a field while the next
		// edit is being typed.
		Harness.run(500);
	}

	/**
	 * Polls rather than checking once, because an OK button becomes visible only after the typed
	 * text has been judged.
	 */
	static boolean shown(View v) {return Harness.until(() -> v.getVisibility() == View.VISIBLE, 10000);}

	@Test
	public void editsMyProfile() throws Exception {
		MainActivity a = Harness.signedUp("pat_one");
		top(a, Main.class);
		// n = 1 is the last toolbar button, which opens Profile.
		rite(a, 1).callOnClick();
		assertTrue(top(a, Profile.class));
		// e-mail first (a profile echo refills the field): a bad address is refused, a good one gets a code
		v(a, R.id.emailclickarea).performClick();
		EditText email = v(a, R.id.email);
		ScaleButton eok = v(a, R.id.email_btn_ok);
		// The loop ends with "pat@" in the field, typed right after a valid address. The error
		// text and hidden OK button checked next therefore belong to the invalid address.
		for (String e : new String[] {"pat@mail.test", "pat@"}) email.setText(e);
		assertEquals(App.gets(R.string.verification_email_error, true), ((TextView) v(a, R.id.email_info)).getText().toString());
		assertNotEquals(View.VISIBLE, eok.getVisibility());
		email.setText("pat@mail.test");
		assertTrue(shown(eok));
		eok.callOnClick();
		// The server must have issued a code for the address, and the client must have kept it as
		// the pending e-mail, before the code can be typed.
		assertTrue(Harness.until(() -> Harness.server.lastCode("pat@mail.test") != null && "pat@mail.test".equals(App.settings.regemail), 10000));
		v(a, R.id.emailclickarea).performClick();
		// The code goes into the same field with a leading %. Once it is accepted, the address
		// appears in the profile, compared here with its JSON quotes.
		email.setText("%" + Harness.server.lastCode("pat@mail.test"));
		assertTrue(shown(eok));
		eok.callOnClick();
		assertTrue(Harness.until(() -> "\"pat@mail.test\"".equals(val("pat_one", "email")), 10000));
		v(a, R.id.loginclickarea).performClick();
		EditText login = v(a, R.id.login);
		// After this rename the server knows the user as pat_two, so every later lookup uses that
		// login.
		login.setText("pat_two");
		ScaleButton ok = v(a, R.id.login_btn_ok);
		assertTrue(shown(ok));
		ok.callOnClick();
		assertTrue(Harness.until(() -> "pat_two".equals(App.settings.login), 10000));
		assertNotNull(Harness.server.userId("pat_two"));
		v(a, R.id.genderclick).performClick();
		v(a, R.id.gender_1).performClick();
		echoed(() -> "\"f\"".equals(val("pat_two", "gender")));
		v(a, R.id.ageclick).performClick();
		View sb = v(a, R.id.agesb);
		assertTrue(Harness.until(() -> sb.getWidth() > 0, 5000));
		// Actions 0 and 1 are ACTION_DOWN and ACTION_UP, both at the horizontal middle of the age
		// bar.
		for (int act : new int[] {0, 1}) sb.onTouchEvent(MotionEvent.obtain(0, 0, act, sb.getWidth() / 2f, 10, 0));
		// The backreference \1 requires a pair of equal two-digit numbers from 10 to 99, for
		// example [35,35].
		assertTrue(Harness.until(() -> val("pat_two", "age").matches("\\[([1-9]\\d),\\1]"), 10000));
		// country, about, interests, languages: each on its own screen, then back
		open(a, R.id.countryclick, CountrySel.class);
		// Row 2 of the country list is the one whose flag and name Profile shows at the end.
		row(a, 2);
		echoed(() -> val("pat_two", "country").contains("🇦🇫"));
		open(a, R.id.aboutclick, BigText.class);
		((EditText) v(a, R.id.text)).setText("Likes hills");
		v(a, R.id.custom).performClick();
		echoed(() -> "\"Likes hills\"".equals(val("pat_two", "about")));
		open(a, R.id.hobbyclick, Interests.class);
		// One tap on row 1 selects one interest. The regex then requires an array with no comma,
		// that is, exactly one element.
		row(a, 1);
		a.onBackPressed();
		echoed(() -> val("pat_two", "interests").matches("\\[[^,]+\\]"));
		open(a, R.id.langsclick, ListLangs.class);
		// A single tap on row 3. The count checked below expects one fewer than the languages
		// Translator lists.
		row(a, 3);
		a.onBackPressed();
		assertTrue(top(a, Profile.class));
		// The language key is waited for separately, because this edit has no echoed wait before
		// it.
		assertTrue(Harness.until(() -> prof("pat_two").has("language"), 10000));
		assertEquals(Translator.getlss(Translator.Lang.class).length - 1, prof("pat_two").getAsJsonArray("language").size());
		// The three values are joined into one string, so a failure shows them all at once. An
		// interests size of 1 comes from the single tap above.
		assertEquals("[\"🇦🇫\",\"Likes hills\",1]", "[" + val("pat_two", "country") + "," + val("pat_two", "about") + "," + prof("pat_two").getAsJsonArray("interests").size() + "]");
		assertEquals("🇦🇫 Afghanistan|Likes hills", ((TextView) v(a, R.id.country)).getText() + "|" + ((TextView) v(a, R.id.selfinfo)).getText());
	}

	/** The shown view with this id in any window, newest first. */
	static View any(int id) {
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		String[] n = g.getViewRootNames();
		// Root names are walked from last to first, so a newer window, such as a popup over the
		// activity, wins. Views that are found but not shown are skipped, and null means no window
		// has one.
		for (int i = n.length - 1; i >= 0; i--) {
			View v = g.getRootView(n[i]).findViewById(id);
			if (v != null && v.isShown()) return v;
		}
		return null;
	}

	/**
	 * Depth-first search in child order. The == test on the class means subclasses of c never
	 * match.
	 */
	static <T extends View> T first(View v, Class<T> c) {
		if (v.getClass() == c) return c.cast(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			T t = first(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	@Test
	public void choosesAnAvatar() throws Exception {
		MainActivity a = Harness.signedUp("ava_one");
		String me = Harness.server.userId("ava_one");
		top(a, Main.class);
		rite(a, 1).callOnClick();
		assertTrue(top(a, Profile.class));
		// a picture from the device's gallery, cropped and uploaded
		((ScaleButton) v(a, R.id.plus)).callOnClick();
		assertTrue(Harness.until(() -> any(R.id.rite) != null, 5000));
		any(R.id.rite).performClick();
		assertTrue(top(a, Gallery.class));
		// The shadow records activities started for a result, so the gallery's pick request can be
		// answered by hand below.
		ShadowActivity sa = shadowOf(a);
		assertTrue(Harness.until(() -> sa.peekNextStartedActivityForResult() != null, 5000));
		// A blank 64x64 PNG in a temp file serves as the picked picture and is returned as a file
		// Uri.
		File f = File.createTempFile("pic", ".png");
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		Intent pick = sa.getNextStartedActivityForResult().intent;
		sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		// The next screen's last toolbar button appears once the picture has loaded; tapping it
		// uploads.
		assertTrue(Harness.until(() -> rite(a, 1).getVisibility() == View.VISIBLE, 10000));
		rite(a, 1).callOnClick();
		// The client's main avatar must carry the same _id the server put into the profile's
		// avatar.
		assertTrue(Harness.until(() -> App.meteor.mainAva() != null && prof("ava_one").has("avatar")
			&& App.meteor.mainAva().id.equals(prof("ava_one").getAsJsonObject("avatar").get("_id").getAsString()), 10000));
		// then from the collection (a second own picture needs VIP)
		assertTrue(top(a, Profile.class));
		((ScaleButton) v(a, R.id.plus)).callOnClick();
		assertTrue(top(a, Avatars.class));
		// A one-element array lets the lambda store the view it finds, since locals captured by a
		// lambda must be effectively final.
		RecyclerView[] rv = {null};
		// More than one child means the list has bound its items, so child 0 is a real entry.
		assertTrue(Harness.until(() -> (rv[0] = first(a.getActiveFrag().getView(), RecyclerView.class)) != null && rv[0].getChildCount() > 1, 10000));
		rv[0].getChildAt(0).findViewById(R.id.image).performClick();
		// Retried because Harness.tap returns false until a view with the select text is on
		// screen.
		assertTrue(Harness.until(() -> Harness.tap(App.gets(R.string.avatars_button_select)), 10000));
		assertTrue(Harness.until(() -> prof("ava_one").getAsJsonObject("avatar").has("avatarDId")
			&& App.meteor.mainAva().id.equals(prof("ava_one").getAsJsonObject("avatar").get("_id").getAsString()), 10000));
		// Two avatar docs for this user are expected: the uploaded picture and the one taken from
		// the collection.
		assertEquals(2, Harness.server.docs("avatars_u").stream().filter(d -> d.get("userId").getAsString().equals(me)).count());
	}

	/** The avatars' indicator: a slide spans both segments, and it ends where it was last asked to. */
	@Test
	public void indicatorSlides() throws Exception {
		// hl holds the left and right edges of the last white rect drawn, plus the narrowest white
		// width seen so far. The width starts at Float.MAX_VALUE so the first Math.min replaces
		// it.
		float[] hl = {0, 0, Float.MAX_VALUE};
		Canvas c = new Canvas() {
			@Override public int getWidth() {return 300;}
			@Override public int getHeight() {return 4;}
			@Override public void drawRect(float l, float t, float r, float b, Paint p) {
				// Only opaque white paint counts as the highlight; every other rect the indicator
				// draws is ignored.
				if (p.getColor() != 0xffffffff) return;
				hl[0] = l;
				hl[1] = r;
				hl[2] = Math.min(hl[2], r - l);
			}
		};
		ScrollingIndicator ind = new ScrollingIndicator(Harness.launch());
		ind.setCount(3);
		// a frame only as the clock moves on, so the slide is drawn on its way
		ShadowChoreographer.setPaused(true);
		ind.draw(c);
		// The highlight width at rest on position 0 becomes the reference for the end check.
		float step = hl[1] - hl[0];
		// to 2 and back to 0, then 1, 2 and 1 again while the slide to 1 runs
		for (int[] ask : new int[][]{{2, 40}, {0, 40}, {1, 0}, {2, 0}, {1, 80}}) {
			ind.setPosition(ask[0]);
			for (int i = 0; i < ask[1]; i++) {
				Harness.step();
				ind.draw(c);
			}
		}
		// The narrowest width seen equals the resting width, so a slide only ever widens the
		// highlight across the segments it passes.
		assertEquals(step, hl[2], 0.01f);
		// The last request was position 1. A final left edge near 100 on the 300-wide canvas
		// divides and rounds to 1.
		assertEquals(1, Math.round(hl[0] / 100));
	}

	/** Closes the app's alert, which shows msg. */
	static void ok(MainActivity a, String msg) {
		assertTrue(Harness.until(() -> {
			WindowManagerGlobal g = WindowManagerGlobal.getInstance();
			// The alert may sit in its own window, so every root view is searched for the message.
			for (String n : g.getViewRootNames()) if (Harness.find(g.getRootView(n), msg) != null) return true;
			return false;
		}, 5000));
		assertTrue(Harness.tap(App.gets(R.string.alert_button_close)));
		// alertBase is cleared only once the alert has gone, so the next step does not run under
		// it.
		assertTrue(Harness.until(() -> a.alertBase == null, 5000));
	}

	static String text(MainActivity a, int id) {return ((TextView) v(a, id)).getText().toString();}

	/** On InviteCode: types a code and waits for the server's verdict (message id). */
	static void code(MainActivity a, String c, int msg) {
		((EditText) v(a, R.id.code)).setText(c);
		// The verdict comes from the server, so the info text is polled until it matches the
		// expected string.
		assertTrue(Harness.until(() -> App.gets(msg).equals(text(a, R.id.code_info_text)), 10000));
	}

	@Test
	public void invitesAndEntersCodes() throws Exception {
		// A null caller creates the account without signing in as anyone; the new user's id is
		// read from the result.
		String host = Harness.server().callAs(null, "createUser", Map.of("username", "inv_host")).getAsJsonObject().get("id").getAsString();
		String invite = prof("inv_host").get("invite").getAsString();
		Harness.server.addPromo("SPRING42", 30);
		MainActivity a = Harness.signedUp("inv_me");
		top(a, Main.class);
		rite(a, 1).callOnClick();
		// my own code, as text (and QR)
		open(a, R.id.invite, Invite.class);
		String mine = prof("inv_me").get("invite").getAsString().toUpperCase();
		// The code is shown in upper case as the first four characters, a hyphen, then the rest.
		// For example, abcd1234 shows as ABCD-1234.
		assertTrue(Harness.until(() -> text(a, R.id.code).equals(mine.substring(0, 4) + "-" + mine.substring(4)), 5000));
		a.onBackPressed();
		// a promo code, then another account's invite code (a wrong one first)
		open(a, R.id.enter_code, InviteCode.class);
		assertTrue(Harness.until(() -> v(a, R.id.timertext).isShown(), 5000));
		assertTrue(text(a, R.id.timertext).contains("167:"));
		v(a, R.id.codeclickarea).performClick();
		// a keyboard may insert a part of its own text: that part is taken
		((EditText) v(a, R.id.code)).getText().append("#spri", 1, 5);
		assertEquals("SPRI", text(a, R.id.code));
		// The hyphen typed in SPRI-NG42 does not stop it matching the promo SPRING42.
		code(a, "SPRI-NG42", R.string.promo_status_correct);
		v(a, R.id.confirm).performClick();
		ok(a, "+30 karma");
		assertTrue(Harness.until(() -> num("inv_me") == 30, 5000));
		open(a, R.id.enter_code, InviteCode.class);
		// Once a promo is used, the confirm button shows the text for setting an invite.
		assertEquals(App.gets(R.string.invite_set_button), text(a, R.id.confirm));
		v(a, R.id.codeclickarea).performClick();
		// An unknown code is tried first, so the check below also shows the message changing when
		// a valid code replaces it.
		code(a, "ZZZZ-ZZZZ", R.string.profile_invite_msg_not_exist);
		code(a, invite.toUpperCase(), R.string.profile_invite_msg_exist);
		v(a, R.id.confirm).performClick();
		ok(a, "+5");
		assertTrue(top(a, Profile.class));
		// masterUserId is a JSON string, so its quotes are stripped before comparing it with the
		// host's id.
		assertEquals(host, val("inv_me", "masterUserId").replace("\"", ""));
		// 30 from the promo plus 5 from the invite gives 35.
		assertEquals(35, num("inv_me"));
		assertTrue(Harness.until(() -> !v(a, R.id.enter_code_block).isShown(), 5000));
	}

	static int num(String login) {return prof(login).getAsJsonObject("karma").get("activeKarma").getAsInt();}

	@Test
	public void subscribesAndRestores() throws Exception {
		// The owned-purchase list is static and so shared between tests. It is emptied at the
		// start and again at the end.
		BillingClient.testOwnedPurchases.clear();
		MainActivity a = Harness.signedUp("vip_me");
		top(a, Main.class);
		rite(a, 1).callOnClick();
		// the VIP screen: the store sells nothing here, so the level stays
		open(a, R.id.getvip, Subscribe.class);
		String me = Harness.server.userId("vip_me");
		// Opening the VIP screen must log a pay_screen event for this user.
		assertTrue(Harness.until(() -> Harness.server.events().stream().anyMatch(e -> e.get("userId").getAsString().equals(me)
			&& e.getAsJsonObject("event").get("name").getAsString().equals("pay_screen")), 5000));
		assertTrue(Harness.until(() -> text(a, R.id.subs02).contains("$19.99"), 5000));
		v(a, R.id.subs02).performClick();
		Harness.run(1000);
		// The level stays an empty JSON string on the server, and the client level stays 0.
		assertEquals("\"\"", val("vip_me", "level"));
		assertEquals(0, App.meteor.getLevel());
		a.onBackPressed();
		// restore: nothing owned yet, then a purchase made elsewhere
		open(a, R.id.subscription, SubsRestore.class);
		assertTrue(Harness.until(() -> App.gets(R.string.subscription_no).equals(text(a, R.id.info)), 5000));
		v(a, R.id.restore).performClick();
		ok(a, App.gets(R.string.alert_sub_no));
		a.onBackPressed();
		// The purchase is built from JSON with acknowledged false, so the later isAcknowledged
		// check shows the restore flow acknowledged it.
		Purchase p = new Purchase("{packageName:'com.velrorix.odigo',productId:'vip_12_months',purchaseToken:'tok12',acknowledged:false}", "");
		BillingClient.testOwnedPurchases.add(p);
		open(a, R.id.subscription, SubsRestore.class);
		// App.getPurchases must already include p while the info line still reads "no
		// subscription". This shows the restore button is what applies it.
		assertTrue(Harness.until(() -> App.getPurchases() != null && App.getPurchases().contains(p) && App.gets(R.string.subscription_no).equals(text(a, R.id.info)), 5000));
		v(a, R.id.restore).performClick();
		assertTrue(Harness.until(() -> "\"vip\"".equals(val("vip_me", "level")) && p.isAcknowledged(), 20000));
		assertTrue(Harness.until(() -> !v(a, R.id.restorebutton).isShown(), 15000));
		assertTrue(text(a, R.id.info).startsWith("VIP for 12 months, until "));
		// The client level moves from 0 to 2 with the restored purchase.
		assertEquals(2, App.meteor.getLevel());
		BillingClient.testOwnedPurchases.clear();
	}

	@Test
	public void showsMyKarma() throws Exception {
		MainActivity a = Harness.signedUp("karma_me");
		String me = Harness.server.userId("karma_me");
		top(a, Main.class);
		// n = 0 is the second-last toolbar button, which opens Karma.
		rite(a, 0).callOnClick();
		assertTrue(top(a, Karma.class));
		assertTrue(Harness.until(() -> App.gets(R.string.karma_empty_text).equals(text(a, R.id.info)), 5000));
		// a chat partner (who asked me to chat) likes me
		String pal = Harness.server.callAs(null, "createUser", Map.of("username", "karma_pal")).getAsJsonObject().get("id").getAsString();
		Harness.server.callAs(pal, "friends.request", Map.of("userId", me));
		// The friends doc created by pal's request, the one pointing from pal to me, is the one
		// pal likes.
		String fid = Harness.server.docs("friends").stream().filter(f -> f.get("userId").getAsString().equals(pal)
			&& f.get("friendUserId").getAsString().equals(me)).findFirst().get().get("_id").getAsString();
		Harness.server.callAs(pal, "friends.like", Map.of("friendId", fid));
		ListView lv = v(a, R.id.lv);
		// Three rows are waited for; row 1 is the one that must carry pal's login and +1.
		assertTrue(Harness.until(() -> lv.getAdapter().getCount() == 3, 10000));
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("karma_pal|+1", ((TextView) row.findViewById(R.id.login)).getText() + "|" + ((TextView) row.findViewById(R.id.val)).getText());
		assertTrue(Harness.until(() -> "1".equals(text(a, R.id.karma1)), 5000));
		assertTrue(Harness.until(() -> !v(a, R.id.info).isShown(), 5000));
	}
}
