package com.velrorix.odigo;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;

import com.velrorix.odigo.frags.Register;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@Test
	public void registersFromTheStart() throws Exception {
		App.settings.showintro = false;
		MainActivity a = Harness.launch();
		assertTrue(Harness.until(() -> a.isTop(Register.class), 10000));
		a.findViewById(R.id.loginclickarea).performClick();
		EditText login = a.findViewById(R.id.login);
		login.setText("1bad");
		Harness.run(300);
		Button reg = a.findViewById(R.id.register);
		assertFalse(reg.isEnabled());
		login.setText("alice_1");
		assertTrue(Harness.until(reg::isEnabled, 10000));
		reg.performClick();
		assertTrue(Harness.until(() -> App.acc.isRegistered() && App.settings.regpage == 1, 10000));
		assertNotNull(Harness.server.userId("alice_1"));
	}

	@Test
	public void signedUpShowsMain() throws Exception {
		MainActivity a = Harness.signedUp("bob_22");
		assertTrue(a.isTop(com.velrorix.odigo.frags.Main.class));
		assertEquals("bob_22", Harness.server.doc("users", Harness.server.userId("bob_22")).get("username").getAsString());
	}
}
