package com.velrorix.odigo;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velrorix.odigo.frags.BigText;
import com.velrorix.odigo.frags.CountrySel;
import com.velrorix.odigo.frags.Interests;
import com.velrorix.odigo.frags.ListLangs;
import com.velrorix.odigo.frags.Profile;
import com.velrorix.toolkit.ui.ctls.ScaleButton;
import com.velrorix.toolkit.ui.ctls.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/** Right icon n of the toolbar of the fragment on top. */
	static void rite(MainActivity a, int n) {
		ViewGroup t = (Toolbar) a.getActiveFrag().getView().findViewById(R.id.toolbar);
		java.util.List<View> l = new java.util.ArrayList<>();
		for (int i = 0; i < t.getChildCount(); i++) if (t.getChildAt(i) instanceof ScaleButton) l.add(t.getChildAt(i));
		l.get(l.size() - 2 + n).callOnClick();
	}

	/** Waits until c is on top with its view built. */
	static boolean top(MainActivity a, Class c) {return Harness.until(() -> a.isTop(c) && a.getActiveFrag().getView() != null && a.frag_trans_anm_left_ms == 0, 10000);}

	static <T extends View> T v(MainActivity a, int id) {return a.getActiveFrag().getView().findViewById(id);}

	static JsonObject prof(String login) {return Harness.server.doc("users", Harness.server.userId(login)).getAsJsonObject("profile");}

	/** Clicks the tap area (child 0) of row pos of the list on top. */
	static void row(MainActivity a, int pos) {
		android.widget.ListView lv = v(a, R.id.lv);
		((ViewGroup) lv.getAdapter().getView(pos, null, lv)).getChildAt(0).performClick();
	}

	/** Taps a Profile row and waits for its screen c. */
	static void open(MainActivity a, int id, Class c) {
		assertTrue(top(a, Profile.class));
		v(a, id).performClick();
		assertTrue(top(a, c));
	}

	static String val(String login, String k) {return String.valueOf(prof(login).get(k));}

	static boolean shown(View v) {return Harness.until(() -> v.getVisibility() == View.VISIBLE, 10000);}

	@Test
	public void editsMyProfile() throws Exception {
		MainActivity a = Harness.signedUp("pat_one");
		top(a, com.velrorix.odigo.frags.Main.class);
		rite(a, 1);
		assertTrue(top(a, Profile.class));
		// e-mail first (a profile echo refills the field): a bad address is refused, a good one gets a code
		v(a, R.id.emailclickarea).performClick();
		EditText email = v(a, R.id.email);
		ScaleButton eok = v(a, R.id.email_btn_ok);
		for (String e : new String[] {"pat@mail.test", "pat@"}) email.setText(e);
		assertEquals(App.gets(R.string.verification_email_error, true), ((TextView) v(a, R.id.email_info)).getText().toString());
		assertNotEquals(View.VISIBLE, eok.getVisibility());
		email.setText("pat@mail.test");
		assertTrue(shown(eok));
		eok.callOnClick();
		assertTrue(Harness.until(() -> Harness.server.lastCode("pat@mail.test") != null && "pat@mail.test".equals(App.settings.regemail), 10000));
		v(a, R.id.emailclickarea).performClick();
		email.setText("%" + Harness.server.lastCode("pat@mail.test"));
		assertTrue(shown(eok));
		eok.callOnClick();
		assertTrue(Harness.until(() -> "\"pat@mail.test\"".equals(val("pat_one", "email")), 10000));
		v(a, R.id.loginclickarea).performClick();
		EditText login = v(a, R.id.login);
		login.setText("pat_two");
		ScaleButton ok = v(a, R.id.login_btn_ok);
		assertTrue(shown(ok));
		ok.callOnClick();
		assertTrue(Harness.until(() -> "pat_two".equals(App.settings.login), 10000));
		assertNotNull(Harness.server.userId("pat_two"));
		v(a, R.id.genderclick).performClick();
		v(a, R.id.gender_1).performClick();
		v(a, R.id.ageclick).performClick();
		View sb = v(a, R.id.agesb);
		Harness.until(() -> sb.getWidth() > 0, 2000);
		for (int act : new int[] {0, 1}) sb.onTouchEvent(android.view.MotionEvent.obtain(0, 0, act, sb.getWidth() / 2f, 10, 0));
		assertTrue(Harness.until(() -> val("pat_two", "age").matches("\\[([1-9]\\d),\\1]"), 10000));
		assertEquals("\"f\"", val("pat_two", "gender"));
		// country, about, interests, languages: each on its own screen, then back
		open(a, R.id.countryclick, CountrySel.class);
		row(a, 2);
		open(a, R.id.aboutclick, BigText.class);
		((EditText) v(a, R.id.text)).setText("Likes hills");
		v(a, R.id.custom).performClick();
		open(a, R.id.hobbyclick, Interests.class);
		android.widget.ListView lv = v(a, R.id.lv);
		((ViewGroup) lv.getAdapter().getView(1, null, lv)).getChildAt(0).performClick();
		a.onBackPressed();
		open(a, R.id.langsclick, ListLangs.class);
		row(a, 3);
		a.onBackPressed();
		assertTrue(top(a, Profile.class));
		assertTrue(Harness.until(() -> prof("pat_two").has("language"), 10000));
		assertEquals(Translator.getlss(Translator.Lang.class).length - 1, prof("pat_two").getAsJsonArray("language").size());
		assertEquals("[\"🇦🇫\",\"Likes hills\",1]", "[" + val("pat_two", "country") + "," + val("pat_two", "about") + "," + prof("pat_two").getAsJsonArray("interests").size() + "]");
		assertEquals("🇦🇫 Afghanistan|Likes hills", ((TextView) v(a, R.id.country)).getText() + "|" + ((TextView) v(a, R.id.selfinfo)).getText());
	}

	/** The shown view with this id in any window, newest first. */
	static View any(int id) {
		android.view.WindowManagerGlobal g = android.view.WindowManagerGlobal.getInstance();
		String[] n = g.getViewRootNames();
		for (int i = n.length - 1; i >= 0; i--) {
			View v = g.getRootView(n[i]).findViewById(id);
			if (v != null && v.isShown()) return v;
		}
		return null;
	}

	static <T extends View> T first(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			T t = first(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	@Test
	public void choosesAnAvatar() throws Exception {
		MainActivity a = Harness.signedUp("ava_one");
		top(a, com.velrorix.odigo.frags.Main.class);
		rite(a, 1);
		assertTrue(top(a, Profile.class));
		((ScaleButton) v(a, R.id.plus)).callOnClick();
		assertTrue(Harness.until(() -> Harness.tap(App.gets(R.string.avatars_title)), 5000));
		assertTrue(top(a, com.velrorix.odigo.frags.Avatars.class));
		androidx.recyclerview.widget.RecyclerView rv = first(a.getActiveFrag().getView(), androidx.recyclerview.widget.RecyclerView.class);
		System.out.println("RV " + rv + " " + (rv == null ? 0 : rv.getChildCount()));
		assertTrue(Harness.until(() -> rv.getChildCount() > 1, 10000));
		rv.getChildAt(0).findViewById(R.id.image).performClick();
		assertTrue(Harness.until(() -> Harness.tap(App.gets(R.string.avatars_button_select)), 10000));
		String me = Harness.server.userId("ava_one");
		assertTrue(Harness.until(() -> Harness.server.docs("avatars_u").stream().anyMatch(d -> d.get("userId").getAsString().equals(me) && d.has("avatarDId")), 10000));
		System.out.println("AVA " + Harness.server.docs("avatars_u") + " " + prof("ava_one"));
	}
}
