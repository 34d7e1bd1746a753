/*
 * Lets the user type a promo code and send it to the server through App.meteor.setPromo.
 * CodeFilter restricts typing to upper-case letters and digits and caps the field at 20
 * characters, and UI enables the confirm button only for codes of at least two characters not
 * already refused. The outcome goes to the BoolResult passed in when the page was opened, which is
 * kept in State, and a good code closes the page.
 */
package com.velrorix.odigo.frags;

import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragPromocodeBinding;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.Helpers;

import java.util.HashSet;

public class PromoCode extends F<PromoCode.State> {
    FragPromocodeBinding ui;

    @Override
    protected State prepareState(State state, Object putarg) {
        if (state == null) {
            state = new State();
            if (putarg instanceof Interfaces.BoolResult)
                state.setcode = (Interfaces.BoolResult) putarg;
        }
        return state;
    }

    @Override
    protected View buildView(LayoutInflater inflater, ViewGroup container) {
        ui =FragPromocodeBinding.inflate(inflater, container, false);
        ui.getRoot().setOnClickListener(v -> App.hideKeyboard());
        ui.toolbar.initBack(this::onBackPressed);

        // With no stored callback nothing happens, even for a good code; with one, the result is
        // passed on and only a good code goes back.
        uicore.setCtls(ui.code, ui.confirm, isGood -> {
            if (state.setcode!=null) {
                state.setcode.rslt(isGood);
                if (isGood) CoreApp.ca().back();
            }
        });

        return ui.getRoot();
    }

    @Override
    public int inputMode() {
        // The keyboard covers the layout instead of resizing it.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
    }

    UI uicore = new UI();

    static class State {
        Interfaces.BoolResult setcode;
    }

    /**
     * Upper-cases each typed character, drops '-', and rejects the whole insertion if any
     * character is outside 0-9 or A-Z; returning "" means the inserted text is replaced with
     * nothing.
     */
    static class CodeFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (end - start == 0) return "";
            StringBuilder sb = new StringBuilder();
            for (;start<end;start++) {
                char ch = Character.toUpperCase(source.charAt(start));
                if (ch == '-') {
                } else if (ch < '0' || ch > 'Z') return "";
                else if (ch > '9' && ch < 'A') return "";
                else sb.append(ch);
            }
            StringBuilder sb0 = new StringBuilder(dest);
            sb0.replace(dstart, dend, sb.toString());
            // Trims the inserted text from its end until the whole field fits in 20 characters;
            // with 19 characters present, pasting "ab-c" filters to "ABC", the field would reach
            // 22, and it is trimmed to "A".
            for (;;) {
                if (sb0.length() > 20) {
                    sb.setLength(sb.length() - 1);
                    sb0.setLength(sb0.length() - 1);
                    if (sb.length()==0) return "";
                }
                else break;
            }
            return sb;
        }
    }

    public static class UI {
        private EditText code;
        private View confirm;
        /**
         * Codes the server refused, so typing the same code again leaves confirm disabled.
         */
        private HashSet<String> wrong = new HashSet<>();

        public final void setCtls(EditText code, View confirm, Interfaces.BoolResult result) {
            this.code = code;
            this.confirm = confirm;
            code.setFilters(new InputFilter[]{new CodeFilter()});
            Helpers.onChange(this.code, s -> {
                this.confirm.setEnabled(s.length()>=2 && !wrong.contains(s));
            });
            this.confirm.setEnabled(false);

            this.confirm.setOnClickListener(v -> {
                String s = this.code.getText().toString();
                // setPromo's return value goes into isStillHere, which the callback checks before
                // acting; when it is false, the not-connected alert is shown instead.
                Interfaces.FloatingBool isStillHere=new Interfaces.FloatingBool();
                isStillHere.v = App.meteor.setPromo(s, (text, isgood) -> {
                    if (isStillHere.v) {
                        result.rslt(isgood);
                        if (!isgood) {
                            wrong.add(s);
                            // A refusal without server text falls back to promo_incorrect_alert,
                            // and only that fallback passes true as the last argument.
                            com.velrorix.odigo.uispecial.I.askAlert(text!=null ? text : App.gets(R.string.promo_incorrect_alert), null,null,null, text==null);
                            this.confirm.setEnabled(false);
                            // The refused code stays selected, so typing replaces it.
                            this.code.selectAll();
                        } else
                            com.velrorix.odigo.uispecial.I.askAlert(text, null,null,null, false);
                    }
                });
                if (!isStillHere.v)
                    com.velrorix.odigo.uispecial.I.askAlert(R.string.alert_not_connected);
            });
        }
    }


}
