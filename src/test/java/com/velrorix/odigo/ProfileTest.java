package com.velrorix.odigo;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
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
	static boolean top(MainActivity a, Class c) {return Harness.until(() -> a.isTop(c) && a.getActiveFrag().getView() != null, 5000);}

	static <T extends View> T v(MainActivity a, int id) {return a.getActiveFrag().getView().findViewById(id);}

	static JsonObject prof(String login) {return Harness.server.doc("users", Harness.server.userId(login)).getAsJsonObject("profile");}

	@Test
	public void editsMyProfile() throws Exception {
		MainActivity a = Harness.signedUp("pat_one");
		top(a, com.velrorix.odigo.frags.Main.class);
		rite(a, 1);
		assertTrue(top(a, Profile.class));
		v(a, R.id.loginclickarea).performClick();
		EditText login = v(a, R.id.login);
		login.setText("pat_two");
		ScaleButton ok = v(a, R.id.login_btn_ok);
		assertTrue(Harness.until(() -> ok.getVisibility() == View.VISIBLE, 5000));
		ok.callOnClick();
		assertTrue(Harness.until(() -> Harness.server.userId("pat_two") != null, 5000));
		v(a, R.id.genderclick).performClick();
		v(a, R.id.gender_1).performClick();
		Harness.until(() -> "f".equals(prof("pat_two").has("gender") ? prof("pat_two").get("gender").getAsString() : null), 5000);
		System.out.println("PROF " + prof("pat_two"));
	}
}
