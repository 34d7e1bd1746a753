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

import com.google.gson.JsonObject;
import com.velrorix.odigo.frags.Chat;
import com.velrorix.odigo.frags.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsodium.jni.Sodium;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.imageio.ImageIO;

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
		assertTrue(Harness.until(() -> a.findViewById(R.id.nav) != null, 5000));
		((ViewGroup) a.findViewById(R.id.nav)).getChildAt(0).performClick();
		Peer p = new Peer(me, partner);
		assertTrue(Harness.until(() -> App.meteor.findFriend(p.fid) != null, 5000));
		assertTrue(Harness.until(() -> tagged(a.getWindow().getDecorView(), App.meteor.findFriend(p.fid)) != null, 5000));
		tagged(a.getWindow().getDecorView(), App.meteor.findFriend(p.fid)).performClick();
		assertTrue(Harness.until(() -> a.isTop(Chat.class) && a.findViewById(R.id.intext) != null, 5000));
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
		in.setText("   ");
		a.findViewById(R.id.send).callOnClick();
		Harness.run(300);
		assertEquals(0, s.docs("messages").size());
		in.setText("hello dog");
		assertTrue(Harness.until(() -> s.doc("friends", p.gid).get("typing").getAsBoolean(), 5000));
		a.findViewById(R.id.send).callOnClick();
		assertTrue(Harness.until(() -> s.docs("messages").size() == 2, 5000));
		JsonObject his = s.docs("messages").stream().filter(m -> p.gid.equals(m.get("friendId").getAsString())).findFirst().get();
		assertEquals("|hello dog", p.open(his.get("messageText").getAsString()));
		assertTrue(Harness.until(() -> shows(a.findViewById(R.id.chatview), "hello dog"), 5000));
		Data.ChatMessage mine = App.meteor.findFriend(p.fid).getCommon().last();
		assertTrue(mine.deliverst < 2);
		// the partner reads it, types and answers
		s.callAs(p.id, "messages.read", o("friendId", p.gid, "friendIamId", p.fid));
		assertTrue(Harness.until(() -> mine.deliverst == 2, 5000));
		s.callAs(p.id, "friends.typing", o("friendIamId", p.fid));
		assertTrue(Harness.until(() -> (App.meteor.findFriend(p.fid).flags & Data.Friend.F_TYPING) != 0, 5000));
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
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", pic);
		a.findViewById(R.id.send).callOnClick();
		assertTrue(Harness.until(() -> view(R.id.rite) != null, 3000));
		view(R.id.rite).performClick();
		Intent[] pick = {null};
		assertTrue(Harness.until(() -> {
			ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
			if (r != null && Intent.ACTION_CHOOSER.equals(r.intent.getAction())) pick[0] = r.intent;
			return pick[0] != null;
		}, 3000));
		shadowOf(a).receiveResult(pick[0], Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		assertTrue(Harness.until(() -> view(R.id.sendb) != null, 5000));
		view(R.id.sendb).performClick();
		assertTrue(Harness.until(() -> s.docs("messages").stream().allMatch(m -> m.has("attachments")) && s.docs("messages").size() == 2, 8000));
	}

	/** A shown view with this id, newest window first. */
	static View view(int id) {
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		String[] n = g.getViewRootNames();
		for (int i = n.length - 1; i >= 0; i--) {
			View v = g.getRootView(n[i]).findViewById(id);
			if (v != null && v.isShown()) return v;
		}
		return null;
	}
}
