/*
 * Tests local storage through the App statics under Robolectric. A friend and an encrypted chat
 * message are saved to the DB and read back. The unsent queue keeps its save order and is emptied,
 * with friends and messages, on logout. Settings are saved, reloaded, reset and range-fixed.
 * Avatar documents are merged into Avas and reloaded from a fresh instance, and the image cache
 * still answers when a plain file sits where its folder would be.
 */
package com.velrorix.odigo;

import static org.junit.Assert.*;

import android.util.Base64;

import com.velrorix.odigo.net.CommCore;
import com.velrorix.toolkit.Interfaces;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsodium.jni.Sodium;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The local database, the unsent queue, settings by reflection, avatars, the image cache. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	@Test
	public void dbTablesAndUnsentQueue() throws Exception {
		DB db = App.db();
		CommCore.AccountData me = CryptoDataTest.as(CryptoDataTest.key()), you = CryptoDataTest.key();
		Data.Friend f = CryptoDataTest.friend(you);
		f.login = "bob";
		db.updateFriend(f);
		List<Data.Friend> fs = new ArrayList<>();
		db.readFriends(fs::add);
		assertEquals(1, fs.size());
		assertEquals("bob", fs.get(0).login);
		assertArrayEquals(f.pk, fs.get(0).pk);

		// 19 bytes is the 3-byte plaintext "|hi" plus the 16-byte authenticator that
		// crypto_box_easy prepends.
		byte[] c = new byte[19];
		Sodium.crypto_box_easy(c, "|hi".getBytes(StandardCharsets.UTF_8), 3, CryptoDataTest.NONCE, me.getKey().getPublicKeyBytes(), you.getKey().getPrivateKeyBytes());
		// A one-slot array, because the uncrypt callback lambda can only write to an effectively
		// final variable.
		byte[][] body = new byte[1][];
		JSONObject o = new JSONObject().put("messageText", Base64.encodeToString(c, Base64.NO_WRAP));
		Data.ChatMessage m = Data.ChatMessage.get(f, "m1", o);
		m.uncrypt(f.pk, o, b -> body[0] = b);
		// A mutable list, since saveMessages removes each entry it stores, as the next assertion
		// checks.
		ArrayList<DB.Message4Save> save = new ArrayList<>(List.of(new DB.Message4Save("f1", m, body[0], 5)));
		db.saveMessages(save);
		assertTrue(save.isEmpty());
		// The message is read back into the friend loaded from the DB, and the stored "|hi" comes
		// out as the text "hi".
		db.readMessages(fs.get(0), Long.MAX_VALUE, 10);
		assertEquals("hi", fs.get(0).getCommon().find(m.docid).message);

		CommCore.Message u = new CommCore.Message(-1);
		u.id = "u1";
		u.friendId = "f1";
		u.messageText = "t";
		u.messageTextMy = "tm";
		CommCore.MessagePreFile p = new CommCore.MessagePreFile(-1, "[3,4]");
		p.id = "u2";
		p.friendId = "f1";
		db.saveUnsent(new ArrayList<>(List.of(u, p)));
		ArrayList<CommCore.MessageBase> q = new ArrayList<>();
		db.readUnsent(q);
		// The queue is read back in save order, each entry with its own subclass and fields
		// (messageTextMy for the message, boxSize for the pre-file).
		assertEquals(2, q.size());
		assertEquals("tm", ((CommCore.Message) q.get(0)).messageTextMy);
		assertEquals("[3,4]", ((CommCore.MessagePreFile) q.get(1)).boxSize);
		db.removeUnsent("u1");
		q.clear();
		db.readUnsent(q);
		assertEquals("u2", q.get(0).id);
		assertEquals(1, q.size());

		// onKillLogin wipes friends, the unsent queue and messages. A new friend object with the
		// same key is read into below, so the messages already cached in fs.get(0) cannot hide a
		// leftover row.
		db.onKillLogin();
		fs.clear();
		db.readFriends(fs::add);
		q.clear();
		db.readUnsent(q);
		Data.Friend g = CryptoDataTest.friend(you);
		db.readMessages(g, Long.MAX_VALUE, 10);
		assertTrue(fs.isEmpty() && q.isEmpty() && g.getCommon().find(m.docid) == null);
	}

	@Test
	public void settingsSaveLoadRenewFix() {
		App.Settings s = App.settings;
		s.login = "carol";
		s.country = 7;
		s.showintro = false;
		s.expiretrtoken = 99;
		s.setLangs("|en|ru");
		s.server = 3;
		s.saddr = "ws://127.0.0.1:9/websocket";
		App.saveSettingsNow();
		// A fresh Settings is installed before loading, so the checks see stored values and not
		// fields left from above.
		App.settings = s = new App.Settings();
		App.loadSettings();
		assertEquals("carol", s.login);
		assertEquals(7, s.country);
		assertFalse(s.showintro);
		assertEquals(99, s.expiretrtoken);
		assertTrue(s.isLang("ru"));
		// renew resets the login, country, intro flag and languages, but keeps the server choice
		// and address.
		s.renew();
		assertTrue(s.login == null && s.country == 0 && s.showintro && !s.isLang("ru"));
		assertEquals(3, s.server);
		assertEquals("ws://127.0.0.1:9/websocket", s.saddr);

		s.my_age = 3;
		s.other_age_0 = 50;
		s.other_age_1 = 30;
		// An age of 3 becomes 0 with an own range of 26..35, and the reversed range 50..30 is
		// swapped to 30..50.
		s.fix();
		assertArrayEquals(new int[] {0, 26, 35, 30, 50}, new int[] {s.my_age, s.my_age_0, s.my_age_1, s.other_age_0, s.other_age_1});
		s.my_age_0 = 20;
		s.my_age_1 = 40;
		s.other_age_0 = 0;
		s.other_age_1 = 120;
		// 20..40 is narrowed to 25..35, and 0..120 is clamped to 18..99.
		s.fix();
		assertArrayEquals(new int[] {25, 35, 18, 99}, new int[] {s.my_age_0, s.my_age_1, s.other_age_0, s.other_age_1});
		s = new App.Settings();
		s.fix();
		assertArrayEquals(new int[] {0, 0, 18, 99}, new int[] {s.my_age_0, s.my_age_1, s.other_age_0, s.other_age_1});
	}

	@Test
	public void avatarDocs() throws Exception {
		Avas v = new Avas();
		Interfaces.FloatingBool ch = new Interfaces.FloatingBool();
		// ch reports whether the load changed anything. permitted 0 reads as banned, 1 as
		// moderation and 2 as accepted.
		Avas.AvaComplete a = (Avas.AvaComplete) v.load("a1", new JSONObject(
			"{\"userId\":\"u1\",\"low\":\"L\",\"medium\":\"M\",\"high\":\"H\",\"permitted\":0,\"hide\":true,\"createdAt\":{\"$date\":5}}"), ch);
		assertTrue(ch.v && a.hide && a.isBanned());
		assertEquals("u1", a.userid);
		assertEquals(5, a.sortdate);
		assertEquals("H", a.getHighestAvailable().url);
		assertEquals("L", a.getLowestAvailable().url);
		assertEquals(RuntimeStorage.avas.defaultAva().high, a.getLowestAvailable().url404);
		// A partial document merges into the same object: medium stays "M" and hide is cleared.
		v.load("a1", new JSONObject("{\"permitted\":2}"), ch);
		assertTrue(ch.v && !a.hide && a.isAccepted() && !a.isBanned());
		assertEquals("M", a.med);
		v.load("a1", new JSONObject("{\"permitted\":2}"), ch);
		assertFalse(ch.v);
		// With only a medium URL, it serves as both the highest and the lowest available.
		Avas.AvaComplete m = (Avas.AvaComplete) v.load("a2", new JSONObject("{\"medium\":\"M2\",\"permitted\":1}"), null);
		assertEquals("M2", m.getHighestAvailable().url);
		assertEquals("M2", m.getLowestAvailable().url);
		assertTrue(m.isModeration() && !m.isBanned());
		// loaded again with no document, as a custom avatar is: kept as it is
		assertSame(m, v.load("a2", null, null));

		// A document with avatarDId gives a reference to a1 that compares equal to a1 itself.
		Avas.Ava r = v.load("r1", new JSONObject("{\"avatarDId\":\"a1\",\"userId\":\"u2\"}"), null);
		assertEquals("a1", ((Avas.AvaRef) r).colId());
		assertEquals("u2", r.userid);
		assertTrue(r.equals(a));
		assertSame(r, v.load("r1", null, null));
		assertEquals("u2", r.userid);
		Avas w = new Avas();
		// A new Avas rebuilds its entries from what the loads above stored.
		w.load();
		assertEquals("a1", ((Avas.AvaRef) w.get("r1")).colId());
	}

	@Test
	public void imageCacheFallsBackToDiskCache() throws Exception {
		MainActivity a = Harness.launch();
		byte[] img = {1, 2, 3, 4};
		App.cacheData("mi1", "imgs", img);
		assertArrayEquals(img, App.cacheData("mi1", "imgs"));
		// A plain file named "blocked" sits in the external cache directory, and the round trip
		// below must still return the bytes.
		assertTrue(new File(a.getExternalCacheDir(), "blocked").createNewFile());
		App.cacheData("mi2", "blocked", img);
		assertArrayEquals(img, App.cacheData("mi2", "blocked"));
	}
}
