/*
 * Robolectric tests of Settings and the screens around it: app toggles, the blacklist, the
 * passcode lock, Info, feedback and push notifications. start signs up, stores the activity in the
 * static a that every helper reads, and puts Main on its chats tab. Views are found by walking
 * every window, either by their text through Harness or by their type and parent. partner creates
 * a second account and matches it with me on the server, so chats and blacklists have someone in
 * them.
 */
package com.velrorix.odigo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.velrorix.odigo.frags.*;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.toolkit.ui.ctls.ScaleButton;
import com.velrorix.toolkit.ui.ctls.SimpleViewPager;
import com.velrorix.toolkit.ui.ctls.SmoothCheckBox;
import com.velrorix.toolkit.ui.ctls.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Reassigned by start in every test; all helpers read the activity from here.
	 */
	static MainActivity a;

	static void all(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), out);
	}

	/** Shown views of the top screen (top = true) or of every window, topmost first. */
	static List<View> views(boolean top) {
		List<View> l = new ArrayList<>(), r = new ArrayList<>();
		if (top) all(a.getActiveFrag().getView(), l);
		else for (View w : WindowManagerGlobal.getInstance().getWindowViews()) all(w, l);
		// Inserting at index 0 reverses the walk, so views added later in the walk come first.
		for (View v : l) if (v.isShown()) r.add(0, v);
		return r;
	}

	/** Whether a shown text holds s. */
	static boolean has(String s) {
		for (View v : views(false)) if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return true;
		return false;
	}

	static void tap(int s) {
		assertTrue(App.gets(s), Harness.tap(App.gets(s)));
		Harness.run(300);
	}

	/**
	 * The label's parent holds the checkbox as its child 1.
	 */
	static SmoothCheckBox box(int s) {return (SmoothCheckBox) ((ViewGroup) Harness.view(App.gets(s), false).getParent()).getChildAt(1);}

	/** Taps the i-th icon of the top screen's toolbar (left icon first). */
	static void icon(int i) {
		List<View> b = new ArrayList<>();
		// Inserting at 0 reverses the topmost-first list again, so index 0 is the left icon.
		for (View v : views(true)) if (v instanceof ScaleButton && v.getParent() instanceof Toolbar) b.add(0, v);
		b.get(i).callOnClick();
	}

	static void keys(String digits) {
		for (char c : digits.toCharArray()) {
			for (View v : views(false))
				if (v instanceof TextView && v.hasOnClickListeners() && ((TextView) v).getText().toString().matches(c + "(\n.*)?")) {
					v.performClick();
					break;
				}
			Harness.run(50);
		}
		// The extra wait lets the screen act on the full code before the next step.
		Harness.run(1200);
	}

	static void to(Class<?> c) {assertTrue(c.getSimpleName() + " " + a.getActiveFrag(), Harness.until(() -> a.isTop((Class) c) && a.getActiveFrag().isResumed(), 10000));}

	/** Signed up, Main on the chats tab (a partner found on the search tab would open its chat). */
	static void start(String login) throws Exception {
		a = Harness.signedUp(login);
		to(Main.class);
		((ViewGroup) a.findViewById(R.id.nav)).getChildAt(0).performClick();
		Harness.run(500);
	}

	static void toSettings() {
		// Icon 2 of Main opens Profile, then icon 1 of Profile opens Settings.
		icon(2);
		to(Profile.class);
		icon(1);
		to(Settings.class);
	}

	static JsonObject g(Object m) {return new com.google.gson.Gson().toJsonTree(m).getAsJsonObject();}

	/** The docs of user me. */
	static List<JsonObject> mine(List<JsonObject> docs, String me) {
		// Filters the given list in place and returns that same list.
		docs.removeIf(d -> !me.equals(d.get("userId").getAsString()));
		return docs;
	}

	static String uid(Object r) {return ((JsonObject) r).get("id").getAsString();}

	/** A second account matched with me through both searching; returns my friends doc id. */
	static String partner(String me, String login) {
		Server s = Harness.server;
		String p = uid(s.callAs(null, "createUser", g(Map.of("username", login))));
		// Both accounts search, which makes the server match them and create the friends doc found
		// below.
		s.callAs(me, "pickups.newPickup", new JsonObject());
		s.callAs(p, "pickups.newPickup", new JsonObject());
		for (JsonObject f : s.docs("friends")) if (f.get("userId").getAsString().equals(me) && f.get("friendUserId").getAsString().equals(p)) return f.get("_id").getAsString();
		throw new AssertionError(login);
	}

	@Test
	public void appSettings() throws Exception {
		start("set_26");
		toSettings();
		// The values are read before the taps, so each check below expects the opposite of what it
		// was.
		boolean top = App.meteor.isProfileBit(1024), hist = App.settings.notshist, snd = App.settings.sndapp, geo = App.settings.sendgeo;
		tap(R.string.settings_gender);
		// Gender is VIP-only: an alert shows and the box stays unchecked.
		assertTrue(Harness.shown(App.gets(R.string.alert_only_for_vip)));
		assertFalse(box(R.string.settings_gender).isChecked());
		a.alertBase.instantDismiss();
		tap(R.string.settings_iam_in_top);
		tap(R.string.notification_settings_stories);
		tap(R.string.notification_settings_sounds_app);
		tap(R.string.main_button_sendgeo);
		assertEquals(!top, box(R.string.settings_iam_in_top).isChecked());
		a.onBackPressed();
		String me = Harness.server.userId("set_26");
		// The top flag reaches the server only after leaving Settings, so it is polled.
		assertTrue(Harness.until(() -> {
			JsonObject p = Harness.server.doc("users", me).getAsJsonObject("profile");
			return p.has("top") && p.get("top").getAsBoolean() != top;
		}, 5000));
		assertEquals(!hist, App.settings.notshist);
		assertEquals(!snd, App.settings.sndapp);
		assertEquals(!geo, App.settings.sendgeo);
	}

	@Test
	public void blacklist() throws Exception {
		start("bl_27");
		Server s = Harness.server;
		String me = s.userId("bl_27");
		// Each partner is deleted with blacklist true, which leaves two blacklist entries.
		for (String n : new String[] {"bl_x1", "bl_x2"}) s.callAs(me, "friends.deleteFriend", g(Map.of("friendId", partner(me, n), "blacklist", true)));
		toSettings();
		tap(R.string.settings_blacklist);
		to(ListBlack.class);
		assertTrue(Harness.until(() -> Harness.shown("bl_x1") && Harness.shown("bl_x2"), 5000));
		View row = Harness.view("bl_x1", false);
		while (row.getId() != R.id.bitm) row = (View) row.getParent();
		row.findViewById(R.id.delete).performClick();
		assertTrue(Harness.until(() -> mine(s.docs("blacklist"), me).size() == 1 && !Harness.shown("bl_x1"), 5000));
		icon(1);
		Harness.run(500);
		// Answering no to clear-all keeps the remaining entry.
		tap(R.string.system_dialog_no);
		assertEquals(1, mine(s.docs("blacklist"), me).size());
		icon(1);
		Harness.run(500);
		tap(R.string.system_dialog_yes);
		assertTrue(Harness.until(() -> mine(s.docs("blacklist"), me).isEmpty() && a.isTop(Settings.class), 5000));
	}

	@Test
	public void passcode() throws Exception {
		start("pin_28");
		toSettings();
		tap(R.string.settings_passcode_andr_button);
		to(Password.class);
		a.findViewById(R.id.activate).performClick();
		to(CreatePassword.class);
		keys("1234");
		// A confirmation that does not match leaves the code unset.
		keys("1235");
		assertEquals("", App.settings.pincode);
		keys("1234");
		assertEquals("1234", App.settings.pincode);
		a.backToMain(-1);
		to(Main.class);
		// Clicking the toolbar's plain text views, not its buttons, brings up Splash, which asks
		// for the code.
		for (View v : views(true)) if (v instanceof TextView && v.getParent() instanceof Toolbar && !(v instanceof ScaleButton)) v.performClick();
		to(Splash.class);
		keys("4321");
		// A wrong code keeps Splash on top.
		assertTrue(a.isTop(Splash.class));
		keys("1234");
		to(Main.class);
		toSettings();
		tap(R.string.settings_passcode_andr_button);
		to(EnterPassword.class);
		keys("1234");
		to(PasswordMenu.class);
		tap(R.string.passcode_button_unplug);
		tap(R.string.passcode_turn_off_button);
		assertTrue(Harness.until(() -> App.settings.pincode.isEmpty() && a.isTop(Settings.class), 5000));
	}

	@Test
	public void info() throws Exception {
		start("info_29");
		G.get().setBit(4194304); // what settings.get sets when it asks for a newer build
		icon(0);
		to(Info.class);
		assertTrue(Harness.shown(App.gets(R.string.alert_update_text)));
		a.alertBase.instantDismiss();
		icon(1);
		assertTrue(Harness.until(() -> has("Help\n\nWhat is karma?"), 3000));
		a.onBackPressed();
		Harness.run(500);
		tap(R.string.info_share);
		// Sharing starts a chooser, so the actual send intent is read from its EXTRA_INTENT.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));
		// no Play Store here: the in-app review fails and the store page opens instead
		shadowOf(a.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
		tap(R.string.alert_review_button);
		assertTrue(Harness.until(() -> {
			Intent r = shadowOf(a).getNextStartedActivity();
			// The started intent's data must point to the store page for this package.
			return r != null && String.valueOf(r.getData()).contains("id=com.velrorix.odigo");
		}, 5000));
		TextView agree = a.getActiveFrag().getView().findViewById(R.id.agree);
		((Spanned) agree.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(agree);
		to(HTMLViewer.class);
	}

	@Test
	public void feedback() throws Exception {
		start("fb_30");
		I.askRate();
		Harness.run(500);
		List<View> stars = new ArrayList<>();
		// Inserting at 0 restores the left-to-right order, so index 1 is the second star and gives
		// 2 stars.
		for (View v : views(false)) if (v instanceof ScaleButton && v.getParent() instanceof android.widget.LinearLayout) stars.add(0, v);
		stars.get(1).callOnClick();
		Harness.run(300);
		tap(R.string.alert_review_button);
		to(Feedback.class);
		View ui = a.getActiveFrag().getView(), send = ui.findViewById(R.id.send);
		// Sending stays disabled until a description has been entered.
		assertFalse(send.isEnabled());
		ui.findViewById(R.id.textclick).performClick();
		to(BigText.class);
		((EditText) a.getActiveFrag().getView().findViewById(R.id.text)).setText("Nice app");
		a.onBackPressed();
		to(Feedback.class);
		assertTrue(send.isEnabled());
		send.performClick();
		assertTrue(Harness.until(() -> has(App.gets(R.string.feedback_alert_ok_title)), 5000));
		JsonObject f = mine(Harness.server.feedback(), Harness.server.userId("fb_30")).get(0).getAsJsonObject("feedback");
		assertEquals(2, f.get("stars").getAsInt());
		assertEquals("Nice app", f.get("description").getAsString());
	}

	/**
	 * Reads the intent saved in the PendingIntent that a tap on notification id would send.
	 */
	static Intent tapIntent(NotificationManager nm, int id) {return shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();}

	@Test
	public void pushes() throws Exception {
		start("push_31");
		assertNotNull(App.settings.fbtoken);
		Server s = Harness.server;
		String me = s.userId("push_31"), fid = partner(me, "push_x"), au = uid(s.callAs(null, "createUser", g(Map.of("username", "push_au"))));
		s.callAs(au, "stories.create", g(Map.of("id", "st31", "draft", false, "sCat", "cat_life", "sTitle", "Hello world",
			"sText", "A story about nothing at all, long enough", "sTags", new String[] {"tag_work"})));
		assertTrue(Harness.until(() -> App.meteor.findFriend(fid) != null, 5000));
		NotificationHandlerService svc = Robolectric.setupService(NotificationHandlerService.class);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each row is a push type followed by one key and its value. The search push uses
		// notification_new as its title.
		String[][] pushes = {{"msg", "friendId", fid}, {"new", "friendId", fid}, {"like", "body", "notification_like"},
			{"custom", "body", "Hi"}, {"search", "body", "notification_new"}, {"smsg", "objId", "st31"}};
		for (String[] p : pushes)
			svc.onMessageReceived(new RemoteMessage(bundle("type", p[0], "title", p[0].equals("search") ? "notification_new" : "T " + p[0], p[1], p[2])));
		// Six pushes give six separate notifications.
		assertEquals(6, shadowOf(nm).getAllNotifications().size());
		Intent story = tapIntent(nm, NotificationHandlerService.MESSAGE_NOTIFICATION_ID_STORY), like = tapIntent(nm, NotificationHandlerService.MESSAGE_NOTIFICATION_ID_LIKE);
		a.onNewIntent(tapIntent(nm, NotificationHandlerService.MESSAGE_NOTIFICATION_ID));
		to(Chat.class);
		assertSame(App.meteor.findFriend(fid), Chat.getCurrent());
		nm.cancelAll();
		svc.onMessageReceived(new RemoteMessage(bundle("type", "msg", "friendId", fid, "title", "again")));
		// With that chat open, a new message for it shows no notification.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		a.backToMain(-1);
		a.onNewIntent(story);
		to(Chat.class);
		assertEquals("st31", ((Data.Story) Chat.getCurrent()).id);
		a.backToMain(-1);
		a.onNewIntent(like);
		to(Karma.class);
		// messages from two chats: their notification brings Main to the chats tab
		String fid2 = partner(me, "push_y");
		assertTrue(Harness.until(() -> App.meteor.findFriend(fid2) != null, 5000));
		a.backToMain(1);
		// Messages from two chats share one notification id, whose tap returns to Main.
		for (String f : new String[] {fid, fid2}) svc.onMessageReceived(new RemoteMessage(bundle("type", "msg", "friendId", f, "title", "T")));
		a.onNewIntent(tapIntent(nm, NotificationHandlerService.MESSAGE_NOTIFICATION_ID));
		to(Main.class);
		assertTrue(Harness.until(() -> ((SimpleViewPager) a.getActiveFrag().getView().findViewById(R.id.vp)).getCurrentPage() == 0, 3000));
	}

	static Bundle bundle(String... kv) {
		Bundle b = new Bundle();
		// Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException on the
		// last key.
		for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
		return b;
	}
}
