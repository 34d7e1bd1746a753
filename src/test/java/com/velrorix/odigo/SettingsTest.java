package com.velrorix.odigo;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrorix.odigo.frags.Profile;
import com.velrorix.odigo.frags.Settings;
import com.velrorix.toolkit.ui.ctls.ScaleButton;
import com.velrorix.toolkit.ui.ctls.SmoothCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	static MainActivity a;

	/** Views of the top screen, depth first. */
	static void all(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
	}

	static List<View> views() {
		List<View> l = new ArrayList<>();
		all(a.getActiveFrag().getView(), l);
		return l;
	}

	/** The row (or label) showing this string on the top screen. */
	static TextView row(int s) {
		for (View v : views()) if (v instanceof TextView && App.gets(s).contentEquals(((TextView) v).getText())) return (TextView) v;
		throw new AssertionError(App.gets(s));
	}

	static SmoothCheckBox box(int s) {return (SmoothCheckBox) ((ViewGroup) row(s).getParent()).getChildAt(1);}

	/** Taps the i-th icon of the top screen's toolbar (left icon first). */
	static void icon(int i) {
		List<View> b = new ArrayList<>();
		for (View v : views()) if (v instanceof ScaleButton && v.getParent() instanceof com.velrorix.toolkit.ui.ctls.Toolbar) b.add(v);
		b.get(i).callOnClick();
	}

	static void to(Class<?> c) {assertTrue(c.getSimpleName(), Harness.until(() -> a.isTop((Class) c) && a.getActiveFrag().getView() != null, 5000));}

	@Test
	public void appSettings() throws Exception {
		a = Harness.signedUp("set_26");
		to(com.velrorix.odigo.frags.Main.class);
		icon(2);
		to(Profile.class);
		icon(1);
		to(Settings.class);
		boolean top = App.meteor.isProfileBit(1024), hist = App.settings.notshist;
		box(R.string.settings_gender).performClick();
		assertNotNull(a.alertBase);
		assertFalse(box(R.string.settings_gender).isChecked());
		a.alertBase.instantDismiss();
		box(R.string.settings_iam_in_top).performClick();
		box(R.string.notification_settings_stories).performClick();
		assertEquals(!top, box(R.string.settings_iam_in_top).isChecked());
		a.onBackPressed();
		String me = Harness.server.userId("set_26");
		assertTrue(Harness.until(() -> {
			com.google.gson.JsonObject p = Harness.server.doc("users", me).getAsJsonObject("profile");
			return p.has("top") && p.get("top").getAsBoolean() != top;
		}, 5000));
		assertEquals(!hist, App.settings.notshist);
	}
}
