/*
 * Builds and runs the user's profile screen: an avatar pager at the top, then editable rows for
 * gender, age, e-mail, country, self description, interests and languages, plus export, invite,
 * subscription and invite-code entry points. buildView inflates the layout, wires each row's click
 * handlers and stores an updater callback that refreshes the rows selected by a bit mask.
 * onBackShown and globalEvent reuse that callback so that returning to the screen, or another
 * screen, can ask for a refresh. The gender, age and e-mail editors call unedit before opening,
 * which closes any editor already open. Changes are written to App.settings and pushed to
 * App.meteor with a flag that names the changed field.
 */
package com.velrorix.odigo.frags;

import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.TransitionManager;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Avas;
import com.velrorix.odigo.G;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.R;
import com.velrorix.odigo.RuntimeStorage;
import com.velrorix.odigo.Translator;
import com.velrorix.odigo.ctls.RangeSeekBar;
import com.velrorix.odigo.databinding.FragProfileBinding;
import com.velrorix.odigo.net.CommCore;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.AvatarsPager;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Graphics;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.Frag;
import com.velrorix.toolkit.ui.Helpers;
import com.velrorix.toolkit.ui.ctls.ScaleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

/**
 * Profile fragment typed on its own State, which holds the invite status passed to the invite-code
 * screen.
 */
public class Profile extends LoginEditFrag<Profile.State> {
    public Profile() {
        super(406881728);
    }

    /**
     * The first callback deletes an avatar through meteor with an empty completion. With fmain
     * true, the second callback makes the avatar the main one and returns false. Otherwise it
     * returns true only when no main avatar exists or when this avatar's id differs from the main
     * avatar's id.
     */
    AvatarsPager apager = new AvatarsPager(ava->App.meteor.killAvatar(ava, ()->{}), (ava, fmain)->{
        if (fmain) { App.meteor.setMainAvatar(ava); return false; }
        return (App.meteor.mainAva() == null) || (!ava.equals(App.meteor.mainAva().id));
    });

    /**
     * initialized is set once buildView finishes. updav is raised by the avatar-hide event, and it
     * makes the next main-avatar event skip its reselect.
     */
    boolean initialized=false, updav=false;
    FragProfileBinding ui;
    /**
     * True while the gender or age panel is expanded; unedit uses it to decide whether to run
     * collapse.
     */
    boolean state_other_edit = false;
    /**
     * True while the e-mail field is editable; unedit uses it to decide whether to call
     * cancelEmailEdit.
     */
    boolean state_email_edit = false;

    /**
     * Raised only around setText calls made by the code, so the e-mail input filter lets that text
     * through even while a send is pending.
     */
    boolean setemail=false;
    /**
     * Assigned in buildView. unedit runs it only when state_other_edit is set, and only handlers
     * created in buildView set that flag.
     */
    Runnable collapse;
    /**
     * Fixed at construction: true when the stored lower and upper ages differ (25 and 35), false
     * when they are equal (30 and 30).
     */
    boolean agerange = (App.settings.my_age_0!=App.settings.my_age_1);
    /**
     * eml_inp is the address being sent, eml_error the address whose send failed, eml_code the
     * digits typed after a percent sign, eml_cur the address now shown or parsed, and
     * eml_onstartedit the field text when editing began.
     */
    String eml_error, eml_code, eml_inp, eml_cur, eml_onstartedit;

    /**
     * Counts taps on the status label between delayed resets; see setclickstatus.
     */
    private int statusclick=0;

    @Override
    protected State prepareState(State st, Object arg) {
        return (st==null)?new State():st;
    }

    /**
     * Drops focus and the keyboard, hides OK, puts the tap area back over the disabled field, then
     * lets updeml redraw the field from the current e-mail state.
     */
    private void cancelEmailEdit() {
        ui.email.clearFocus();
        App.hideKeyboard(ui.email);
        ui.emailBtnOk.setVisibility(View.GONE);
        ui.emailclickarea.setVisibility(View.VISIBLE);
        ui.email.setEnabled(false);
        state_email_edit=false;
        updeml();
    }

    @Override
    public void unedit() {
        super.unedit();
        eml_error = null;
        if (state_email_edit) cancelEmailEdit();
        if (state_other_edit) collapse.run();
    }

    /**
     * Обновить текст со списке языков из настроек
     */
    private void updateLangs() {
        ui.langs.setText(null);
        Translator.Lang[] langs = Translator.getlss(Translator.Lang.class);
        StringBuilder s = new StringBuilder();
        // The setting is a pipe-separated list of codes, so a|b gives the tokens a and b. The raw
        // codes are written to the view first.
        StringTokenizer stk = new StringTokenizer(App.settings.getLangs(), "|");
        ArrayList<String>ar=new ArrayList<>();
        while (stk.hasMoreTokens()) {
            String code = stk.nextToken();
            ar.add(code);
            if (s.length()>0) s.append(", ");
            s.append(code);
        }
        ui.langs.setText(s.toString());
        s.setLength(0);
        // Each stored code is replaced by the display text of the matching Translator language, in
        // stored order. A code with no match is dropped, so when nothing matches the label ends up
        // empty.
        for (String code:ar) {
            for (Translator.Lang lr:langs) {
                if (lr.code.equals(code)) {
                    if (s.length()>0) s.append(", ");
                    s.append(lr.getText());
                }
            }
        }
        ui.langs.setText(s.toString());
    }

    @Override
    protected void okLogin() {
        super.okLogin();
        updateLevelStatus();
        initToolbar();
    }

    private void initToolbar() {
        // The title starts fully transparent; the pager's fraction callback in buildView fades it
        // in as the header collapses.
        ui.toolbar.setTitleAlpha(0);
        ui.toolbar.setTitle(App.gets(R.string.profile_title), true);
        ui.toolbar.initBack(()->MainActivity.inst().backToMain(-1));
        ui.toolbar.setRiteIconScale(0.5f);
        // The settings icon closes the editors before the circular zoom into the Settings screen.
        ui.toolbar.initRiteIcon(App.getResDrawable(R.drawable.ic_settings), (v1,v2)->{
            unedit();
            F.aAlpha(true);
            Anim.circleZoom(ui.getRoot(), v1, App.getResColor(R.color.commonbutton));
            CoreApp.ca().toFrag(Settings.class);
        });
        // Reloads the pager from the current avatar list each time the toolbar is set up.
        apager.refreshAvas(App.meteor.buildAvatarsList());
        ui.avatar.setIndicator(ui.indicator);

        // The plus button opens the avatar picker. An id that starts with (custom) is ignored
        // here, and any other id is added as a collection avatar with false as the second
        // argument.
        ScaleButton.setAction(ui.plus, ()-> MainActivity.inst().toAvatars(colid->{
            if (colid.startsWith("(custom)")) return;
            App.meteor.addCollectionAvatar(colid, false);
        }, null, 0));

    }

    private void updateExported() {
        // The export warning is shown only while settings report exported as false.
        if (App.settings.exported) {
            ui.expalert.setVisibility(View.GONE);
        } else {
            ui.expalert.setVisibility(View.VISIBLE);
            // The two leading spaces give the icon span a character to replace at index 0, with a
            // gap left before the message text.
            SpannableStringBuilder ssb = new SpannableStringBuilder("  ");
            Graphics.DrawableSpan2 bgSpan = new Graphics.DrawableSpan2(R.drawable.ic_excl, 0, Math.round(Consts.SpToPix(12)), false);
            ssb.setSpan(bgSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(App.gets(R.string.profile_export_info));
            ui.expalert.setText(ssb);
        }
    }

    private void updateLogin() {
        // Leaves login edit mode, shows the stored login and reruns okLogin.
        loginEdit(false);
        ui_login.setText(App.settings.login);
        okLogin();
    }

    private void setEmailInfo(int id) {
        // A zero id hides the message.
        if (id == 0) {
            ui.emailInfo.setVisibility(View.GONE);
        } else {
            ui.emailInfo.setVisibility(View.VISIBLE);
            // The colour is reset to the neutral one first, and the two error ids then switch it
            // to red. Any other non-zero id makes the label visible and leaves its text unchanged.
            ui.emailInfo.setTextColor(App.getResColor(R.color.hline));
            switch (id) {
                case R.string.verification_email_hz:
                case R.string.verification_email_error:
                    ui.emailInfo.setText(App.gets(id,true));
                    ui.emailInfo.setTextColor(0xfff86244);
                    break;
                case R.string.verification_email_sent:
                    ui.emailInfo.setText(App.gets(id,true));
                    break;
            }
        }
    }

    private void updeml() {
        // Checks run in priority order: a pending send, then a failed send, then the stored
        // addresses. While a send is pending, the progress indicator replaces OK and the field
        // shows the address being sent.
        if (eml_inp!=null) {
            ui.emailBtnOk.setVisibility(View.GONE);
            ui.emailProgress.setVisibility(View.VISIBLE);
            eml_cur=eml_inp;
            if (!ui.email.getText().toString().equals(eml_inp)) {
                setemail=true; ui.email.setText(eml_inp); setemail=false;
            }
            return ;
        }
        // After a failed send, the address stays in the field with the error message and the OK
        // button, so the user can send it again.
        if (eml_error!=null) {
            ui.emailProgress.setVisibility(View.INVISIBLE);
            ui.emailBtnOk.setVisibility(View.VISIBLE);
            setEmailInfo(R.string.verification_email_hz);
            eml_cur=eml_error;
            if (!ui.email.getText().toString().equals(eml_error)) {
                setemail=true; ui.email.setText(eml_error); setemail=false;
            }
            return ;
        }
        String reg = App.settings.regemail;
        String prof = App.meteor.getProfileEmail();
        // When a registered address exists and differs from the profile's address, the
        // verification-sent notice is shown.
        if (!reg.isEmpty() && !reg.equals(prof)) {
            setEmailInfo(R.string.verification_email_sent);
        }
        // The registered address takes precedence, and the profile address is used only when it is
        // empty. When both are missing, the field is cleared and the message hidden.
        if (reg.isEmpty()) reg=prof;
        if ((reg!=null) && !reg.isEmpty()) {
            eml_cur=reg;
            setemail=true; ui.email.setText(reg); setemail=false;
        } else {
            setemail=true; ui.email.setText(null); setemail=false;
            setEmailInfo(0);
        }
    }

    /**
     * Sends the address through meteor; step counts attempts and starts at 1.
     */
    private boolean setEmail(int step, String addr) {
        return App.meteor.setEmail(addr, error->{
            if (error != null) {
                // Повторить несколько раз при ошибке отправки
                if ((error.length()>0) && (Utils.string2id(error.substring(1, error.length()-1))==R.string.verification_alert_send_email_error) && (step<3)) {
                    CallProxy.post(1000, ()->setEmail(step+1, addr));
                    return ;
                }
                ui.emailProgress.setVisibility(View.INVISIBLE);
                // The failed address moves from eml_inp to eml_error, so updeml keeps it in the
                // field for a resend.
                eml_error=eml_inp;
                eml_inp=null;
                I.showError(error, this::unedit);
            } else {
                // On success, both the pending and the failed address are cleared and the editor
                // closes.
                ui.emailProgress.setVisibility(View.INVISIBLE);
                eml_inp=null;
                eml_error=null;
                unedit();
            }
            // Reached on every outcome except a scheduled retry.
            updeml();
        });
    }

    @Override
    protected View buildView(LayoutInflater inflater, ViewGroup container) {
        ui = FragProfileBinding.inflate(inflater, container, false);
        // The pager receives the toolbar, the avatar view and three callbacks: the scroll view's
        // top on screen, a scroll request that also closes the editors when it targets 0, and a
        // collapse fraction.
        apager.init(ui.toolbar, ui.avatar, ()->{
            int[]pos=new int[2];
            ui.sv.getLocationOnScreen(pos);
            return pos[1];
        }, y -> {
            if (y == 0) unedit();
            ui.sv.scrollTo(0, y);
        }, frac->{
            // The fraction is doubled and capped at 1, so the header is fully opaque by the
            // halfway point. For example, 0.25 gives title alpha 0.5 and background alpha
            // round(127.5) = 128.
            float f = frac*2;
            if (f>1) f=1;
            ui.toolbar.getBackground().setAlpha(Math.round(255*f));
            ui.toolbar.setTitleAlpha(f);
            ui.shadow.setAlpha(f);
        });

        // Binds the base class's login fields to this layout's views; updateLogin later writes to
        // ui_login.
        ui_login_btn_ok=ui.loginBtnOk;
        ui_login_info=ui.loginInfo;
        ui_login=ui.login;
        ui_loginclickarea=ui.loginclickarea;

        // The check passed here is true only while this fragment is the top one.
        regInitUI(()-> CoreApp.ca().isTop(Profile.class));
        initToolbar();

        ui.subscription.setOnClickListener(v -> {
            // Each navigation button returns early while clicks are locked.
            if (CoreApp.ca().clickLocked()) return;
            F.aAlpha();
            Anim.capsuleZoom(ui.getRoot(), v, App.getResColor(R.color.trananim));
            CoreApp.ca().toFrag(SubsRestore.class);
        });

        ui.export.setOnClickListener(v -> {
            if (CoreApp.ca().clickLocked()) return;
            unedit();
            F.aAlpha();
            Anim.capsuleZoom(ui.getRoot(), v, App.getResColor(R.color.trananim));
            // Export starts here and calls aClear right away instead of opening another fragment.
            MainActivity.inst().doExport();
            F.aClear();
        });

        ui.invite.setOnClickListener(v->{
            unedit();
            // Invite closes the editors first, and it returns early when hideKeyboard reports
            // true.
            if (App.hideKeyboard()) return ;
            if (CoreApp.ca().clickLocked()) return;
            F.aAlpha();
            Anim.capsuleZoom(ui.getRoot(), (View)v.getParent(), App.getResColor(R.color.trananim));
            CoreApp.ca().toFrag(Invite.class);
        });

        final RangeSeekBar agesb = ui.agesb;

        // Hides every gender and age edit control in one animated transition and clears
        // state_other_edit.
        collapse = ()->{
            TransitionManager.beginDelayedTransition(ui.block0);
            ui.btnGenderRemove.setVisibility(View.GONE);
            ui.genderbuttons.setVisibility(View.GONE);
            ui.btnAgeOk.setVisibility(View.GONE);
            ui.btnAgeRemove.setVisibility(View.GONE);
            agesb.setVisibility(View.GONE);
            ui.cbage.setVisibility(View.GONE);
            state_other_edit=false;
        };

        // Gender values 1 and 2 reuse the labels of the two choice buttons in white; any other
        // value shows the placeholder in the neutral colour.
        Runnable updateGender = ()-> {
            if (App.settings.my_gender==1) {
                ui.gender.setText(ui.gender0.getText());
                ui.gender.setTextColor(0xffffffff);
            } else if (App.settings.my_gender==2) {
                ui.gender.setText(ui.gender1.getText());
                ui.gender.setTextColor(0xffffffff);
            } else {
                ui.gender.setText(R.string.profile_placeholder_no);
                ui.gender.setTextColor(App.getResColor(R.color.hline));
            }
        };

        // Removing the gender zeroes both my_gender and other_gender, saves, redraws and sends
        // field flag 1.
        ScaleButton.setAction(ui.btnGenderRemove, ()-> {
            if (!CoreApp.ca().isTop(Profile.class)) return;
            App.settings.my_gender=0;
            App.settings.other_gender=0;
            App.saveSettings();
            updateGender.run();
            App.meteor.sendProfileInfo(1);
            unedit();
        });

        ui.genderclick.setOnClickListener(view -> {
            if (!CoreApp.ca().isTop(Profile.class)) return;
            // Acts as a toggle. If the buttons were open, unedit closes them and the tap ends;
            // otherwise the other editors close and the buttons open.
            boolean vis = ui.genderbuttons.getVisibility() == View.VISIBLE;
            unedit();
            if (vis) return;
            state_other_edit=true;
            TransitionManager.beginDelayedTransition(ui.block0);
            ui.genderbuttons.setVisibility(View.VISIBLE);
            // The remove button appears only when a gender is set.
            if (App.settings.my_gender !=0)
                ui.btnGenderRemove.setVisibility(View.VISIBLE);
            else
                ui.btnGenderRemove.setVisibility(View.GONE);
            ui.gender0.setActivated(App.settings.my_gender==1);
            ui.gender1.setActivated(App.settings.my_gender==2);

            // These handlers are attached again each time the panel opens; each choice saves,
            // collapses the panel, redraws and sends field flag 1.
            ui.gender0.setOnClickListener(v -> {
                ui.gender0.setActivated(true);
                ui.gender1.setActivated(false);
                App.settings.my_gender =1;
                App.saveSettings();
                collapse.run();
                updateGender.run();
                App.meteor.sendProfileInfo(1);
            });

            ui.gender1.setOnClickListener(v -> {
                ui.gender0.setActivated(false);
                ui.gender1.setActivated(true);
                App.settings.my_gender =2;
                App.saveSettings();
                collapse.run();
                updateGender.run();
                App.meteor.sendProfileInfo(1);
            });
        });

        updateGender.run();

        Runnable updateAge = ()-> I.setAgeTextinfo(ui.age, "");

        agesb.setNotifyWhileDragging(true);
        // An age of 0 means unset, so both thumbs start at 18.
        if (App.settings.my_age_0==0) {
            agesb.setSelectedMinValue(18);
            agesb.setSelectedMaxValue(18);
        } else {
            agesb.setSelectedMinValue(App.settings.my_age_0);
            agesb.setSelectedMaxValue(App.settings.my_age_1);
        }

        // Range mode uses both thumbs with a maxdelta of 10, and single mode uses one thumb with
        // 0; the agerange handler switches between the same two setups.
        agesb.maxdelta = (agerange?10:0);
        agesb.singleThumb(!agerange);

        ui.ageclick.setOnClickListener(view -> {
            // Same toggle pattern as gender. OK stays hidden until a value changes; the seek bar
            // and range handlers then show it in place of the remove button.
            boolean vis = agesb.getVisibility()==View.VISIBLE;
            unedit();
            if (vis) return;
            state_other_edit=true;
            TransitionManager.beginDelayedTransition(ui.block0);
            ui.btnAgeRemove.setVisibility(View.VISIBLE);
            agesb.setVisibility(View.VISIBLE);
            ui.cbage.setVisibility(View.VISIBLE);
        });

        ScaleButton.setAction(ui.btnAgeOk, ()->{
            if (!CoreApp.ca().isTop(Profile.class)) return;
            unedit();
        });

        ScaleButton.setAction(ui.btnAgeRemove, ()-> {
            if (!CoreApp.ca().isTop(Profile.class)) return;
            // Clearing the age stores 0 for both bounds, which buildView reads as unset, and sets
            // other_age_any.
            App.settings.my_age_0=0;
            App.settings.my_age_1=0;
            App.settings.other_age_any=true;
            App.saveSettings();
            App.meteor.sendProfileInfo(2);
            unedit();
        });

        ui.agerange.setChecked(agerange, false);
        ui.agerange.setParentHandler(cb->{
            // Turning range mode off copies the lower bound into the upper one. Turning it on sets
            // upper to lower plus 10, capped at 99: 30 gives 30 to 40, and 92 gives 92 to 99.
            agerange = !agerange;
            cb.setChecked(agerange, true);
            if (!agerange) {
                App.settings.my_age_1= App.settings.my_age_0;
                agesb.singleThumb(true);
                agesb.maxdelta = 0;
                agesb.setSelectedMinValue(App.settings.my_age_0);
                agesb.setSelectedMaxValue(App.settings.my_age_0);
            } else {
                agesb.singleThumb(false);
                agesb.maxdelta = 10;
                App.settings.my_age_1= App.settings.my_age_0+10;
                if (App.settings.my_age_1 > 99) App.settings.my_age_1=99;
                agesb.setSelectedMinValue(App.settings.my_age_0);
                agesb.setSelectedMaxValue(App.settings.my_age_1);
            }
            updateAge.run();
            // The age handlers only mark settings dirty and do not call saveSettings, unlike the
            // gender handlers.
            App.settings_dirty = true;
            App.meteor.sendProfileInfo(2);
            ui.btnAgeOk.setVisibility(View.VISIBLE);
            ui.btnAgeRemove.setVisibility(View.GONE);
        });

        // In single mode both stored bounds follow the lower thumb, so my_age_0 equals my_age_1.
        // Notify-while-dragging is on, so this handler also runs during a drag.
        agesb.setOnRangeSeekBarChangeListener((RangeSeekBar.OnRangeSeekBarChangeListener<Integer>) (bar, minV, maxV)->{
            App.settings.my_age_0 = minV;
            if (!agerange)
                App.settings.my_age_1 = minV;
            else
                App.settings.my_age_1 = maxV;
            App.settings_dirty = true;
            App.meteor.sendProfileInfo(2);
            updateAge.run();
            ui.btnAgeOk.setVisibility(View.VISIBLE);
            ui.btnAgeRemove.setVisibility(View.GONE);
        });
        updateAge.run();

        // e-mail
        ui.emailclickarea.setOnClickListener(view -> {
            // Opening the editor closes the others and shows an empty info label if it was hidden.
            // It keeps the starting text, so OK stays hidden for an unchanged address, and it puts
            // the cursor at the end.
            unedit();
            if (ui.emailInfo.getVisibility() == View.GONE) {
                ui.emailInfo.setText(null);
                ui.emailInfo.setVisibility(View.VISIBLE);
            }
            eml_onstartedit=ui.email.getText().toString();
            ui.emailclickarea.setVisibility(View.GONE);
            ui.emailBtnOk.setVisibility(View.GONE);
            ui.email.setEnabled(true);
            int len = eml_onstartedit.length();
            if (len>0) ui.email.setSelection(len, len);
            ui.email.requestFocus();
            state_email_edit=true;
            App.showKeyboard(ui.email);
        });
        ui.emailclickarea.setVisibility(View.VISIBLE);
        updeml();

        ScaleButton.setAction(ui.emailBtnOk, ()->{
            // Without a connection, OK only shows a toast.
            if (!App.meteor.isLoggedIn()) { App.toast(App.gets(R.string.alert_not_connected)); return ; }
            // With a digit code pending, OK confirms the registered address with that code and
            // closes the editor.
            if (eml_code != null) { App.meteor.emailConfirm(App.settings.regemail, eml_code); eml_code=null; unedit(); return; }
            eml_error=null;
            // Otherwise the parsed address becomes pending and is sent from attempt 1, and updeml
            // switches to the progress view.
            eml_inp=eml_cur;
            setEmail(1, eml_inp);
            updeml();
        });

        ui.email.setFilters(new InputFilter[]{new InputFilter() {@Override public CharSequence filter(CharSequence source,int start,int end,Spanned dest,int dstart,int dend) {
            // While a send is pending and the change comes from the user, insertions become empty
            // and replacements return the replaced text, so the field cannot change. In every
            // other case, null accepts the edit.
            if (eml_inp==null || setemail) return null;
            if (dstart==dend) return ""; // запрет ввода
            return dest.subSequence(dstart, dend);
        }}});

        Helpers.onChange(ui.email, (c)->{
            // Text longer than three characters made of a percent sign and digits is taken as a
            // code: %1234 stores 1234 and shows OK.
            if ((c.length() > 3) && (c.charAt(0) == '%')&& Utils.isdigs(c.substring(1))) {
                if (c.equals(eml_code)) return;
                eml_code = c.substring(1);
                ui.emailBtnOk.setVisibility(View.VISIBLE);
                return;
            }
            // Any other text is checked as an address, and a result equal to eml_cur does nothing.
            // Invalid non-empty text shows the error, and OK appears only for a valid non-empty
            // address that differs from the one at edit start.
            String addr = Bench.getValidEmail(c);
            if (Bench.same(addr, eml_cur)) return;
            boolean good=true;
            eml_code=null;
            if (addr==null && !Bench.isEmpty(c)) good=false;
            setEmailInfo(good?0:R.string.verification_email_error);
            eml_cur=Bench.notNull(addr);
            ui.emailBtnOk.setVisibility((good && !eml_cur.isEmpty() && !eml_cur.equals(eml_onstartedit))?View.VISIBLE:View.GONE);
        });

        ui.countryclick.setOnClickListener(view -> {
            unedit();
            F.aRect(view);
            CoreApp.ca().toFrag(CountrySel.class);
        });

        // Refreshes the rows selected by bit: 1 gender, 2 age, 4 languages, 8 interests, 16 self
        // info, 32 country; the e-mail row is redrawn on every call. The gender, age and self-info
        // bits match the flags this file passes to sendProfileInfo.
        updater = flags -> {
            updeml();
            if ((flags&1)!=0) updateGender.run();
            if ((flags&2)!=0) updateAge.run();
            if ((flags&32)!=0) {
                String ctr = Utils.findCountry(App.settings.country);
                if (ctr==null) {
                    ui.country.setText(R.string.profile_placeholder_no_optional);
                    ui.country.setTextColor(App.getResColor(R.color.hline));
                } else {
                    // A space is put after the first four characters, so abcdefgh becomes abcd
                    // efgh.
                    StringBuilder cstr = new StringBuilder().append(ctr, 0, 4).append(" ").append(ctr, 4, ctr.length());
                    ui.country.setText(cstr);
                    ui.country.setTextColor(0xffffffff);
                }
            }
            if ((flags&16)!=0) {
                String sinfo = App.settings.selfinfo;
                if ((sinfo==null) || (sinfo.length()==0)) {
                    ui.selfinfo.setText(R.string.profile_placeholder_no_optional);
                    ui.selfinfo.setTextColor(App.getResColor(R.color.hline));
                } else {
                    ui.selfinfo.setText(sinfo);
                    ui.selfinfo.setTextColor(0xffffffff);
                }
            }
            if ((flags&8)!=0) {
                String hob = App.settings.hobby;
                if ((hob==null) || (hob.length()==0)) {
                    ui.hobby.setText(R.string.profile_placeholder_no_optional);
                    ui.hobby.setTextColor(App.getResColor(R.color.hline));
                } else {
                    // hobby is a comma-separated list of ids. Each positive id is looked up in the
                    // parallel id, order, title and emoji resource arrays, and ids that are not
                    // found are skipped.
                    ArrayList<IntItem> ar = new ArrayList<>();
                    int[] iids = App.ctx().getResources().getIntArray(R.array.intids);
                    String[] interests = App.ctx().getResources().getStringArray(R.array.interests);
                    String[] emoji = App.ctx().getResources().getStringArray(R.array.intemoji);
                    int[] ords = App.ctx().getResources().getIntArray(R.array.intord);
                    StringTokenizer st = new StringTokenizer(hob, ",");
                    while (st.hasMoreTokens()) {
                        int id = Integer.parseInt(st.nextToken());
                        if (id <= 0) continue;
                        for (int i = 0; i < iids.length; i++) {
                            if (iids[i] == id) {
                                ar.add(new IntItem(iids[i], ords[i], interests[i], emoji[i]));
                                break;
                            }
                        }
                    }
                    // When no id matched, a different placeholder is shown than the one for an
                    // empty setting.
                    if (ar.size()==0) {
                        ui.hobby.setText(R.string.profile_placeholder_no);
                        ui.hobby.setTextColor(App.getResColor(R.color.hline));
                    } else {
                        StringBuilder sb = new StringBuilder();
                        // Sorted by resource order and then by id, each entry is shown as its
                        // emoji followed by its title.
                        Collections.sort(ar);
                        for (IntItem ii:ar) {
                            if (sb.length()!=0) sb.append(", ");
                            sb.append(ii.emoji).append(ii.title);
                        }
                        ui.hobby.setText(sb);
                        ui.hobby.setTextColor(0xffffffff);
                    }
                }
            }

            if ((flags&4)!=0) {
                updateLangs();
            }
        };

        ui.aboutclick.setOnClickListener(view -> {
            unedit();
            F.aRect(view);
            // Opens the text editor with the current self info and 300 as a parameter. put stores
            // the text, sends field flag 16 and saves only for action 2.
            CoreApp.ca().toFrag(BigText.class, new BigText.Params(R.string.profile_about_title, Bench.notNull(App.settings.selfinfo), 300) {
                @Override
                public void put(String s, int actionId) {
                    switch (actionId) {
                        case 2: App.settings.selfinfo = s;
                            App.meteor.sendProfileInfo(16);
                            App.saveSettings();
                    }
                }
            });
        });

        ui.hobbyclick.setOnClickListener(view->{
            unedit();
            F.aRect(view);
            CoreApp.ca().toFrag(Interests.class);
        });

        ui.langsclick.setOnClickListener(view->{
            unedit();
            F.aRect(view);
            CoreApp.ca().toFrag(ListLangs.class);
        });

        updateLogin();

        // ~0 sets every bit, so every row is filled once.
        updater.rslt(~0);

        // Scroll positions are forwarded to the pager, which drives the header collapse.
        ui.sv.handler = scroll-> apager.updateScroll(scroll);

        Utils.autoScrollOnEdit(R.id.email, ui.sv, ui.emailInfo);
        Utils.autoScrollOnEdit(R.id.login, ui.sv, ui.genderclick);

        // The invite-code block appears only when meteor reports no master; globalEvent checks
        // this again on flag 4.
        if (!App.meteor.hasMaster()) {
            ui.enterCodeBlock.setVisibility(View.VISIBLE);
            ui.enterCode.setOnClickListener(view -> {
                if (!App.meteor.isLoggedIn()) return;
                // The result ignores a null string and goes back on cancel. Otherwise it activates
                // the code and shows the karma alert, passing it a back navigation.
                Interfaces.StringBoolResult code = (str, cancel) ->{
                    if (str==null) return;
                    if (cancel) {
                        CoreApp.ca().back();
                    } else {
                        App.meteor.activateInviteCode(str, karma-> InviteCode.showKarmaAlert(karma, ()->CoreApp.ca().back()));
                    }
                };
                if (CoreApp.ca().clickLocked()) return;
                F.aAlpha();
                Anim.capsuleZoom(ui.getRoot(), (View)view.getParent(), App.getResColor(R.color.trananim));
                CoreApp.ca().toFrag(InviteCode.class, code);
                // The State's invite status is summoned twice, once right away and once after a
                // 300 delay.
                CallProxy.post(()->G.get().summon(4194304, state.invitestatus));
                CallProxy.post(300,()->G.get().summon(4194304, state.invitestatus));
            });
        }

        updateLevelStatus();
        updateExported();

        CoreApp.ca().fs(false);

        initialized=true;
        // Taps on the background block or the avatar area close every editor, login included, but
        // only while this screen is on top.
        Runnable hideEdits = ()->{
            if (!CoreApp.ca().isTop(Profile.class)) return ;
            unedit();
            if (state_login_edit) loginEdit(false);
        };
        ui.block0.setOnClickListener((v)->hideEdits.run());
        ui.avablock.setOnClickListener((v)->hideEdits.run());

        loginEdit(false);
        return ui.getRoot();
    }

    private void setclickstatus() {
        // Each tap schedules a delayed reset of the counter. The VIP action fires only on exactly
        // the fifth tap before a reset, so a sixth tap does not repeat it.
        ui.status.setOnClickListener((v)->{
            statusclick++;
            G.delayCall(6, ()->statusclick=0);
            if (statusclick==5) I.getvip();
        });
    }

    private void makevipbutton() {
        ui.getvip.setVisibility(View.VISIBLE);
        // The trailing " 1" gives the VIP icon span a last character to replace, so the button
        // shows the label followed by the icon.
        SpannableStringBuilder ssb = new SpannableStringBuilder(App.gets(R.string.profile_vip_button)+" 1");
        int l=ssb.length();
        Graphics.DrawableSpan2 bgSpan = new Graphics.DrawableSpan2(R.drawable.ic_vip, 0, Math.round(Consts.SpToPix(14)), false);
        ssb.setSpan(bgSpan, l-1, l, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ui.getvip.setText(ssb);
        ui.getvip.setOnClickListener((v)->{
            unedit();
            I.getvip();
        });
    }

    private void updateLevelStatus() {
        Drawable sign;

        // Level 2 hides the status row and VIP button, shows the VIP badge and attaches the tap
        // counter. Level 1 shows the verified badge with the VIP button. Any other level shows the
        // anonymous status, the VIP button and no badge.
        if (App.meteor.getLevel() == 2) {
            ui.statusback.setVisibility(View.GONE);
            ui.getvip.setVisibility(View.GONE);
            sign = App.getResDrawable(R.drawable.ic_vip);
            setclickstatus();
        } else if (App.meteor.getLevel() == 1) {
            ui.statusback.setVisibility(View.GONE);
            makevipbutton();
            sign = App.getResDrawable(R.drawable.ic_verified);
        } else {
            sign = null;
            ui.statusback.setVisibility(View.VISIBLE);
            ui.status.setText(App.gets(R.string.user_type_anon));
            makevipbutton();
        }
        if (sign==null) {
            ui.sign.setVisibility(View.GONE);
        } else {
            ui.sign.setImageDrawable(sign);
            ui.sign.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        // Asks meteor to send the profile right away, before the base pause handling runs.
        App.meteor.sendProfileNow();
        super.onPause();
    }

    /**
     * 268435456 equals 0x10000000, the bit globalEvent tests together with the Update type before
     * it runs the updater with this mask.
     */
    public static void update(int flags) { G.get().summon(268435456, new Update(flags)); }

    /**
     * Holds a refresh mask; globalEvent applies the mask only when arg has this type.
     */
    private static class Update {
        int mask;
        Update(int mask) { this.mask=mask; }
    }

    /**
     * Assigned in buildView and called from onBackShown and globalEvent.
     */
    Interfaces.IntResult updater;

    @Override
    public void onBackShown() {
        // On return to this screen, it clears updav, refreshes every row and the export warning,
        // then clears the global bit if it is set and requests a geo update.
        if (ui==null) return;
        updav=false;
        updater.rslt(~0);
        updateExported();
        super.onBackShown();
        if (G.get().isBit(2097152)) {
            G.get().clrBit(2097152);
            MainActivity.inst().updateGeo(true, false);
        }
    }

    @Override
    public boolean doBack() {
        // The pager handles back first; otherwise the app returns to the main screen. Both paths
        // return false.
        if (apager.doBack()) return false;
        MainActivity.inst().backToMain(-1);
        return false;
    }

    @Override
    public void forceOnBack() { apager.doBack(); }

    @Override
    public void globalEvent(int token, Object arg) {
        // Each token bit is tested on its own, so one event can run several sections. A connection
        // failure closes the editors, and a restore reruns okLogin.
        if ((token & 0x8000000) != 0) {
            CommCore.ConnEvent ev = (CommCore.ConnEvent)arg;
            if (ev.failed) unedit();
            if (ev.restored) okLogin();
        }
        if ((token&0x8000)!=0) {
            // The Integer mask selects: 1 login, 2 level, 4 invite-code block, 8 e-mail.
            int flags = (Integer)arg;
            if ((flags&1)!=0) updateLogin();
            if ((flags&2)!=0) updateLevelStatus();
            if ((flags&4)!=0) ui.enterCodeBlock.setVisibility(App.meteor.hasMaster()?View.GONE:View.VISIBLE);
            if ((flags&8)!=0) {
                updeml();
            }

        }
        if ((token&0x10000000)!=0 && arg instanceof Update) {
            Update upd = (Update)arg;
            updater.rslt(upd.mask);
        }

        // Shows the avatar and selects the first entry of the list; any exception from this lookup
        // is caught and ignored.
        if ((token &0x100)!=0) {
            ui.avatar.setVisibility(View.VISIBLE);
            try {
                ui.avatar.select((Avas.Ava) App.meteor.buildAvatarsList().get(0));
            } catch (Exception ex) { }
            updav = false;
        }
        // Hides the avatar and raises updav, so the next 0x40 event clears the flag without
        // reselecting the main avatar.
        if ((token &0x80)!=0) {
            ui.avatar.setVisibility(View.INVISIBLE);
            updav=true;
        }
        if ((token&0x400)!=0) apager.refreshAvas(App.meteor.buildAvatarsList());

        if ((token&0x40)!=0) {
            if (!updav) {
                ui.avatar.select(App.meteor.mainAva());
            }
            updav = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RuntimeStorage.avas.cancelLoad(3);

    }

    /**
     * Kept across view rebuilds through prepareState; clean sets stop on the invite status before
     * dropping it.
     */
    static class State implements Frag.State {
        com.velrorix.odigo.net.Helpers.InviteStatus invitestatus=new com.velrorix.odigo.net.Helpers.InviteStatus();
        @Override
        public void clean() {
            invitestatus.stop=true;
            invitestatus = null;
        }
    }

    /**
     * One interest on the hobby row; the emoji resource string is passed through Utils.decres.
     */
    public static class IntItem implements Comparable<IntItem> {
        int id, ord;
        String title, emoji;
        IntItem(int id, int ord, String title, String emoji) {
            this.id=id;
            this.ord=ord;
            this.title=title;
            this.emoji = Utils.decres(emoji);
        }

        @Override
        public int compareTo(IntItem intItem) {
            if (ord<intItem.ord) return -1;
            if (ord>intItem.ord) return 1;
            if (id<intItem.id) return -1;
            if (id>intItem.id) return 1;
            return 0;
        }
    }
}
