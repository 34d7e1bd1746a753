package com.velrorix.odigo;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velrorix.odigo.frags.Chat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class MeetTest {
	/** A second account made on the server, with a key pair. */
	static String user(String login) {
		byte[] pk = new byte[32], sk = new byte[32];
		org.libsodium.jni.Sodium.crypto_box_curve25519xsalsa20poly1305_keypair(pk, sk);
		JsonObject p = new JsonObject(), pr = new JsonObject();
		pr.addProperty("publicKey", android.util.Base64.encodeToString(pk, 2));
		p.addProperty("username", login);
		p.add("profile", pr);
		return Harness.server.callAs(null, "createUser", p).getAsJsonObject().get("id").getAsString();
	}

	static void dump(View v, String ind) {
		System.out.println("DUMP" + ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? a(v) : "") + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
	}
	static String a(View v) {try {return v.getResources().getResourceEntryName(v.getId());} catch (Exception e) {return "?";}}

	@Test
	public void searchMatchesAPartner() throws Exception {
		MainActivity a = Harness.signedUp("seek_9");
		Server s = Harness.server;
		String me = s.userId("seek_9");
		s.robotEvery(0);
		assertTrue(Harness.until(() -> a.findViewById(R.id.search) != null, 5000));
		a.findViewById(R.id.search).performClick();
		assertTrue(Harness.until(() -> App.meteor.isAnyActivePickup(), 5000));
		assertEquals(1, s.docs("pickups").stream().filter(d -> d.get("userId").getAsString().equals(me)).count());
		TextView info = a.findViewById(R.id.info);
		System.out.println("INFO " + info.getText() + " all=" + ((TextView) a.findViewById(R.id.info_count_all)).getText());
		a.findViewById(R.id.bcancel).performClick();
		assertTrue(Harness.until(() -> !App.meteor.isAnyActivePickup(), 5000));
		assertTrue(s.docs("pickups").isEmpty());
		// the captcha path
		s.robotEvery(1);
		a.findViewById(R.id.research).performClick();
		assertTrue(Harness.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		System.out.println("INFO " + info.getText());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		s.robotEvery(0);
		String bob = user("peer_9");
		s.callAs(bob, "pickups.newPickup", new JsonObject());
		assertTrue(Harness.until(() -> a.isTop(Chat.class), 10000));
	}
}
