package com.velrorix.odigo;

import static org.junit.Assert.*;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velrorix.odigo.frags.Chat;
import com.velrorix.odigo.frags.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsodium.jni.Sodium;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	static final byte[] NONCE = "odigo.chat-it's amazing!".getBytes(StandardCharsets.UTF_8);

	/** A second account with its own keys, matched with me through both searching. */
	static class Peer {
		byte[] pk = new byte[32], sk = new byte[32];
		String id, fid, gid;

		Peer(String me, String login) {
			Server s = Harness.server;
			Sodium.crypto_box_curve25519xsalsa20poly1305_keypair(pk, sk);
			id = s.callAs(null, "createUser", o("username", login, "password", o("digest", "x", "algorithm", "sha-256"),
				"profile", o("publicKey", Base64.encodeToString(pk, Base64.NO_WRAP)))).getAsJsonObject().get("id").getAsString();
			String mid = s.userId(me);
			s.callAs(mid, "pickups.newPickup", new JsonObject());
			s.callAs(id, "pickups.newPickup", new JsonObject());
			for (JsonObject f : s.docs("friends"))
				if (mid.equals(f.get("userId").getAsString())) fid = f.get("_id").getAsString();
				else if (id.equals(f.get("userId").getAsString())) gid = f.get("_id").getAsString();
		}

		/** The box the partner sends me. */
		String box(String text) {
			byte[] m = text.getBytes(StandardCharsets.UTF_8), c = new byte[m.length + 16];
			Sodium.crypto_box_easy(c, m, m.length, NONCE, App.acc.getPK(), sk);
			return Base64.encodeToString(c, Base64.NO_WRAP);
		}

		String open(String b64) {
			byte[] c = Base64.decode(b64, Base64.NO_WRAP), m = new byte[c.length - 16];
			return Sodium.crypto_box_open_easy(m, c, c.length, NONCE, App.acc.getPK(), sk) == 0 ? new String(m, StandardCharsets.UTF_8) : null;
		}
	}

	static JsonObject o(Object... kv) {
		JsonObject r = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] instanceof JsonObject) r.add((String) kv[i], (JsonObject) kv[i + 1]);
			else r.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
		return r;
	}

	static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v.isShown();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	static View tagged(View v, Object tag) {
		if (v.getTag() == tag && v.isShown()) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = tagged(((ViewGroup) v).getChildAt(i), tag);
				if (r != null) return r;
			}
		return null;
	}

	/** Signed up, on the chats tab, matched with a partner, the chat opened from the list. */
	static Peer openChat(MainActivity a, String me, String partner) {
		Main.selectTab(0);
		Peer p = new Peer(me, partner);
		assertTrue(Harness.until(() -> App.meteor.findFriend(p.fid) != null, 5000));
		assertTrue(Harness.until(() -> tagged(a.getWindow().getDecorView(), App.meteor.findFriend(p.fid)) != null, 5000));
		tagged(a.getWindow().getDecorView(), App.meteor.findFriend(p.fid)).performClick();
		assertTrue(Harness.until(() -> a.isTop(Chat.class), 5000));
		return p;
	}

	@Test
	public void textIsEncryptedBothWays() throws Exception {
		MainActivity a = Harness.signedUp("cat_13");
		Peer p = openChat(a, "cat_13", "dog_13");
		EditText in = a.findViewById(R.id.intext);
		in.setText("   ");
		a.findViewById(R.id.send).performClick();
		Harness.run(300);
		in.setText("hello dog");
		a.findViewById(R.id.send).performClick();
		assertTrue(Harness.until(() -> Harness.server.docs("messages").size() == 2, 5000));
		JsonObject his = Harness.server.docs("messages").stream().filter(m -> p.gid.equals(m.get("friendId").getAsString())).findFirst().get();
		assertEquals("hello dog", p.open(his.get("messageText").getAsString()));
		assertTrue(Harness.until(() -> shows(a.findViewById(R.id.chatview), "hello dog"), 5000));
	}
}
