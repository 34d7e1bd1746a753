package com.velrorix.odigo;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velrorix.odigo.frags.BigText;
import com.velrorix.odigo.frags.Chat;
import com.velrorix.odigo.frags.ListStories;
import com.velrorix.odigo.frags.Main;
import com.velrorix.odigo.frags.StoryView;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class StoriesTest {
	static void ok(BooleanSupplier c) {assertTrue(Harness.until(c, 10000));}

	static List<JsonObject> docs(String coll, String k, String v) {
		return Harness.server.docs(coll).stream().filter(d -> d.has(k) && v.equals(d.get(k).getAsString())).collect(Collectors.toList());
	}

	static JsonElement g(Object o) {return new Gson().toJsonTree(o);}

	/** A view of the screen on top (the screens below keep theirs). */
	static View v(MainActivity a, int id) {
		View r = a.getActiveFrag().getView();
		return r == null ? null : r.findViewById(id);
	}

	static View find(MainActivity a, String text) {return find(a.getWindow().getDecorView(), text);}

	/** Taps the text on the screen on top (not on one leaving). */
	static void tap(MainActivity a, String text) {
		ok(() -> {
			View x = find(a.getActiveFrag().getView(), text);
			return x != null && x.performClick();
		});
	}

	/** The shown view holding this text (or the clickable view around it), in v. */
	static View find(View v, String text) {
		if (v == null || !v.isShown()) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) if (p.hasOnClickListeners()) return p;
			return v;
		}
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), text);
			if (r != null) return r;
		}
		return null;
	}

	static View shownId(View v, int id) {
		if (!v.isShown() || v.getId() == id) return v.isShown() ? v : null;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View r = shownId(((ViewGroup) v).getChildAt(i), id);
			if (r != null) return r;
		}
		return null;
	}

	static void nav(MainActivity a, int tab) {
		ok(() -> a.isTop(Main.class) && a.findViewById(R.id.nav) != null);
		((ViewGroup) a.findViewById(R.id.nav)).getChildAt(tab).performClick();
	}

	static void tab(MainActivity a, int i) {
		ok(() -> a.isTop(ListStories.class) && v(a, R.id.tabs) != null);
		((TabLayout) v(a, R.id.tabs)).getTabAt(i).select();
	}

	/** Back, once the alert or menu shown has gone; then the screens' slide ends. */
	static void back(MainActivity a) {
		ok(() -> a.backHandler == null || a.backHandler.get() == null);
		a.onBackPressed();
		Harness.run(700);
	}

	/** Taps a picker entry in the panel that slides up. */
	static void pick(MainActivity a, String text) {
		ok(() -> find(a.findViewById(R.id.popupframe), text) != null);
		find(a.findViewById(R.id.popupframe), text).performClick();
	}

	static void story(String au, String id, String title, String tag) {
		Harness.server.callAs(au, "stories.create", g(Map.of("id", id, "sCat", "cat_life", "sTitle", title,
			"sText", "A story about nothing at all, long enough", "sTags", new String[]{tag})));
	}

	@Test
	public void browseAndReact() throws Exception {
		MainActivity a = Harness.signedUp("reader_1");
		Server s = Harness.server;
		String me = s.userId("reader_1");
		String au = s.callAs(null, "createUser", g(Map.of("username", "author_1"))).getAsJsonObject().get("id").getAsString();
		story(au, "st1", "Hello world", "tag_work");
		nav(a, 2);
		ok(() -> find(a, "LIFE") != null);
		find(a, "LIFE").performClick();
		ok(() -> a.isTop(StoryView.class) && find(a, "Hello world") != null);
		ok(() -> s.doc("stories", "st1").get("sView").getAsInt() == 1);
		v(a, R.id.favor).callOnClick();
		ok(() -> s.doc("profiles", me).get("storiesFavor").getAsInt() == 1);
		v(a, R.id.emot).callOnClick();
		ok(() -> a.findViewById(R.id.e00) != null && a.findViewById(R.id.e00).isShown());
		a.findViewById(R.id.e00).callOnClick();
		ok(() -> s.doc("stories", "st1").get("e_red_heart").getAsInt() == 1);
		// comments: a blank one is not sent
		v(a, R.id.comment).callOnClick();
		ok(() -> a.isTop(Chat.class) && v(a, R.id.intext) != null);
		((TextView) v(a, R.id.intext)).setText("  ");
		v(a, R.id.send).callOnClick();
		((TextView) v(a, R.id.intext)).setText("nice story");
		v(a, R.id.send).callOnClick();
		ok(() -> find(v(a, R.id.chatview), "nice story") != null && docs("s_messages", "storyId", "st1").size() == 1);
		assertEquals("|nice story", docs("s_messages", "storyId", "st1").get(0).get("sMsgText").getAsString());
		back(a);
		// the tag filter: of two new stories only the one tagged "work" comes
		story(au, "st2", "Second story", "tag_work");
		story(au, "st3", "Third story", "tag_sad");
		ok(() -> a.isTop(StoryView.class));
		v(a, R.id.filter).performClick();
		pick(a, "work");
		back(a);
		ok(() -> find(a, "Second story") != null && s.doc("stories", "st2").get("sView").getAsInt() == 1);
		assertNull(find(a, "Third story"));
		assertEquals("tag_work|", a.getSharedPreferences("Filters", 0).getString("cat_life", null));
		v(a, R.id.opts).performClick();
		ok(() -> Harness.tap("Report"));
		// the reasons open once the menu has slid away
		ok(() -> Harness.shown(App.gets(R.string.spam)));
		Harness.run(500);
		ok(() -> Harness.tap("Report"));
		ok(() -> Harness.shown("Thank you! Your report has been sent."));
		ok(() -> Harness.tap("OK"));
		// favourites, then a friend's stories (only the unread one)
		back(a);
		nav(a, 0);
		tap(a, "Favorites");
		// once the page has loaded (its spinner gone)
		ok(() -> a.isTop(ListStories.class) && find(a, "Hello world") != null && v(a, R.id.pb).getVisibility() != View.VISIBLE);
		// two newer stories saved meanwhile: the reload on return starts after the one story loaded
		// (the header not counted), so one of them joins it
		tap(a, "Hello world");
		ok(() -> a.isTop(Chat.class));
		s.callAs(me, "stories.favorite", g(Map.of("storyId", "st2")));
		s.callAs(me, "stories.favorite", g(Map.of("storyId", "st3")));
		back(a);
		ok(() -> {
			DragListView l = ProfileTest.first(a.getActiveFrag().getView(), DragListView.class);
			return l != null && l.getRecyclerView().getAdapter().getItemCount() == 3 && v(a, R.id.pb).getVisibility() != View.VISIBLE;
		});
		// and left at once, while the reload on return waits on a slow server
		tap(a, "Hello world");
		ok(() -> a.isTop(Chat.class) && (a.backHandler == null || a.backHandler.get() == null));
		synchronized (s) {
			a.onBackPressed();
			a.onBackPressed();
			Harness.run(1000);
		}
		Harness.run(700);
		// both search nearby, in a place no other test searches
		JsonElement near = g(Map.of("nearby", true, "location", Map.of("lat", -33.9, "lng", 18.4)));
		s.callAs(au, "pickups.newPickup", near);
		s.callAs(me, "pickups.newPickup", near);
		ok(() -> shownId(a.getWindow().getDecorView(), R.id.avaring) != null);
		shownId(a.getWindow().getDecorView(), R.id.avaring).performClick();
		ok(() -> a.isTop(StoryView.class) && find(a, "Third story") != null);
	}

	/** Types into the BigText screen opened by a tap on the text. */
	static void type(MainActivity a, String on, String text) {
		find(a, on).performClick();
		ok(() -> a.isTop(BigText.class) && v(a, R.id.custom) != null);
		((TextView) v(a, R.id.text)).setText(text);
		v(a, R.id.custom).performClick();
		ok(() -> a.isTop(StoryView.class));
		Harness.run(700);
	}

	static void cat(MainActivity a) {
		v(a, R.id.selcat).performClick();
		pick(a, "Life");
		ok(() -> find(v(a, R.id.selcat), "Life") != null);
	}

	@Test
	public void writeMyStory() throws Exception {
		MainActivity a = Harness.signedUp("writer_1");
		Server s = Harness.server;
		String me = s.userId("writer_1");
		// no avatar chosen at sign-up
		ok(() -> a.isTop(Main.class) && a.findViewById(R.id.addstory) != null);
		assertNull(App.meteor.mainAva());
		a.findViewById(R.id.addstory).performClick();
		ok(() -> Harness.tap("I accept"));
		ok(() -> a.isTop(StoryView.class) && v(a, R.id.send) != null);
		// no title, no text: nothing is sent
		v(a, R.id.send).performClick();
		type(a, "Tap to add a title", "My first story");
		type(a, "Tap to write your story", "Something happened to me today, really.");
		cat(a);
		v(a, R.id.send).performClick();
		ok(() -> Harness.shown("Your story has been published!"));
		assertEquals(1, docs("stories", "userId", me).size());
		JsonObject st = docs("stories", "userId", me).get(0);
		assertEquals("My first story", st.get("sTitle").getAsString());
		assertEquals(0, st.get("sStatus").getAsInt());
		ok(() -> Harness.tap("OK"));
		ok(() -> a.backHandler == null || a.backHandler.get() == null);
		// back with a title only: kept as a draft
		a.findViewById(R.id.addstory).performClick();
		ok(() -> a.isTop(StoryView.class) && v(a, R.id.send) != null);
		type(a, "Tap to add a title", "My draft");
		back(a);
		ok(() -> Harness.tap("Save draft"));
		ok(() -> docs("stories", "userId", me).size() == 2);
		String did = docs("stories", "sTitle", "My draft").get(0).get("_id").getAsString();
		assertEquals(2, s.doc("stories", did).get("sStatus").getAsInt());
		// the draft, from my stories' archive: edited, then published
		nav(a, 0);
		tap(a, "My stories");
		tab(a, 1);
		tap(a, "My draft");
		ok(() -> a.isTop(StoryView.class));
		tap(a, "Edit");
		Harness.run(700);
		type(a, "Tap to write your story", "Written later, but worth reading.");
		cat(a);
		v(a, R.id.save).performClick();
		ok(() -> "cat_life".equals(s.doc("stories", did).get("sCat").getAsString()));
		assertEquals("Written later, but worth reading.", s.doc("stories", did).get("sText").getAsString());
		Harness.run(500);
		v(a, R.id.send).performClick();
		ok(() -> s.doc("stories", did).get("sStatus").getAsInt() == 0);
		// hidden (the newest of all my published stories), then deleted from the archive
		tab(a, 0);
		tap(a, "Show all stories again");
		ok(() -> a.isTop(StoryView.class) && find(a, "My draft") != null);
		Harness.run(700);
		v(a, R.id.opts).performClick();
		ok(() -> Harness.tap("Hide"));
		ok(() -> s.doc("stories", did).get("sStatus").getAsInt() == 1);
		// the story view may go back by itself when it lands on its end page
		Harness.run(1000);
		if (a.isTop(StoryView.class)) back(a);
		ok(() -> a.isTop(ListStories.class));
		back(a);
		nav(a, 0);
		tap(a, "My stories");
		tab(a, 1);
		tap(a, "Hidden");
		ok(() -> a.isTop(StoryView.class));
		Harness.run(700);
		v(a, R.id.opts).performClick();
		ok(() -> Harness.tap("Delete"));
		ok(() -> s.doc("stories", did) == null && s.doc("stories", st.get("_id").getAsString()) != null);
	}
}
