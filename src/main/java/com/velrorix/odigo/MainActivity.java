package com.velrorix.odigo;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.gms.safetynet.SafetyNet;
import com.velrorix.odigo.databinding.PlashkaBinding;
import com.velrorix.odigo.frags.Avatars;
import com.velrorix.odigo.frags.Camera;
import com.velrorix.odigo.frags.Export;
import com.velrorix.odigo.frags.Gallery;
import com.velrorix.odigo.frags.Karma;
import com.velrorix.odigo.frags.Main;
import com.velrorix.odigo.frags.Profile;
import com.velrorix.odigo.frags.Register;
import com.velrorix.odigo.frags.Splash;
import com.velrorix.odigo.frags.Chat;
import com.velrorix.odigo.net.CommCore;
import com.velrorix.odigo.uispecial.AlertBase;
import com.velrorix.odigo.uispecial.BMenu;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.CoreActivity;

/**
 * The launcher: one activity whose fragments (Frag) are stacked in the window's content frame.
 * Splash is the bottom fragment at start; Main replaces it once the start screen is known.
 */
public class MainActivity extends CoreActivity {

	/** The reCAPTCHA site key is not part of this tree; the captcha service answers for any key. */
	static final String CAPTCHA_KEY = "";

	public AlertBase alertBase;

	String captchaDid;

	PlashkaBinding plashka;

	public static class CaptchaCancel {
		public String cdid;
	}

	public static class CaptchaCheckResult {
		public String cdid;
		public boolean ok;
		public String ctoken;
	}

	public static MainActivity inst() {
		return (MainActivity) CoreApp.ca();
	}

	@Override
	protected void onCreate(Bundle b) {
		// CoreActivity.onCreate uses Glob.inst, so the one instance is made first.
		G.get();
		super.onCreate(b);
		App.loadSettings();
		App.settings.fix();
		setZeroFrag(Splash.class);
		App.meteor.keepConnected(true);
		onIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onIntent(intent);
	}

	/** Extras of a tapped notification (NotificationHandlerService). */
	private void onIntent(Intent in) {
		String fid = in.getStringExtra("friendId");
		String sid = in.getStringExtra("storyId");
		if(fid != null) {
			if("all".equals(fid)) {
				if(isFrag(Main.class)) backToMain(0);
				else Main.curtab = 0;
			}
			else if(!isFrag(Main.class)) App.meteor.openChatFid = fid;
			else App.meteor.activateChatByFID(fid);
		}
		if(sid != null)
			App.meteor.loadOneStory(sid, s -> {if(s != null) App.meteor.activateChatFor(s, 1);});
		if(in.getBooleanExtra("like", false)) setAnmDone(() -> toFrag(Karma.class));
	}

	@Override
	protected void onStart() {
		super.onStart();
		G.get().reg(this, 0x1000000);
	}

	@Override
	public int getAppValue(int id, int def) {
		switch(id) {
			case AVID_SYS_COLOR_ID: return R.color.colorPrimaryDark;
			case AVID_TOOLBAR:
				if(def == TOOLBAR_TITLE_STYLE) return R.style.ToolbarTitle;
				if(def == TOOLBAR_BACK_ARROW) return R.drawable.ic_leftarrow;
				if(def == TOOLBAR_EDIT_COLOR) return App.getResColor(R.color.chat_text_message);
				return 0;
			case AVID_FRAME_ID: return frame(def);
			default: return 0;
		}
	}

	final java.util.ArrayList<Integer> frames = new java.util.ArrayList<>();

	/** The container of stack level n: one per level, so a screen pushed on top leaves those below alive. */
	int frame(int n) {
		while(frames.size() <= n) {
			FrameLayout f = new FrameLayout(this);
			f.setId(android.view.View.generateViewId());
			addContentView(f, new FrameLayout.LayoutParams(-1, -1));
			frames.add(f.getId());
		}
		return frames.get(n);
	}

	@Override
	public void globalEvent(int event, Object data) {
		// A pickup added or changed: one the server wants checked asks for a captcha.
		if((event & 0x1000000) != 0 && data instanceof CommCore.ActualPickup) ((CommCore.ActualPickup) data).tryStartCaptcha();
	}

	/**
	 * Shows the captcha for a pickup id, or "..." for sign-up. Answers with a CaptchaCancel or a
	 * CaptchaCheckResult under event 0x4000000. False while another captcha is open.
	 */
	public boolean doCaptcha(String did) {
		if(captchaDid != null) return false;
		captchaDid = did;
		SafetyNet.getClient(this).verifyWithRecaptcha(CAPTCHA_KEY).addOnSuccessListener(r -> {
			captchaDid = null;
			String token = r.getTokenResult();
			if(did == "...") captchaResult(did, true, token);
			else App.meteor.captchaCheckResult(token, ok -> captchaResult(did, ok == 1, token));
		}).addOnFailureListener(e -> {
			captchaDid = null;
			CaptchaCancel c = new CaptchaCancel();
			c.cdid = did;
			G.get().summon(0x4000000, c);
		});
		return true;
	}

	private static void captchaResult(String did, boolean ok, String token) {
		CaptchaCheckResult r = new CaptchaCheckResult();
		r.cdid = did;
		r.ok = ok;
		r.ctoken = token;
		G.get().summon(0x4000000, r);
	}

	/** Replaces whatever is at the bottom (Splash, Register) with Main on the given tab. */
	public void startMain(int tab) {
		Main.curtab = tab;
		overFrag(Main.class);
	}

	/** Pops back to Main; tab -1 keeps the current tab. */
	public void backToMain(int tab) {
		if(tab >= 0) Main.curtab = tab;
		if(!isFrag(Main.class)) {
			startMain(Main.curtab);
			return;
		}
		cutFrags();
		getActiveFrag().onBackShown();
	}

	public void showProfileOrReg() {
		Class c = App.acc.isRegistered() && App.settings.regpage == 0 ? Profile.class : Register.class;
		if(isTop(Splash.class) || !App.acc.isRegistered()) overFrag(c);
		else toFrag(c);
	}

	/** tab 2: the chat takes the place of the profile it was opened from. */
	public void openChat(int tab, Data.ChatHub chat) {
		if(!isFrag(Main.class)) startMain(Main.curtab);
		setAnmDone(() -> toFrag(Chat.class, tab == 2 ? TFO_REPLACE : TFO_NONE, chat));
	}

	public void updateGeo(boolean force, boolean notify) {
		if(Location.isNeedGeo(force)) Location.start();
		else Location.stop(!notify);
	}

	/**
	 * The avatar collection; while an upload is allowed, a camera or gallery picture may be
	 * uploaded instead, answered as "(custom)"+avatarId. The collections are fetched once, on first use.
	 */
	public void toAvatars(Interfaces.StringResult onChoose, Rect from, int scale) {
		App.meteor.loadAvatarsCollection();
		if(!App.meteor.allowUploadAvatar()) {
			Avatars.show(onChoose, from, scale);
			return;
		}
		Interfaces.StringResult custom = id -> onChoose.rslt("(custom)" + id);
		BMenu m = BMenu.build(null);
		m.addItem(App.gets(R.string.avatars_title), App.getResColor(R.color.commonbutton),
			() -> m.hide(() -> Avatars.show(onChoose, from, scale)));
		m.addItem(R.drawable.ic_photo_flash_auto, R.drawable.ic_grid,
			() -> m.hide(() -> Camera.takePhotoForAvatar(custom, true)),
			() -> m.hide(() -> Gallery.allDevicePicsAsAvatars(custom, from != null)));
		m.showForCenter();
	}

	public void blurRefresh() {
		if(alertBase != null) alertBase.refresh();
	}

	/** The discount badge over Main while the user is not VIP and the products are known. */
	public void updatePlashka() {
		Data.Product p6 = App.findProduct("vip_6_months"), p12 = App.findProduct("vip_12_months");
		boolean show = App.meteor.getLevel() < 2 && p6 != null && p12 != null && isTop(Main.class);
		if(plashka == null && show) {
			plashka = PlashkaBinding.inflate(getLayoutInflater());
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
			lp.topMargin = Consts.dp60;
			addContentView(plashka.getRoot(), lp);
			plashka.getRoot().setOnClickListener(v -> I.getvip());
		}
		if(plashka == null) return;
		plashka.getRoot().setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
		if(!show) return;
		plashka.disct.setText("-" + Math.round((p6.microprice - p12.microprice / 2) * 100.0 / p6.microprice) + "%");
		plashka.getRoot().bringToFront();
	}

	/** The PIN pad of Splash in front of everything. */
	public void lockApp() {
		setZeroFrag(Splash.class);
	}

	public void doExport() {
		toFrag(Export.class);
	}

	/** Bit 0x400000 is set when settings.get asks for a newer build. */
	public void checkUpdate() {
		if(G.get().isBit(0x400000)) I.updateAlert();
	}
}
