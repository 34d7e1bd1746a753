/*
 * Settings screen for one friend's chat translation, with a main switch, an automatic switch, and
 * buttons for the friend's language and the user's own language. prepareState takes the friend
 * from the argument and keeps a clone() of its options as a baseline. The UI then edits the
 * friend's options directly, and onPause compares them with the baseline so it saves them and
 * refreshes chat translate buttons only when something changed. Rows get UIListMaker ids 1 to 3 so
 * the main switch can enable or disable them together.
 */
package com.velrorix.odigo.frags;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.R;
import com.velrorix.odigo.Translator;
import com.velrorix.odigo.databinding.FragTranslationSettingsBinding;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.odigo.uispecial.UIListMaker;

public class TranslationSettings extends F<TranslationSettings.State> {
    /**
     * Loaded lazily by findlng on its first call and reused afterwards.
     */
    Translator.Lang langs[];

    static class State{
        Data.FriendOptions orig;
        Data.Friend friend;

    }


    @Override
    protected State prepareState(State state, Object arg) {
        if (null == state){
            state = new State();
            state.friend = (Data.Friend)arg;
            // A friend without options gets an empty FriendOptions as the baseline.
            state.orig = null != state.friend.options ? (Data.FriendOptions)(state.friend.options.clone()) : new Data.FriendOptions();

        }
        return state;
    }


    /**
     * Linear search by code; a null code matches nothing, so it returns null, as it does when no
     * language matches.
     */
    private Translator.Lang findlng(String code){
        if (null ==langs){
            langs = Translator.getlss(Translator.Lang.class);
        }
        for (Translator.Lang l : langs){
            if (l.code.equals(code)) return l;
        }
        return null;
    }

    /**
     * Builds a two-line label: the resource string uppercased, shrunk to 75% and greyed, then the
     * language name, or the auto-detect text when findlng returns null, such as when no language
     * is set.
     */
    private SpannableStringBuilder makeLangText(int n, String s){
        Translator.Lang l = findlng(s);
        SpannableStringBuilder bld  =new SpannableStringBuilder(App.gets(n).toUpperCase());
        bld.setSpan(new RelativeSizeSpan(0.75f),0, bld.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bld.setSpan(new ForegroundColorSpan(0xFFA6B2BC),0, bld.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bld.append("\n");
        bld.append(null != l ? l.getText() : App.gets(R.string.trans_settings_lang_detect));
        return bld;
    }

    @Override
    protected View buildView(LayoutInflater inflater, ViewGroup container) {
        setHasOptionsMenu(true);
        FragTranslationSettingsBinding ui = FragTranslationSettingsBinding.inflate(inflater,container,false);

        ui.toolbar.setTitle(App.gets(R.string.trans_settings_title), true);
        ui.toolbar.initBack(() -> onBackPressed());
        UIListMaker m = new UIListMaker();


        // Rows 1 to 3 are enabled only while option 1L is set; this runs after each change of the
        // main switch and once at the end of buildView.
        Runnable r = () -> {
            boolean b = state.friend.isOption(1L);
            m.setEnabled(1, b);
            m.setEnabled(2, b);
            m.setEnabled(3, b);
        };

        m.addBlock(ui.canvas, App.gets(R.string.trans_settings_for)+" "+state.friend.login);

        m.addCheckBox(R.string.trans_settings_switch, state.friend.isOption(1L), (b) -> {
           // Below meteor level 2 the callback shows the VIP alert and returns false without
           // touching the option.
           if (App.meteor.getLevel() < 2) {
               I.forvipAlert();
               return false;
           }
            state.friend.setOption(1L, b);
            r.run();
            return true;
        });

        m.setId(1).addCheckBox(R.string.trans_settings_auto_switch, state.friend.isOption(2L), (b) -> {
           // Turning auto on with no friend language opens the language picker first and returns
           // false; the picker callback sets option 2L and checks row 1 only if a language was
           // actually chosen.
           if (b && null == state.friend.getLang()){
               ListLangs.select(R.string.trans_settings_lang_title, state.friend.getLang(), state.friend.getMyLang(), (l) ->{
                   state.friend.setLang(l, false);
                   m.setText(2, makeLangText(R.string.trans_settings_lang, state.friend.getLang()));
                   if (null != state.friend.getLang()){
                       state.friend.setOption(2L, true);
                       m.setChecked(1, true, true);
                   }
               });
               return false;
           }

            state.friend.setOption(2L, b);
            return true;
        });



        m.addBlock(ui.canvas);

        m.setId(2).addButton(makeLangText(R.string.trans_settings_lang, state.friend.getLang()), ()-> {
            ListLangs.select(R.string.trans_settings_lang_title, state.friend.getLang(), state.friend.getMyLang(), (l) ->{
                state.friend.setLang(l, false);
                m.setText(2, makeLangText(R.string.trans_settings_lang, state.friend.getLang()));
                // If the language changes while row 1 shows checked but option 2L is off, the
                // checkbox is unchecked to match the stored option.
                if (!state.friend.isOption(2L) && m.isChecked(1, false)){
                    m.setChecked(1, false, true);
                }

            });
        });

        m.setId(3).addButton(makeLangText(R.string.trans_settings_my_lang, state.friend.getMyLang()), ()-> {
            ListLangs.select(R.string.trans_settings_my_lang_title, state.friend.getMyLang(), state.friend.getLang(), (l) ->{
                state.friend.setMyLang(l);
                m.setText(3, makeLangText(R.string.trans_settings_my_lang, state.friend.getMyLang()));
            });
        });

        r.run();
        return ui.getRoot();
    }

    @Override
    public void onPause() {
        // The options are saved and the chat translate buttons refreshed only when they differ
        // from the baseline taken in prepareState.
        if (!state.orig.equals(state.friend.options)){
            App.db().saveOptions(state.friend);
            Chat.updateTrButtons();
        }
        super.onPause();
    }
}
