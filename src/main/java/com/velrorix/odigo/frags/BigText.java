/*
 * Shows a full-screen multi-line text editor whose content, limits and optional extra button come
 * from a caller-supplied Params, and reports the text back through Params.put. Every edit calls
 * put with PUTR_CHANGED and refreshes the delete/undo icons and the length counter, and back calls
 * put with PUTR_ONBACK. Params methods set common and call G.get().summon with themselves as the
 * reason. globalEvent reacts only to that same Params object, retitling the toolbar or acting on
 * common. prepareState must receive a Params when the state is first created, because buildView
 * reads state.params without a null check.
 */
package com.velrorix.odigo.frags;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.RuntimeStorage;
import com.velrorix.odigo.databinding.FragBigtextBinding;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ui.Helpers;

public class BigText extends F <BigText.State> {
    FragBigtextBinding ui;

    public BigText () {
        super (272629760);
    }

    static class State {
        /**
         * Snapshot of the EditText state taken just before delete clears it; non-null means an
         * undo is pending.
         */
        Parcelable undo;
        boolean changed = false;
        Params params;
        /**
         * Last text handed to put, so back and confirm report what the user last saw.
         */
        String lastput;
    }

    public static final int PUTR_CHANGED = 0;
    public static final int PUTR_ONBACK = 1;
    public static final int PUTR_ONCONFIRM = 2;

    /**
     * Caller-supplied configuration and result sink; as a Runnable it is the default action of the
     * extra button, which confirms the text.
     */
    public abstract static class Params implements Runnable {
        String orig, title;
        public String hint;
        public int hintcolor = 0;
        public int MINLEN = 0;
        public int MAXLEN = 300;
        public int gravity = 0;
        public boolean cross = false;
        public Runnable titleclick;
        public Drawable textbg;
        public Runnable customclick;
        public String customtext;

        /**
         * Resolves the title from a string resource and uses len as the maximum length enforced by
         * the input filter.
         */
        public Params (int title, String orig, int len)
        {
            this.title = App.gets (title);
            this.orig = orig;
            MAXLEN = len;
            init ();
        }

        public Params (String title, String orig, int len)
        {
            this.title = title;
            this.orig = orig;
            MAXLEN = len;
            init ();
        }

        /**
         * Defaults the extra button to the save label and to this object's own run, which confirms
         * the entered text.
         */
        private void init ()
        {
            customtext = App.gets (R.string.button_save);
            customclick = this;
        }

        /**
         * Chooses the branch globalEvent takes for the 0x10000000 event bit: -1 confirms and goes
         * back, 1 shakes the counter with an error sound, 3 confirms with an error sound but stays
         * on screen.
         */
        private int common = -1;
        public void run () {
            common = -1;
            G.get().summon (268435456, this);
        }

        /**
         * Receives the text with one of the PUTR_* codes telling why it is being delivered.
         */
        public abstract void put (String s, int error_level);

        public void ok_no_back () {
            common = 3;
            G.get().summon (268435456, this);
        }
        public final void setTitle (String s) {
            title = s;
            G.get().summon (4194304, this);
        }
        public final void shakeLimInfo () {
            common = 1;
            G.get().summon (268435456, this);
        }
    }


    @Override
    protected State prepareState (State state, Object o) {
        if (state == null) {
            state = new State ();
            if (o instanceof Params)
                state.params = (Params) o;
        }
        return state;
    }

    @Override
    protected View buildView(LayoutInflater inflator, ViewGroup viewGroup) {
        setHasOptionsMenu (true);
        ui = FragBigtextBinding.inflate (inflator, viewGroup, false);
        ui.toolbar.setTitle (state.params.title, true);
        if (state.params.titleclick != null)
            ui.toolbar.setOnClickListener (v -> state.params.titleclick.run ());
        ui.text.setFilters (new InputFilter[]{
                new InputFilter.LengthFilter(state.params.MAXLEN)
        });
        ui.text.setText (state.params.orig);
        if (state.params.gravity != 0)
            ui.text.setGravity (state.params.gravity);
        if (state.params.hint != null) {
            ui.text.setHint (state.params.hint + "\n\n\n");
            if (state.params.hintcolor != 0)
                ui.text.setHintTextColor (state.params.hintcolor);
        }
        // Starting from orig means that backing out without any edit reports the original text.
        state.lastput = state.params.orig;
        if (state.params.textbg != null) {
            ui.getRoot().setBackground (state.params.textbg);
        }
        // customtext is always set by init, so this layout runs unless the caller nulls it: the
        // counter moves left and the extra button appears on the right of a two-weight bar.
        if (state.params.customtext != null)
        {
            {
                FrameLayout.LayoutParams fr = (FrameLayout.LayoutParams) ui.liminfo.getLayoutParams();
                fr.gravity = Gravity.LEFT;
                fr.leftMargin = Consts.DpToPix (16f);
            }
            ui.bottom.setWeightSum (2f);
            ui.customframe.setVisibility (View.VISIBLE);
            {
                FrameLayout.LayoutParams fr = (FrameLayout.LayoutParams)ui.custom.getLayoutParams();
                fr.gravity = Gravity.RIGHT;
                fr.rightMargin = Consts.DpToPix (16f);
            }
            ui.custom.setText (state.params.customtext);
            if (state.params.customclick != null)
                ui.custom.setOnClickListener (v -> {
                    // Checked again at click time because the caller may clear customclick after
                    // the view is built.
                    if (state.params.customclick != null)
                        state.params.customclick.run ();
                });
        }

        // Delayed by 100 ms before focusing and opening the keyboard; the cursor goes to the end,
        // e.g. "abc" gives selection (3, 3).
        CallProxy.post (100, () -> {
            ui.text.requestFocus ();
            App.showKeyboard (ui.text);
            if (ui.text.getText ().length () > 0) {
                ui.text.setSelection (ui.text.getText ().length (),
                        ui.text.getText ().length ());
            }
        });
        ui.toolbar.initLeftIcon (Consts.dp5,
                CoreApp.getResDrawable (state.params.cross ? R.drawable.ic_cross : R.drawable.ic_leftarrow),
                0.6f,
                v -> onBackPressed ()
        );
        ui.toolbar.setRiteIconScale (0.6f);
        ui.toolbar.initRiteIcons (Consts.dp5, new Drawable[]{
                App.getResDrawable (R.drawable.ic_delete),
                App.getResDrawable (R.drawable.ic_undo)
            },
            (its, ith) -> {
                // Index 0 is delete and saves the EditText state before clearing; index 1 is undo
                // and restores that snapshot.
                if (ith == 0) {
                    // delete
                    state.undo = ui.text.onSaveInstanceState ();
                    ui.text.setText (null);
                } else if (ith == 1) {
                    // undo
                    ui.text.onRestoreInstanceState (state.undo);
                    state.undo = null;
                }
        });

        // Delete shows only for non-empty text with no pending undo and undo shows only while a
        // snapshot exists, so at most one of the two icons is visible.
        Runnable zzz_ui_revisb = () -> {
            ui.toolbar.showRiteIcon (0, ui.text.getText ().length () > 0 &&
                    state.undo == null);
            ui.toolbar.showRiteIcon (1, state.undo != null);
        };
        zzz_ui_revisb.run ();
        // Draws the counter as "len / MAXLEN" and greys out the extra button while the text is
        // shorter than MINLEN.
        Runnable zzz_ui_relim = () -> {
            int len = ui.text.getText ().length ();
            String ss = len + " / " + state.params.MAXLEN;
            SpannableStringBuilder sp = new SpannableStringBuilder (ss);
            boolean msz = true;
            if (len < state.params.MINLEN) {
                msz = false;
                // Colours the count up to the slash, e.g. MINLEN 5 with 3 characters turns "3 " of
                // "3 / 300" red.
                sp.setSpan (new ForegroundColorSpan(Color.RED),
                        0, ss.indexOf ('/'),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }

            ui.liminfo.setTextColor (App.getResColor (R.color.common_bg));
            ui.liminfo.setText (sp);
            // Only the default confirm action is gated on MINLEN; a caller-supplied customclick
            // stays enabled.
            if (state.params.customclick == state.params) {
                ui.custom.setEnabled (msz);
                ui.custom.setTextColor (msz ? App.getResColor (R.color.common_bg) : 0xFF808080);
            }
        };
        zzz_ui_relim.run ();
        Helpers.onChange (ui.text, (s) -> {
            state.params.put (s, PUTR_CHANGED);
            state.lastput = s;
            state.changed = !s.equals (state.params.orig);
            // An empty string keeps the delete snapshot, so undo survives the clearing, while
            // typing any character drops it.
            if (!s.isEmpty ())
                state.undo = null;
            zzz_ui_revisb.run ();
            zzz_ui_relim.run ();
        });
        return ui.getRoot ();
    }

    @Override
    public void onPause () {
        boolean changed = state.changed;
        super.onPause ();
    }

    @Override
    public boolean doBack() {
        // Reports the last delivered text, which is still orig if nothing was typed.
        state.params.put (state.lastput, PUTR_ONBACK);
        return true;
    }

    @Override
    public void globalEvent (int event, Object reason) {
        // Several editors may be alive at once, so only events whose reason is this screen's own
        // Params are handled.
        if (state.params != reason)
            return;
        if ((0x400000 & event) != 0) {
            ui.toolbar.setTitle (state.params.title, true);
        }
        if ((0x10000000 & event)!= 0) {
            switch (state.params.common) {
                case -1:
                    state.params.put (state.lastput, PUTR_ONCONFIRM);
                    CoreApp.ca ().back ();
                    break;
                case 1:
                    RuntimeStorage.playSound (R.raw.error);
                    Anim.shake (ui.liminfo, Consts.dp5);
                    break;
                case 3:
                    RuntimeStorage.playSound (R.raw.error);
                    state.params.put (state.lastput, PUTR_ONCONFIRM);
                    break;
            }
        }
    }
}
