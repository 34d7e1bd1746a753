/*
 * Lays out a horizontal bar with an optional left button, a row of right-side buttons packed
 * against the right edge, and, between them, a title TextView or an EditText. Setters create or
 * remove child views and request a layout. onMeasure measures each child at wrap-content and takes
 * the full size it is given; onLayout places the left icon, then the right icons, then fits the
 * title or edit field into the gap left between them. The editable mode reuses the right buttons:
 * button 0 swaps the title for an EditText, and button 1 restores the title.
 */
package com.velrorix.toolkit.ui.ctls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Graphics;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.Helpers;

public class Toolbar extends ViewGroup
{
    /**
     * Last text passed to setTitle; it is kept even when the title view is removed, so
     * setTitleIcon and the end of editing can rebuild the title.
     */
    CharSequence titlestring;
    int titleicon = 0;
    boolean centertitle = false;
    /**
     * Inset from the left edge, used by onLayout.
     */
    int leftPadding = 0;
    ScaleButton leftIcon;
    /**
     * Index order matches the drawables passed to initRiteIcons and the index reported to the
     * action, but onLayout puts the last button nearest the right edge.
     */
    ScaleButton riteIcons[];
    TextView title;
    EditText edit;
    int ritePadding = 0;
    float titleAlpha = 1;
    Runnable titleClick;
    /**
     * Applied only when initRiteIcons sets images, so a change shows at the next initRiteIcons
     * call.
     */
    float riteIconScale = 0.8f;

    public Toolbar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public Toolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public Toolbar(Context context)
    {
        super(context);
    }

    /**
     * Code-created toolbars use the application context from CoreApp.ca().
     */
    public Toolbar()
    {
        super(CoreApp.ca());
    }

    public final void setTitleAlpha(float tA)
    {
        titleAlpha = tA;

        if (title != null) title.setAlpha(titleAlpha);
    }

    public final void setTitleIcon(int icon)
    {
        // Rebuilds only on a change, re-applying the saved text and centring so that the icon span
        // is added or dropped.
        if (titleicon != icon)
        {
            titleicon = icon;
            setTitle(titlestring, centertitle);
        }
    }

    public final void setTitle(CharSequence text) { setTitle(text, centertitle); }

    public final void setTitle(CharSequence title, boolean center)
    {
        titlestring = title;

        // A null title removes the view, but the new centring flag is still stored below.
        if (titlestring == null)
        {
            if (this.title != null)
            {
                removeView(this.title);
                this.title = null;
            }
        }
        else
        {
            if (this.title == null)
            {
                // Alpha and the click listener are applied here because earlier setter calls had
                // no view to act on.
                this.title = new TextView(new ContextThemeWrapper(getContext(), CoreApp.ca().getAppValue(12, 1)));
                this.title.setAlpha(titleAlpha);
                if (titleClick != null) this.title.setOnClickListener((v) -> titleClick.run());
                addView(this.title);
            }

            if (titleicon != 0)
            {
                // The text is prefixed with an invisible character and a space; the span over
                // index 1 to 2 replaces that space with the drawable, so "Home" shows as the icon
                // followed by "Home".
                SpannableStringBuilder builder = new SpannableStringBuilder("\u200B " + title);
                Graphics.DrawableSpan2 dsp = new Graphics.DrawableSpan2(titleicon, Consts.dp3/2, Math.round(Consts.SpToPix(24)), true);
                builder.setSpan(dsp, 1, 2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

                this.title.setText(builder);
            }
            else this.title.setText(title);

            requestLayout();
        }

        // Stored after the text is set, and read by onLayout on the requested layout pass.
        centertitle = center;
    }

    public final void setOnTitleClick(Runnable action)
    {
        titleClick = action;

        // The listener reads the field when it runs, so a later call swaps the action for
        // listeners that are already attached.
        if (title != null) title.setOnClickListener((v) -> titleClick.run());
    }

    /**
     * Builds two right buttons, edit then cancel; the callback gets text changes through
     * Helpers.onChange and a null when editing ends.
     */
    public final void ediatble(Drawable editDrawable, Drawable cancelDrawable, Interfaces.StringResult edited)
    {
        initRiteIcons(Consts.dp5, new Drawable[]{editDrawable, cancelDrawable}, (i, n) ->
        {
            if (n == 0)
            {
                // начало редактирования
                if (title != null)
                {
                    removeView(title);
                    title = null;
                }

                if (edit != null) removeView(edit);

                edit = new EditText(getContext());
                edit.setBackground(null);
                edit.setTextSize(19);
                edit.setTextColor(CoreApp.ca().getAppValue(12, 3));
                addView(edit);
                Helpers.onChange(edit, edited);
                requestLayout();
                edit.setText(null);
                // Focus and the keyboard are deferred by 100 ms after the field is added.
                CallProxy.post(100, () ->
                {
                    edit.requestFocus();
                    CoreApp.showKeyboard(edit);
                });
                // Only the cancel button is visible while editing.
                showRiteIcon(0, false);
                showRiteIcon(1, true);
            }
            else if (n == 1)
            {
                // конец редактирования
                if (edit != null)
                {
                    CoreApp.hideKeyboard();
                    removeView(edit);
                    edit = null;
                }

                // The title is rebuilt from the saved text because starting the edit removed its
                // view.
                setTitle(titlestring, centertitle);
                showRiteIcon(1, false);
                showRiteIcon(0, true);
                edited.rslt(null);
            }
        });
        // Starts in view mode with only the edit button visible.
        showRiteIcon(1, false);
    }

    public final void initBack(Runnable action)
    {
        // The back drawable's resource id comes from app values, and the image is drawn at scale
        // 0.6.
        int ico = CoreApp.ca().getAppValue(12, 2);
        initLeftIcon(Consts.dp5, CoreApp.getResDrawable(ico), 0.6f, (v) -> action.run());
    }

    public final void initLeftIcon(int padding, Drawable icon, Interfaces.ViewResult action)
    {
        initLeftIcon(padding, icon, 0.8f, action);
    }

    public final void initLeftIcon(int padding, Drawable icon, float scale, Interfaces.ViewResult action)
    {
        // The button is created once and reused; later calls change only its image, action and
        // padding.
        if (leftIcon == null) addView(leftIcon = new ScaleButton(getContext()));

        leftIcon.changeImage(icon, scale);
        ScaleButton.setAction(leftIcon, () -> action.rslt(leftIcon));

        leftPadding = padding;

        requestLayout();
    }

    public final void setRiteIconScale(float scale)
    {
        riteIconScale = scale;
    }

    public final void initRiteIcon(Drawable icon, Interfaces.ViewIntResult action)
    {
        initRiteIcons(Consts.dp5, new Drawable[]{icon}, action);
    }

    public final void initRiteIcons(int padding, Drawable[] icons, Interfaces.ViewIntResult action)
    {
        // The array is rebuilt only when the count changes; with an equal count the same buttons
        // are reused and only their images and actions change. From 3 icons to 2, buttons 0 and 1
        // are kept and button 2 is removed; from 1 to 3, button 0 is kept and two new ones are
        // added.
        ScaleButton[] old = riteIcons;

        if (old == null || icons.length != old.length)
        {
            riteIcons = new ScaleButton[icons.length];

            // reuse existing buttons, drop the surplus ones
            int l = 0;
            if (old != null)
            {
                l = Math.min(old.length, icons.length);
                for (int i = 0; i < l; i++) riteIcons[i] = old[i];
                for (int i = l; i < old.length; i++) removeView(old[i]);
            }

            for (int i = l; i < riteIcons.length; i++)
            {
                riteIcons[i] = new ScaleButton(getContext());
                addView(riteIcons[i]);
            }
        }

        for (int i = 0; i < icons.length; i++)
        {
            riteIcons[i].changeImage(icons[i], riteIconScale);

            // Copies of the loop index and button are captured so that each action reports its own
            // position.
            int n = i;
            ScaleButton b = riteIcons[i];

            ScaleButton.setAction(riteIcons[i], () -> action.rslt(b, n));
        }

        ritePadding = padding;

        requestLayout();
    }

    public final void showRiteIcon(int index, boolean show)
    {
        // The index must lie within the array built by initRiteIcons; GONE buttons are skipped by
        // measuring and layout, so the others close up.
        riteIcons[index].setVisibility(show ? VISIBLE : GONE);
    }

    public final void changeIcon(int i, Drawable icon)
    {
        // Out-of-range indexes and a missing array are ignored.
        if (i < 0 || riteIcons == null || i >= riteIcons.length) return;

        riteIcons[i].changeImage(icon, 0.8f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The height is taken as given; children get WRAP_CONTENT as both measure specs, and
        // hidden right buttons are not measured.
        int h = MeasureSpec.getSize(heightMeasureSpec);

        if (title != null) title.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        if (edit != null) edit.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (leftIcon != null) leftIcon.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        if (riteIcons != null) for (View i : riteIcons) if (i.getVisibility() != GONE) i.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int leftpos = leftPadding;
        int ritepos = ritePadding;

        if (leftIcon != null)
        {
            // The icon height is the bar height less Consts.dp10, starting Consts.dp5 from the
            // top; its width comes from widthByHeight.
            int is = b - t - Consts.dp10;
            leftpos = leftPadding + leftIcon.widthByHeight(is);
            leftIcon.layout(leftPadding, Consts.dp5, leftpos, Consts.dp5 + is);
        }

        if (riteIcons != null)
        {
            int rs = r - l - ritePadding;
            int hs = b - t - Consts.dp10;
            // Each visible button takes hs in width plus a dp5 gap. With a width of 400,
            // ritePadding 10, hs 40 and dp5 5, the last button spans 350..390, the next spans
            // 305..345, and ritepos grows from 10 to 100.
            for (int i = riteIcons.length - 1; i >= 0; i--)
            {
                if (riteIcons[i].getVisibility() != GONE)
                {
                    riteIcons[i].layout(rs - hs, Consts.dp5, rs, Consts.dp5 + hs);
                    rs -= Consts.dp5 + hs;
                    ritepos += Consts.dp5 + hs;
                }
            }
        }

        if (title != null)
        {
            int th = title.getMeasuredHeight();
            // Centres the title vertically in the bar.
            int ty = (b - t - th) / 2;
            if (centertitle)
            {
                // When centred, both sides get the same inset, so the title spans its measured
                // width in the middle regardless of the icons.
                leftpos = (r - l - title.getMeasuredWidth()) / 2;
                ritepos = leftpos;
            }

            title.layout(leftpos, ty, r - ritepos, th + ty);
        }

        if (edit != null)
        {
            int th = edit.getMeasuredHeight();
            int ty = (b - t - th) / 2;
            // Uses the gap left by the icons, or the centred insets if a title is also present.
            edit.layout(leftpos, ty, r - ritepos, th + ty);
        }
    }

    private void initBackground()
    {
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The child views go with their references, so later init and setTitle calls create
        // fresh ones; showRiteIcon needs a new initRiteIcons first.
        removeAllViews();
        leftIcon = null;
        riteIcons = null;
        title = null;
        super.onDetachedFromWindow();
    }
}
