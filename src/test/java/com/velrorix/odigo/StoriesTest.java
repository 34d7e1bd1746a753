package com.velrorix.odigo;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velrorix.odigo.frags.Main;
import com.velrorix.odigo.frags.StoryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StoriesTest {
	static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown()) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), text);
			if (r != null) return r;
		}
		return null;
	}

	static com.google.gson.JsonElement g(Object o) {return new com.google.gson.Gson().toJsonTree(o);}

	static void dump(View v, String ind) {
		System.out.println("DUMP" + ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility() + " shown=" + v.isShown() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	@Test
	public void browseAndReact() throws Exception {
		MainActivity a = Harness.signedUp("reader_1");
		String au = Harness.server.callAs(null, "createUser", g(Map.of("username", "author_1"))).getAsJsonObject().get("id").getAsString();
		Harness.server.callAs(au, "stories.create", g(Map.of("id", "st1", "draft", false, "sCat", "cat_life", "sTitle", "Hello world", "sText", "A story about nothing at all, long enough", "sTags", new String[]{"tag_work"})));
		Main.selectTab(2);
		boolean ok=Harness.until(() -> find(a.getWindow().getDecorView(), "Life") != null, 10000);
		dump(a.getWindow().getDecorView(), "");
		assertTrue(ok);
		find(a.getWindow().getDecorView(), "Life").performClick();
		assertTrue(Harness.until(() -> a.isTop(StoryView.class), 5000));
		assertTrue(Harness.until(() -> find(a.getWindow().getDecorView(), "Hello world") != null, 10000));
	}
}
