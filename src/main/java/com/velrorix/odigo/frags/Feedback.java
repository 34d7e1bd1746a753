/*
 * Rating and feedback screen. The user picks 1–5 stars, writes a message in a separate BigText
 * fragment and may give an email. All input lives in State. The updateSendEnabled runnable is
 * rerun after every change, and it enables Send only when the email is acceptable, a message
 * exists and no send is in flight. After a successful send, a star rating also updates and saves
 * settings.sclim, and an alert whose buttons both navigate back is shown.
 */
package com.velrorix.odigo.frags;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragFeedbackBinding;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ui.Helpers;
import com.velrorix.toolkit.ui.ctls.ScaleButton;

public class Feedback extends F<Feedback.State> {

    static class State {
        int numstars;
        String feedback = "", email = "";
        /**
         * Defaults let an empty email pass at first, while message_ok=false keeps Send disabled
         * until text is entered.
         */
        boolean email_ok = true, message_ok = false, sending = false;
        boolean showbuild = false;
    }

    @Override
    protected State prepareState(State state, Object param) {
        // A state only gets built when none exists, so restored state keeps its values. An Integer
        // param presets the star count, and otherwise it stays 0.
        if(state == null) {
            state = new State();
            if(param instanceof Integer)
                state.numstars = (int)param;
        }
        return state;
    }

    @Override protected View buildView(LayoutInflater inflater, ViewGroup container) {
        setHasOptionsMenu(true);
        FragFeedbackBinding ui = FragFeedbackBinding.inflate(inflater, container, false);

        final Runnable updateSendEnabled = () -> {
            boolean enk = state.email_ok && state.message_ok && !state.sending;
            ui.send.setEnabled(enk);
        };

        // Toolbar
        ui.toolbar.setTitle(App.gets(R.string.feedback_title), true);
        ui.toolbar.initBack(this::onBackPressed);

        final ScaleButton[] sbs = new ScaleButton[] { ui.star0, ui.star1, ui.star2, ui.star3, ui.star4};

        for(int pi=0; pi<5; ++pi) {
            final int pindex = pi;
            sbs[pi].setTag(new Object());
            // Star index pi is zero-based, so tapping the third star (pi=2) stores numstars=3.
            ScaleButton.setAction(sbs[pi], () -> {
                state.numstars = pindex+1;
                com.velrorix.odigo.uispecial.I.anmstars(sbs, pindex);
            });
        }

        // With no preset rating the whole star row is hidden, and numstars stays 0 unless a star
        // is tapped.
        if(state.numstars > 0)
            com.velrorix.odigo.uispecial.I.anmstars(sbs, state.numstars-1);
        else
            ui.stars.setVisibility(View.GONE);

        ui.email.setText(App.meteor.getProfileEmail());

        // The message field cannot be edited directly. Taps land on the textclick overlay, which
        // opens BigText with the current text. Its put callback writes the result back and
        // recomputes message_ok.
        ui.text.setKeyListener(null);
        ui.text.setClickable(false);
        ui.text.setEnabled(false);
        ui.textclick.setOnClickListener(v -> {
            CoreApp.ca().toFrag(BigText.class,
                    new BigText.Params(R.string.feedback_message_title, state.feedback, 1000) {
                        @Override public void put(String textval, int which) {
                            state.feedback = textval;
                            ui.text.setText(textval);
                            state.message_ok = !textval.isEmpty();
                            updateSendEnabled.run();
                        }
                    });
        });
        ui.text.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            RelativeLayout.LayoutParams dp = (RelativeLayout.LayoutParams) ui.textclick.getLayoutParams();
            // Keeps the overlay 30dp (3 × dp10) taller than the text, for example 120px of text
            // gives 120 + 3×dp10. The change is posted rather than applied inside the layout
            // callback.
            int wh = bottom-top + Consts.dp10*3;
            if(wh != dp.height) {
                dp.height = wh;
                ui.textclick.post(() -> ui.textclick.setLayoutParams(dp));
            }
        });

        // An email counts as acceptable if it validates or is empty, but an empty email is
        // rejected when not logged in. state.email holds the validated form, or "" when invalid.
        // Text exactly equal to "build" sets showbuild, which doBack acts on.
        Helpers.onChange(ui.email, txt -> {
            state.showbuild = txt.equals("build");

            String validemail = Bench.getValidEmail(txt);
            state.email_ok = validemail != null || Bench.isEmpty(txt);
            if(Bench.isEmpty(txt) && !App.meteor.isLoggedIn()) state.email_ok = false;
            ui.emailerror.setVisibility(state.email_ok ? View.GONE : View.VISIBLE);
            state.email = state.email_ok ? Bench.notNull(validemail) : "";

            updateSendEnabled.run();
        });

        ui.send.setOnClickListener(view -> {
            state.sending = true;

            App.meteor.sendFeedback(state.numstars, state.email, state.feedback, failed -> {
                state.sending = false;
                if(failed) {
                    com.velrorix.odigo.uispecial.I.askAlert(R.string.feedback_send_error);
                    updateSendEnabled.run();
                }
                else {
                    if(state.numstars > 0) {
                        App.settings.sclim = 1000000;
                        App.saveSettings();
                    }
                    com.velrorix.odigo.uispecial.I.askAlert(
                            Utils.makeAlertText(
                                    R.string.feedback_alert_ok_title,
                                    state.email.isEmpty() ? R.string.feedback_alert_ok : R.string.feedback_alert_ok_with_email),
                            null, () -> CoreApp.ca().back(), () -> CoreApp.ca().back(), false);
                }
            });
            updateSendEnabled.run();
        });

        updateSendEnabled.run();

        return ui.getRoot();
    }

    @Override public boolean doBack() {
        // If showbuild is set, leaving the screen summons 4194304 with Info.class before the
        // normal back handling.
        if(state.showbuild) G.get().summon(4194304, Info.class);
        return super.doBack();
    }
}
