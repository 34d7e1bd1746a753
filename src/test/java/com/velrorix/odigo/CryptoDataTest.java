/*
 * Checks the message crypto, message-document parsing, EJSON date mapping and text helpers under
 * Robolectric, with no server. Helpers make fresh key pairs, set one as the global account in
 * App.acc and wrap a peer's public key in a Data.Friend. read passes a JSON message through
 * ChatMessage.get and uncrypt, as incoming documents would be. App.acc is shared, so each test
 * selects its account before it encodes or reads.
 */
package com.velrorix.odigo;

import static org.junit.Assert.*;

import android.util.Base64;

import com.velrorix.odigo.net.CommCore;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.Bench;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsodium.jni.Sodium;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Message crypto and parsing, EJSON dates, markup and text helpers. */
@RunWith(RobolectricTestRunner.class)
public class CryptoDataTest {
	/**
	 * 24 bytes of UTF-8, the libsodium nonce length; the tests open the app's boxes with it
	 * directly.
	 */
	static final byte[] NONCE = "odigo.chat-it's amazing!".getBytes(StandardCharsets.UTF_8);

	static CommCore.AccountData key() {
		CommCore.KeyPair k = new CommCore.KeyPair(true);
		return new CommCore.AccountData(k.getPublicKeyBytes(), k.getPrivateKeyBytes(), Utils.randomMeteorId());
	}

	/**
	 * Later encode and uncrypt calls use k's keys; returning k allows as(key()).
	 */
	static CommCore.AccountData as(CommCore.AccountData k) {
		App.acc.load(k);
		return k;
	}

	static Data.Friend friend(CommCore.AccountData k) {
		Data.Friend f = new Data.Friend();
		f.fid = "f1";
		f.pk = k.getKey().getPublicKeyBytes();
		return f;
	}

	/**
	 * Changes o by adding the text and the my flag, then decrypts against from.pk and ignores the
	 * callback.
	 */
	static Data.ChatMessage read(Data.Friend from, String text, boolean my, JSONObject o) throws Exception {
		o.put("messageText", text).put("my", my);
		Data.ChatMessage m = Data.ChatMessage.get(from, Utils.randomMeteorId(), o);
		m.uncrypt(from.pk, o, b -> {});
		return m;
	}

	@Test
	public void messageBoxesOpenOnlyWithTheRightKeys() throws Exception {
		CommCore.AccountData a = as(key()), b = key();
		String[] out = new String[2];
		// Encoding to b as account a yields ms, boxed from a to b, and mm, a copy for a itself.
		friend(b).encode("|hello", (ms, mm, c) -> {out[0] = ms; out[1] = mm;});
		byte[] box = Base64.decode(out[0], 0), plain = new byte[box.length - 16], h = new byte[32];
		// Opening takes the sender's public key and the recipient's private key; 0 means the MAC
		// matched. The plain buffer is the box length less the 16-byte MAC.
		assertEquals(0, Sodium.crypto_box_open_easy(plain, box, box.length, NONCE, a.getKey().getPublicKeyBytes(), b.getKey().getPrivateKeyBytes()));
		assertEquals("|hello", new String(plain, StandardCharsets.UTF_8));
		// The self copy's secretbox key is the SHA-256 of a's own private key.
		Sodium.crypto_hash_sha256(h, a.getKey().getPrivateKeyBytes(), 32);
		byte[] mine = Base64.decode(out[1], 0);
		assertEquals(0, Sodium.crypto_secretbox_open_easy(plain, mine, mine.length, NONCE, h));
		// Read as an own message, the leading '|' is dropped: '|hello' becomes 'hello'.
		assertEquals("hello", read(friend(b), out[1], true, new JSONObject()).message);

		// As b, the incoming box opens but a's self copy does not, and a third account cannot read
		// the box.
		as(b);
		assertEquals("hello", read(friend(a), out[0], false, new JSONObject()).message);
		assertNotEquals("hello", read(friend(a), out[1], true, new JSONObject()).message);
		as(key());
		assertNotEquals("hello", read(friend(a), out[0], false, new JSONObject()).message);
	}

	@Test
	public void messageDocsParse() throws Exception {
		as(key());
		Data.Friend f = friend(key());
		JSONObject o = new JSONObject().put("plain", true).put("createdAt", new JSONObject().put("$date", 1700000000000L))
			.put("fromMessage", new JSONObject().put("_id", "m0").put("login", "bob").put("sMsgText", Data.ChatGiph.unparse("g2", "yo")));
		Data.ChatMessage m = read(f, Data.ChatGiph.unparse("g1", "hi"), false, o);
		assertEquals("hi", m.message);
		assertTrue(m.getMedia() instanceof Data.ChatGiph);
		assertEquals(1700000000000L, m.created);
		assertFalse(m.self());
		assertEquals("g2", m.getFrom().giphid);
		m = read(f, "|plain text", true, new JSONObject().put("plain", true).put("deliveryStatus", 2));
		assertTrue(m.self());
		assertEquals(2, m.deliverst);
		assertEquals("plain text", m.message);
		assertNull(m.getMedia());
		assertEquals("g3", Data.ChatGiph.parse("{\"giphy\":\"g3\"}"));
		assertEquals("g4", Data.ChatGiph.giphyid(new JSONObject("{\"t\":\"giphy\",\"i\":\"g4\"}")));
	}

	@Test
	public void ejsonDates() throws Exception {
		// Keys are tried in order, and the first holding a {$date} wins; if no key matches, the
		// default 5 is returned.
		JSONObject o = new JSONObject("{\"createdAt\":{\"$date\":77},\"date\":{\"$date\":123},\"x\":\"soon\"}");
		assertEquals(123, Data.mapdate(o));
		assertEquals(77, Data.mapdate(o, 5, "createdAt", false));
		assertEquals(77, Data.mapdate(o, 5, "updateAt", "createdAt", false));
		assertEquals(5, Data.mapdate(o, 5, "updateAt", false));
		// A plain string is no date: false gives the default, while true gives a value past
		// 1700000000000.
		assertEquals(5, Data.mapdate(o, 5, "x", false));
		assertTrue(Data.mapdate(o, 5, "x", true) > 1700000000000L);
	}

	@Test
	public void markupAndTextHelpers() {
		// [br] becomes a newline and [code=128512] becomes U+1F600 as a surrogate pair, while the
		// unknown [x] stays as written.
		assertEquals("a\nb\uD83D\uDE00c[x]", Bench.decodeCode("a[br]b[code=128512]c[x]"));
		assertEquals("code", Bench.desqbr("[code]"));
		assertEquals("[code", Bench.desqbr("[code"));
		assertTrue(Bench.isAllDigits("0123"));
		assertFalse(Bench.isAllDigits("12a") || Bench.isAllDigits(""));
		assertEquals("from 18 to 25", Utils.replacer("from {1} to {2}", "18", "25"));
		assertEquals("18-25 years", Utils.makeYears(18, 25));
		// 300500 ms ago shows as 5 minutes; a time ahead of now gives null.
		assertEquals("last seen 5 minutes ago", Utils.maketimewas(System.currentTimeMillis() - 300500, null, R.string.friend_was));
		assertNull(Utils.maketimewas(System.currentTimeMillis() + 60000, null, R.string.friend_was));
		String c = Utils.findCountry(2);
		assertEquals(2, Utils.countryId(c));
		// A four-character prefix finds the same country, and an unmatched name gives 0.
		assertEquals(2, Utils.countryId(c.substring(0, 4)));
		assertEquals(0, Utils.countryId("zzzz"));
		assertNull(Utils.findCountry(0));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utils.hash("abc").toLowerCase());
		// 17 characters, with 0, 1, I, O, U, V and l left out.
		assertTrue(Utils.randomMeteorId().matches("[2-9A-HJ-NP-TW-Za-km-z]{17}"));
		assertTrue(Utils.cmpa(new String[] {"en", "ru"}, new java.util.ArrayList<>(Arrays.asList("en", "ru"))));
		assertFalse(Utils.cmpa(null, new java.util.ArrayList<>()));
	}
}
