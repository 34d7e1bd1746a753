/*
 * Builds the settings screen as a list of checkbox and button blocks. Profile visibility toggles
 * pass through bitch, which pushes each bit to App.meteor and updates the pending mask in
 * State.curbits. The sound and location toggles write straight into App.settings. onPause compares
 * everything with the values captured in State, sends the changed profile bits as one XOR mask,
 * and saves settings when anything changed.
 */
package com.velrorix.odigo.frags;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.Location;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragSettingsBinding;
import com.velrorix.odigo.uispecial.UIListMaker;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CoreApp;

public class Settings extends F<Settings.State> {
    /**
     * Captures the profile bits and three flags when first created. prepareState reuses an
     * existing State, so these originals survive rebuilding the view.
     */
    static class State {
        int origbits = 0;
        int curbits = 0;
        boolean origSendGeo = App.settings.sendgeo;
        boolean origNotsHist = App.settings.notshist;
        boolean origSndApp = App.settings.sndapp;
        State() {origbits=curbits=App.meteor.getProfileBits();}
    }

    @Override protected State prepareState(State state, Object arg) {return (state == null) ? new State() : state;}

    @Override public void onPause() {
        // Example: origbits 64 and curbits 64|1024 give the XOR 1024, so only the toggled bit is
        // reported.
        boolean bitsdirty = (state.origbits != state.curbits);
        boolean settingsdirty = (state.origSendGeo != App.settings.sendgeo) ||
                                (state.origNotsHist != App.settings.notshist) ||
                                (state.origSndApp != App.settings.sndapp);
        if(bitsdirty) App.meteor.sendProfileInfo(state.origbits ^ state.curbits);
        if (bitsdirty || settingsdirty || App.settings_dirty) App.saveSettingsNow();
        // Changing the location toggle also sets a bit in G.
        if(state.origSendGeo != App.settings.sendgeo)
            G.get().setBit(2097152);
        super.onPause();
    }

    /**
     * Pushes one bit to the server-side profile and returns the updated copy. Example: bits 64|128
     * with set false and bit 64 gives 128.
     */
    private static int bitch(int bits, boolean set, int bit) {
        App.meteor.setProfileBit(bit, set);
        if(set) bits |= bit; else bits &= ~bit;
        return bits;
    }
    /**
     * True only at level 2. Otherwise the VIP alert is shown, and the gated callbacks return false
     * without touching curbits.
     */
    boolean alert() {
        if(App.meteor.getLevel() == 2) return true;
        com.velrorix.odigo.uispecial.I.forvipAlert();
        return false;
    }
    @Override protected View buildView(LayoutInflater inflater, ViewGroup container) {
        setHasOptionsMenu(true);
        FragSettingsBinding ui = FragSettingsBinding.inflate(inflater, container, false);

        ui.toolbar.initBack(this::onBackPressed);
        ui.toolbar.setTitle(App.gets(R.string.settings_title), true);
        // Initial checkbox states come from curbits, so a rebuilt view shows toggles not yet sent.
        int bits = state.curbits;
        UIListMaker m = new UIListMaker();

        m.addBlock(ui.canvas, R.string.settings_hide_text);
        m.addCheckBox(R.string.settings_gender, (bits&64) != 0, (pos)->{
            if(alert()) {state.curbits=bitch(state.curbits, pos, 64); return true;} else return false;
        });
        m.addCheckBox(R.string.settings_age, (bits&128) != 0, (pos)->{
            if(alert()) {state.curbits=bitch(state.curbits, pos, 128); return true;} else return false;
        });
        m.addCheckBox(R.string.settings_interests, (bits&256) != 0, (pos)->{
            if(alert()) {state.curbits=bitch(state.curbits, pos, 256); return true;} else return false;
        });
        m.addCheckBox(R.string.settings_vip_icon, (bits&512) != 0, (pos)->{
            if(alert()) {state.curbits=bitch(state.curbits, pos, 512); return true;} else return false;
        });

        m.addBlock(ui.canvas);
        // Unlike the four toggles above, this one is not gated by alert().
        m.addCheckBox(R.string.settings_iam_in_top, (bits&1024) != 0, (pos)->{state.curbits=bitch(state.curbits, pos, 1024); return true;});

        m.addBlock(ui.canvas);
        m.addButton(R.string.settings_blacklist, ()-> CoreApp.ca().toFrag(ListBlack.class));

        m.addBlock(ui.canvas, R.string.notification_settings_sound);
        // These write straight into App.settings, and onPause detects the change against the State
        // originals.
        m.addCheckBox(R.string.notification_settings_stories, App.settings.notshist, (pos)->{App.settings.notshist=pos; return true;});
        m.addCheckBox(R.string.notification_settings_sounds_app, App.settings.sndapp, (pos)->{App.settings.sndapp=pos; return true;});

        m.addBlock(ui.canvas);
        m.addCheckBox(R.string.main_button_sendgeo, App.settings.sendgeo, (pos)->{
            App.settings.sendgeo=pos;
            // Turning the toggle on only sets the flag; turning it off also stops location
            // updates.
            if(!App.settings.sendgeo) Location.stop(false); //Сдохнуть и не рыпаться
            return true;
        });

        m.addBlock(ui.canvas);
        m.addButton(R.string.settings_passcode_andr_button, ()->{
            // A stored pincode of exactly four digits must be entered first, and PasswordMenu
            // opens after that. Any other pincode goes straight to Password.
            if (Bench.isAllDigits(App.settings.pincode) && App.settings.pincode.length() == 4) {
                Runnable postRun = () -> CoreApp.ca().toFrag(PasswordMenu.class, 1, null);
                CoreApp.ca().toFrag(EnterPassword.class, postRun);
            } else {
                CoreApp.ca().toFrag(Password.class);
            }
        });

        m.addBlock(ui.canvas);
        // Both buttons call killProfile, with -1 and 0 respectively.
        ui.dela.setOnClickListener((v)-> App.meteor.killProfile(-1));
        ui.kill.setOnClickListener((v)-> App.meteor.killProfile(0));
        return ui.getRoot();
    }

}
