/*
 * Animates an image from its place on screen to a centred full-screen view over a black backdrop,
 * and back again. The constructor records the source view's screen rectangle and pauses updates of
 * any enclosing ChatView. show fades the backdrop in, drives the TransitionView from that
 * rectangle to the centred scale, and then finishes setup. off either runs the reverse animation
 * or tears everything down at once, restoring the source view and running the ondone callback. The
 * animating flag is shared by both directions: while it is set, isActive is false and off falls
 * back to an immediate close.
 */
package com.velrorix.odigo.uispecial;

import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.ctls.ChatView;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;

import java.lang.ref.WeakReference;

public class ImageViewer
{
    public static final int OFF_NOW = 0;
    public static final int OFF_NORMAL = 1;

    /**
     * Implemented by the view being enlarged, which must also be a View because both timelines
     * cast it to one; setTransition receives progress from 0 at the source to 1 at full screen.
     */
    public interface TransitionView
    {
        void begin(RelativeLayout parent, int x, int y, int w, int h, Anim.Timeline timeline);
        void end(Anim.Timeline timeline);
        void setTransition(float f);
        boolean isActive();
        void finalSetup();
        void finalClean();
        void setOnClickhandler(Runnable runnable);
        boolean scaleBack(Runnable done);
        default void preClean(){}
    }

    public static final int DURATION_MS = 300;

    /**
     * Source rectangle on screen plus the end state: scale fits the screen, and dx, dy centre the
     * unscaled rectangle.
     */
    int x;
    int y;
    float scale;
    int width;
    int height;
    float dx;
    float dy;

    WeakReference<View> viewfrom;
    AlertBase.Back back;
    TransitionView transition;
    /**
     * addx shifts the source x and subwidth narrows the source width, trimming the rectangle taken
     * from viewfrom.
     */
    int addx;
    int subwidth;
    Runnable ondone;
    /**
     * Set by a first tap, which shows the system bars; a second tap within 2 seconds closes the
     * viewer.
     */
    boolean inphotoafterclick = false;
    boolean finalsetupdone = false;
    boolean animating = false;

    public ImageViewer(TransitionView transition, int addX, int subW, View viewfrom)
    {
        this.viewfrom = new WeakReference<>(viewfrom);
        this.transition = transition;
        this.addx = addX;
        this.subwidth = subW;
        ChatView cv = findcv(initPos());
        if(cv != null)
        {
            cv.delayUpdate(true);
        }
    }

    public final boolean isAnimating()
    {
        return animating;
    }
    public final boolean isActive()
    {
        return !animating && (transition != null && transition.isActive());
    }

    /**
     * Fits the width first, then the height if the scaled height would overflow. On a 1080x2400
     * screen a 1000x500 source gives scale 1.08, dx 40 and dy 950. A 1000x2300 source would reach
     * 2484 at 1.08, so scale becomes 2400/2300, about 1.04.
     */
    private void updateScale()
    {
        int sw = Consts.screenWidth();
        int sh = Consts.screenHeight();

        scale = ((float)sw)/width;
        dx = 0.5f * (sw - width);
        dy = 0.5f * (sh - height);

        if(sh - height*scale < 0)
        {
            scale = ((float)sh)/height;
        }
    }

    /**
     * Walks up the parent chain to the nearest ChatView; returns null when there is none or child
     * is null.
     */
    static ChatView findcv(View child)
    {
        if(child == null)
        {
            return null;
        }

        ViewParent search = child.getParent();
        while(search != null)
        {
            if(search instanceof ChatView)
            {
                return (ChatView)search;
            }
            search = search.getParent();
        }
        return null;
    }

    /**
     * Expects the weakly held source view to still exist; its size and screen position become the
     * start of the animation.
     */
    private View initPos()
    {
        View from = (viewfrom != null ? viewfrom.get():null);
        int[] global = new int[2];
        from.getLocationOnScreen(global);
        x = global[0]+addx;
        y = global[1];
        width = from.getWidth() - subwidth;
        height = from.getHeight();
        updateScale();
        return from;
    }

    /**
     * Bars are shown whenever asked or when there is no backdrop; otherwise the window goes
     * immersive-sticky fullscreen with navigation hidden.
     */
    private void showSys(boolean show)
    {
        if(show || back == null)
        {
            CoreApp.ca().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        else
        {
            CoreApp.ca().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Reached both from the end of the opening animation and from the 400 ms post in show;
     * finalsetupdone lets only the first call do the work.
     */
    private void finalSetup()
    {
        G.get().clrBit(1048576);
        if(finalsetupdone)
        {
            return;
        }
        finalsetupdone = true;
        if(transition != null)
        {
            transition.finalSetup();
        }
        App.hideKeyboard();
        showSys(false);
        animating = false;
    }

    /**
     * Call once after construction with a non-null transition; ondone runs after the viewer has
     * fully closed.
     */
    public final void show(final Runnable ondone)
    {
        this.ondone = ondone;
        final Anim.Timeline timeline = new Anim.Timeline();
        back = AlertBase.createFullScreenBack();
        timeline.add(new Anim.AnmCtlDelay(back.black, (view, fraction) -> view.setAlpha(fraction)), 0, DURATION_MS);

        transition.setTransition(0);
        timeline.add(new Anim.AnmCtlDelay((View)transition, new Anim.AnmCtlDelay.Animate() {
            boolean started = false;
            @Override
            public void animate(View view, float t) {
                // An instant off() during the opening nulls transition.
                if(transition == null)
                {
                    return;
                }
                if(!started)
                {
                    // The source view is hidden on the first frame, so it stays visible until the
                    // enlarged copy starts moving.
                    View viewfrom = (ImageViewer.this.viewfrom != null ? ImageViewer.this.viewfrom.get():null);
                    if(viewfrom != null)
                    {
                        viewfrom.setVisibility(View.INVISIBLE);
                    }
                    started = true;
                }
                transition.setTransition(t);
                float s = Bench.lerpFloat(1, scale, Anim.get_i(0).getInterpolation(t));
                view.setScaleX(s);
                view.setScaleY(s);
                float k = Anim.get_i(1).getInterpolation(t);
                view.setTranslationX(Bench.lerpFloat(x, dx, k));
                view.setTranslationY(Bench.lerpFloat(y, dy, k));
            }
        }) {
            @Override
            protected void eoa() {
                super.eoa();
                ImageViewer.this.finalSetup();
            }
        }, 0, DURATION_MS);
        animating = true;

        transition.begin(back, x, y, width, height, timeline);
        transition.setOnClickhandler(() -> {
            if(inphotoafterclick)
            {
                inphotoafterclick = false;
                off(ImageViewer.OFF_NORMAL);
            }
            else
            {
                inphotoafterclick = true;
                // When the timer ends, the bars are hidden again only if the viewer is still open
                // and not animating.
                CallProxy.post(2000, () -> {
                    inphotoafterclick = false;
                    if (isActive())
                    {
                        showSys(false);
                    }
                });
                showSys(true);
            }
        });


        // Second route to finalSetup, beside the end of the timeline.
        CallProxy.post(400, this::finalSetup);
        timeline.start();
    }

    /**
     * Resumes the ChatView paused by the constructor, then skips the rest when back is null, which
     * includes a viewer that was never shown.
     */
    private void finalClean()
    {
        View viewfrom = (this.viewfrom != null ? this.viewfrom.get():null);
        ChatView cv = findcv(viewfrom);
        if(cv != null)
        {
            cv.delayUpdate(false);
        }
        animating = false;
        if(back == null)
        {
            return;
        }
        transition.finalClean();
        transition = null;
        back = back.noNeedAnymore();
        if(ondone != null)
        {
            ondone.run();
            ondone = null;
        }
    }

    /**
     * Returns true when an animated close has started or nothing is left to close, and false after
     * an immediate teardown. Any how passed during an animation becomes OFF_NOW, and values above
     * OFF_NORMAL animate the close without trying scaleBack.
     */
    public boolean off(int how)
    {
        if(animating)
        {
            how = OFF_NOW;
        }

        if(how > 0)
        {
            if(transition == null)
            {
                return true;
            }

            animating = true;

            if(how == OFF_NORMAL)
            {
                showSys(true);
                // If the transition accepts scaleBack, it runs its own animation and this method
                // returns; its callback re-enters with how 2 to finish.
                if(transition.scaleBack(() -> {
                    animating = false;
                    // animated close without another scale back
                    off(2);
                }))
                {
                    return true;
                }
            }

            final View viewfrom = (this.viewfrom != null ? this.viewfrom.get():null);
            final Anim.Timeline timeline = new Anim.Timeline();
            transition.end(timeline);
            timeline.add(new Anim.AnmCtlDelay(back.black, (view, fraction) -> {
                view.setAlpha(1-fraction);
            }), 0, DURATION_MS);
            // Mirrors the opening: scale and position go from the centred state back to the source
            // rectangle, with the two interpolators swapped.
            timeline.add(new Anim.AnmCtlDelay((View)transition, (view, fraction) -> {
                if(transition == null)
                {
                    return;
                }
                float s = Bench.lerpFloat(scale, 1, Anim.get_i(1).getInterpolation(fraction));
                view.setScaleX(s);
                view.setScaleY(s);
                float k = Anim.get_i(0).getInterpolation(fraction);
                view.setTranslationX(Bench.lerpFloat(dx, x, k));
                view.setTranslationY(Bench.lerpFloat(dy, y, k));
                transition.setTransition(1-fraction);
            }) {
                @Override
                protected void eoa() {
                    super.eoa();
                    if(viewfrom != null)
                    {
                        viewfrom.setVisibility(View.VISIBLE);
                    }
                    // The transition is made transparent before finalClean; the 400 ms post below
                    // is a second route to finalClean.
                    CallProxy.post(() -> {
                            if(ImageViewer.this.transition != null)
                            {
                                ImageViewer.this.transition.preClean();
                                ((View)ImageViewer.this.transition).setAlpha(0);
                            }
                            ImageViewer.this.finalClean();
                    });
                }
            }, 0, DURATION_MS);
            CallProxy.post(400, this::finalClean);
            timeline.start();
            return true;
        }

        // Immediate close: the bars come back, the backdrop is released, and the transition is
        // cleaned with preClean before finalClean. The callback runs once, the source view is
        // shown again and its ChatView resumes updating.
        showSys(true);
        back = back.noNeedAnymore();

        if(transition != null)
        {
            transition.preClean();
            transition.finalClean();
            transition = null;
        }
        if(ondone != null)
        {
            ondone.run();
            ondone = null;
        }

        View viewfrom = (this.viewfrom != null ? this.viewfrom.get():null);
        if(viewfrom != null)
        {
            viewfrom.setVisibility(View.VISIBLE);
            ChatView cv = findcv(viewfrom);
            if(cv != null)
            {
                cv.delayUpdate(false);
            }
        }

        return false;
    }
}
