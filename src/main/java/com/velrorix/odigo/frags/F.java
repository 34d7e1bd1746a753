/*
 * Base fragment class that lets a caller arm a custom entrance animation just before navigating,
 * built from a screen point, a rectangle, a horizontal line or a plain fade. The armed animator
 * waits in one static slot shared by every subclass. prepareTransAnimation takes it out the next
 * time a fragment enters (direction 1), and falls back to a slide-in with a small rotation when
 * nothing is armed. Directions 2 and 3 give a hold-still animator and a slide-out. Each arming
 * method also calls lockClick with the same duration as its animation.
 */
package com.velrorix.odigo.frags;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.ui.Frag;

import java.util.ArrayList;

public abstract class F<STATE> extends Frag<STATE> {

    /**
     * Pending entrance animator. Only the most recent arming call counts, and the slot is emptied
     * when prepareTransAnimation consumes it or when aClear runs.
     */
    private static Animator prepa;

    protected F() {}

    protected F(int globsubsmask) { super(globsubsmask); }

    /**
     * Uses the centre of the view on screen as the origin. For example, a 200x80 view at (100,400)
     * arms from (200,440).
     */
    public static void aPoint(View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        aPoint(loc[0] + v.getWidth()/2, loc[1] + v.getHeight()/2);
    }

    /**
     * The x/y values are offsets from the final position of a full-screen page, so the page starts
     * centred on (x,y) and slides to 0 while growing from scale 0. On a 1080-wide screen, x=200
     * starts at 200-540 = -340.
     */
    public static void aPoint(int x, int y) {

        CoreApp.ca().lockClick(200);

        AnimatorSet as = new AnimatorSet();
        // An AnimatorSet's duration overrides the durations of all its children, so the five
        // animators below run for 200 ms.
        as.setDuration(200);

        ObjectAnimator oax = new ObjectAnimator();
        oax.setPropertyName("x");
        oax.setFloatValues(x-Consts.screenWidth()/2, 0);
        oax.setInterpolator(Anim.get_i(1));
        ObjectAnimator oay = new ObjectAnimator();
        oay.setPropertyName("y");
        oay.setFloatValues(y-Consts.screenHeight()/2, 0);
        oay.setInterpolator(Anim.get_i(1));

        ObjectAnimator oasy = new ObjectAnimator();
        oasy.setPropertyName("scaleY");
        oasy.setFloatValues(0,1);
        oasy.setInterpolator(Anim.get_i(1));
        ObjectAnimator oasx = new ObjectAnimator();
        oasx.setPropertyName("scaleX");
        oasx.setFloatValues(0,1);
        oasx.setInterpolator(Anim.get_i(1));

        ObjectAnimator oaa = new ObjectAnimator();
        oaa.setPropertyName("alpha");
        // The four keyframes are evenly spaced, so opacity reaches 1 a third of the way into the
        // animation, as shaped by interpolator 3, and then holds.
        oaa.setFloatValues(0, 1, 1, 1);
        oaa.setInterpolator(Anim.get_i(3));

        as.playTogether(oax, oay, oasy, oasx, oaa);
        prepa = as;
    }

    public static void aClear() {
        prepa = null;
    }

    /**
     * A null view returns without arming anything, so any animation armed earlier stays pending.
     * The top edge is shifted by the status bar constant before delegating.
     */
    public static void aRect(View v) {
        if(v==null) return;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        aRect(loc[0], loc[1]+Consts.const_statusbarheight, v.getWidth(), v.getHeight());
    }

    /**
     * Starts the page scaled and centred onto the rectangle, then expands it to full screen. With
     * a 1080-wide screen, w=540 at x=0 gives scaleX starting at 0.5 and x starting at 270-540 =
     * -270.
     */
    public static void aRect(int x, int y, int w, int h) {

        CoreApp.ca().lockClick(250);

        AnimatorSet as = new AnimatorSet();
        as.setDuration(250);

        ArrayList<Animator> list = new ArrayList<>();

        // If the rectangle already spans the full screen width or height, that axis needs no
        // movement or scaling, so its animators are left out.
        boolean doX = w != Consts.screenWidth();
        boolean doY = h != Consts.screenHeight();

        if(doX) {
            // dx
            ObjectAnimator oa = new ObjectAnimator();
            oa.setPropertyName("x");
            oa.setFloatValues((x + w/2) - Consts.screenWidth()/2, 0);
            oa.setInterpolator(Anim.get_i(2));
            list.add(oa);

            float sx = (float)w/Consts.screenWidth();

            ObjectAnimator oasx = new ObjectAnimator();
            oasx.setPropertyName("scaleX");
            oasx.setFloatValues(sx, 1);
            oasx.setInterpolator(Anim.get_i(2));
            list.add(oasx);
        }

        if(doY) {
            ObjectAnimator oay = new ObjectAnimator();
            oay.setPropertyName("y");
            oay.setFloatValues((y + h/2) - Consts.screenHeight()/2, 0);
            oay.setInterpolator(Anim.get_i(2));

            float sy = (float)h/Consts.screenHeight();

            ObjectAnimator oasy = new ObjectAnimator();
            oasy.setPropertyName("scaleY");
            oasy.setFloatValues(sy, 1);
            oasy.setInterpolator(Anim.get_i(2));

            list.add(oay);
            list.add(oasy);
        }

        // Alpha
        ObjectAnimator oa = new ObjectAnimator();
        oa.setPropertyName("alpha");
        oa.setFloatValues(0, 1, 1, 1);
        oa.setInterpolator(Anim.get_i(3));
        list.add(oa);

        as.playTogether(list);
        prepa = as;
    }

    public static void aAlpha() { aAlpha(false); }

    /**
     * Arms a fade only. With inbackground set, the keyframes 0,1,1,1 make the page fully visible
     * within the first third. Otherwise, 0,0,1 keeps it invisible for the first half and then
     * fades it in over the second half.
     */
    public static void aAlpha(boolean inbackground) {
        CoreApp.ca().lockClick(300);

        ObjectAnimator fade = new ObjectAnimator();
        fade.setDuration(300);

        if(inbackground) {
            fade.setFloatValues(0, 1, 1, 1);
            fade.setPropertyName("alpha");
            fade.setInterpolator(Anim.get_i(3));
        } else {
            fade.setFloatValues(0, 0, 1);
            fade.setPropertyName("alpha");
            fade.setInterpolator(Anim.get_i(3));
        }

        fade.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
            // When the fade ends, summons 32 on Glob with this animator.
            @Override public void onAnimationEnd(Animator animation) {
                Glob.inst.summon(32, fade);
            }
        });

        prepa = fade;
    }
    
    /**
     * Vertical-only version of aPoint: the page opens out from a horizontal line at screen
     * position y. It scales in Y from 0 and slides from the y offset, with no x movement.
     */
    public static void aLine(int y) {

        CoreApp.ca().lockClick(200);

        AnimatorSet as = new AnimatorSet();
        as.setDuration(200);

        ObjectAnimator oa = new ObjectAnimator();
        oa.setPropertyName("y");
        oa.setFloatValues(y-Consts.screenHeight()/2, 0);
        oa.setInterpolator(Anim.get_i(1));
        ObjectAnimator oas = new ObjectAnimator();
        oas.setPropertyName("scaleY");
        oas.setFloatValues(0,1);
        oas.setInterpolator(Anim.get_i(1));

        // Alpha
        ObjectAnimator oaa = new ObjectAnimator();
        oaa.setPropertyName("alpha");
        oaa.setFloatValues(0, 1, 1, 1);
        oaa.setInterpolator(Anim.get_i(3));

        as.playTogether(oa, oas, oaa);
        prepa = as;
    }
    
    @Override
    public int prepareTransAnimation(int direction) {
        if(direction == 1) {
            if(prepa != null) {
                Animator r = prepa;
                // The slot is cleared before use, so an armed animation plays for one entrance
                // only and later navigations get the default.
                prepa = null;
                transanim = r;
                return (int)r.getDuration();
            }

            // Default entrance: the page slides in from one screen width to the right, fades in
            // and straightens from -10 degrees.
            AnimatorSet as = new AnimatorSet();
            as.setDuration(200);

            ObjectAnimator oaxl = new ObjectAnimator();
            oaxl.setPropertyName("x");
            oaxl.setFloatValues(Consts.screenWidth(), 0);
            oaxl.setInterpolator(Anim.get_i(1));
            ObjectAnimator oaal = new ObjectAnimator();
            oaal.setPropertyName("alpha");
            oaal.setFloatValues(0, 1);
            oaal.setInterpolator(Anim.get_i(1));
            ObjectAnimator oarol = new ObjectAnimator();
            oarol.setPropertyName("rotation");
            oarol.setFloatValues(-10, 0);
            oarol.setInterpolator(Anim.get_i(0));

            as.playTogether(oaxl, oaal, oarol);
            transanim = as;
            return 200;
        } else if(direction == 2) {
            ObjectAnimator dummet1 = new ObjectAnimator();
            dummet1.setPropertyName("z");
            dummet1.setFloatValues(-1, -1);
            dummet1.setDuration(200);

            transanim = dummet1;
            return 200;

        } else if(direction == 3) {
            AnimatorSet as = new AnimatorSet();
            as.setDuration(200);

            ObjectAnimator oadu = new ObjectAnimator();
            oadu.setPropertyName("z");
            oadu.setFloatValues(10, 10);

            ObjectAnimator oax = new ObjectAnimator();
            oax.setPropertyName("x");
            oax.setFloatValues(0, Consts.screenWidth());
            oax.setInterpolator(Anim.get_i(0));
            ObjectAnimator oaa = new ObjectAnimator();
            oaa.setPropertyName("alpha");
            oaa.setFloatValues(1, 0);
            oaa.setInterpolator(Anim.get_i(0));
            ObjectAnimator oaro = new ObjectAnimator();
            oaro.setPropertyName("rotation");
            oaro.setFloatValues(0, 10);
            oaro.setInterpolator(Anim.get_i(0));

            as.playTogether(oadu, oax, oaa, oaro);
            transanim = as;
            return 200;
        }


        return 0;
    }

    protected NoState prepareState(NoState state, Object param) { return null; }
}
