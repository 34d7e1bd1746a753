/*
 * Base class for screens with a login-name field. It checks the typed name locally, asks the
 * server whether the name is free and shows the state in ui_login_info. It also enables the
 * register button or the OK button and sends sign-up or login-change requests. Subclasses assign
 * the ui_ fields and then call regInitUI. login_text holds the name that may be submitted, and
 * regbits, lockch and next_ltid control the button state and timed messages. A sign-up starts a
 * captcha, and globalEvent finishes it when a captcha result arrives.
 */
package com.velrorix.odigo.frags;

import android.os.SystemClock;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.R;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.Helpers;
import com.velrorix.toolkit.ui.ctls.ScaleButton;

public abstract class LoginEditFrag<STATE> extends F<STATE>
{
	/**
	 * Operation codes for allowReg: 3 marks the login invalid and 4 valid; any other value only
	 * re-evaluates the register button.
	 */
	static final int AR_LOGININVALID	= 3;
	static final int AR_LOGINVALID	= 4;
	protected LoginEditFrag(int param_flags)
	{
		// also subscribe to captcha events
		super(param_flags|0x4000000);
	}

	public ScaleButton ui_login_btn_ok;
	public Button ui_register;
	public EditText ui_login;
	public TextView ui_login_info;

	/**
	 * Name accepted for submission; null makes the OK button and regMe do nothing.
	 */
	protected String login_text;
	public View ui_loginclickarea;

	/**
	 * Bit 1 is set while the login is invalid; register is enabled only when this is zero and no
	 * "checking" lock is running.
	 */
	private int regbits = 0;
	private boolean allow_reg = false;

	protected boolean state_login_edit = false;

	/**
	 * badLogin increments this, so a delayed retry created earlier sees a different value and does
	 * nothing.
	 */
	int checklogintag = 1;

	/**
	 * br is asked before each click action and a false return aborts it; ui_login and
	 * ui_loginclickarea must already be set, and register starts disabled.
	 */
	public final void regInitUI(final Interfaces.BoolReturn br)
	{
		if (ui_register != null) {
			ui_register.setOnClickListener(v -> {
				if (br.action()) {
					if(regbits==0)
						regMe();
				}
			});
			ui_register.setEnabled(false);
		}

		ui_login.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

		ui_loginclickarea.setOnClickListener(v -> {
			if (!br.action())
				return;
			loginEdit(true);
		});

		ScaleButton.setAction(ui_login_btn_ok, () -> {
			if (!br.action())
				return;
			if (login_text == null)
				return;
			if (!App.acc.isRegistered())
				return;
			// A false return means the request was not sent and a toast is shown; on reply,
			// success leaves edit mode and failure re-checks the name.
			if(!App.meteor.setLogin(login_text, ok -> {
				if(ok) {
					loginEdit(false);
					App.toast(App.gets(R.string.main_alert_edit_login_ok_text));
				} else
					checkLoginText(login_text);
			}))
				App.toast(App.gets(R.string.alert_not_connected));
		});
		ui_login.setOnEditorActionListener((v, actionId, event) -> {
			if (
					actionId == EditorInfo.IME_ACTION_SEARCH
							||	actionId == EditorInfo.IME_ACTION_DONE
							||	(event != null
							&& event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
			{
				regMe();
				return true;
			}
			return false;
		});

		Helpers.onChange(ui_login, cs -> {
			if (state_login_edit)
				checkLoginText(cs);
		});

	}

	/**
	 * Deadline in elapsedRealtime until which the "checking" text stays visible; next_ltid keeps
	 * the latest message asked for meanwhile.
	 */
	long lockch = 0;
	int next_ltid = 0;
	protected final void setLoginText(final int ltid)
	{
		if (0== ltid || !state_login_edit) {
			ui_login_info.setVisibility(View.GONE);
			return;
		}
		// The rules and invalid-login messages drop any lock and show at once.
		if(
				R.string.main_signup_msg_rules == ltid
				|| R.string.main_signup_msg_login_uncorrect == ltid
		) {
			lockch = 0;
			next_ltid = 0;
		}
		// while the "checking" message is locked on screen, remember the next message
		if (lockch != 0) {
			if (SystemClock.elapsedRealtime() < lockch) {
				next_ltid = ltid;
				if(ltid==R.string.profile_msg_checking)
					lockch = SystemClock.elapsedRealtime() + 1000;
				return;
			}
			else {
				next_ltid = 0;
				lockch = 0;
			}
		}
		ui_login_info.setVisibility(View.VISIBLE);
		ui_login_info.setTextColor(App.getResColor(R.color.textgray));
		switch (ltid) {
			case R.string.main_signup_msg_rules:
			case R.string.main_signup_msg_login_busy:
				ui_login_info.setText(ltid);
				break;
			case R.string.main_signup_msg_login_uncorrect:
				ui_login_info.setText(Utils.concatText(R.string.main_signup_msg_login_uncorrect, R.string.main_signup_msg_rules));
				ui_login_info.setTextColor(0xFFF86244);
				break;
			case R.string.main_signup_msg_login_free:
				ui_login_info.setTextColor(0xFF8FD82D);
				ui_login_info.setText(ltid);
				break;
			case R.string.profile_msg_checking:
				ui_login_info.setText(ltid);
				ui_login_info.setTextColor(0xFFDDDDDD);
				lockch = SystemClock.elapsedRealtime() + 1000;
				next_ltid = 0;
				// Reposts itself while more than 100 ms remain, because another check may push
				// lockch later; e.g. at t+600 a new check sets lockch to t+1600, so the run at
				// t+1000 waits 600 ms more.
				CallProxy.post(1000, new Runnable() {
					@Override
					public void run()
					{
						if(lockch == 0)
							return;
						long t = SystemClock.elapsedRealtime();
						long dt = lockch - t;
						if (dt > 100)
							CallProxy.post((int)dt, this);
						else {
							lockch = 0;
							int nx = next_ltid;
							next_ltid = 0;
							if (0 != nx)
								setLoginText(nx);
							// lockch is now 0, so the register button can be re-enabled.
							allowReg(0);
						}
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Does nothing once the account is registered.
	 */
	protected final void allowReg(int op)
	{
		if(App.acc.isRegistered())
			return;
		switch (op) {
			case AR_LOGINVALID:
				regbits &= (~1);
				break;
			case AR_LOGININVALID:
				regbits |= 1;
				break;
			default:
				break;
		}
		if (ui_register != null)
			ui_register.setEnabled(regbits == 0 && lockch == 0);
	}

	private void badLogin()
	{
		++checklogintag;
		login_text = null;
		allow_reg = false;
		allowReg(AR_LOGININVALID);
		if (ui_login_btn_ok != null)
			ui_login_btn_ok.setVisibility(View.GONE);
		setLoginText(R.string.main_signup_msg_login_uncorrect);
	}

	protected void okLogin()
	{
		loginEdit(false);
		login_text = App.settings.login;
		ui_login.setText(App.settings.login);
		allow_reg = false;
		App.hideKeyboard();
	}

	public void noLogin()
	{
		allow_reg = false;
		App.settings.login = null;
		G.get().isBit(128);

		loginEdit(false);
		login_text = null;
		ui_login.setText(null);
		App.saveSettings();
	}


	/**
	 * Marks the name invalid first, so register stays disabled until the server reports it free.
	 */
	protected void checkLoginText(String intext)
	{
		allowReg(AR_LOGININVALID);
		if (intext != null && intext.length() >= 5 && intext.length() <= 20) {
			// letters, digits (not first) and single separators '-', '.', '_' (not first)
			boolean lastWasAlphaNumber = false;
			for (int i = 0; i < intext.length(); i++) {
				char c = intext.charAt(i);
				if((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
					lastWasAlphaNumber = false;
					continue;
				}

				if (Character.isDigit(c)) {
					if(i==0) {
						badLogin();
						return;
					}
					lastWasAlphaNumber = false;
					continue;
				}

				if((c=='-'||c=='.'||c=='_') && i>0 && !lastWasAlphaNumber) {
					lastWasAlphaNumber = true;
					continue;
				}

				badLogin();
				return;
			}

			// The saved login typed unchanged needs no server check.
			if(state_login_edit && App.settings.login!=null && App.settings.login.equals(intext)) {
				allow_reg = false;
				login_text = intext;
				ui_login_info.setVisibility(View.GONE);
				ui_login_btn_ok.setVisibility(View.GONE);
				return;
			}

			login_text = null;

			if(intext==null || intext.isEmpty()) {
				setLoginText(R.string.main_signup_msg_rules);
				return;
			}

			setLoginText(R.string.profile_msg_checking);
			// A reply for text that no longer matches the field is dropped; status 2 means taken,
			// 1 free, 3 retry.
			App.meteor.checkLogin(intext, (text, status) -> {
				if(!intext.equals(ui_login.getText().toString()))
					return;
				switch (status) {
					case 2: {
						setLoginText(R.string.main_signup_msg_login_busy);
						if (ui_login_btn_ok != null)
							ui_login_btn_ok.setVisibility(View.GONE);
						allowReg(AR_LOGININVALID);
						allow_reg = false;
					}
					break;
					case 1: {
						setLoginText(R.string.main_signup_msg_login_free);
						if (ui_login_btn_ok != null)
							ui_login_btn_ok.setVisibility(App.acc.isRegistered() ? View.VISIBLE : View.GONE);
						allowReg(AR_LOGINVALID);
						// The name returned by the server becomes the one submitted.
						login_text = text;
						allow_reg = true;
					}
					break;
					case 3: {
						if (ui_login_btn_ok != null)
							ui_login_btn_ok.setVisibility(View.GONE);
						allowReg(AR_LOGININVALID);
						allow_reg = false;
						// retry the check later while still on the registration page
						if (CoreApp.ca().isTop(Register.class) && App.settings.regpage == 0)
							CallProxy.post(1000, new Runnable() {
								// Captures the tag at posting time; any badLogin before the second
								// runs cancels the retry.
								int t = checklogintag;
								@Override
								public void run()
								{
									if(t == checklogintag)
										checkLoginText(intext);
								}
							});
					}
					break;
				}
			});

		} else
		{
			// Null, fewer than 5 or more than 20 characters; for empty input the rules text
			// replaces the invalid message.
			badLogin();
			if(intext==null || intext.length() == 0) {
				setLoginText(R.string.main_signup_msg_rules);
			}
		}
	}

	protected void regMe()
	{
		if (login_text == null)
			return;
		// A registered account continues only when G.get().isBit(8) is set, which also clears the
		// account so a fresh sign-up runs.
		if(App.acc.isRegistered() && !G.get().isBit(8))
			return;
		if(G.get().isBit(8))
			App.acc.clear();
		if(!App.acc.isRegistered()) {
			// The sign-up is first sent with an empty token; globalEvent re-sends it with the
			// captcha token for the same cdid, or re-checks the name if the captcha is cancelled.
			MainActivity.inst().doCaptcha("...");
			App.meteor.signUp(login_text, "", ok -> {
				if (ok)
					okLogin();
				else
					checkLoginText(login_text);
			});
		} else {
			App.meteor.setLogin(login_text, ok -> {
				if (ok)
					okLogin();
				else
					checkLoginText(login_text);
			});
		}
	}

	public void unedit()
	{
		if (state_login_edit)
			loginEdit(false);
	}

	/**
	 * Returns early when no click area is set. Entering edit mode runs unedit first, then focuses
	 * the field with the cursor at the end and checks the name. Leaving it hides the OK button and
	 * the keyboard, and registered accounts get the saved login back.
	 */
	protected void loginEdit(boolean edit)
	{
		if (ui_loginclickarea == null)
			return;
		ui_loginclickarea.setVisibility(edit ? View.GONE : View.VISIBLE);
		ui_login.setEnabled(edit);
		if (edit) {
			unedit();
			state_login_edit = true;
			final int l = ui_login.getText().length();
			if (l > 0)
				ui_login.setSelection(l, l);
			ui_login.requestFocus();
			if(App.acc.isRegistered())
				checkLoginText(App.settings.login);
			else {
				checkLoginText(login_text = ui_login.getText().toString());
			}
			App.showKeyboard(ui_login);
		} else if (state_login_edit) {
			state_login_edit = false;
			if (ui_login_btn_ok != null)
				ui_login_btn_ok.setVisibility(View.GONE);
			if(App.acc.isRegistered()) {
				if (App.acc.isRegistered()) {
					ui_login_info.setVisibility(View.GONE);
					setLoginText(0);
					ui_login.setText(App.settings.login);
				} else {
					login_text = ui_login.getText().toString();
					if (login_text != null && !login_text.isEmpty())
						checkLoginText(login_text);
				}
			}
			ui_login.clearFocus();
			App.hideKeyboard();
		}
	}

	/**
	 * Captcha events arrive here because the constructor adds their flag; a cancel re-checks the
	 * name and a result completes the sign-up with its token.
	 */
	@Override
	public void globalEvent(int what, Object param)
	{
		if ((what & 0x4000000) != 0) {
			if(param instanceof MainActivity.CaptchaCancel && (((MainActivity.CaptchaCancel) param).cdid =="...")) {
				checkLoginText(login_text);
			} else if(param instanceof  MainActivity.CaptchaCheckResult) {
				MainActivity.CaptchaCheckResult r = (MainActivity.CaptchaCheckResult) param;
				if(r.cdid == "...") {
					App.meteor.signUp(login_text, r.ctoken, ok -> {
						if (ok)
							okLogin();
						else
							checkLoginText(login_text);
					});
				}
			}
		}
	}
}
