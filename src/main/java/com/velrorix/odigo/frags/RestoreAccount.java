/*
 * Restores an account in two screens. Screen 0 takes an email and asks the server for a reset
 * code, and screen 1 takes that code and applies it after a confirmation dialog. The flags sending
 * and reseting lock the buttons while a request runs, and screen() resets them. App.settings keeps
 * the email (restoreemail) and the send time (sendcodetime), so reopening the fragment resumes on
 * the code screen with the resend countdown still running.
 */
package com.velrorix.odigo.frags;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragRestoreAccountBinding;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ui.Frag;
import com.velrorix.toolkit.ui.Helpers;

public class RestoreAccount extends F<Frag.NoState> {
    FragRestoreAccountBinding ui;
    /**
     * Holds the normalized address, or "" while the typed text is invalid.
     */
    String email = "";
    String code = "";
    /**
     * -1 until screen() first runs, and updateCooldown and doBack read it.
     */
    int screenIndex = -1;
    /**
     * True for a valid address and also for an empty field, so empty input shows no error while
     * isEmpty still keeps send disabled.
     */
    boolean email_ok = true;
    boolean sending = false;
    boolean reseting = false;

    private void screen(int scrn) {
        screenIndex = scrn;
        switch (screenIndex)
        {
            case 0: {
                App.hideKeyboard();
                ui.screen0.setVisibility(View.VISIBLE);
                ui.screen1.setVisibility(View.GONE);
                ui.email.setText(email);
                // When an address is already filled in, a call is posted 100 ms later that selects
                // the whole text, focuses the field and opens the keyboard.
                if (!Bench.isEmpty(email)) {CallProxy.post(100, ()-> {
                    ui.email.setSelection(0, email.length());
                    ui.email.requestFocus();
                    ui.email.performClick();
                    App.showKeyboard(ui.email);
                });}
                sending = false;
                ui.send.setText(R.string.verification_button);
                ui.pb0.setVisibility(View.INVISIBLE);
                updateSendEnabled();
                break;
            }
            case 1:
            {
                // Entering the code screen saves the email, which makes buildView open screen 1
                // directly next time.
                if (!email.equals(App.settings.restoreemail)) {App.settings.restoreemail = email; App.saveSettings();}
                reseting = false;
                ui.screen0.setVisibility(View.GONE);
                ui.screen1.setVisibility(View.VISIBLE);
                ui.info1.setText(Utils.replacer(R.string.reset_text_code_was_sent, email));
                updateCooldown();
                SpannableStringBuilder sb = new SpannableStringBuilder(App.gets(R.string.reset_resend));
                // The whole resend label is a single link that returns to the email screen.
                sb.setSpan(new Utils.LinkSpan(()->screen(0), App.getResColor(R.color.yellowbutton)), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ui.resend.setText(sb);
                ui.resend.setOnTouchListener((v, me) -> Utils.onTouch(v, me));
                CallProxy.post(100, ()-> {
                    ui.code.requestFocus();
                    App.showKeyboard(ui.code);
                });
                // The code is cleared on every entry, so the reset button stays disabled until a
                // new code is typed.
                code = "";
                ui.code.setText(null);
                ui.doreset.setText(R.string.reset_button_reset);
                ui.pb1.setVisibility(View.INVISIBLE);
                updateResetEnabled();
                break;
            }
        }
    }

    void updateSendEnabled() {
        ui.send.setEnabled(!email.isEmpty() && email_ok && !sending);
    }

    void updateResetEnabled() {
        ui.doreset.setEnabled(!code.isEmpty() && !reseting);
    }

    @Override protected View buildView(LayoutInflater inflater, ViewGroup container) {
        // A null saved address is treated as "".
        email = App.settings.restoreemail; if(email == null) email = "";
        setHasOptionsMenu(true);
        ui = FragRestoreAccountBinding.inflate(inflater, container, false);
        final int HELP_QUESTION = R.drawable.ic_q;
        {
            SpannableStringBuilder sb = new SpannableStringBuilder(App.gets(R.string.reset_text, true));
            sb.append("\n\n");
            int startsb = sb.length();
            sb.append(App.gets(R.string.reset_help_link));
            sb.setSpan(new Utils.LinkSpan(() -> com.velrorix.odigo.uispecial.I.showHelp("security_help"), App.getResColor(R.color.yellowbutton)), startsb, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ui.info.setText(sb);
        }
        ui.info.setOnTouchListener((v, me) -> Utils.onTouch(v, me));
        ui.toolbar.initBack(this::onBackPressed);
        ui.toolbar.initRiteIcon(App.getResDrawable(HELP_QUESTION), (view, index) -> com.velrorix.odigo.uispecial.I.showHelp("security_help"));
        Helpers.onChange(ui.code, e -> {code = e; updateResetEnabled();});
        Helpers.onChange(ui.email, e -> {
            String ee = Bench.getValidEmail(e);
            // When getValidEmail returns null for non-empty text, the error shows and email
            // becomes "", which disables send.
            email_ok = (ee != null) || Bench.isEmpty(e);
            ui.emailerror.setVisibility(email_ok ? View.GONE : View.VISIBLE);
            email = email_ok ? Bench.notNull(ee) : "";
            updateSendEnabled();
        });
        ui.send.setOnClickListener((v) -> {
            // Asking again for the same address while the cooldown runs sends nothing and just
            // reopens the code screen.
            if(email.equals(App.settings.restoreemail) && (cooldown() > 0)) {screen(1); return;}
            if (!App.meteor.keepConnected(false)) {App.toast(App.gets(R.string.alert_not_connected)); return;}
            ui.send.setText(null);
            sending = true;
            ui.pb0.setVisibility(View.VISIBLE);
            requestResetCode(0);
            updateSendEnabled();
        });
        ui.doreset.setOnClickListener((v) -> applyCode());
        // A non-empty saved address means a code was already requested, so the code screen opens.
        screen(!App.settings.restoreemail.isEmpty() ? 1 : 0);
        return ui.getRoot();
    }

    /**
     * tries counts repeats of the request. On success the send time is stored as epoch
     * milliseconds in text form, and the code screen opens.
     */
    private void requestResetCode(int tries) {
        App.meteor.requestResetCode(this.email, errinfo -> {
            if (errinfo == null) {
                App.settings.sendcodetime = ""+System.currentTimeMillis();
                App.saveSettings();
                screen(1);
            } else {
                int errstr = Utils.string2id(errinfo);
                // Only the send-email error is retried, one second later. Tries 0, 1 and 2 each
                // retry, so the request is made at most four times.
                if ((errstr == R.string.reset_send_email_error) && (tries < 3)) {
                    CallProxy.post(1000, () -> requestResetCode(tries+1));
                } else {
                    if (errstr != 0) com.velrorix.odigo.uispecial.I.askAlert(errstr);
                    // Returning to screen 0 also clears sending and restores the send button.
                    screen(0);
                }
            }
        });
    }

    /**
     * Nothing is sent until the warning dialog is confirmed, and cancel does nothing.
     */
    private void applyCode() {
        if (!App.meteor.keepConnected(false)) {App.toast(App.gets(R.string.alert_not_connected)); return;}

        com.velrorix.odigo.uispecial.I.ask(    App.gets(R.string.reset_dialog_warning_title) + "\n"
                + App.gets(R.string.reset_dialog_warning_text)
                , App.gets(R.string.reset_dialog_warning_ok), () -> {
            reseting = true;
            ui.doreset.setText(null);
            ui.doreset.setEnabled(false);
            ui.pb1.setVisibility(View.VISIBLE);
            App.meteor.applyResetCode(email, code, errinfo -> {
                if (errinfo != null) {
                    // After the error is shown, the callback re-enters screen 1, which clears the
                    // code and re-enables input.
                    com.velrorix.odigo.uispecial.I.showError(errinfo, () ->{screen(1);});
                } else {
                    App.settings.showintro = false;
                    App.settings.restoreemail = "";
                    App.saveSettings();
                    // The restore email and intro flag are cleared before the login wait. The wait
                    // lasts up to 10 s, and only a true server result shows the success alert that
                    // leads back to the main screen.
                    App.meteor.waitLogin(10*1000, (srvrc, incorrect)-> {
                        if(srvrc) com.velrorix.odigo.uispecial.I.askAlert(R.string.reset_alert_ok, ()-> MainActivity.inst().backToMain(0));
                    });
                }
            });
            }
        , App.gets(R.string.reset_dialog_warning_cancel), ()->{});
    }

    /**
     * Seconds left before another code may be requested, clamped to 0..30. Example: sent 12.5 s
     * ago gives 12 whole seconds elapsed, so 18 remain. A send time in the future gives more than
     * 30, which is clamped to 30.
     */
    private int cooldown() {
        if (Bench.isEmpty(App.settings.sendcodetime)) return 0;
        int elapsed = (int)((System.currentTimeMillis() - Long.parseLong(App.settings.sendcodetime))/1000);
        int ret = 30 - elapsed;
        if (ret < 0) return 0;
        if (ret > 30) return 30;
        return ret;
    }

    private void updateCooldown() {
        // Ticks only while the code screen is shown and this fragment is on top. Removing any
        // pending tick before posting keeps a single one-second tick queued.
        if((screenIndex == 1) && (CoreApp.ca().isTop(RestoreAccount.class))) {
            int sec = cooldown();
            String str = Utils.replacer(R.string.verification_code_repeat_after, ""+sec);
            ui.sendinfo.setText(str);
            if (sec > 0) {
                ui.sendinfo.setVisibility(View.VISIBLE);
                ui.resend.setVisibility(View.GONE);
                CallProxy.unpost(this::updateCooldown);
                CallProxy.post(1000, this::updateCooldown);
            } else {
                // At zero the stored send time is cleared, so a later send to the same address
                // asks the server again.
                App.settings.sendcodetime = "";
                App.saveSettings();
                ui.sendinfo.setVisibility(View.GONE);
                ui.resend.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean doBack() {
        // From the code screen, back returns to the email screen instead of leaving the fragment.
        if (1 == screenIndex) {screen(0); return false;}
        return super.doBack();
    }

}
