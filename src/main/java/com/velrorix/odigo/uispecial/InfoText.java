/*
 * Shows a status message, optionally beside an indeterminate progress bar, and fades it in and out
 * as a two-state animator where state 1 is shown and 0 hidden. The constructors take either a lone
 * TextView or a LinearLayout whose first child is a ProgressBar and second a TextView, and start
 * hidden. The setText methods choose the state: null text or id 0 hides and anything else shows.
 * The delayed variant shows its text only if no later call intervened, and then runs onshow.
 */
package com.velrorix.odigo.uispecial;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.drawable.LoadingImageDrawable;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;

public class InfoText extends Anim.StateAnimator
{
    /**
     * Set by the String setText, by hiding with id 0 and by every delayed request; a pending
     * delayed show acts only while it still equals the value it captured.
     */
    int delayTag = 0;
    ProgressBar pb;
    TextView info;
    Runnable onshow;
    public InfoText(TextView info, Runnable onshow)
    {
        this(info, 0, false);
        this.onshow = onshow;
    }
    public InfoText(TextView info)
    {
        this(info, 0, false);
    }
    public InfoText(LinearLayout parent)
    {
        this(parent, null, false);
    }
    public InfoText(LinearLayout parent, Runnable onshow, boolean shadow)
    {
        pb = (ProgressBar)parent.getChildAt(0);
        info = (TextView) parent.getChildAt(1);
        info.setTypeface(Typeface.createFromAsset(App.ctx().getAssets(), "segoesc.ttf"));
        pb.setVisibility(View.VISIBLE);
        info.setVisibility(View.VISIBLE);
        parent.setVisibility(View.GONE);
        this.onshow = onshow;
        if(shadow)
        {
            info.setShadowLayer(
                    Consts.dp5,
                    Consts.dp3 / 3,
                    Consts.dp3 / 3,
                    0xFF000000
            );
        }
    }
    /**
     * Any positive limitwidth caps the text at three quarters of the screen width, 810 px on a
     * 1080-wide screen, and the value itself is not used; the shadow is black with radius dp5 and
     * offset dp3/3.
     */
    public InfoText(TextView info, int limitwidth, boolean shadow)
    {
        info.setVisibility(View.GONE);
        this.info = info;
        info.setTypeface(Typeface.createFromAsset(App.ctx().getAssets(), "segoesc.ttf"));
        if(limitwidth > 0)
        {
            this.info.setMaxWidth(Consts.screenWidth() * 3 / 4);
        }
        if(shadow)
        {
            this.info.setShadowLayer(
                    Consts.dp5,
                    Consts.dp3 /3,
                    Consts.dp3 /3,
                    0xFF000000
            );
        }
    }
    public final boolean active()
    {
        return 1 == getCur();
    }
    @Override
    public void animate(int from, int to)
    {
        // With a progress bar the whole parent layout fades, otherwise just the TextView. Each
        // fade lasts 300 ms and snaps to its final alpha and visibility on the last frame before
        // endOfAnim reports the change done. Changes other than 0 to 1 and 1 to 0 do nothing here.
        final View base = (pb != null ? (View)info.getParent():info);

        if(from==0 && to==1)
        {
            base.setAlpha(0);
            base.setVisibility(View.VISIBLE);
            Anim.animate(0, 1, 300, 3, (t, last) -> {
                base.setAlpha(t);
                if(last)
                {
                    base.setAlpha(1);
                    endOfAnim();
                }
            });
        }
        else if(from==1 && to==0)
        {
            Anim.animate(1, 0, 300, 3, (t, last) -> {
                base.setAlpha(t);
                if(last)
                {
                    base.setAlpha(0);
                    base.setVisibility(View.GONE);
                    endOfAnim();
                }
            });
        }
    }

    /**
     * Hiding also drops the indeterminate drawable, and showing sets a fresh one each time.
     */
    private void activatePB(boolean on)
    {
        if(pb != null)
        {
            if(on)
            {
                pb.setIndeterminate(true);
                pb.setIndeterminateDrawable(LoadingImageDrawable.get(true));
                pb.setVisibility(View.VISIBLE);
            }
            else
            {
                pb.setVisibility(View.GONE);
                pb.setIndeterminateDrawable(null);
            }
        }
    }

    public final void setText(String str, boolean loading)
    {
        delayTag = G.get().nextTag();
        // Clearing the tag cancels any pending delayed show, which needs the tag to still hold its
        // id.
        info.setTag(null);
        if(str == null)
        {
            toState(0);
            activatePB(false);
        }
        else
        {
            info.setText(str);
            toState(1);
            activatePB(loading);
        }
    }
    public final void setText(int id)
    {
        setText(id, false);
    }
    /**
     * Unlike the String form, a non-zero id leaves delayTag alone; the cleared tag is what stops a
     * pending delayed show.
     */
    public final void setText(int id, boolean loading)
    {
        info.setTag(null);
        if(id == 0)
        {
            delayTag = G.get().nextTag();
            toState(0);
            activatePB(false);
        }
        else
        {
            info.setText(App.gets(id));
            toState(1);
            activatePB(loading);
        }
    }
    public final void setText(int id, int delaymsec)
    {
        setText(id, delaymsec, false);
    }
    public final void setText(int id, int delaymsec, boolean loading)
    {
        if(delaymsec <= 0)
        {
            delayTag = G.get().nextTag();
            setText(id, loading);
        }
        else
        {
            // Both the id stored as tag and the captured delayTag must be unchanged when the delay
            // ends: setText(id, 500) followed by setText(0) within 500 ms hides the text, and the
            // post does nothing.
            info.setTag(id);
            delayTag = G.get().nextTag();
            CallProxy.post(delaymsec, new Runnable() {
                int tag = delayTag;
                @Override
                public void run() {
                    if(delayTag == tag && info.getTag() != null && ((Integer)(info.getTag())) == id)
                    {
                        setText(id, loading);
                        // onshow runs only on this delayed path.
                        if(onshow != null)
                        {
                            onshow.run();
                        }
                    }
                }
            });
        }
    }
}
