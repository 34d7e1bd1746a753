/*
 * Builds and shows a full-screen floating menu of button views inside a transparent AlertBase
 * dialog, with an optional title. Callers create it with build, which hides any menu still open so
 * only one is current. They then add items through the addItem overloads and setTitle, and call
 * one of the show methods. Both show methods lay the items out in a RelativeLayout, queue their
 * entry animations on a shared Anim.Timeline and start it in show. hide clears that timeline,
 * reports the outcome to onhide once and queues the exit animations; it then runs the chosen
 * item's action after they finish and dismisses the dialog.
 */
package com.velrorix.odigo.uispecial;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Colors;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.ctls.SmoothCheckBox;

import java.util.ArrayList;

public class BMenu {
    /**
     * The menu currently showing or being built; build replaces it, and hide clears it only when
     * it still points to this instance.
     */
    private static BMenu curmenu = null;

    RelativeLayout rl;
    View outside;
    String title;
    Drawable titlepic;
    TextView titletv;
    /**
     * Told once whether the menu closed through an item action (true) or some other way (false);
     * it is nulled after the call, so later hide or die calls skip it.
     */
    Interfaces.BoolResult onhide;

    /**
     * Exit animation set by showForCenter; when it is null, hide slides the items off to the right
     * instead.
     */
    Anim.AnmCtlDelay.Animate hider = null;

    ArrayList<AMenuItem> items = new ArrayList<>();

    /**
     * One entry: its view, the layout params assigned at show time, and tm, the top margin
     * recorded by showForCenter.
     */
    public class AMenuItem {
        public View v;
        public RelativeLayout.LayoutParams lp;
        public int tm;
    }

    /**
     * Collects the entry animations queued during layout and is started in show; hide clears it
     * and reuses it for the exit animations.
     */
    Anim.Timeline timeline = new Anim.Timeline();
    AlertBase dlg;

    private BMenu(Interfaces.BoolResult onhide) {
        this.onhide = onhide;
    }

    /**
     * A previous menu is hidden with a null handler, so its onhide receives false before the new
     * menu takes its place.
     */
    public static BMenu build(Interfaces.BoolResult onhide) {
        if(curmenu != null) {
            curmenu.hide(null);
        }
        curmenu = new BMenu(onhide);
        return curmenu;
    }

    /**
     * Must run before any layout step, because createOutsideHandler, createTitle and the show
     * methods all add views to rl. Closing the dialog any way other than through hide is routed
     * into hide(null).
     */
    private void preshow() {
        dlg = new AlertBase(false, Color.TRANSPARENT);
        dlg.ondismis = () -> {
            hide(null);
        };
        rl = new RelativeLayout(CoreApp.ca());
    }

    /**
     * The timeline starts before the dialog is shown, so views preset to zero scale or alpha begin
     * animating as they appear.
     */
    private void show() {
        timeline.start();
        dlg.setView(rl);
        dlg.show();
    }

    /**
     * threshold is the y position of the top of the highest item, and the title is kept above it.
     * A leading '$' or '#' selects a scrollable rich-text title; any other first character selects
     * a centered plain one.
     */
    private void createTitle(int threshold, boolean isanimate) {
        if(title == null)
            return;
        boolean isaschtext = title.charAt(0) == '$';
        boolean isgoodltml = title.charAt(0) == '#';

        View ttv;
        if(!isaschtext && !isgoodltml) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            titletv = new TextView(CoreApp.ca());
            titletv.setPadding(Consts.dp20, 0, Consts.dp20, 0);
            titletv.setGravity(Gravity.CENTER);
            titletv.setTextSize(22);
            titletv.setElevation(Consts.dp10 * 2);
            titletv.setId(R.id.title);
            // When the title has a line break after its first character, the first line is drawn
            // 1.3 times larger as a heading.
            int j = title.indexOf('\n');
            if(j > 0) {
                SpannableString ssb = new SpannableString(title);
                ssb.setSpan(new RelativeSizeSpan(1.3f), 0, j, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titletv.setText(ssb);
            } else
                titletv.setText(title);
            titletv.setTextColor(Color.WHITE);
            ttv = titletv;
            // With a picture, a vertical LinearLayout stacks a square image, a third of the screen
            // wide, above the text. That layout, not the text view, is what goes into rl.
            if(titlepic != null) {
                LinearLayout ll = new LinearLayout(titletv.getContext());
                ttv = ll;
                ll.setOrientation(LinearLayout.VERTICAL);

                lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;

                ll.setGravity(Gravity.CENTER);
                ImageView image = new ImageView(titletv.getContext());
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                        Consts.screenWidth() / 3, Consts.screenWidth() / 3);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                image.setImageDrawable(titlepic);
                ll.addView(image, lp1);
                ll.addView(titletv, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }

            if(isanimate) {
                ttv.setScaleX(0);
                ttv.setScaleY(0);
                ttv.setAlpha(0.0f);
                // Pops in over 400 ms: scale follows interpolator 6 from 0 to 1, while alpha
                // follows the raw progress.
                timeline.add(new Anim.AnmCtlDelay(ttv, (view, f) -> {
                    float i = Bench.lerpFloat(0.0f, 1.0f, Anim.get_i(6).getInterpolation(f));
                    view.setScaleX(i);
                    view.setScaleY(i);
                    view.setAlpha(f);
                }), 0, 400);
            }
            rl.addView(ttv, lp);
            // Pushes the title up when its bottom would come within dp10 of the top item. With
            // threshold 1000, bottom 1050 and dp10 at 20 px, the translation is 1000 - 1050 - 20 =
            // -70, leaving the bottom at 980.
            ttv.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if(bottom > threshold - Consts.dp10) {
                    view.setTranslationY(threshold - bottom - Consts.dp10);
                }
            });
        } else {
            // обрабатывается случай с мнемосимволом [ $ ] или [ # ] в начале текста.
            final int mytop = Consts.const_actionbarheight + Consts.const_statusbarheight;
            // The scroll area spans from below the status and action bars to dp10 above the top
            // item, so long text scrolls instead of overlapping the buttons.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, threshold - (mytop + Consts.dp10));
            lp.topMargin = mytop;

            ScrollView sv = new ScrollView(CoreApp.ca());
            sv.setElevation(Consts.dp10 * 2);
            sv.setFillViewport(true);
            titletv = new TextView(CoreApp.ca());
            titletv.setPadding(Consts.dp20, 0, Consts.dp20, 0);
            titletv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            titletv.setTextSize(22);
            titletv.setId(R.id.title);

            // A '#' marker also switches the text to a font loaded from assets.
            if(isgoodltml) {
                titletv.setTypeface(Typeface.createFromAsset(App.ctx().getAssets(), "segoesc.ttf"));
            }
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // Parsing starts at index 1, which skips the marker character. The returned flag says
            // whether the text has clickable parts; if so, touches are routed through
            // Utils.onTouch.
            boolean is_clickabler = Utils.simpleHtml(ssb, title, 1, title.length());
            titletv.setText(ssb);
            titletv.setTextColor(Color.WHITE);
            if(is_clickabler) {
                titletv.setOnTouchListener((v, event) -> Utils.onTouch(v, event));
            }
            // Tapping the title text closes the menu, just like a tap outside.
            titletv.setOnClickListener(v -> hide(null));
            ttv = sv;
            if(isanimate) {
                ttv.setScaleX(0);
                ttv.setScaleY(0);
                ttv.setAlpha(0.0f);
                timeline.add(new Anim.AnmCtlDelay(ttv, (view, f) -> {
                    float i = Bench.lerpFloat(0.0f, 1.0f, Anim.get_i(6).getInterpolation(f));
                    view.setScaleX(i);
                    view.setScaleY(i);
                    view.setAlpha(f);
                }), 0, 400);
            }
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            sv.addView(titletv, lp1);
            rl.addView(ttv, lp);
        }
    }

    /**
     * Adds a full-screen clickable layer under the items, so any tap that misses them becomes
     * hide(null). Its elevation of dp10 sits below the dp20 given to items and titles, which keeps
     * it beneath them. The early return stops a second layer from being added.
     */
    private void createOutsideHandler() {
        if(outside != null)
            return;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        outside = new View(CoreApp.ca());
        outside.setElevation(Consts.dp10);
        outside.setClickable(true);
        outside.setOnClickListener(v -> {
            hide(null);
        });
        rl.addView(outside, lp);
    }


    /**
     * Stacks the items top-down, centered vertically; each one slides down from the top of the
     * screen and fades in, 50 ms after the previous one. No title is created here, and hider stays
     * null.
     */
    public final void showFromUpRite() {
        App.hideKeyboard();
        preshow();
        createOutsideHandler();
        // Total height is each measured height plus a dp5 gap between neighbours. With three 100
        // px items and dp5 at 10 px, total = 20 + 300 = 320; on a 1920 px screen the first top
        // margin is (1920 - 320) / 2 = 800, then 910 and 1020.
        int ftm = (items.size() - 1) * Consts.dp5;
        for(int i = 0; i < items.size(); i++) {
            AMenuItem it = items.get(i);
            it.v.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int P = it.v.getMeasuredHeight();
            ftm += P;
        }
        ftm = (Consts.screenHeight() - ftm) / 2;
        for(int i = 0; i < items.size(); i++) {
            AMenuItem it = items.get(i);
            it.lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            it.lp.leftMargin = Consts.DpToPix(16);
            it.lp.rightMargin = it.lp.leftMargin;
            it.lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            it.lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            int h = it.v.getMeasuredHeight() + Consts.dp5;
            it.lp.topMargin = ftm;
            ftm += h;
            // Starting at minus its top margin places the item at y 0, so it slides down from the
            // screen's top edge into place.
            final float startFrom = -it.lp.topMargin;
            it.v.setTranslationY(startFrom);
            it.v.setAlpha(0.0f);
            timeline.add(new Anim.AnmCtlDelay(it.v, (v, f) -> {
                v.setTranslationY(Bench.lerpFloat(startFrom, 0, Anim.get_i(6).getInterpolation(f)));
                v.setAlpha(Bench.lerpFloat(0, 1, Anim.get_i(0).getInterpolation(f)));
            }), i * 50, 200);
            rl.addView(it.v, it.lp);
        }
        show();
    }

    /**
     * Reserves room for the soft buttons bar when it is visible, and animates the entry.
     */
    public final void showForCenter() {
        // softbuttons bar is visible
        showForCenter(Utils.isSoftButtonsVisible() ? Consts.getSoftbuttonsbarHeight() : 0, true);
    }

    /**
     * Stacks the items upward from the screen bottom with the last item lowest, then places the
     * title above the highest one. btn_additional_offset accumulates the distance from the bottom.
     */
    public final void showForCenter(int btn_additional_offset, boolean isanimate) {
        preshow();
        hider = (view, f) -> {
            view.setAlpha(Bench.lerpFloat(1.0f, 0.0f, f));
            view.setScaleX(Bench.lerpFloat(1.0f, 0.0f, Anim.get_i(5).getInterpolation(f)));
        };
        createOutsideHandler();

        int allmenuwidht = Consts.screenWidth() - Consts.DpToPix(32);
        int bottomrit = Consts.screenHeight();
        Anim.AnmCtlDelay.Animate itani = (view, f) -> {
            view.setAlpha(Bench.lerpFloat(0, 1, f));
            view.setScaleX(Bench.lerpFloat(0, 1, Anim.get_i(1).getInterpolation(f)));
        };

        AMenuItem it;
        // Walking backwards lets each item sit just above the one placed before it. On a 1920 px
        // screen with offset 0, two 100 px items and dp5 at 10 px, the last item gets top 1810 and
        // the first gets 1700.
        for(int i = items.size() - 1; i >= 0; i--) {
            it = items.get(i);
            it.v.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            it.lp = new RelativeLayout.LayoutParams(allmenuwidht,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            it.lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            it.lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            int h = it.v.getMeasuredHeight() + Consts.dp5;
            btn_additional_offset += h;
            it.lp.topMargin = bottomrit - btn_additional_offset;
            it.tm = it.lp.topMargin;
            if(isanimate) {
                // The delay grows as i falls, so the lowest item appears first and each higher one
                // follows 100 ms later.
                int dl = (items.size() - i - 1) * 100;
                it.v.setScaleX(0);
                it.v.setAlpha(0.0f);
                timeline.add(new Anim.AnmCtlDelay(it.v, itani), dl, 200);
            }
            rl.addView(it.v, it.lp);
        }
        // bottomrit - btn_additional_offset is the top of the highest item, which is the limit the
        // title must stay above.
        createTitle(bottomrit - btn_additional_offset, isanimate);
        show();
    }


    /**
     * Tears the menu down at once without animations: reports false to onhide, removes the views
     * and dismisses the dialog.
     */
    public void die() {
        if(onhide != null) {
            onhide.rslt(false);
            onhide = null;
        }
        if(outside != null) {
            rl.removeView(outside);
            outside = null;
        }
        if(titletv != null) {
            rl.removeView(titletv);
            titletv = null;
        }

        for(AMenuItem it : items) {
            rl.removeView(it.v);
            it.v = null;
        }

        if(dlg != null) {
            dlg.dismiss();
            dlg = null;
        }

    }

    /**
     * Closes the menu with exit animations. completionHandler, usually an item's action, runs
     * after them, and its presence makes onhide receive true. Items already nulled are skipped, so
     * later calls do not animate them again.
     */
    public final void hide(Runnable completionHandler) {
        // Drops any entry animations still pending, so they don't run alongside the exit
        // animations.
        timeline.clear();
        if(curmenu == this)
            curmenu = null;
        if(onhide != null) {
            onhide.rslt(completionHandler != null);
            onhide = null;
        }
        outside = null;

        if(titletv != null) {
            // The title fades out over 500 ms, and then its view is removed from rl.
            timeline.add(new Anim.AnmCtlDelay(titletv, (view, f) -> {
                view.setAlpha(1-f);
            }) {
                @Override
                protected void eoa() {
                    rl.removeView(view);
                    super.eoa();
                }
            }, 0, 500);
            titletv = null;
        }

        // This is roughly when the last staggered exit ends, since item i starts at i * 50 ms and
        // runs for 200 ms. The endedW8 flag keeps the handler from running twice.
        final int tila = items.size() * 50 + 200;
        Interfaces.FloatingBool endedW8 = new Interfaces.FloatingBool(false);
        CallProxy.post(tila, () -> {
            if(completionHandler != null && !endedW8.v) {
                endedW8.v = true;
                completionHandler.run();
            }
        });

        for(int i = 0; i < items.size(); i++) {
            AMenuItem it = items.get(i);
            View V = it.v;

            // An item nulled by an earlier hide or die is skipped.
            if(it.v == null)
                continue;
            it.v = null;
            final float errc = Consts.screenWidth();
            int dl = i * 50;

            Anim.AnmCtlDelay.Animate ightide;
            // The default exit slides the item right by a full screen width while it fades to half
            // opacity.
            if(hider == null)
                ightide = (view, f) -> {
                    view.setAlpha(Bench.lerpFloat(1.0f, 0.5f, f));
                    view.setTranslationX(Bench.lerpFloat(0, errc, Anim.get_i(5).getInterpolation(f)));
                };
            else
                ightide = hider;

            timeline.add(new Anim.AnmCtlDelay(V, ightide), dl, 200);
        }
        items.clear();
        timeline.start();

        // The dialog closes 330 ms after hide, whatever the number of items.
        CallProxy.post(330, () -> {
            if(dlg != null) {
                dlg.dismiss();
                dlg = null;
            }
        });
    }

    /**
     * Gives v a rounded background filled with color i.
     */
    private final void colorize(View v, int i) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(Consts.dp20 + Consts.dp5);
        gd.setColor(i);
        v.setBackground(gd);
    }

    /**
     * A button with text and a background color but no icon.
     */
    public final View addItem(String txt, int bg, Runnable action) {
        return addItem(txt, 0, bg, action);
    }

    /**
     * A plain white centered text line with no click handling, used as a label between buttons.
     */
    public final void addItem(String txt) {
        AMenuItem it = new AMenuItem();
        items.add(it);

        TextView TV = new TextView(CoreApp.ca());
        it.v = TV;

        TV.setText(txt);
        TV.setTextSize(16f);
        TV.setTextColor(Color.WHITE);
        TV.setGravity(Gravity.CENTER);

        TV.setPadding(Consts.dp5, Consts.dp20 + Consts.dp5, Consts.dp5, Consts.dp5);
    }

    /**
     * Inflates a caller-supplied layout; the item is returned so the caller can wire up its views.
     */
    public final AMenuItem addItem(int layid) {
        LayoutInflater li = CoreApp.ca().getLayoutInflater();
        AMenuItem it = new AMenuItem();
        it.v = li.inflate(layid, null);
        it.v.setElevation(Consts.dp20);
        items.add(it);
        return it;
    }

    /**
     * Shared setup for two-button rows: each half gets half of the screen width minus 32 dp, and
     * its backing view is dp3 narrower. With no_anim the action runs while the menu stays open;
     * otherwise hide runs it after the exit animations.
     */
    private void commonbs(AMenuItem it, Runnable a, Runnable B, boolean no_anim) {
        items.add(it);

        int w = (Consts.screenWidth() - Consts.DpToPix(32)) / 2;
        LinearLayout ll = it.v.findViewById(R.id.left);
        ll.setOnClickListener(v -> {
            if(no_anim)
                a.run();
            else
                hide(a);
        });
        ll.setMinimumWidth(w);
        it.v.findViewById(R.id.leftbg).getLayoutParams().width = w - Consts.dp3;
        it.v.findViewById(R.id.ritebg).getLayoutParams().width = w - Consts.dp3;
        ll = it.v.findViewById(R.id.rite);
        ll.setOnClickListener(v -> {
            if(no_anim)
                B.run();
            else
                hide(B);
        });
        ll.setMinimumWidth(w);
    }

    /**
     * A row with two icons; a tap closes the menu before running the matching action.
     */
    public final void addItem(int left_icon, int right_icon, Runnable a, Runnable b) {
        LayoutInflater li = CoreApp.ca().getLayoutInflater();
        AMenuItem it = new AMenuItem();
        it.v = li.inflate(R.layout.rounded_float_2btn, null);
        it.v.setElevation(Consts.dp20);
        ((ImageView) it.v.findViewById(R.id.iconleft)).setImageDrawable(App.getResDrawable(left_icon));
        ((ImageView) it.v.findViewById(R.id.iconrite)).setImageDrawable(App.getResDrawable(right_icon));
        commonbs(it, a, b, false);
    }


    /**
     * A row with two texts; the icons are hidden, and taps run the actions without closing the
     * menu.
     */
    public final void addItem(String left, String right, Runnable a, Runnable b) {
        LayoutInflater li = CoreApp.ca().getLayoutInflater();
        AMenuItem it = new AMenuItem();
        it.v = li.inflate(R.layout.rounded_float_2btn, null);

        it.v.setElevation(Consts.dp20);

        it.v.findViewById(R.id.iconleft).setVisibility(View.GONE);
        it.v.findViewById(R.id.iconrite).setVisibility(View.GONE);

        TextView l = it.v.findViewById(R.id.lefttext);
        l.setVisibility(View.VISIBLE);
        l.setText(left);

        l = it.v.findViewById(R.id.ritetext);
        l.setVisibility(View.VISIBLE);
        l.setText(right);

        commonbs(it, a, b, true);
    }


    /**
     * A rounded button; an icon of 0 leaves the icon hidden. The text color comes from
     * Colors.makeTextColor for the background color, and the clickable part is returned.
     */
    public final View addItem(String txt, int icon, int bg, Runnable action) {
        LayoutInflater li = CoreApp.ca().getLayoutInflater();
        AMenuItem it = new AMenuItem();
        it.v = li.inflate(R.layout.rounded_float_button, null);
        it.v.setElevation(Consts.dp20);

        if(icon != 0) {
            ImageView img = it.v.findViewById(R.id.icon);
            img.setVisibility(View.VISIBLE);
            img.setImageDrawable(App.getResDrawable(icon));
        }

        TextView tv = it.v.findViewById(R.id.text);
        colorize(it.v.findViewById(R.id.bg), bg);
        int ft = Colors.makeTextColor(bg);
        tv.setText(txt);
        tv.setTextColor(ft);

        items.add(it);
        LinearLayout clickable = it.v.findViewById(R.id.clickable);
        clickable.setOnClickListener(v -> {
            // Clearing the listener on the first tap keeps a quick second tap from calling hide
            // again.
            v.setOnClickListener(null);
            hide(action);
        });
        clickable.setMinimumWidth(Consts.screenWidth() - Consts.DpToPix(40));
        return clickable;
    }

    /**
     * A row with a SmoothCheckBox: tapping anywhere on the row toggles the box, and the listener
     * receives the change while the menu stays open.
     */
    public final void addItem(String txt, SmoothCheckBox.OnCheckedChangeListener action) {
        LayoutInflater li = CoreApp.ca().getLayoutInflater();
        AMenuItem it = new AMenuItem();
        it.v = li.inflate(R.layout.menu_check_item, null);
        it.v.setElevation(Consts.dp20);
        TextView tv = it.v.findViewById(R.id.text);
        tv.setText(txt);
        SmoothCheckBox scb = it.v.findViewById(R.id.checkbox);

        it.v.setOnClickListener(v -> {
            scb.setChecked(!scb.isChecked(), true);
        });

        scb.setOnCheckedChangeListener(action);
        items.add(it);
    }

    /**
     * A leading '$' or '#' in ttl selects the scrollable rich-text title layout in createTitle.
     */
    public final void setTitle(String ttl) {
        this.title = ttl;
    }

    public final void setTitle(Drawable logo, String ttl) {
        this.titlepic = logo;
        this.title = ttl;
    }
}
