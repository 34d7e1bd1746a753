/*
 * Builds settings-style scrolling screens from code. addBlock appends to a container an optional
 * title or a shadow separator, then a new vertical block that becomes curblock. addCheckBox and
 * addButton append rows to curblock, so at least one addBlock call must come first. Calling setId
 * just before adding a control files that control in id2view. setText, setChecked, isChecked and
 * setEnabled later find the control there by id, so they need at least one control to have been
 * registered.
 */
package com.velrorix.odigo.uispecial;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.velrorix.odigo.App;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.R;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.ctls.SmoothCheckBox;

import java.util.HashMap;

import static com.velrorix.toolkit.Consts.DpToPix;
import static com.velrorix.toolkit.Consts.dp10;
import static com.velrorix.toolkit.Consts.dp20;
import static com.velrorix.toolkit.Consts.dp5;

//класс для скролящихся связных блоков UI (как в настройках)
public class UIListMaker
{
    /**
     * Created on the first registration; a duplicate id replaces the earlier control.
     */
    HashMap<Integer,View> id2view = null; //ид контрола -> контрол

    /**
     * The id tags only the next addCheckBox or addButton call, which resets it to 0; addText
     * ignores it. Returns this so it can be chained before an add call.
     */
    public final UIListMaker setId(int new_id)
    {
        id = new_id;
        return this;
    }

    /**
     * 0 means no registration is pending.
     */
    int id = 0;

    /**
     * Does nothing when the id maps to nothing or to a view that is not a TextView.
     */
    public final void setText(int id, CharSequence text)
    {
        View view = id2view.get(id);
        if (view instanceof TextView)
            ((TextView)view).setText(text);
    }

    /**
     * anim is passed to SmoothCheckBox, so the change can be shown with or without animation.
     */
    public final void setChecked(int id, boolean check, boolean anim)
    {
        View view = id2view.get(id);
        if (view instanceof SmoothCheckBox)
            ((SmoothCheckBox)view).setChecked(check, anim);
    }

    /**
     * defaultv is returned when the id is unknown or maps to something other than a checkbox.
     */
    public final boolean isChecked(int id, boolean defaultv)
    {
        View view = id2view.get(id);
        if (view instanceof SmoothCheckBox)
            return ((SmoothCheckBox)view).isChecked();
        return defaultv;
    }

    /**
     * A checkbox is greyed together with its row and the label beside it; a button row only
     * recolors its own text, white when enabled and 0xFFA6B2BC when disabled.
     */
    public final void setEnabled(int id, boolean enabled)
    {
        View view = id2view.get(id);
        if (view instanceof SmoothCheckBox)
        {
            SmoothCheckBox cb = (SmoothCheckBox)view;
            cb.setEnabled(enabled);
            // The parent is the row built in addCheckBox, whose child 0 is the label TextView.
            LinearLayout ll = (LinearLayout)cb.getParent();
            ll.setEnabled(enabled);
            ((TextView)ll.getChildAt(0)).setTextColor(enabled ? 0xFFffffff : cb.getDisabledColor());
        }
        if (view instanceof TextView)
        {
            TextView txt = (TextView) view;
            txt.setEnabled(enabled);
            txt.setTextColor(enabled ? 0xFFffffff : 0xFFA6B2BC);
        }
    }

    public UIListMaker()
    {
    }

    public final void addBlock(LinearLayout scr_cont)
    {
        addBlock(scr_cont, 0);
    }

    /**
     * The block that rows are added to; null until the first addBlock.
     */
    LinearLayout curblock = null;

    /**
     * A titleid of 0 means the block has no title.
     */
    public final void addBlock(LinearLayout scr_cont, int titleid)
    {
        String title = (titleid != 0) ? App.gets(titleid) : null;
        addBlock(scr_cont, title);
    }

    /**
     * A titled block gets a styled heading with 18dp/19dp margins. An untitled block that follows
     * another block gets a 5dp gradient shadow strip with a 20dp bottom margin instead. The very
     * first untitled block gets neither.
     */
    public final void addBlock(LinearLayout scr_cont, String title)
    {
        if (title != null)
        {
            TextView txt_title = new TextView(new ContextThemeWrapper(scr_cont.getContext(), R.style.SettsTitle));
            txt_title.setText(title);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(-1, -2);
            prms.topMargin = DpToPix(18);
            prms.bottomMargin = DpToPix(19);
            scr_cont.addView(txt_title, prms);
        }
        else if (curblock != null)
        {
            View ctls = new View(scr_cont.getContext());
            ctls.setBackground(App.getResDrawable(R.drawable.gradient_shadow));
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                    -1, dp5);
            ll.bottomMargin = dp20;
            scr_cont.addView(ctls, ll);
        }
        curblock = new LinearLayout(new ContextThemeWrapper(scr_cont.getContext(), R.style.SettsBlock));
        curblock.setOrientation(LinearLayout.VERTICAL);
        scr_cont.addView(curblock, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Appends a horizontal row to curblock: an all-caps label on the left and a 25dp
     * SmoothCheckBox on the right, set to chck without animation. The box's click is routed to
     * result, which decides whether the new state is accepted.
     */
    public final void addCheckBox(int textid, final boolean chck, final Interfaces.BoolReturnBoolResult result)
    {
        LinearLayout line = new LinearLayout(curblock.getContext());
        curblock.addView(line, new LinearLayout.LayoutParams(-1, -2));
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setPadding(dp10+dp5, dp5, 0, dp5);
        line.setGravity(Gravity.CENTER);
        // With weightSum 1 and the label weighted 1 at width 0, the label takes all width the
        // fixed-size checkbox leaves.
        line.setWeightSum(1);
        //add ripple effect
        TypedValue outValue = new TypedValue();
        // Resolves the theme's selectableItemBackground so the row shows the standard press
        // ripple; the theme comes from MainActivity, not from the block's context.
        MainActivity.inst().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        line.setBackgroundResource(outValue.resourceId);
        line.setClickable(true);

        final TextView text = new TextView(curblock.getContext());
        line.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        text.setTextSize(16);
        text.setTextColor(0xFFffffff);
        text.setAllCaps(true);
        text.setText(App.gets(textid));
        text.setBackground(null);

        final SmoothCheckBox cb = new SmoothCheckBox(new ContextThemeWrapper(curblock.getContext(), R.style.SettsCB));
        cb.setChecked(chck);
        cb.setCheckedColor(App.getResColor(R.color.yellowbutton));
        cb.setTickColor(App.getResColor(R.color.colorPrimaryDark));
        cb.setUncheckedColor(App.getResColor(R.color.colorPrimary), 0xFFCCCCCC);
        cb.setDisabledColor(0xFFA6B2BC);

        // Square box of 20dp+5dp = 25dp. The 15dp right margin mirrors the row's 15dp left
        // padding.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp20+dp5, dp20+dp5);
        lp.topMargin = dp10;
        lp.bottomMargin = dp10;
        lp.rightMargin = dp10+dp5;
        line.addView(cb, lp);
        cb.setParentHandler(
                new SmoothCheckBox.ParentHandler()
                {
                    @Override
                    public void onClick(SmoothCheckBox v)
                    {
                        // The listener receives the would-be state and can refuse it: the box
                        // flips, animated, only when action returns true.
                        boolean c = !cb.isChecked();
                        if (result.action(c))
                            cb.setChecked(c, true);
                    }
                });

        // Runs only if setId was called just before; clearing id afterwards keeps the same id off
        // later controls.
        if (id != 0)
        {
            if (id2view == null)
                id2view = new HashMap<>();
            id2view.put(id, cb);
            this.id = 0;
        }
    }

    public final void addButton(int textid, final Runnable r)
    {
        addButton(App.gets(textid), r);
    }

    /**
     * A full-width, all-caps, clickable text row that runs r on each click; it can be registered
     * by id like a checkbox.
     */
    public final void addButton(CharSequence text, final Runnable r)
    {
        TextView line = new TextView(curblock.getContext());
        curblock.addView(line, new LinearLayout.LayoutParams(-1, -2));
        //add ripple effect
        TypedValue outValue = new TypedValue();
        MainActivity.inst().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        line.setBackgroundResource(outValue.resourceId);
        line.setClickable(true);
        line.setPadding(DpToPix(16),DpToPix(13),0,DpToPix(13));
        line.setTextSize(16);
        line.setTextColor(0xFFffffff);
        line.setAllCaps(true);
        line.setText(text);
        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                r.run();
            }
        });
        if (id != 0)
        {
            if (id2view == null)
                id2view = new HashMap<>();
            id2view.put(id, line);
            this.id = 0;
        }
    }

    /**
     * Adds a centered grey note straight to scr_cont rather than to curblock, so it sits between
     * blocks; it is never registered by id.
     */
    public final void addText(LinearLayout scr_cont, int textid)
    {
        final TextView text = new TextView(scr_cont.getContext());
        scr_cont.addView(text, new LinearLayout.LayoutParams(-1, -2));
        text.setPadding(DpToPix(16), dp10, DpToPix(16), dp10);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(14);
        text.setTextColor(0xFF83758B);
        text.setText(App.gets(textid));
    }
}
