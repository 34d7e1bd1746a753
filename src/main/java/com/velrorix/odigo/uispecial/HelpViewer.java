/*
 * Shows help pages from string resources in a full-screen dialog, where links open further pages
 * and a back history is kept. Pages are parsed with Utils.simpleHtml onto a stack: to pushes one
 * and goBack pops one. Both call transite, which slides the old ScrollView out, builds a new one
 * through maketv and slides it in. The viewer registers itself as the app's back handler, and run,
 * the back action, either steps back or closes on the first page. Closing unregisters it and calls
 * onclose.
 */
package com.velrorix.odigo.uispecial;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ui.ctls.ScaleButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HelpViewer implements Runnable {
    AlertBase bg;
    SpannableStringBuilder text;
    ScaleButton bb;
    ScrollView sv;
    /**
     * History of parsed pages: the last entry is the page on screen, and the first is the opening
     * page.
     */
    ArrayList<SpannableStringBuilder> stack = new ArrayList<>();
    RelativeLayout rl;
    Runnable onclose;

    /**
     * to runs before any view exists, so the first page is pushed without a transition; maketv
     * then shows it once rl is set up.
     */
    public HelpViewer(int helpfile, Runnable onclose) {
        CoreApp.ca().backHandler = new WeakReference<>(this);
        this.onclose = onclose;
        to(helpfile);

        bg = new AlertBase(true, Color.WHITE);

        rl = new RelativeLayout(CoreApp.ca());
        bg.setView(rl);

        ScaleButton sb = new ScaleButton(CoreApp.ca());
        sb.changeImage(App.getResDrawable(R.drawable.ic_cross));
        ScaleButton.setAction(sb, () -> bg.dismiss());
        // The close button is 40 dp square, centered within an action-bar-sized box at the top
        // right, below the status bar.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Consts.dp40, Consts.dp40);
        lp.topMargin = Consts.const_statusbarheight + (Consts.const_actionbarheight - lp.height) / 2;
        lp.rightMargin = (Consts.const_actionbarheight - lp.width) / 2;
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.addView(sb, lp);

        sv = maketv();

        // However the dialog closes, the back handler is unregistered and onclose is called.
        bg.setOnDismissListener(() -> {
            CoreApp.ca().noMoreBackHandler(this);
            onclose.run();
        });

        bg.show();
    }

    @Override
    public void run() {
        if (stack.size() <= 1) {
            bg.dismiss();
        } else {
            goBack();
        }
    }

    /**
     * Builds a new ScrollView with a TextView for the current text and adds it to rl. It sits
     * below the top bars, with a bottom margin of dp20 plus the soft buttons bar. Touches on the
     * text go to Utils.onTouch so its clickable spans respond.
     */
    private ScrollView maketv() {
        TextView tv = new TextView(CoreApp.ca());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        ScrollView sv = new ScrollView(CoreApp.ca());
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = Consts.const_statusbarheight + Consts.const_actionbarheight;
        lp.bottomMargin = Consts.dp20 + Consts.getSoftbuttonsbarHeight();
        sv.setPadding(Consts.dp20, 0, Consts.dp20, 0);
        rl.addView(sv, lp);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(20.0f);
        tv.setText(text);

        tv.setOnTouchListener((v, event) -> Utils.onTouch(v, event));

        sv.addView(tv);
        return sv;
    }

    /**
     * A back arrow at the top left that slides in from dp60 off-screen to the left over 200 ms.
     */
    private void makebb() {
        bb = new ScaleButton(CoreApp.ca());
        bb.changeImage(App.getResDrawable(R.drawable.ic_leftarrow));
        ScaleButton.setAction(bb, () -> goBack());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Consts.dp3 * 10, Consts.dp3 * 10);
        lp.topMargin = Consts.const_statusbarheight + (Consts.const_actionbarheight - lp.height) / 2;
        lp.leftMargin = (Consts.const_actionbarheight - lp.width) / 2;
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bb.setTranslationX(-Consts.dp60);
        rl.addView(bb, lp);
        View V = bb;
        Anim.animate(-Consts.dp60, 0.0F, 200, 1, (a, b) -> {
            // Updates only while this same button is still current, so a button removed or
            // replaced mid-animation is left alone.
            if (bb != null && V == bb) {
                V.setTranslationX(a);
            }

        });
    }

    public final void off() {
        bg.dismiss();
    }

    public final void goBack() {
        if (stack.size() > 1) {
            stack.remove(stack.size() - 1);
            text = stack.get(stack.size() - 1);
            transite(false);
        }

        // Registers the viewer again after each back step, even when it is already on the first
        // page.
        CoreApp.ca().backHandler = new WeakReference<>(this);
    }

    /**
     * Parses string resource rc into a new page and pushes it; once the viewer is showing, it
     * slides to that page.
     */
    public final void to(int rc) {
        text = new SpannableStringBuilder();
        String txt = App.gets(rc);
        Utils.simpleHtml(text, txt, 0, txt.length());
        stack.add(text);
        if (sv != null) {
            transite(true);
        }
    }

    /**
     * nextpoint true means moving forward. With a 1080 px wide view, the old page goes from 0 to
     * -1080 and the new one comes in from 1080 to 0; going back reverses both directions.
     */
    private void transite(boolean nextpoint) {
        // The width is read before sv is replaced below, so both animations use the outgoing
        // view's width.
        int w = sv.getWidth();
        if (nextpoint) {
            w = -w;
        }

        Animation fadeout = new TranslateAnimation(0.0F, w, 0.0F, 0.0F);
        fadeout.setDuration(200L);
        fadeout.setInterpolator(Anim.get_i(1));
        fadeout.setFillBefore(true);
        fadeout.setFillAfter(true);
        ScrollView readyForRemove = sv;
        // Once the old page has left: on the first page the back button slides out and is removed,
        // while deeper pages create one if it is missing. The old view is removed last.
        Anim.onEnd(fadeout, () -> {
            if (stack.size() <= 1) {
                View V = bb;
                Anim.animate(0.0F, -Consts.dp60, 200, 0, (a, endr) -> {
                    // Skips the animation if there is no button or it has already been detached.
                    if (V == null || V.getParent() == null) {
                        return;
                    }
                    V.setTranslationX(a);
                    if (endr) {
                        rl.removeView(V);
                    }

                });
                bb = null;
            } else if (bb == null) {
                makebb();
            }

            rl.removeView(readyForRemove);
        }, true);
        sv.startAnimation(fadeout);
        sv = maketv();
        int zeropos;
        if (nextpoint) {
            zeropos = readyForRemove.getWidth();
        } else {
            zeropos = -readyForRemove.getWidth();
        }

        Animation slidein = new TranslateAnimation(zeropos, 0.0F, 0.0F, 0.0F);
        slidein.setDuration(200L);
        slidein.setInterpolator(Anim.get_i(1));
        slidein.setFillBefore(true);
        slidein.setFillAfter(true);
        sv.startAnimation(slidein);
    }
}
