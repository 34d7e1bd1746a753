/*
 * Sets up the login page of the registration pager and lets the header view ("shapka") act as a
 * server switcher. setup passes this page's views to the Register host, keeps the header sized to
 * the space left above the panel, and wires the header and import taps. Tapping the header sends
 * the login field's text to serverSelect. "s,select" opens a dialog of the servers from CommCore;
 * "s,<title>" switches to that server directly. A switch saves the settings, clears
 * RuntimeStorage, reconnects Meteor and refreshes the header text.
 */
package com.velrorix.odigo.frags.reg;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.RuntimeStorage;
import com.velrorix.odigo.databinding.RegisterPageLoginBinding;
import com.velrorix.odigo.frags.Import;
import com.velrorix.odigo.frags.Register;
import com.velrorix.odigo.net.CommCore;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;

public class Login extends Register.Page
{
	@Override
	protected void inflate(LayoutInflater inflater, ViewGroup container)
	{
		ui = RegisterPageLoginBinding.inflate(inflater, container, false);
	}

	@Override
	protected void setup(Register r)
	{
		// Once regpage is positive, setup returns before anything is wired, so no listeners are
		// attached and no Register fields are set.
		if (App.settings.regpage > 0) {
			return;
		}

		ui.getRoot().setOnClickListener(v -> App.hideKeyboard());

		final RegisterPageLoginBinding UI = (RegisterPageLoginBinding)ui;

		Utils.setupAgreeLink(UI.agree, null);

		r.ui_register = UI.register;
		r.ui_login_btn_ok = null;
		r.ui_login_info = UI.loginInfo;
		r.ui_login = UI.login;
		r.ui_loginclickarea = UI.loginclickarea;

		// regInitUI is given a check that returns true only while Register is the top fragment of
		// CoreApp.
		r.regInitUI(() -> {
			return CoreApp.ca().isTop(Register.class);
		});

		r.noLogin();

		// Keeps the panel's bottom edge at the smaller of the root's bottom and half the screen
		// height by growing or shrinking the header by the difference. Example: root bottom 1800
		// and screen height 2000 give usable 1000; a panel bottom of 900 adds 100 to the header,
		// and 1100 removes 100. Once bottom equals usable, neither branch runs, so the relayouts
		// triggered by setLayoutParams stop.
		UI.rgpanel.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
			int usable = UI.getRoot().getBottom();
			int usable_expect = Consts.screenHeight()/2;

			if (usable > usable_expect) {
				usable = usable_expect;
			}

			if (bottom < usable) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)UI.shapka.getLayoutParams();
				lp.height = UI.shapka.getHeight()+(usable-bottom);
				UI.shapka.setLayoutParams(lp);
			} else
			if (bottom > usable) {
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) UI.shapka.getLayoutParams();
					lp.height = UI.shapka.getHeight() - (bottom - usable);
					UI.shapka.setLayoutParams(lp);
			}
		});

		UI.shapka.setOnClickListener(v -> {
			// The login field is cleared only when serverSelect recognised the text as a server
			// command.
			if (serverSelect(UI.login.getText().toString(), UI.shapka)) {
				UI.login.setText("");
			}
		});

		UI.imp.setOnClickListener(v -> {
			r.unedit();
			CoreApp.ca().toFrag(Import.class);
		});

		updateShapka(UI.shapka, false);
	}

	/**
	 * Returns true when cmd was a server command. For "s,select" it shows the dialog and returns
	 * at once; any change is applied later, from the dialog's connect button.
	 */
	private boolean serverSelect(String cmd, TextView shapka)
	{
		if (cmd.equals("s,select")) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CoreApp.ca());

			// put buttons

			LinearLayout btns = new LinearLayout(CoreApp.ca());
			btns.setOrientation(LinearLayout.VERTICAL);
			btns.setGravity(Gravity.CENTER);

			EditText t = new EditText(CoreApp.ca());
			t.setMinimumWidth(Consts.DpToPix(100));
			t.setMinimumHeight(Consts.DpToPix(20));
			t.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			// last first collects the highest server index seen. After the loop it is reset to -1,
			// which then means that no server button was pressed.
			Interfaces.FloatingInt last = new Interfaces.FloatingInt(-1);

			CommCore.iterateServers((int index, String title, String url) -> {
				Button b = new Button(CoreApp.ca());
				b.setMinimumWidth(Consts.DpToPix(100));
				b.setMinimumHeight(Consts.DpToPix(30));
				b.setText(title);
				btns.addView(b);
				b.setOnClickListener(v -> {
					t.setText(url);
					last.v = index;
				});
				// The edit field starts with the URL of the server currently in the settings.
				if (App.settings.server == index) {
					t.setText(url);
				}
				if (index > last.v) {
					last.v = index;
				}
			});

			btns.addView(t);
			// okindex is the highest index, and only that server keeps the typed address in saddr.
			// Example: with servers 0, 1 and 2, pressing button 2 and editing the text stores the
			// edited text; pressing button 1 stores server 1 with saddr null.
			final int okindex = last.v;
			last.v = -1;

			Button b = new Button(CoreApp.ca());
			b.setMinimumWidth(Consts.DpToPix(100));
			b.setMinimumHeight(Consts.DpToPix(30));
			b.setText("--CONNECT--");
			b.setTextColor(0xFFFFFFFF);
			b.setBackgroundColor(0xFF808000);
			btns.addView(b);

			alertDialogBuilder.setView(btns);

			// Showing Alert Dialog
			AlertDialog ad = alertDialogBuilder.show();

			b.setOnClickListener(v -> {
				String addr = t.getText().toString();
				// If no server button was pressed, server and saddr are left as they were, but
				// storage is still cleared and the connection still restarts.
				if (last.v >= 0) {
					App.settings.server = last.v;
					App.settings.saddr = last.v != okindex ? null : addr;
				}
				RuntimeStorage.clear();
				App.saveSettingsNow();
				App.meteor.reconnect(false);
				ad.dismiss();
				updateShapka(shapka, true);
			});

			return true;
		}

		// processed stops later servers from matching once one has, and it becomes the return
		// value.
		Interfaces.FloatingBool processed = new Interfaces.FloatingBool(false);

		CommCore.iterateServers((int index, String title, String url) -> {
			if (processed.v)
				return;
			// The command key is "s," plus the lowercased title, cut at its first '/'. Example:
			// title "Main/EU" gives "s,main". cmd itself is not lowercased, so it has to be typed
			// in lower case.
			String scmd = "s," + title.toLowerCase();
			int n = scmd.indexOf('/');
			if (n > 0) {
				scmd = scmd.substring(0, n);
			}

			if (cmd.equals(scmd)) {
				processed.v = true;
				// The switch is deferred through CallProxy.post rather than run inside the server
				// iteration.
				CallProxy.post(() -> {
					App.settings.server = index;
					RuntimeStorage.clear();
					App.saveSettingsNow();
					App.meteor.reconnect(false);
					updateShapka(shapka, true);
				});
			}
		});

		return processed.v;
	}

	/**
	 * Unless force is set, nothing happens while the server index is 0 or below, so the header
	 * keeps its layout text. When no index matches, the text is also left unchanged.
	 */
	private void updateShapka(TextView shapka, boolean force)
	{
		if (!force && App.settings.server <= 0) {
			return;
		}
		CommCore.iterateServers((int index, String title, String url) -> {
			if (App.settings.server == index) {
				shapka.setText("Server: "+title+"\n"+url);
			}
		});
	}
}
