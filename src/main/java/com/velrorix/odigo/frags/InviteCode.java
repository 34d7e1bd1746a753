/*
 * Runs the screen where a user enters an invitation code or a promo code, checks it and hands it
 * on. buildView inflates the layout and creates a UI with the shared State. UI.setCtls then wires
 * the field, the camera button and the confirm button, and registers UI for global events. Typed,
 * scanned or pushed text passes through CodeFilter and then checkCode. checkCode normalizes the
 * text and calls checkCodeRemote, which allows one server request at a time and at most one per
 * second. The server result switches the screen between invite mode and promo mode and enables the
 * button. onDestroy unregisters UI.
 */
package com.velrorix.odigo.frags;

import android.os.SystemClock;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragInvitecodeBinding;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.Helpers;
import com.velrorix.toolkit.ui.ctls.ScaleButton;

public class InviteCode extends F<InviteCode.State>
{
    /**
     * Holds everything both the fragment and UI read and write, so the input state lives in one
     * place.
     */
    public static class State
    {
        /**
         * Normalized code (dashes removed, lowercase) waiting for a server check; it is set back
         * to null once an answer for it is applied.
         */
        String code2check;
        /**
         * Code whose server request is in flight; while it is non-null, checkCodeRemote starts no
         * new request.
         */
        String code_checking;
        /**
         * Last code the server accepted; it becomes null after a "not found" answer.
         */
        String code_ok;
        /**
         * Receives the accepted code, with true for a promo activation and false for an
         * invitation.
         */
        public Interfaces.StringBoolResult setcode;
        /**
         * Start time of the last request on the elapsedRealtime clock; 0 means none yet, so the
         * first check is never delayed.
         */
        long prevchecktime = 0;
        boolean promocode_mode = false; // true, если показываем поле для промокода, а не для кода приглашения
        boolean ttvis = false;      // таймер виден
    }

    /**
     * A non-null incoming state is returned untouched and pars is ignored; only a fresh state
     * takes pars as the callback, and only when pars is a StringBoolResult.
     */
    @Override
    protected State prepareState(State instate, Object pars)
    {
        if (instate == null)
        {
            instate = new State();
            if (pars instanceof Interfaces.StringBoolResult)
            {
                instate.setcode = (Interfaces.StringBoolResult) pars;
            }
        }
        return instate;
    }

    @Override
    public int inputMode() {return 48;}
    
    /**
     * Both alert buttons run doneact. The custom body is a flower icon 40dp wide and 25dp tall,
     * with "+karma" under it, so karma 5 shows "+5".
     */
    public static void showKarmaAlert(int karma, Runnable doneact)
    {
        Runnable action = doneact;
        I.askAlert(Utils.makeAlertText(R.string.alert_invitation_activated_title, R.string.alert_invitation_activated_text), null, action, action, (owner, okclick) ->
        {
            LinearLayout bb = new LinearLayout(owner);
            bb.setOrientation(LinearLayout.VERTICAL);
            bb.setGravity(Gravity.CENTER);
            
            ImageView imv = new ImageView(owner);
            imv.setImageDrawable(App.getResDrawable(R.drawable.ic_tsvetok3));
            bb.addView(imv, new LinearLayout.LayoutParams(Consts.dp40, Consts.dp20+Consts.dp5));
            //
            TextView txt = new TextView(owner);
            txt.setText("+"+karma);
            txt.setTextSize(16);
            txt.setPadding(0,0,0,Consts.dp10);
            bb.addView(txt, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            //
            return bb;
        }, 0);
    }
    
    //================= UI


    
    FragInvitecodeBinding ui;
    /**
     * UI is created before setCtls runs, because the filter and handlers installed there read
     * state.
     */
    @Override
    protected View buildView(LayoutInflater inf, ViewGroup container) 
    {
        ui = FragInvitecodeBinding.inflate(inf, container, false);
        ui.toolbar.initBack(() -> onBackPressed());
        ui.toolbar.initRiteIcon(App.getResDrawable(R.drawable.ic_q),(v, fl) ->  
            I.showHelp("invite_help"));
                
        coreui = new UI(state);
        coreui.setCtls(ui);
        
        // Makes the picture a square two thirds of the screen width, e.g. 1080 px gives 720×720;
        // the minimum size is set as well so the layout cannot shrink it.
        ViewGroup.LayoutParams pikalp = ui.pikcha.getLayoutParams();
        pikalp.width = Consts.screenWidth()*2/3;
        pikalp.height = pikalp.width;
        ui.pikcha.setLayoutParams(pikalp);
        ui.pikcha.setMinimumWidth(pikalp.width);
        ui.pikcha.setMinimumHeight(pikalp.height);
        // When the root gets shorter than before, as when the keyboard opens, p1 scrolls down by a
        // full screen height, which takes it as far down as it can go.
        ui.getRoot().addOnLayoutChangeListener((View v, int left, int top, int right, int bottom,int oldLeft, int oldTop, int oldRight, int oldBottom) -> 
        {
            if(bottom - top < oldBottom - oldTop) 
            {
                ui.p1.smoothScrollBy(0, Consts.screenHeight());
            }
        });
        ui.pikcha.setOnClickListener(vv -> App.hideKeyboard());
        return ui.getRoot();
    }
    
    UI coreui;
    
    /**
     * Holds the screen's controls and all code-checking logic; as a Glob.Receiver it also gets
     * invite status pushes.
     */
    public static class UI extends Helpers.ViewSet implements Glob.Receiver
    {
        public UI(State state) { this.state = state;}
        State state;
        public final State getState()  {  return this.state; }
        
        //
        ScaleButton codeBtnCamera;
        View codeclickarea;
        EditText code;
        TextView codeInfoText;
        ProgressBar checkpb;
        TextView timertext;
        TextView shapka;
        TextView confirm;
        LinearLayout camb;
        
        @Override
        public final void setCtls(Object h)
        {
            // The fields below are used right after this call, so it has to run first.
            super.setCtls(h);
            
            // This mask matches the bit tested in globalEvent, and onDestroy removes the
            // registration.
            G.get().reg(this, 0x400000);
            
            code.setFilters(new InputFilter[]{ new CodeFilter() });
            
            // Acts only while this fragment or Register is on top. It swaps itself for the camera
            // button, puts the cursor at the end and re-checks the current text; focus and
            // keyboard are posted so they follow the visibility change.
            codeclickarea.setOnClickListener((v) ->
            {
                if(!CoreApp.ca().isTop(InviteCode.class) && !CoreApp.ca().isTop(Register.class))
                    return;
                codeBtnCamera.setVisibility(View.VISIBLE);
                codeclickarea.setVisibility(View.GONE);
                codeclickarea.setEnabled(true);
                String txcode = code.getText().toString();
                int ccc = txcode.length();
                if(ccc > 0)
                    code.setSelection(ccc, ccc);
                CallProxy.post(() ->
                {
                    code.requestFocus();
                    App.showKeyboard(code);
                });

                checkCode(txcode);
            });
            
            // The scanned text goes through setText, so CodeFilter applies to it; afterwards the
            // whole text is selected.
            ScaleButton.setAction(codeBtnCamera, () ->
            {
                if(!CoreApp.ca().isTop(InviteCode.class))
                    return;
                App.hideKeyboard();
                I.scanQR(code ->
                {
                    this.code.setText(code);
                    this.code.setSelection(0, this.code.getText().length());
                });
            });
            
            Helpers.onChange(code, txcode -> 
            {
                checkCode(txcode);
            });
            
            // The button stays disabled until a server check accepts a code.
            confirm(false);
            confirm.setOnClickListener(v ->
            {
                if(state.promocode_mode)
                {
                    String pcode = state.code_ok;

                    // setPromo returns whether the request was sent. The callback ignores answers
                    // unless that value is true, and when it is false the not-connected alert is
                    // shown instead.
                    final Interfaces.FloatingBool flag = new Interfaces.FloatingBool();
                    flag.v = App.meteor.setPromo(pcode, (text, success) ->
                    {
                        if (!flag.v) return;
                        if(!success)
                        {
                            // Shows the server's text if there is one, otherwise the default
                            // incorrect-promo message.
                            I.askAlert((text != null) ? text : App.gets(R.string.promo_incorrect_alert), null, null, null, text == null);
                        }
                        else
                        {
                            // setcode gets the promo code with true only after the success alert
                            // is closed, whichever button is used.
                            Runnable ok = () ->
                            {
                                if(state.setcode != null)
                                {
                                    state.setcode.rslt(state.code_ok, true);
                                }
                            };
                            I.askAlert(text, null, ok, ok, false);
                        }
                    });
                    if (!flag.v)
                    {
                        I.askAlert(R.string.alert_not_connected);
                    }
                }
                else
                {
                    if(state.setcode != null)
                    {
                        state.setcode.rslt(state.code_ok, false);
                    }
                }
            });
        }

        private void confirm(boolean v)
        {
            confirm.setEnabled(v);
        }

        /**
         * Uppercases inserted text and keeps digits, A–Z and '-'. Any other character rejects the
         * whole inserted chunk. The result is cut from its end until the full field is at most 10
         * characters: with 8 characters present, pasting "hijk" gives "HIJK", and 12 characters
         * trimmed to 10 leave "HI".
         */
        class CodeFilter implements InputFilter
        {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                // An empty source is a deletion; returning "" lets the removal happen unchanged.
                if(end - start == 0)
                    return "";
                CharSequence source2 = source.subSequence(start, end);

                StringBuilder js = new StringBuilder();
                char ch;
                for (int i = start; i < end; i++)
                {
                    ch = Character.toUpperCase(source2.charAt(i - start));
                    if (ch == '-')
                    {
                        js.append(ch);
                        continue;
                    }
                    if (ch < '0' || ch > 'Z')
                    {
                        return "";
                    }
                    if (ch > '9' && ch < 'A')
                    {
                        return "";
                    }
                    js.append(ch);
                }
                StringBuilder sb = new StringBuilder(dest);
                sb.replace(dstart, dend, js.toString());
                boolean promocode_mode = state.promocode_mode;
                // обрезаем вставляемый текст, чтобы весь код был не длиннее 10 символов
                while(sb.length() > 10)
                {
                    js.setLength(js.length() - 1);
                    sb.setLength(sb.length() - 1);
                    // If the dest alone already fills the limit, nothing is inserted.
                    if (js.length() == 0)
                    {
                        return "";
                    }
                } 
                return js;
            }
        }

        /**
         * Validates locally, then queues the server check. For example, "AB-12" becomes "ab12" in
         * code2check. Empty text clears the message and disables confirm. Invalid characters show
         * the invite or promo error, depending on the mode.
         */
        private void checkCode(String text)
        {
            //проверим код на корректность
            int len = text.length();
            if (len == 0)
            {
                confirm(false);
                checking.toState(0);
                return;
            }
            
            // An accepted promo code that is unchanged keeps its message and its enabled button.
            if(state.promocode_mode && text.equals(state.code_ok))     // в поле не изменилось далее можно ничего не делать
            {
                return; 
            }
            confirm(false);

            boolean promocode_mode = state.promocode_mode;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < text.length(); i++)
            {
                char ch = text.charAt(i);
                if(ch=='-') continue;
                if (ch < '0' || ch > 'Z')
                {
                    checking.toState(!state.promocode_mode ? R.string.profile_invite_msg_invalid : R.string.promo_incorrect_alert);
                    return;
                }
                if (ch > '9' && ch < 'A')
                {
                    checking.toState(!state.promocode_mode ? R.string.profile_invite_msg_invalid : R.string.promo_incorrect_alert);
                    return;
                }
                sb.append(Character.toLowerCase(ch));
            }

            //чекнем на сервере validity
            state.code2check = sb.toString();
            // Only the newest text is kept in code2check, so fast typing results in one request
            // for the latest value.
            checkCodeRemote();
        }

        /**
         * Leaves promo mode by showing the camera row again and restoring the invite button label;
         * it then sets the field to its own text and moves the cursor to the end.
         */
        void toInvite()
        {
            if(state.promocode_mode)
            {
                state.promocode_mode = false;
                camb.setVisibility(View.VISIBLE);
                confirm.setText(R.string.invite_set_button);
                String txcode = code.getText().toString();
                code.setText(txcode);
                try { code.setSelection(txcode.length()); } catch(Exception ee){} 
            }            
        }
        
        /**
         * The mode flag is set before setText, so the change handler triggered by setText already
         * runs under promo rules. code_ok is non-null here because the only caller sets it just
         * before.
         */
        void toPromo()
        {
            if(state.promocode_mode) return;
            camb.setVisibility(View.GONE);
            confirm.setText(R.string.promo_activate_button);
            state.promocode_mode = true;
            code.setText(state.code_ok);
            code.setSelection(state.code_ok.length());
            
        }
        
        /**
         * getStateDelay returns 500 ms for the "checking" message and 0 for every other message.
         */
        Anim.StateDelay checking = new Anim.StateDelay()
        {
            @Override public int getStateDelay(int messid)
            {
                return (messid == R.string.profile_msg_checking) ? 500 : 0;
            }
            @Override public void applyState(final int messid)
            {
                // State 0 only clears the text, so the spinner visibility and text color stay as
                // they were.
                if (messid == 0)
                {
                    codeInfoText.setText(null);
                    return;
                }
                
                checkpb.setVisibility(View.GONE);
                // Gray is the default; matched cases switch to green for accepted codes and red
                // for errors.
                codeInfoText.setTextColor(App.getResColor(R.color.textgray));
                switch(messid)
                {
                    case R.string.profile_invite_msg_exist:
                    case R.string.promo_status_correct:
                        codeInfoText.setTextColor(0xFF8FD82D);
                        codeInfoText.setText(messid);
                        break;
                    case R.string.profile_invite_msg_not_exist:
                    case R.string.profile_invite_msg_invalid:
                    case R.string.promo_incorrect_alert:
                        codeInfoText.setText(messid);
                        codeInfoText.setTextColor(0xFFF86244);
                        break;
                    case R.string.profile_msg_checking:
                        checkpb.setVisibility(View.VISIBLE);
                        codeInfoText.setText(messid);
                        break;
                }
            }
        };

        private void checkCodeRemote() 
        {
            if (state.code2check == null || state.code_checking != null) // nothing to check or already checking (-> then it will be called again when the previous check finishes) 
            {
                return;
            }
            long now = SystemClock.elapsedRealtime();

            // Retries later instead of sending. For example, with the last request at 10000 ms and
            // a new one at 10400 ms, the retry runs at 11400 ms and reads code2check as it is by
            // then.
            if (state.prevchecktime != 0 && now - state.prevchecktime < 1000)
            {
                //  run with delay
                CallProxy.post(1000, () ->
                {
                    checkCodeRemote();
                });
                return;
            }

            state.prevchecktime = now;
            state.code_checking = state.code2check;

            checking.toState(R.string.profile_msg_checking);

            App.meteor.checkCode(state.code_checking, (text, result) ->
            {
                // A null code_checking means nothing is pending, so the answer is dropped.
                if (state.code_checking == null)
                {
                    return;
                }

                // The text changed while this request was pending, so its answer is discarded and
                // the newest code is checked.
                if (!state.code_checking.equals(state.code2check))
                {
                    state.code_checking = null;
                    checkCodeRemote(); // the code changed while the server was answering; so check the new code
                    return;
                }

                // 1 means the invitation exists, 0 or -1 means it does not, and 2 means it is a
                // valid promo code. Any other value only clears code_checking and leaves the
                // message as "checking".
                if (result == 1)
                {
                    toInvite();
                    checking.toState(R.string.profile_invite_msg_exist);

                    state.code_ok = state.code_checking;
                    state.code2check = null;
                    confirm(true);
                }
                if (result == 0 || result == -1)
                {
                    toInvite();
                    checking.toState(R.string.profile_invite_msg_not_exist);

                    state.code_ok = null;
                    state.code2check = null;
                    // Registered accounts skip this disable, but checkCode already disabled the
                    // button before the request.
                    if (!App.acc.isRegistered())
                    {
                        confirm(false);
                    }
                }
                if(result == 2)
                {
                    checking.toState(R.string.promo_status_correct);

                    state.code_ok = state.code_checking.replace("-", "");
                    state.code2check = null;
                    toPromo();
                    confirm(true);
                }
                // Cleared last, so a new request can start only after this answer is fully
                // applied.
                state.code_checking = null;
            });
        }
    
        @Override
        public void globalEvent(int event,Object obj)
        {
            // Handles only events carrying the bit this receiver registered with.
            if ((event&0x400000)!=0)
            {
                if (obj instanceof com.velrorix.odigo.net.Helpers.InviteStatus)
                {
                    com.velrorix.odigo.net.Helpers.InviteStatus cinfo = (com.velrorix.odigo.net.Helpers.InviteStatus) obj;

                    // The countdown shows only outside promo mode, but ttvis records the server
                    // state either way.
                    if (cinfo.secleft > 0)
                    {
                        if(!state.promocode_mode)
                        {
                            timertext.setText(cinfo.getLeftText(R.string.invite_set_countdown_text));
                            timertext.setVisibility(View.VISIBLE);
                        }
                        state.ttvis = true;
                    }
                    else
                    {
                        timertext.setVisibility(View.GONE);
                        state.ttvis = false;
                    }

                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    Utils.simpleHtml(sb, App.gets(R.string.invite_set_text), 0, -1);

                    shapka.setText(sb);
                    // The header is built from simple HTML, and touches on it are passed to
                    // Utils.onTouch.
                    shapka.setOnTouchListener((View v, MotionEvent ev) -> Utils.onTouch(v, ev));

                    if (cinfo.code != null)
                    {
                        // A code pushed by the server is set like typed text, so it passes through
                        // the filter and the change handler.
                        code.setText(cinfo.code);
                    }
                }
            }
        }

    } // UI
    
    @Override
    public void onDestroy()
    {
        // Unregisters before clearing the reference, so no later global event reaches this UI
        // after the fragment is destroyed.
        G.get().unreg(coreui);
        coreui = null;
        super.onDestroy();
    }
}
