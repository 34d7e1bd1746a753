/*
 * Displays the user's invite code as text and as a QR image once the code becomes available. Until
 * then, a self-reposting task checks for the code every 200 ms and shows a dotted placeholder with
 * one moving '?'. Polling continues only while this screen is on top, and the share button stays
 * disabled until a code is found. Tapping the code copies it in upper case with a dash after four
 * characters.
 */
package com.velrorix.odigo.frags;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragInviteBinding;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ImageProc;

public class Invite extends F<Invite.State> {
	static class State {
		String code = null;
	}

	@Override
	protected State prepareState(State s, Object args) {
		return s == null ? new State() : s;
	}

	public Invite() {
		super(134217728);
	}

	@Override
	protected View buildView(LayoutInflater inflater, ViewGroup container) {
		FragInviteBinding ui = FragInviteBinding.inflate(inflater, container, false);
		ui.toolbar.initBack(this::onBackPressed);
		ui.toolbar.initRiteIcon(App.getResDrawable(R.drawable.ic_q), (v,i) -> com.velrorix.odigo.uispecial.I.showHelp("invite_help"));
		ImageProc.load("file:///android_asset/invite.png", ui.bg, null);

		ui.share.setEnabled(false); // Until we have a code
		ui.share.setOnClickListener(v -> com.velrorix.odigo.uispecial.I.shareApp());
		ui.code.setOnClickListener(v -> {
			String ic = App.meteor.getInviteCode();
			if (ic == null) return;
			ic = ic.toUpperCase();
			// "abcd1234" becomes "ABCD-1234"; codes shorter than four characters make `substring`
			// throw.
			ic = ic.substring(0, 4) + "-" + ic.substring(4);
			ClipboardManager cm = (ClipboardManager) CoreApp.ctx().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData cd = ClipData.newPlainText("", ic);
			cm.setPrimaryClip(cd);
			App.toast(App.gets(R.string.invite_copy_ok));
		});

		// Prepare ui refresh routine, to watch for invite code acquirement
		CallProxy.post(200, new Runnable() {
			StringBuilder sb = new StringBuilder();

			@Override
			public void run() {
				if (state.code == null || !ui.share.isEnabled()) {
					if (CoreApp.ca().isTop(Invite.class)) {
						String s;
						if (state.code == null) state.code = App.meteor.getInviteCode(); // Soon or later, it will be acquired
						if (state.code != null) {
							// Uses only the first eight characters, so the code must be at least
							// that long.
							s = state.code.substring(0, 4).toUpperCase() + "-" + state.code.substring(4, 8).toUpperCase();
							Bench.generateQR(Consts.DpToPix(200), state.code, b -> ui.qr.setImageBitmap(b));
						}
						else {
							sb.setLength(0);
							// `c` ranges from 0 to 8: with c = 2 the text is "..?.-...", and with
							// c = 8 no '?' appears, giving "....-....".
							long c = Math.round(Math.random() * 8);
							for (int i = 0; i < 8; ++i) sb.append(i == c ? '?' : '.');
							sb.insert(4, '-');
							s = sb.toString();
						}

						ui.code.setText(s);
						if (state.code == null) CallProxy.post(200, this);
						else ui.share.setEnabled(true);
					}
				}
			}
		});

		return ui.getRoot();
	}

	@Override
	public void globalEvent(int ev, Object what) {
	}
}
