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
		System.out.println("DUMP" + ind + v.getClass().getSimpleName() + " " + (v.getId() > 0x7f000000 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility() + " shown=" + v.isShown() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	@Test
	public void browseAndReact() throws Exception {
		MainActivity a = Harness.signedUp("reader_1");
		assertTrue(Harness.until(() -> a.findViewById(R.id.nav) != null, 5000));
		String me = Harness.server.userId("reader_1");
		String au = Harness.server.callAs(null, "createUser", g(Map.of("username", "author_1"))).getAsJsonObject().get("id").getAsString();
		Harness.server.callAs(au, "stories.create", g(Map.of("id", "st1", "draft", false, "sCat", "cat_life", "sTitle", "Hello world", "sText", "A story about nothing at all, long enough", "sTags", new String[]{"tag_work"})));
		((ViewGroup) a.findViewById(R.id.nav)).getChildAt(2).performClick();
		boolean ok0 = Harness.until(() -> Harness.tap("LIFE"), 10000);
		if (!ok0) dump(a.getWindow().getDecorView(), "");
		assertTrue(ok0);
		assertTrue(Harness.until(() -> a.isTop(StoryView.class), 5000));
		assertTrue(Harness.until(() -> Harness.find(a.getWindow().getDecorView(), "Hello world") != null, 10000));
		assertTrue(Harness.until(() -> Harness.server.doc("stories", "st1").get("sView").getAsInt() == 1, 5000));
		// favourite
		a.findViewById(R.id.favor).callOnClick();
		assertTrue(Harness.until(() -> Harness.server.doc("profiles", me).get("storiesFavor").getAsInt() == 1, 5000));
		// emoji
		a.findViewById(R.id.emot).callOnClick();
		assertTrue(Harness.until(() -> a.findViewById(R.id.e00) != null && a.findViewById(R.id.e00).isShown(), 5000));
		a.findViewById(R.id.e00).callOnClick();
		assertTrue(Harness.until(() -> Harness.server.doc("stories", "st1").get("e_red_heart").getAsInt() == 1, 5000));
		// comments
		a.findViewById(R.id.comment).callOnClick();
		assertTrue(Harness.until(() -> a.isTop(com.velrorix.odigo.frags.Chat.class) && a.findViewById(R.id.intext) != null, 5000));
		((android.widget.EditText) a.findViewById(R.id.intext)).setText("nice story");
		a.findViewById(R.id.send).performClick();
		assertTrue(Harness.until(() -> Harness.server.docs("s_messages").size() == 1, 5000));
		boolean ok = Harness.until(() -> Harness.find(a.findViewById(R.id.chatview), "nice story") != null, 5000);
		dump(a.getWindow().getDecorView(), "");
		assertTrue(ok);
		// filter by a tag
		Harness.run(500);
		a.findViewById(R.id.filter).performClick();
		assertTrue(Harness.until(() -> a.findViewById(R.id.popupframe) != null && Harness.find(a.findViewById(R.id.popupframe), "work") != null, 5000));
		Harness.find(a.findViewById(R.id.popupframe), "work").performClick();
		a.onBackPressed();
		Harness.run(1000);
		System.out.println("DBG filters " + a.getSharedPreferences("Filters", 0).getAll());
		dump(a.getWindow().getDecorView(), "");
	}
}
