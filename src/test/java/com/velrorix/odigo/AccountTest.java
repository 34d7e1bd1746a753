/*
 * Robolectric tests of the account lifecycle, driven through MainActivity: first-run routing, the
 * register wizard, sign-in with a stale token, import from a QR picture or a camera result,
 * restore by email code, export, logout and deletion. Each test creates users directly on
 * Harness.server, launches with Harness.launch or Harness.signedUp, then clicks views and polls
 * with Harness.until. It checks both the app's state (App.acc, App.settings, App.meteor) and the
 * server's documents. The helpers top, v and page all read the static activity a, so a launch must
 * set it before they are used; restart replaces it.
 */
package com.velrorix.odigo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.velrorix.odigo.frags.Chat;
import com.velrorix.odigo.frags.Export;
import com.velrorix.odigo.frags.Import;
import com.velrorix.odigo.frags.ImportCam;
import com.velrorix.odigo.frags.ListImport;
import com.velrorix.odigo.frags.Main;
import com.velrorix.odigo.frags.Profile;
import com.velrorix.odigo.frags.Register;
import com.velrorix.odigo.frags.RestoreAccount;
import com.velrorix.odigo.frags.Settings;
import com.velrorix.odigo.frags.Splash;
import com.velrorix.odigo.net.CommCore;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.ui.ctls.SimpleViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The activity the helpers read; each launch, restart or signedUp call assigns it again.
	 */
	static MainActivity a;

	/** A user made on the server with fresh keys (old or new digest); the app's account when stored. */
	static App.Account user(String login, boolean old, boolean store) throws Exception {
		Harness.server();
		// The private half feeds the password digest, and both halves go to the server and, when
		// stored, into App.acc.
		CommCore.KeyPair k = new CommCore.KeyPair(true);
		App.Account x = new App.Account();
		x.sk = k.getPrivateKeyBytes();
		x.pk = k.getPublicKeyBytes();
		// createUser takes the login, a digest of the private key and the public key in Base64
		// (flag 2 is Base64.NO_WRAP, so the text has no line breaks); the id of the returned
		// object becomes userid.
		x.userid = Harness.server.callAs(null, "createUser", Map.of("username", login, "password", Map.of("digest", digest(x.sk, old)),
			"profile", Map.of("publicKey", Base64.encodeToString(x.pk, 2)))).getAsJsonObject().get("id").getAsString();
		// Storing loads the keys and id into App.acc, saves them and sets the login, so a later
		// launch finds a signed-up account without going through the wizard.
		if (store) {
			App.acc.load(new CommCore.AccountData(x.pk, x.sk, x.userid));
			App.acc.save();
			App.settings.login = login;
		}
		return x;
	}

	/**
	 * The old form hashes the raw key bytes; the new one hashes the key's NO_WRAP Base64 text and
	 * lowercases the result. A user made with old=true lets signInAfterRestart check that the
	 * server ends up with the new form.
	 */
	static String digest(byte[] sk, boolean old) {return old ? Utils.hash(sk) : Utils.hash(Base64.encodeToString(sk, Base64.NO_WRAP)).toLowerCase();}

	/**
	 * A null result and any RuntimeException from the call both count as a failed login, so tests
	 * can assert either outcome with a plain boolean.
	 */
	static boolean login(Map p) {
		try {
			return Harness.server.callAs(null, "login", p) != null;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** The app started again over what the last run stored. */
	static MainActivity restart() throws Exception {
		// Clearing firstScreen before the relaunch means the assertions after it see the value
		// this launch chose.
		App.meteor.disconnect();
		App.meteor.firstScreen = null;
		return a = Harness.launch();
	}

	/**
	 * Passes only once c is the top fragment, its view exists and frag_trans_anm_left_ms is 0, so
	 * v and page read the new fragment after its transition. The class's simple name is the
	 * failure message.
	 */
	static void top(Class c) {assertTrue(c.getSimpleName(), Harness.until(() -> a.isTop(c) && a.getActiveFrag().getView() != null && a.frag_trans_anm_left_ms == 0, 10000));}

	/**
	 * The generic return lets callers assign to any View type without a cast; a wrong id type
	 * fails with a ClassCastException at the call site.
	 */
	static <T extends View> T v(int id) {return a.getActiveFrag().getView().findViewById(id);}

	/** A view of wizard page i, once the wizard shows that page. */
	static View page(int i, int id) {
		SimpleViewPager vp = v(R.id.vpreg);
		// The pager must stand on page i and have stopped scrolling before page i's root is
		// searched.
		assertTrue(Harness.until(() -> vp.getCurrentPage() == i && !vp.scrolling(), 5000));
		return vp.getPage(i).getRoot().findViewById(id);
	}

	/** Waits for the app's alert with this message and closes it. */
	static void ok(int msg) {
		// The resolved message text serves as both the failure message and the text looked for;
		// the close button is then tapped by its label.
		assertTrue(App.gets(msg), Harness.until(() -> Harness.shown(App.gets(msg)), 20000));
		assertTrue(Harness.tap(App.gets(R.string.alert_button_close)));
	}

	/**
	 * Grants p to the Robolectric application, so the app's permission checks pass without a
	 * prompt.
	 */
	static void grant(String p) {shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p);}

	@Test
	public void startRoutes() throws Exception {
		a = Harness.launch();
		// The splash gets 1.5 s before the check. Skipping it leads to Register and clears
		// showintro.
		Harness.run(1500);
		assertTrue(a.isTop(Splash.class));
		a.findViewById(R.id.skipButton).performClick();
		top(Register.class);
		assertFalse(App.settings.showintro);
		// With a stored account, the restart must land on Main with firstScreen "main" and tab 1.
		user("carol_1", false, true);
		restart();
		top(Main.class);
		assertEquals("main", App.meteor.firstScreen);
		assertEquals(1, Main.curtab);
		// with a chat the start is the chats tab, and a chat notification tapped on a cold start opens that chat
		String fid = SettingsTest.partner(App.acc.getUserId(), "carol_x");
		App.meteor.disconnect();
		App.meteor.firstScreen = null;
		G.get().clrBit(256); // a new process asks for the start screen again
		// The friendId extra acts as the tap on a chat notification: the launch must open Chat for
		// that friend and record "friends" as the first screen.
		a = Harness.launch(new Intent().putExtra("friendId", fid));
		top(Chat.class);
		assertEquals("friends", App.meteor.firstScreen);
		assertSame(App.meteor.findFriend(fid), Chat.getCurrent());
		// a stored account the server doesn't know: the splash offers to reset it
		App.acc.load(new CommCore.AccountData(App.acc.getPK(), App.acc.getSK(), "nobody"));
		App.acc.save();
		// Once the account has been saved under the id "nobody" and the token is empty, the launch
		// cannot resume a session.
		App.settings.token = "";
		restart();
		// Harness.tap is retried until the reset choice appears; the account must then be dropped
		// and Register shown.
		assertTrue(Harness.until(() -> Harness.tap("Reset login information"), 10000));
		assertTrue(Harness.until(() -> !App.acc.isRegistered(), 5000));
		top(Register.class);
	}

	@Test
	public void registerWizard() throws Exception {
		// taken_1 exists only on the server, so the login field must report it as busy.
		user("taken_1", false, false);
		// With showintro off the launch skips the splash intro and goes to Register.
		App.settings.showintro = false;
		a = Harness.launch();
		top(Register.class);
		v(R.id.loginclickarea).performClick();
		EditText login = v(R.id.login);
		Button reg = v(R.id.register);
		TextView info = v(R.id.login_info);
		// A login that starts with a digit is rejected at once; the taken one needs a server
		// answer, hence the wait.
		login.setText("1bad");
		assertTrue(info.getText().toString().startsWith(App.gets(R.string.main_signup_msg_login_uncorrect)));
		login.setText("taken_1");
		assertTrue(Harness.until(() -> App.gets(R.string.main_signup_msg_login_busy).contentEquals(info.getText()), 5000));
		// Register stays disabled while the login is busy, and it enables only for a free, valid
		// login.
		assertFalse(reg.isEnabled());
		login.setText("alice_1");
		assertTrue(Harness.until(reg::isEnabled, 10000));
		reg.performClick();
		// The click shows a captcha dialog while registration runs behind it; the dialog is
		// confirmed only after the account exists and regpage is 1.
		AlertDialog captcha = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(captcha.isShowing());
		assertTrue(Harness.until(() -> App.acc.isRegistered() && App.settings.regpage == 1, 10000));
		captcha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String me = Harness.server.userId("alice_1");
		assertEquals(me, App.acc.getUserId());
		// Wizard page 1: choosing gender 1 and going on must store "m" in the server profile and 1
		// in my_gender.
		page(1, R.id.my_gender_1).performClick();
		page(1, R.id.next).performClick();
		assertTrue(Harness.until(() -> "m".equals(Harness.server.doc("users", me).getAsJsonObject("profile").get("gender").getAsString()), 5000));
		assertEquals(1, App.settings.my_gender);
		// Pages 2 and 3 are passed without changes.
		page(2, R.id.next).performClick();
		page(3, R.id.next).performClick();
		EditText email = (EditText) page(4, R.id.email);
		// An address with no domain shows emailerror and keeps next disabled; a full address
		// enables it.
		email.setText("alice@");
		assertTrue(Harness.until(() -> page(4, R.id.emailerror).getVisibility() == View.VISIBLE, 3000));
		assertFalse(page(4, R.id.next).isEnabled());
		email.setText("alice@example.com");
		assertTrue(Harness.until(() -> page(4, R.id.next).isEnabled(), 5000));
		page(4, R.id.next).performClick();
		// Finishing the wizard lands on Main tab 0, resets regpage to 0, and makes the server
		// issue a code for the address.
		top(Main.class);
		assertEquals(0, Main.curtab);
		assertEquals(0, App.settings.regpage);
		assertTrue(Harness.until(() -> Harness.server.lastCode("alice@example.com") != null, 5000));
	}

	@Test
	public void signInAfterRestart() throws Exception {
		// dave_1 is stored with the old digest and a stale token, so the app cannot resume the
		// session and has to sign in with its keys.
		App.Account x = user("dave_1", true, true);
		App.settings.token = "stale";
		App.settings.showintro = false;
		a = Harness.launch();
		top(Main.class);
		assertTrue(App.meteor.isLoggedIn());
		// the new token resumes, and changePassword left the new digest on the server
		assertTrue(login(Map.of("resume", App.settings.token)));
		// This is polled because the digest change may land after the sign-in; the user must then
		// log in with the new digest.
		assertTrue(Harness.until(() -> login(Map.of("user", Map.of("id", x.userid), "password", Map.of("digest", digest(x.sk, false)))), 5000));
	}

	@Test
	public void importFromQr() throws Exception {
		// erin_1 exists on the server but is not stored, so the app starts unregistered.
		App.Account x = user("erin_1", false, false);
		grant(Manifest.permission.CAMERA);
		grant(Manifest.permission.READ_MEDIA_IMAGES);
		// the picture an export left in the gallery
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), App.MYPICSPATHS[0]);
		// mkdirs creates the app's folder under the public pictures, so the PNG below can be
		// written.
		dir.mkdirs();
		// ZXing's detector misses about one synthetic code in eight: take the first correction level that it reads
		int[] px = new int[400 * 400];
		for (ErrorCorrectionLevel l : ErrorCorrectionLevel.values()) {
			BitMatrix m = new QRCodeWriter().encode(x.encode(), BarcodeFormat.QR_CODE, 400, 400, Map.of(EncodeHintType.ERROR_CORRECTION, l));
			// Pixel i is column i % 400 and row i / 400, black for a set module and white
			// otherwise: the row-major ARGB layout that RGBLuminanceSource and createBitmap take.
			for (int i = 0; i < px.length; i++) px[i] = m.get(i % 400, i / 400) ? 0xff000000 : 0xffffffff;
			try {
				// A ReaderException moves on to the next level; a successful decode breaks with px
				// holding that code.
				new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(400, 400, px))));
				break;
			} catch (ReaderException e) {}
		}
		Bitmap b = Bitmap.createBitmap(px, 400, 400, Bitmap.Config.ARGB_8888);
		try (FileOutputStream o = new FileOutputStream(new File(dir, "erin_1.png"))) {b.compress(Bitmap.CompressFormat.PNG, 100, o);}
		App.settings.showintro = false;
		a = Harness.launch();
		top(Register.class);
		v(R.id.imp).performClick();
		top(Import.class);
		v(R.id.fromgal).performClick();
		top(ListImport.class);
		// The gallery list must show the import line for erin_1, read from the saved picture.
		assertTrue(Harness.until(() -> Harness.shown(Utils.replacer(R.string.import_file_login, "erin_1")), 20000));
		a.onBackPressed();
		top(Import.class);
		v(R.id.fromcam).performClick();
		top(ImportCam.class);
		// The scanner's private result handler is read by reflection, so Results can be fed to it
		// without a camera.
		Field f = ZXingScannerView.class.getDeclaredField("mResultHandler");
		f.setAccessible(true);
		ZXingScannerView.ResultHandler h = (ZXingScannerView.ResultHandler) f.get(v(R.id.scanview));
		// Text that is not an account brings the bad-QR alert and leaves the app unregistered;
		// x.encode() then imports the account and signs in.
		h.handleResult(new Result("not an account", null, null, BarcodeFormat.QR_CODE));
		ok(R.string.import_bad_qr);
		assertFalse(App.acc.isRegistered());
		h.handleResult(new Result(x.encode(), null, null, BarcodeFormat.QR_CODE));
		ok(R.string.import_ok);
		top(Main.class);
		assertEquals(x.userid, App.acc.getUserId());
		assertTrue(App.meteor.isLoggedIn());
	}

	@Test
	public void restoreByEmailCode() throws Exception {
		App.Account x = user("ivy_1", false, false);
		// Verifying the address on the server with the code it issued gives the account an email
		// to restore by.
		Harness.server.callAs(x.userid, "emailVerification.init", Map.of("email", "ivy@example.com"));
		Harness.server.callAs(x.userid, "emailVerification.confirm", Map.of("email", "ivy@example.com", "code", Harness.server.lastCode("ivy@example.com")));
		App.settings.showintro = false;
		a = Harness.launch();
		top(Register.class);
		v(R.id.imp).performClick();
		top(Import.class);
		v(R.id.noqr).performClick();
		top(RestoreAccount.class);
		EditText email = v(R.id.email);
		// Without a domain, the error shows at once and send stays disabled.
		email.setText("ivy@");
		assertEquals(View.VISIBLE, v(R.id.emailerror).getVisibility());
		assertFalse(v(R.id.send).isEnabled());
		email.setText("ivy@example.com");
		// send is clicked only once the app is connected.
		assertTrue(Harness.until(App.meteor::isConnected, 10000));
		v(R.id.send).performClick();
		// screen1 showing means the code was sent. The code typed in is the last one the server
		// issued for the address.
		assertTrue(Harness.until(() -> v(R.id.screen1).getVisibility() == View.VISIBLE, 5000));
		((EditText) v(R.id.code)).setText(Harness.server.lastCode("ivy@example.com"));
		v(R.id.doreset).performClick();
		// After the warning and the success alert, Main shows the same user id, and the server's
		// public key must equal the one App.acc now holds.
		assertTrue(Harness.until(() -> Harness.tap(App.gets(R.string.reset_dialog_warning_ok)), 3000));
		ok(R.string.reset_alert_ok);
		top(Main.class);
		assertEquals(x.userid, App.acc.getUserId());
		assertEquals(Base64.encodeToString(App.acc.getPK(), 2), Harness.server.doc("users", x.userid).getAsJsonObject("profile").get("publicKey").getAsString());
	}

	@Test
	public void exportQr() throws Exception {
		// Harness.signedUp returns an already launched activity with a registered user.
		a = Harness.signedUp("fred_1");
		top(Main.class);
		grant(Manifest.permission.READ_MEDIA_IMAGES);
		// as on a device, the public pictures lie in the external storage
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		a.showProfileOrReg();
		top(Profile.class);
		// expalert must show before any export.
		assertEquals(View.VISIBLE, v(R.id.expalert).getVisibility());
		v(R.id.export).performClick();
		top(Export.class);
		ImageView qr = v(R.id.qr);
		assertTrue(Harness.until(() -> qr.getVisibility() == View.VISIBLE, 5000));
		// The shown QR is read back pixel by pixel. PURE_BARCODE tells ZXing the image holds only
		// the code, and the text read must equal App.acc.encode().
		Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		int w = b.getWidth(), h = b.getHeight();
		int[] px = new int[w * h];
		b.getPixels(px, 0, w, 0, 0, w, h);
		assertEquals(App.acc.encode(), new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))),
			Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
		// Saving sets exported and names the file after the login.
		v(R.id.save).performClick();
		assertTrue(App.settings.exported);
		assertTrue(((TextView) v(R.id.savedt)).getText().toString().endsWith("fred_1.png"));
		v(R.id.share).performClick();
		// Sharing shows a warning first. Its button starts a chooser whose EXTRA_INTENT is a send
		// with a stream attached.
		assertTrue(Harness.until(() -> Harness.tap(App.gets(R.string.export_alert_qr_warning_button)), 3000));
		Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void killLogsOut() throws Exception {
		a = Harness.signedUp("gina_1");
		top(Main.class);
		String me = Harness.server.userId("gina_1");
		// The test waits for fbtoken to be set, so the logout can be seen to clear it.
		assertTrue(Harness.until(() -> App.settings.fbtoken != null, 5000));
		a.toFrag(Settings.class);
		top(Settings.class);
		// The first kill is answered no: the dialog closes and the account stays.
		v(R.id.kill).performClick();
		assertTrue(Harness.tap(App.gets(R.string.system_dialog_no)));
		assertTrue(Harness.until(() -> !Harness.shown(App.gets(R.string.system_dialog_no)), 3000));
		assertTrue(App.acc.isRegistered());
		// When confirmed with yes, the app drops its account and fbtoken and shows Register. The
		// user stays on the server, and the app connects again.
		v(R.id.kill).performClick();
		assertTrue(Harness.tap(App.gets(R.string.system_dialog_yes)));
		assertTrue(Harness.until(() -> !App.acc.isRegistered(), 5000));
		top(Register.class);
		assertNull(App.settings.fbtoken);
		assertNotNull(Harness.server.doc("users", me));
		assertTrue("connected again", Harness.until(App.meteor::isConnected, 10000));
	}

	@Test
	public void deleteAccount() throws Exception {
		a = Harness.signedUp("hank_1");
		top(Main.class);
		// The token is kept to check that it no longer resumes a session after deletion.
		String me = Harness.server.userId("hank_1"), token = App.settings.token;
		// A published story tests the keep-stories choice: after deletion the story remains on the
		// server, marked sAnon.
		Harness.server.callAs(me, "stories.create", Map.of("id", "st_hank", "draft", false, "sCat", "cat_life", "sTitle", "Hello world",
			"sText", "A story about nothing at all, long enough", "sTags", java.util.List.of("tag_work")));
		a.toFrag(Settings.class);
		top(Settings.class);
		// The first delete is cancelled and the account stays; the second keeps the stories and
		// confirms the deletion.
		v(R.id.dela).performClick();
		assertTrue(Harness.tap(App.gets(R.string.stories_abuse_cancel)));
		assertTrue(Harness.until(() -> !Harness.shown(App.gets(R.string.stories_abuse_cancel)), 3000));
		assertTrue(App.acc.isRegistered());
		v(R.id.dela).performClick();
		assertTrue(Harness.tap(App.gets(R.string.kill_keep_stories)));
		assertTrue(Harness.tap(App.gets(R.string.settings_del_account)));
		assertTrue(Harness.until(() -> !App.acc.isRegistered(), 5000));
		top(Register.class);
		assertNull(Harness.server.doc("users", me));
		assertFalse(login(Map.of("resume", token)));
		assertTrue(Harness.server.doc("stories", "st_hank").get("sAnon").getAsBoolean());
	}
}
