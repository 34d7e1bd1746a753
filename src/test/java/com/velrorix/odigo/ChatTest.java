/*
 * Robolectric tests of a chat between the signed-up app user and a partner account that is driven
 * directly on Harness.server: text, photos, GIFs, partner actions, chat requests and VIP
 * translation. Peer holds the partner's own libsodium key pair and server ids. It boxes and opens
 * messages between its secret key and App.acc's public key, so each test can check both what the
 * server stores and what the app shows. The view helpers (find, view, row, grid) walk the shown
 * view trees and tap labelled items, polling with Harness.until. A Peer must be boxed for only
 * after Harness.signedUp, since box reads App.acc's key.
 */
package com.velrorix.odigo;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.giphy.sdk.ui.views.GiphyGridView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.velrorix.odigo.ctls.ChatItemView;
import com.velrorix.odigo.ctls.GiphView;
import com.velrorix.odigo.frags.Chat;
import com.velrorix.odigo.frags.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsodium.jni.Sodium;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * One 24-byte nonce, the size crypto_box and crypto_secretbox take, used by every box and open
	 * here and by the app's copies checked below.
	 */
	static final byte[] NONCE = "odigo.chat-it's amazing!".getBytes(StandardCharsets.UTF_8);

	/** A second account with its own keys: the chat partner. */
	static class Peer {
		/**
		 * The 32-byte key halves are filled by the keypair call. The partner never logs in by
		 * password; its token from createUser is the secret for raw downloads and uploads.
		 */
		byte[] pk = new byte[32], sk = new byte[32];
		String id, fid, gid, token;

		Peer(String login) {
			Sodium.crypto_box_curve25519xsalsa20poly1305_keypair(pk, sk);
			// createUser's reply supplies both the id and the token.
			JsonObject u = Harness.server.callAs(null, "createUser", o("username", login, "password", o("digest", "x", "algorithm", "sha-256"),
				"profile", o("publicKey", Base64.encodeToString(pk, Base64.NO_WRAP)))).getAsJsonObject();
			id = u.get("id").getAsString();
			token = u.get("token").getAsString();
		}

		/** Matched with me through both searching, or asking me for a chat. */
		Peer meet(String me, boolean request) {
			Server s = Harness.server;
			String mid = s.userId(me);
			// A request sends the partner's first message boxed for me, with the "|" prefix that
			// chat text carries. Otherwise both users call newPickup to be matched.
			if (request) s.callAs(id, "friends.request", o("userId", mid, "msg", box("|let's talk"), "msgMy", "x"));
			else {
				s.callAs(mid, "pickups.newPickup", new JsonObject());
				s.callAs(id, "pickups.newPickup", new JsonObject());
			}
			// A match makes two friends documents, one for each side. A document whose userId is
			// me sets fid, and one whose userId is the partner sets gid; a later document in the
			// list overwrites an earlier one.
			for (JsonObject f : s.docs("friends"))
				if (mid.equals(f.get("userId").getAsString())) fid = f.get("_id").getAsString();
				else if (id.equals(f.get("userId").getAsString())) gid = f.get("_id").getAsString();
			return this;
		}

		/** Both copies of the messages of this chat on the server. */
		List<JsonObject> msgs() {
			// Each side keeps its own copy keyed by its friend id, so one sent message shows up as
			// two documents.
			return Harness.server.docs("messages").stream().filter(m -> fid.equals(m.get("friendId").getAsString()) || gid.equals(m.get("friendId").getAsString())).collect(Collectors.toList());
		}

		/**
		 * The partner's copy is the first one filed under gid; get() throws if there is none yet.
		 */
		JsonObject his() {return msgs().stream().filter(m -> gid.equals(m.get("friendId").getAsString())).findFirst().get();}

		/** The box the partner sends me. */
		String box(String text) {return box(text.getBytes(StandardCharsets.UTF_8));}

		/**
		 * crypto_box_easy adds a 16-byte tag, so c is the message length plus 16. It is made with
		 * my public key and the partner's secret key, so the app opens it with its secret key and
		 * the partner's public key.
		 */
		String box(byte[] m) {
			byte[] c = new byte[m.length + 16];
			Sodium.crypto_box_easy(c, m, m.length, NONCE, App.acc.getPK(), sk);
			return Base64.encodeToString(c, Base64.NO_WRAP);
		}

		String open(String b64) {return new String(open(Base64.decode(b64, Base64.NO_WRAP)), StandardCharsets.UTF_8);}

		/**
		 * Opening drops the 16-byte tag. A failed check returns null, and the String overload then
		 * throws.
		 */
		byte[] open(byte[] c) {
			byte[] m = new byte[c.length - 16];
			return Sodium.crypto_box_open_easy(m, c, c.length, NONCE, App.acc.getPK(), sk) == 0 ? m : null;
		}
	}

	/**
	 * Builds a JsonObject from key/value pairs. A nested JsonObject stays an object and every
	 * other value becomes its string, so o("msgType", 0) gives {"msgType":"0"}. An odd count
	 * throws on the last key.
	 */
	static JsonObject o(Object... kv) {
		JsonObject r = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] instanceof JsonObject) r.add((String) kv[i], (JsonObject) kv[i + 1]);
			else r.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
		return r;
	}

	/** The first shown view under v that p accepts. */
	static View find(View v, Predicate<View> p) {
		// A view that is not shown is skipped with its whole subtree; the search is depth-first in
		// child order.
		if (!v.isShown()) return null;
		if (p.test(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), p);
				if (r != null) return r;
			}
		return null;
	}

	static boolean shows(View v, String text) {return find(v, x -> x instanceof TextView && ((TextView) x).getText().toString().contains(text)) != null;}

	/** Signed up, on the chats tab, matched with a partner, the chat opened from the list. */
	static Peer openChat(MainActivity a, String me, String partner) {return openChat(a, me, new Peer(partner), false);}

	/**
	 * The first nav item is clicked to reach the chats tab. The match is then set up, and the
	 * partner's row is opened once the list shows it.
	 */
	static Peer openChat(MainActivity a, String me, Peer p, boolean request) {
		assertTrue(Harness.until(() -> a.findViewById(R.id.nav) != null, 5000));
		((ViewGroup) a.findViewById(R.id.nav)).getChildAt(0).performClick();
		p.meet(me, request);
		assertTrue(Harness.until(() -> row(a, p) != null, 5000));
		row(a, p).performClick();
		assertTrue(Harness.until(() -> a.isTop(Chat.class) && a.findViewById(R.id.chatview) != null, 5000));
		return p;
	}

	@Test
	public void textIsEncryptedBothWays() throws Exception {
		MainActivity a = Harness.signedUp("cat_13");
		Peer p = openChat(a, "cat_13", "dog_13");
		Server s = Harness.server;
		EditText in = a.findViewById(R.id.intext);
		// a device has been up longer than the 3 s between typing marks
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		// With blank text, send opens the photo menu instead of sending, and nothing reaches the
		// server.
		in.setText("   ");
		a.findViewById(R.id.send).callOnClick();
		// no text: the photo menu instead, closed with back
		assertTrue(Harness.until(() -> view(R.id.rite) != null, 3000));
		a.onBackPressed();
		assertTrue(Harness.until(() -> view(R.id.rite) == null, 3000));
		assertEquals(0, p.msgs().size());
		// Typing alone must mark the partner's friend document as typing.
		in.setText("hello dog");
		assertTrue(Harness.until(() -> s.doc("friends", p.gid).get("typing").getAsBoolean(), 5000));
		a.findViewById(R.id.send).callOnClick();
		// One send makes two documents. The partner's copy opens with his key to the text with its
		// "|" prefix.
		assertTrue(Harness.until(() -> p.msgs().size() == 2, 5000));
		assertEquals("|hello dog", p.open(p.his().get("messageText").getAsString()));
		assertTrue(Harness.until(() -> shows(a.findViewById(R.id.chatview), "hello dog"), 5000));
		// My last message: deliverst stays below 2 until messages.read, then becomes 2.
		Data.ChatMessage mine = App.meteor.findFriend(p.fid).getCommon().last();
		assertTrue(mine.deliverst < 2);
		// the partner reads it, types and answers
		s.callAs(p.id, "messages.read", o("friendId", p.gid, "friendIamId", p.fid));
		assertTrue(Harness.until(() -> mine.deliverst == 2, 5000));
		s.callAs(p.id, "friends.typing", o("friendIamId", p.fid));
		assertTrue(Harness.until(() -> (App.meteor.findFriend(p.fid).flags & Data.Friend.F_TYPING) != 0, 5000));
		// A message the partner boxed for me; once it shows in the open chat, the server marks it
		// read.
		s.callAs(p.id, "messages.send", o("friendId", p.gid, "id", "m13", "msgType", 0, "messageText", p.box("|woof back"), "messageTextMy", "x"));
		assertTrue(Harness.until(() -> shows(a.findViewById(R.id.chatview), "woof back"), 5000));
		// shown in the open chat = read
		assertTrue(Harness.until(() -> s.doc("messages", "m13").get("deliveryStatus").getAsInt() == 2, 5000));
	}

	@Test
	public void photoGoesBoxedBothWays() throws Exception {
		MainActivity a = Harness.signedUp("cat_14");
		Peer p = openChat(a, "cat_14", "dog_14");
		Server s = Harness.server;
		File pic = new File(a.getCacheDir(), "pic.png");
		// A blank 64x48 PNG in the cache dir is what the picker returns.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", pic);
		a.findViewById(R.id.send).callOnClick();
		assertTrue(Harness.until(() -> view(R.id.rite) != null, 3000));
		view(R.id.rite).performClick();
		// The chooser intent is found among the started activities, so the picked file can be
		// delivered back to it.
		Intent[] pick = {null};
		assertTrue(Harness.until(() -> {
			ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
			if (r != null && Intent.ACTION_CHOOSER.equals(r.intent.getAction())) pick[0] = r.intent;
			return pick[0] != null;
		}, 3000));
		shadowOf(a).receiveResult(pick[0], Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		assertTrue(Harness.until(() -> view(R.id.preview) != null, 5000));
		view(R.id.sendb).performClick();
		// Both copies must carry attachments before their bytes are compared.
		assertTrue(Harness.until(() -> p.msgs().size() == 2 && p.msgs().stream().allMatch(m -> m.has("attachments")), 8000));
		byte[] mine = null, his = null;
		for (JsonObject m : p.msgs()) {
			String att = m.getAsJsonArray("attachments").get(0).getAsJsonObject().get("id").getAsString();
			// The partner's copy downloads with his token and opens with his key. Mine downloads
			// with my token and is a secretbox under App.acc.getSKHash(); both must give the same
			// bytes.
			if (p.gid.equals(m.get("friendId").getAsString())) his = p.open(get("/raw/" + att + "/" + p.id, p.token));
			else mine = unbox(get("/raw/" + att + "/" + App.acc.getUserId(), App.settings.token), App.acc.getSKHash());
		}
		assertTrue(his.length > 0);
		assertArrayEquals(mine, his);
		// the partner's photo comes boxed for me
		String mid = s.callAs(p.id, "messages.send", o("friendId", p.gid, "id", "i14", "msgType", 1, "uploading", true, "boxSize", "[64,48]"))
			.getAsJsonObject().get("friendMessageId").getAsString();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpURLConnection c = (HttpURLConnection) new URL(s.httpBase() + "/up/raw/" + p.id).openConnection();
		c.setDoOutput(true);
		// The upload headers carry the partner's token, both message ids and me as the receiver,
		// and friend-message-id comes from the send above. The body is a multipart form with the
		// boundary b.
		for (String[] h : new String[][] {{"Content-Type", "multipart/form-data; boundary=b"}, {"secret", p.token}, {"message-id", "i14"},
			{"friend-message-id", mid}, {"friend-user-id", App.acc.getUserId()}, {"size", "[64,48]"}}) c.setRequestProperty(h[0], h[1]);
		// There are two file parts, file1 and file2, and each is the PNG boxed by the partner for
		// me, sent as raw bytes.
		for (int i = 1; i <= 2; i++) {
			c.getOutputStream().write(("--b\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\"f\"\r\n\r\n").getBytes());
			c.getOutputStream().write(Base64.decode(p.box(png.toByteArray()), Base64.NO_WRAP));
			c.getOutputStream().write("\r\n".getBytes());
		}
		c.getOutputStream().write("--b--\r\n".getBytes());
		assertEquals(200, c.getResponseCode());
		// The image has arrived once its lbmp is set. The cache entry "mi" plus the id must hold
		// the PNG as sent, so the app stores it opened.
		assertTrue(Harness.until(() -> {
			Data.ChatMessage in = App.meteor.findFriend(p.fid).getCommon().find(mid);
			return in != null && ((Data.ChatImage) in.getMedia()).lbmp != null;
		}, 8000));
		assertArrayEquals(png.toByteArray(), App.cacheData("mi" + mid, Data.CHAT_IMAGES));
	}

	@Test
	public void gifFromTheGallery() throws Exception {
		MainActivity a = Harness.signedUp("cat_15");
		Peer p = openChat(a, "cat_15", "dog_15");
		a.findViewById(R.id.giph).callOnClick();
		// Once the GIF panel shows, tab 1 is selected because it holds the search box.
		assertTrue(Harness.until(() -> view(R.id.tabs) != null, 3000));
		((TabLayout) view(R.id.tabs)).getTabAt(1).select();
		EditText find = (EditText) view(R.id.findtext);
		// a search of two letters or less shows what is trending; then the one match
		find.setText("zz");
		assertTrue(Harness.until(() -> grid(a) != null && grid(a).getAdapter().getItemCount() > 1, 5000));
		find.setText("party");
		// The adapter must hold one match, drawn as one child, before that child is clicked.
		assertTrue(Harness.until(() -> grid(a) != null && grid(a).getAdapter().getItemCount() == 1 && grid(a).getChildCount() == 1, 5000));
		grid(a).getChildAt(0).performClick();
		assertTrue(Harness.until(() -> p.msgs().size() == 2, 5000));
		JsonObject his = p.his();
		assertEquals(2, his.get("msgType").getAsInt());
		// A GIF goes as msgType 2 with a small JSON of source and id, followed by the "|"
		// separator.
		assertEquals("{\"t\":\"giphy\",\"i\":\"gif01\"}|", p.open(his.get("messageText").getAsString()));
		assertTrue(Harness.until(() -> find(a.findViewById(R.id.chatview), v -> v instanceof GiphView) != null, 5000));
	}

	@Test
	public void partnerActions() throws Exception {
		MainActivity a = Harness.signedUp("cat_16");
		Server s = Harness.server;
		Peer p = openChat(a, "cat_16", "dog_16");
		s.callAs(p.id, "messages.send", o("friendId", p.gid, "id", "m16", "msgType", 0, "messageText", p.box("|hi cat"), "messageTextMy", "x"));
		assertTrue(Harness.until(() -> shows(a.findViewById(R.id.chatview), "hi cat"), 5000));
		// Each action is picked from the chat's menu. Sending a friend request sets friendship 2
		// on the partner's side.
		option(R.string.friend_dialog_send_friend);
		assertTrue(Harness.until(() -> s.doc("friends", p.gid).get("friendship").getAsInt() == 2, 5000));
		// Clearing removes only my copies and the text in the view.
		option(R.string.friend_dialog_clear_dialog);
		assertTrue(Harness.until(() -> !shows(a.findViewById(R.id.chatview), "hi cat") && p.msgs().stream().noneMatch(m -> p.fid.equals(m.get("friendId").getAsString())), 5000));
		// Leaving sets my side's finish to "leave" and shows nochat.
		option(R.string.friend_dialog_leave);
		assertTrue(Harness.until(() -> "leave".equals(s.doc("friends", p.fid).get("finish").getAsString()) && view(R.id.nochat) != null, 5000));
		// delete, never to be matched again
		option(R.string.friend_dialog_delete);
		// With the ignore box ticked, deleting removes my side and blacklists the partner.
		tap(R.string.friend_dialog_ignore_checkbox);
		tap(R.string.friend_dialog_just_del);
		assertTrue(Harness.until(() -> s.doc("friends", p.fid) == null && a.isTop(Main.class), 5000));
		assertTrue(s.docs("blacklist").stream().anyMatch(b -> p.id.equals(b.get("blockedUserId").getAsString())));
		// swiped on the chats list: like and delete
		Peer q = new Peer("eel_16").meet("cat_16", false);
		assertTrue(Harness.until(() -> row(a, q) != null, 5000));
		// The row's delete opens a choice. left records a like of value 1 and removes the match.
		row(a, q).findViewById(R.id.delete).performClick();
		assertTrue(Harness.until(() -> view(R.id.left) != null, 3000));
		view(R.id.left).performClick();
		assertTrue(Harness.until(() -> s.doc("friends", q.fid) == null && row(a, q) == null, 5000));
		assertEquals(1, like(q).get("value").getAsInt());
		// reported: the reason's text keeps letters, digits and some punctuation
		Peer r = openChat(a, "cat_16", "fox_16");
		option(R.string.friend_dialog_abuse);
		assertTrue(Harness.until(() -> view(R.id.v3) != null, 3000));
		// Reason v3 is stored as "jerk", and the angle brackets are dropped from the description.
		view(R.id.v3).performClick();
		((EditText) view(R.id.reason)).setText("so <rude> :(");
		tap(R.string.friend_dialog_delete_block);
		assertTrue(Harness.until(() -> s.doc("friends", r.fid) == null && a.isTop(Main.class), 5000));
		assertEquals("jerk", like(r).get("reason").getAsString());
		assertEquals("so rude :(", like(r).get("description").getAsString());
	}

	@Test
	public void chatRequestAcceptedOrRejected() throws Exception {
		MainActivity a = Harness.signedUp("cat_17");
		Server s = Harness.server;
		Peer p = openChat(a, "cat_17", new Peer("dog_17"), true);
		// A request chat shows the first message and the nochat panel with its answer buttons.
		assertTrue(Harness.until(() -> shows(a.findViewById(R.id.chatview), "let's talk") && view(R.id.nochat) != null, 5000));
		tap(R.string.request_button_accept);
		// Accepting sets the partner's finish to empty and brings up the text input.
		assertTrue(Harness.until(() -> "".equals(s.doc("friends", p.gid).get("finish").getAsString()) && view(R.id.intext) != null, 5000));
		// answered: the buttons are gone
		assertFalse(Harness.shown(App.gets(R.string.request_button_reject)));
		a.onBackPressed();
		Peer q = openChat(a, "cat_17", new Peer("eel_17"), true);
		// Rejecting removes my side and marks the partner's side "kick".
		tap(R.string.request_button_reject);
		assertTrue(Harness.until(() -> s.doc("friends", q.fid) == null && a.isTop(Main.class), 5000));
		assertEquals("kick", s.doc("friends", q.gid).get("finish").getAsString());
	}

	@Test
	public void translatesForVip() throws Exception {
		MainActivity a = Harness.signedUp("cat_18");
		Peer p = openChat(a, "cat_18", "dog_18");
		Harness.server.callAs(p.id, "messages.send", o("friendId", p.gid, "id", "m18", "msgType", 0, "messageText", p.box("|hola amigo"), "messageTextMy", "x"));
		assertTrue(Harness.until(() -> shows(a.findViewById(R.id.chatview), "hola amigo"), 5000));
		option(R.string.friend_dialog_trans_button);
		// only for VIP
		tap(R.string.trans_settings_switch);
		assertTrue(Harness.until(() -> Harness.shown(App.gets(R.string.alert_only_for_vip)), 3000));
		a.onBackPressed();
		// An unacknowledged VIP purchase is added to BillingClient.testOwnedPurchases.
		// checkPurchase must raise the level to 2, and the purchase is then taken off the list.
		Purchase vip = new Purchase("{packageName:'com.velrorix.odigo',productId:'vip_6_months',purchaseToken:'tok18',acknowledged:false}", "");
		BillingClient.testOwnedPurchases.add(vip);
		App.meteor.checkPurchase(BillingClient.testOwnedPurchases, ok -> {});
		assertTrue(Harness.until(() -> App.meteor.getLevel() == 2, 5000));
		BillingClient.testOwnedPurchases.remove(vip);
		tap(R.string.trans_settings_switch);
		a.onBackPressed();
		assertTrue(Harness.until(() -> view(R.id.translate) != null, 5000));
		// the service out of reach: that translation fails, and holds up none after it
		String trurl = App.settings.trurl;
		// trurl points at port 1 on localhost for one tap, and the saved value is put back after 2
		// s.
		App.settings.trurl = "http://localhost:1";
		view(R.id.translate).callOnClick();
		Harness.run(2000);
		App.settings.trurl = trurl;
		// tapped again, once the last try is over, until the translation shows
		assertTrue(Harness.until(() -> {
			if (shows(a.findViewById(R.id.chatview), "[en] hola amigo")) return true;
			if (view(R.id.translating) == null) view(R.id.translate).callOnClick();
			return false;
		}, 10000));
		// the text reaches the service as written
		Harness.server.callAs(p.id, "messages.send", o("friendId", p.gid, "id", "n18", "msgType", 0, "messageText", p.box("|C:\\temp"), "messageTextMy", "x"));
		View[] row = {null};
		// The row is the ChatItemView holding the text, and the tap goes to that row's own
		// translate button.
		assertTrue(Harness.until(() -> (row[0] = find(a.findViewById(R.id.chatview), v -> v instanceof ChatItemView && shows(v, "C:\\temp"))) != null, 5000));
		row[0].findViewById(R.id.translate).callOnClick();
		assertTrue(Harness.until(() -> shows(row[0], "[en] C:\\temp"), 5000));
		// kept for me, sealed
		assertTrue(Harness.until(() -> p.msgs().stream().anyMatch(m -> m.has("messageTextT")), 5000));
		String t = p.msgs().stream().filter(m -> m.has("messageTextT")).findFirst().get().get("messageTextT").getAsString();
		// messageTextT is a secretbox under getSKHash(). Opened, it holds the language code
		// followed by the translation: "en" then "[en] hola amigo".
		assertEquals("en[en] hola amigo", new String(unbox(Base64.decode(t, Base64.NO_WRAP), App.acc.getSKHash()), StandardCharsets.UTF_8));
	}

	/**
	 * A GET that sends the secret header; a 4xx or 5xx status throws from getInputStream.
	 */
	static byte[] get(String path, String secret) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Harness.server.httpBase() + path).openConnection();
		c.setRequestProperty("secret", secret);
		return c.getInputStream().readAllBytes();
	}

	/**
	 * Opens a secretbox with a symmetric key and returns null on a failed check. A box shorter
	 * than 16 bytes throws when the array is sized.
	 */
	static byte[] unbox(byte[] c, byte[] key) {
		byte[] m = new byte[c.length - 16];
		return Sodium.crypto_secretbox_open_easy(m, c, c.length, NONCE, key) == 0 ? m : null;
	}

	/** A shown view with this id, newest window first. */
	static View view(int id) {
		// Root views are searched from the last one registered, so dialogs and popups added after
		// the activity are checked before it.
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		String[] n = g.getViewRootNames();
		for (int i = n.length - 1; i >= 0; i--) {
			View v = g.getRootView(n[i]).findViewById(id);
			if (v != null && v.isShown()) return v;
		}
		return null;
	}

	/** Picks an item of the open chat's options menu. */
	static void option(int text) {
		view(R.id.opts).performClick();
		tap(text);
	}

	/**
	 * Waits for the label, then taps it; if either step fails, the test fails.
	 */
	static void tap(int text) {
		assertTrue(Harness.until(() -> Harness.shown(App.gets(text)), 3000));
		assertTrue(Harness.tap(App.gets(text)));
	}

	/**
	 * A chats-list row is tagged with its Friend object, so an identity check against
	 * findFriend(p.fid) finds the partner's row. The result is null when that row is not shown.
	 */
	static View row(MainActivity a, Peer p) {return find(a.getWindow().getDecorView(), v -> v.getTag() != null && v.getTag() == App.meteor.findFriend(p.fid));}

	/**
	 * The partner's entry in likes, found by userId; get() throws if there is none.
	 */
	static JsonObject like(Peer p) {return Harness.server.docs("likes").stream().filter(l -> p.id.equals(l.get("userId").getAsString())).findFirst().get();}

	/**
	 * The GIF grid's RecyclerView is the one whose parent is a GiphyGridView; null while the grid
	 * is not shown.
	 */
	static RecyclerView grid(MainActivity a) {return (RecyclerView) find(a.getWindow().getDecorView(), v -> v instanceof RecyclerView && v.getParent() instanceof GiphyGridView);}
}
