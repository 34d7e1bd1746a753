/*
 * Static animation helpers for Android views, built on a table of seven interpolator functions
 * indexed by the I_ constants, thin listener adapters, and ValueAnimator wrappers that report each
 * frame and then the exact final value flagged as the end. Higher-level tools use those wrappers:
 * slide and shake effects, circle and capsule overlays that draw themselves growing and then post
 * removal of their view, and a Timeline that drives several delayed per-view controls from one
 * linear 0..1 run. There are also state machines that queue the latest requested state while a
 * transition is running, and data animators that fade from a current value to a target.
 * TextAnimator reveals new text one random character per 10 ms step and animates horizontal text
 * scale so the text fits a requested width. SplineOverScroller is a separate time-based fling
 * model whose position comes from update() reading the animation clock.
 */
package com.velrorix.toolkit;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velrorix.toolkit.ui.Clipable;

import java.util.ArrayList;
import java.util.HashMap;

public class Anim {
    /**
     * Indices into interpolators; get_i does no range check, so any value outside 0..6 throws
     * ArrayIndexOutOfBoundsException.
     */
    final public static int I_ACCELERATE = 0;
    final public static int I_DECELERATE = 1;
    final public static int I_ACCELERATE_DECELERATE = 2;
    final public static int I_LINEAR = 3;
    final public static int I_SHAKE = 4;
    final public static int I_ANTICIPATE = 5;
    final public static int I_OVERSHOOT = 6;
    private final static int I_COUNT = 7;
    /**
     * Shared table filled once by the static initializer; every helper that takes an interpolator
     * index reads it through get_i.
     */
    static Interpolator[] interpolators = new Interpolator[I_COUNT];

    static {
        // Quadratic ease-in: 0 maps to 0, 0.5 to 0.25 and 1 to 1.
        interpolators[I_ACCELERATE] = x -> (float) x * x;
        // Mirror of the ease-in, 1-(1-x)^2, so 0.5 maps to 0.75 and the motion slows toward the
        // end.
        interpolators[I_DECELERATE] = x -> {
            float xi = 1 - x;
            return 1 - xi * xi;
        };
        // Half a cosine period shifted up: x=0 gives cos(pi)/2+0.5=0, x=0.5 gives 0.5, and x=1
        // gives cos(2pi)/2+0.5=1.
        interpolators[I_ACCELERATE_DECELERATE] = x -> (float) (Math.cos((x + 1) * Math.PI) / 2.0f) + 0.5f;
        interpolators[I_LINEAR] = x -> x;
        // Unlike the others, this is not a 0-to-1 curve: the output starts and ends at 0.5, and
        // the sine swing is scaled by (1-x), so it dies out. Over a symmetric range such as -h..h,
        // an output of 0.5 means the midpoint, zero.
        interpolators[I_SHAKE] = x -> (float) (((1 - x) * Math.sin(x * 12.56637061) + 1) * 0.5);
        // x^2(3x-2) first dips below zero (x=0.5 gives -0.125) and then reaches 1 at x=1, so the
        // motion pulls back before moving.
        interpolators[I_ANTICIPATE] = x -> x * x * (x * 3 - 2);
        // With x shifted to x-1, x^2(2+3x)+1 gives 0 at the start and 1 at the end but goes above
        // 1 in between: x=0.5 yields 0.25*0.5+1=1.125.
        interpolators[I_OVERSHOOT] = x -> {
            x = x - 1;
            return x * x * (2 + 3 * x) + 1;
        };
    }

    public static Interpolator get_i(int i) {
        return interpolators[i];
    }

    /**
     * Slides v down by twice Consts.dp48 over 200 ms with ease-in. It does nothing for null or for
     * a view that is not VISIBLE. Only translationY is animated, and aftermath runs from the
     * animator's end callback.
     */
    public static void hide(final View v, final Runnable aftermath) {
        if (v == null) return;
        if (v.getVisibility() != View.VISIBLE) return;
        ValueAnimator a = ValueAnimator.ofFloat(0, 1);
        a.setDuration(200);
        a.setInterpolator(get_i(Anim.I_ACCELERATE));
        a.addUpdateListener(animation -> {
            v.setTranslationY((float) animation.getAnimatedValue() * Consts.dp48 * 2.f);
        });
        onEnd(a, aftermath);
        a.start();
    }

    /**
     * Reverse of hide: makes v visible first so the slide can be seen, then eases translationY
     * from 2*Consts.dp48 back to 0. Unlike hide it runs even when v is already visible, so the
     * view jumps to the offset position and slides in again.
     */
    public static void show(final View v, Runnable aftermath) {
        if (v == null) return;
        v.setVisibility(View.VISIBLE);
        ValueAnimator a = ValueAnimator.ofFloat(1, 0);
        a.setDuration(200);
        a.setInterpolator(get_i(I_DECELERATE));
        a.addUpdateListener(animation -> v.setTranslationY((float) animation.getAnimatedValue() * Consts.dp48 * 2.f));
        onEnd(a, aftermath);
        a.start();
    }

    /**
     * setAnimationListener replaces any listener already on the Animation. onStart, onStartEnd and
     * the Animation overloads of onEnd therefore overwrite each other; use onStartEnd when both
     * hooks are needed.
     */
    public static void onStart(Animation a, Runnable r) {
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                r.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public static void onStartEnd(Animation a, Runnable rs, Runnable re) {
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                re.run();
            }

            @Override
            public void onAnimationStart(Animation animation) {
                rs.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public static void onEnd(Animation a, Runnable r) {
        onEnd(a, r, false);
    }

    /**
     * With postFix set, r is handed to CallProxy.post instead of running inside the framework's
     * end callback.
     */
    public static void onEnd(Animation a, Runnable r, final boolean postFix) {
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (postFix) CallProxy.post(r);
                else r.run();
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Adds rather than replaces a listener, so several onEnd calls on one ValueAnimator all fire.
     * The platform also delivers onAnimationEnd after cancel(), so r runs for a cancelled animator
     * too.
     */
    public static void onEnd(ValueAnimator a, Runnable r) {
        a.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                r.run();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Uses the ease-in-out curve by default.
     */
    public static void animate(float sv, final float ev, int dur, final Interfaces.FloatBoolResult mr) {
        animate(sv, ev, dur, I_ACCELERATE_DECELERATE, mr);
    }

    /**
     * Every frame reports the animated value with false. The end callback then reports exactly ev
     * with true, so mr gets the precise final value once as an end marker, even if the last frame
     * already delivered the same number.
     */
    public static void animate(float sv, final float ev, int dur, int interpolator, final Interfaces.FloatBoolResult mr) {
        ValueAnimator a;
        a = ValueAnimator.ofFloat(sv, ev);
        a.setDuration(dur);
        a.setInterpolator(get_i(interpolator));
        a.addUpdateListener(animation -> mr.rslt((float) animation.getAnimatedValue(), false));
        onEnd(a, () -> mr.rslt(ev, true));
        a.start();
    }

    /**
     * Linear 0..1 run whose returned Cancelable stops the animator. Because end listeners still
     * fire after a cancel, mr also receives (1.0, true) when the run is cancelled.
     */
    public static Interfaces.Cancelable animate(int dur, final Interfaces.FloatBoolResult mr) {
        ValueAnimator a;
        a = ValueAnimator.ofFloat(0, 1);
        a.setDuration(dur);
        a.setInterpolator(get_i(I_LINEAR));
        a.addUpdateListener(animation -> mr.rslt((float) animation.getAnimatedValue(), false));
        onEnd(a, () -> mr.rslt(1.0f, true));
        a.start();
        return () -> a.cancel();
    }


    /**
     * Moves translationX back and forth around zero between -howfar and howfar for 500 ms using
     * the SHAKE curve, whose 0.5 midpoint maps to zero translation. The final callback then pins
     * it to exactly 0.
     */
    public static void shake(View v, float howfar) {
        if (v == null) return;
        animate(-howfar, howfar, 500, I_SHAKE, (v1, last) -> {
            v.setTranslationX(v1);
            if (last) v.setTranslationX(0.f);
        });
    }

    /**
     * Minimal text target used by TextAnimator. The scaling defaults do nothing, and
     * measureTextWidth returns null by default, which TextAnimator treats as "cannot measure yet".
     */
    public static interface TextAcceptor {
        void setText(CharSequence s);

        default void setTextScaleX(float tsx) {
        }

        default float getTextScaleX() {
            return 1.0f;
        }

        default Float measureTextWidth(String s) {
            return null;
        }
    }

    public static TextAcceptor makeTextAcceptor(final TextView tv) {
        return new TextAcceptor() {
            @Override
            public void setText(CharSequence s) {
                tv.setText(s);
            }

            @Override
            public void setTextScaleX(float tsx) {
                tv.setTextScaleX(tsx);
            }

            @Override
            public float getTextScaleX() {
                return tv.getTextScaleX();
            }

            @Override
            public Float measureTextWidth(String s) {
                // getLayout is null until the TextView has been laid out, so no width is available
                // before its first layout. The width comes from the layout's paint and therefore
                // reflects the current textScaleX.
                Layout l = tv.getLayout();
                if (l == null) return null;
                return l.getPaint().measureText(s);
            }
        };
    }

    /**
     * Adds a plain View the size of dst whose background is a CircleZoomAnimation. Only
     * RelativeLayout parents are handled; any other parent is ignored. Removal of the view is
     * posted 50 ms after the zoomend gate opens.
     */
    public static void circleZoom(final ViewGroup dst, View origin, int color) {
        RelativeLayout.LayoutParams rl = null;
        if (dst instanceof RelativeLayout)
            rl = new RelativeLayout.LayoutParams(dst.getWidth(), dst.getHeight());
        if (rl != null) {
            final View v = new View(dst.getContext());
            // zoomend runs its action only after both the drawable's onstop call and a matching
            // global event have arrived.
            v.setBackground(new CircleZoomAnimation(dst, origin, color, new zoomend(() -> {
                CallProxy.post(50, () -> {
                    dst.removeView(v);
                });
            })));
            dst.addView(v, rl);
        }
    }

    /**
     * Same construction as circleZoom, but with the capsule drawable and a 350 ms delay before the
     * overlay is removed.
     */
    public static void capsuleZoom(final ViewGroup dst, View origin, int color) {
        RelativeLayout.LayoutParams rl = null;
        if (dst instanceof RelativeLayout)
            rl = new RelativeLayout.LayoutParams(dst.getWidth(), dst.getHeight());
        if (rl != null) {
            final View v = new View(dst.getContext());
            v.setBackground(new CapsuleZoomAnimation(dst, origin, color, new zoomend(() -> {
                CallProxy.post(350, () -> {
                    dst.removeView(v);
                });
            })));
            dst.addView(v, rl);
        }
    }

    /**
     * Creates an overlay the size of origin that grows a copy of origin's background until it
     * covers dst. The overlay is placed with margins at origin's offset inside dst, so origin must
     * sit below dst in the view tree. Otherwise the parent walk leaves the view tree and the cast
     * to View fails.
     */
    public static void capsuleZoom(final ViewGroup dst, View origin) {
        RelativeLayout.LayoutParams rl = null;
        if (dst instanceof RelativeLayout)
            rl = new RelativeLayout.LayoutParams(origin.getWidth(), origin.getHeight());
        if (rl != null) {
            final TransZoomView v = new TransZoomView(dst.getContext());
            Drawable d = origin.getBackground();
            // Only a Graphics.GradientDrawable background is used. A new Graphics.GradientDrawable
            // built from it becomes the overlay's background, and its radius seeds innerRadius.
            if (d instanceof Graphics.GradientDrawable) {
                Graphics.GradientDrawable cp = new Graphics.GradientDrawable((Graphics.GradientDrawable) d);
                v.setBackground(cp);
                v.innerRadius = cp.radius;
            }
            int left = origin.getLeft();
            int top = origin.getTop();
            View v1 = origin;
            // Sums each ancestor's left/top up to dst to get origin's position in dst coordinates,
            // subtracting ScrollView scroll offsets so the overlay lands where origin is drawn.
            // Example: origin at (10,20) inside a ScrollView at (0,100) scrolled down 50 gives
            // (10,70).
            while ((v1.getParent() != dst)) {
                v1 = (View) v1.getParent();
                left += v1.getLeft();
                top += v1.getTop();
                if (v1 instanceof ScrollView) {
                    ScrollView sv = (ScrollView) v1;
                    left -= sv.getScrollX();
                    top -= sv.getScrollY();
                }
            }
            v.left = left;
            v.right = left + origin.getWidth();
            v.top = top;
            v.bottom = top + origin.getHeight();
            v.parentWidth = dst.getWidth();
            v.parentHeight = dst.getHeight();
            rl.leftMargin = left;
            rl.topMargin = top;
            // A snapshot is taken only when origin is a ViewGroup with exactly one child. That
            // child is drawn at the bitmap's corner, ignoring its own offset inside origin;
            // without a snapshot TransZoomView shows only the background.
            if (origin instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) origin;
                if (vg.getChildCount() == 1) {
                    v.bmp = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(v.bmp);
                    vg.getChildAt(0).draw(c);
                }
            }
            // lockClick gets the zoom's 300 ms duration. The animation starts before the view is
            // added, and the TransZoomView itself receives every frame as the FloatBoolResult.
            CoreApp.ca().lockClick(300);
            animate(0, 1, 300, v);
            dst.addView(v, rl);
        }
    }

    /**
     * Two-input gate: run() sets bit 1, and a global event whose type has bit 0x20 and whose
     * parameter is an ObjectAnimator sets bit 2. The action runs once both are set, in either
     * order. bits is then set to 4, so later signals can never make it equal 3 again and the
     * action cannot repeat. The gate registers with Glob.inst when constructed and unregisters
     * after firing.
     */
    private static class zoomend implements Runnable, Glob.Receiver {
        int bits = 0;
        Runnable action;

        zoomend(Runnable r) {
            action = r;
            Glob.inst.reg(this, 32);
        }

        @Override
        public void run() {
            bits |= 1;
            if (bits == 3) {
                bits = 4;
                action.run();
                Glob.inst.unreg(this);
            }
        }

        @Override
        public void globalEvent(int evType, Object param) {
            if ((evType & 0x20) != 0)
                if (param instanceof ObjectAnimator) {
                    bits |= 2;
                    if (bits == 3) {
                        bits = 4;
                        action.run();
                        Glob.inst.unreg(this);
                    }
                }
        }
    }

    /**
     * A Drawable that animates itself: draw() schedules run() 10 ms later while start is nonzero,
     * and run() moves val over 300 ms (invDur) with ease-in, fades the origin snapshot out and
     * invalidates. Subclasses only choose valFrom/valTo and how val is drawn and clipped.
     * Scheduling needs the Drawable.Callback that the host View supplies when the drawable is set
     * as its background.
     */
    abstract static class ZoomAnimation extends Drawable implements Runnable {

        float val; //part of width circle/capsule
        float valFrom;
        float valTo;
        /**
         * Timing starts when the drawable is constructed, not at its first draw. Zero doubles as
         * the "finished" flag checked in draw().
         */
        protected long start = SystemClock.uptimeMillis();
        Paint p = new Paint();
        Paint snapshotPaint = new Paint();
        float invDur = 1 / 300.f;
        protected Clipable clipor = Clipable.prepare();
        protected Bitmap snapshot;
        int width;
        int height;
        int originX;
        int originY;

        protected Runnable onstop;

        protected ZoomAnimation(View dst, View origin, final Runnable onstop) {
            // The snapshot and originX/originY use the same ancestor walk as capsuleZoom, in dst
            // coordinates, so the snapshot is drawn exactly over origin.
            snapshot = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), Bitmap.Config.ARGB_8888);
            width = origin.getWidth();
            height = origin.getHeight();
            originX = origin.getLeft();
            originY = origin.getTop();
            View v = origin;
            while ((v.getParent() != dst)) {
                v = (View) v.getParent();
                originX += v.getLeft();
                originY += v.getTop();
                if (v instanceof ScrollView) {
                    ScrollView sv = (ScrollView) v;
                    originX -= sv.getScrollX();
                    originY -= sv.getScrollY();
                }
            }
            origin.draw(new Canvas(snapshot));
            this.onstop = onstop;
            // prepare runs only after width, height and the origin offsets are set, because
            // subclasses compute valFrom/valTo from them. val and the clip path are initialised
            // only after that.
            prepare(dst, origin);
            val = valFrom;
            updateClipor();
        }

        protected abstract void prepare(View dst, View origin);

        protected abstract void onDraw(Canvas c);

        protected abstract void setupClipPath(Path path);

        protected final void updateClipor() {
            if (clipor.hasTarget()) {
                if (clipor.path == null) clipor.path = new Path();
                else clipor.path.reset();
                setupClipPath(clipor.path);
                clipor.invalidate();
            }
        }

        /**
         * Example: 150 ms after construction dt=0.5, ease-in gives 0.25 of the way from valFrom to
         * valTo, and the snapshot alpha is round(0.5*255)=128. Past 300 ms onstop runs and dt is
         * clamped to 1, so the last frame draws the full shape with a fully transparent snapshot.
         */
        public void run() {
            float dt = (SystemClock.uptimeMillis() - start) * invDur;
            if (dt > 1) {
                // Clearing start stops draw() from scheduling further frames.
                start = 0;
                onstop.run();
                Clipable.noMoreClip();
                dt = 1;
            }
            val = Bench.lerpFloat(valFrom, valTo, get_i(I_ACCELERATE).getInterpolation(dt));
            updateClipor();
            snapshotPaint.setAlpha(Math.round((1 - dt) * 255));
            invalidateSelf();
        }

        @Override
        public void draw(Canvas c) {
            long now = SystemClock.uptimeMillis();
            onDraw(c);
            c.drawBitmap(snapshot, originX, originY, snapshotPaint);
            // The next frame is requested 10 ms after the time read before onDraw.
            if (start != 0) scheduleSelf(this, now + 10);
        }

        /**
         * Alpha and colour filters are ignored. The drawable always reports TRANSLUCENT because
         * its shape covers only part of its bounds.
         */
        @Override
        public void setAlpha(int i) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    static class CircleZoomAnimation extends ZoomAnimation {
        CircleZoomAnimation(View dst, View origin, int color, Runnable onstop) {
            super(dst, origin, onstop);
            p.setColor(color);
        }

        @Override
        protected void prepare(View dst, View origin) {
            // Starts as the circle inscribed in origin (half the shorter side, integer division)
            // and ends at the distance from origin's centre to dst's farthest corner, so the final
            // circle covers dst. Example: a 1080x1920 dst and centre (200,300) give across1=880,
            // across2=1620 and valTo=(int)sqrt(3398800)=1843.
            valFrom = Math.min(width, height) / 2;
            final int cx = originX + width / 2;
            final int cy = originY + height / 2;
            final int pw = dst.getWidth();
            final int ph = dst.getHeight();
            int across1 = Math.max(cx, pw - cx);
            int across2 = Math.max(cy, ph - cy);
            valTo = (int) Math.sqrt(across1 * across1 + across2 * across2);
        }

        @Override
        protected void onDraw(Canvas c) {
            c.drawCircle(originX + width / 2, originY + height / 2, val, p);
        }

        @Override
        protected void setupClipPath(Path path) {
            path.addCircle(originX + width / 2, originY + height / 2, val, Path.Direction.CW);
        }
    }

    static class CapsuleZoomAnimation extends ZoomAnimation {
        CapsuleZoomAnimation(View dst, View origin, int color, Runnable onstop) {
            super(dst, origin, onstop);
            p.setColor(color);
        }

        @Override
        protected void prepare(View dst, View origin) {
            // Here val is the outward growth on every side, not a radius. It ends at the larger
            // gap above or below origin within dst; horizontal room is not considered. Example:
            // origin top 300 and height 100 in a dst 1920 high gives max(300,1520)=1520.
            valFrom = 0;
            int ph = dst.getHeight();
            int across2 = Math.max(originY, ph - (originY + height));
            valTo = across2;
        }

        @Override
        protected void onDraw(Canvas c) {
            // A corner radius of height/2+val keeps the ends round as the rectangle grows;
            // height/2 uses integer division.
            c.drawRoundRect(originX - val, originY - val, originX + width + val, originY + height + val, height / 2 + val, height / 2 + val, p);
        }

        @Override
        protected void setupClipPath(Path path) {
            path.addRoundRect(originX - val, originY - val, originX + width + val, originY + height + val, height / 2 + val, height / 2 + val, Path.Direction.CW);
        }
    }

    /**
     * Overlay view sized to origin that acts as its own FloatBoolResult: each frame, rslt lays it
     * out larger, scales the background's radius and fades the snapshot bitmap. Its zoomend is a
     * field, so it registers with Glob.inst when the view is constructed.
     */
    static class TransZoomView extends View implements Interfaces.FloatBoolResult {
        Bitmap bmp;
        Paint p = new Paint();

        float left;
        float right;
        float top;
        float bottom;
        float offsetX = 0;
        float offsetY = 0;
        float innerRadius;

        float parentWidth;
        float parentHeight;

        TransZoomView(Context c) {
            super(c);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // offsetX/offsetY keep the snapshot at origin's place while the view's bounds grow
            // outward around it.
            if (bmp != null) canvas.drawBitmap(bmp, offsetX, offsetY, p);
        }

        /**
         * The posted removal casts getParent() to ViewGroup, so the view must still be attached
         * 150 ms after the gate opens.
         */
        zoomend ze = new zoomend(() -> {
            CallProxy.post(150, () -> ((ViewGroup) getParent()).removeView(TransZoomView.this));
        });

        Clipable clipor = Clipable.prepare();

        /**
         * v runs from 0 to 1 on capsuleZoom's ease-in-out animation. Growth per side is (max(top,
         * parentHeight-bottom)+innerRadius)*v^2, the same scale is applied to the width, and
         * bounds are clamped to one radius beyond the parent. Example: top 300, bottom 400, width
         * 200, parentHeight 1920, innerRadius 50, v=1 give growth 1570, scale 32.4 and radius
         * 1620. The vertical bounds become -1270..1970, and the 3140 horizontal growth per side is
         * clamped at -1620 and parentWidth+1620.
         */
        @Override
        public void rslt(float v, boolean atTheEnd) {
            p.setAlpha(Math.round(255 - (v * 255)));
            Drawable d = getBackground();
            Graphics.GradientDrawable cp = null;
            if (d instanceof Graphics.GradientDrawable) {
                cp = (Graphics.GradientDrawable) d;
                cp.outAnimate(v);
            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            float shrinkTo = (Math.max(top, parentHeight - bottom) + innerRadius);
            shrinkTo *= get_i(I_ACCELERATE).getInterpolation(v);
            // Despite its name this local is origin's height; the scale makes that height grow by
            // twice shrinkTo.
            float width = (bottom-top);
            float scaleY = (width + 2*shrinkTo)/ width;
            float scaleX = scaleY;

            float radius = innerRadius*scaleY;
            if (cp != null) cp.radius = radius;
            int top1 = Math.round(top - shrinkTo);
            int bottom1 = Math.round(bottom + shrinkTo);
            float w = right - left;
            // shrinkTo is reused as the horizontal growth per side, (scale-1)*w/2, which keeps the
            // aspect ratio.
            shrinkTo = (scaleX-1)*w*0.5f;
            int left1 = Math.round(left - shrinkTo);
            int right1 = Math.round(right + shrinkTo);
            if (top1 < -radius) top1 = (int) -radius;
            if (bottom1 > parentHeight + radius) bottom1 = (int) (parentHeight + radius);
            if (left1 < -radius) left1 = (int) -radius;
            if (right1 > parentWidth + radius) right1 = (int) (parentWidth + radius);
            // layout() is called directly, so the bounds change every frame without a layout pass;
            // this is skipped while the view has no layout params.
            if (lp != null) {
                layout(left1, top1, right1, bottom1);
                offsetX = left - left1;
                offsetY = top - top1;
                if (cp != null) {
                    cp.moveoi(offsetX, offsetY);
                }
            }

            // When Clipable has a target, its clip path follows the same rounded rectangle as the
            // grown view.
            if (clipor.hasTarget()) {
                if (clipor.path == null) clipor.path = new Path();
                else clipor.path.reset();
                clipor.path.addRoundRect(left1, top1, right1, bottom1, radius, radius, Path.Direction.CW);
                clipor.invalidate();
            }

            invalidate();

            if (atTheEnd) ze.run();
        }
    }

    /**
     * Ordered list of controls run together by one linear animation lasting totalms. add records
     * the furthest end time; only AnmCtlDelay controls get their start and duration, and other
     * controls are ticked with the raw 0..1 progress.
     */
    public static class Timeline extends ArrayList<AnmCtl> {
        int totalms;

        public final Timeline add(AnmCtl ctl, int startms, int durms) {
            if (startms + durms > totalms) totalms = startms + durms;
            super.add(ctl);
            if (ctl instanceof AnmCtlDelay) {
                AnmCtlDelay actl = (AnmCtlDelay) ctl;
                actl.pos = startms;
                actl.duration = durms;
            }
            return this;
        }

        public final int getTotal() {
            return totalms;
        }

        /**
         * A control with negative mode is removed by moving the last element into its slot, so
         * order is not kept; the loop runs backwards so the moved element has already been
         * visited. Every other control has its mode negated: a fresh AnmCtlDelay goes from 1 to
         * -1, and a finished one stays 0.
         */
        public void start() {
            for (int i = size() - 1; i >= 0; --i)
                if (get(i).mode < 0) {
                    if (size() - 1 > i) set(i, get(size() - 1));
                    remove(size() - 1);
                } else get(i).mode = -get(i).mode;
            if (size() == 0) return;
            // prepare receives the total so each control can turn its own milliseconds into
            // fractions of the run.
            for (AnmCtl ctl : this)
                ctl.prepare(totalms);

            // A control whose tick reports completion gets eoa() and its slot is set to null, so
            // later frames skip it; the list keeps those nulls afterwards. On the last callback
            // every control still present gets eoa(), then the Timeline's own hook runs.
            animate(0, 1, totalms, I_LINEAR, (v, last) -> {
                for (int i = 0, l = size(); i < l; ++i) {
                    AnmCtl ctl = get(i);
                    if (ctl != null) {
                        if (ctl.tick(v)) {
                            ctl.eoa();
                            set(i, null);
                        }
                    }
                }
                if (last) {
                    for (AnmCtl ctl : this)
                        if (ctl != null) ctl.eoa();
                    eoa();
                }
            });
        }

        protected void eoa() {
        }
    }

    /**
     * Runs animer over its own window inside the timeline. After prepare, delay and endtime are
     * fractions of the total, and invtime stretches that window to 0..1.
     */
    public static class AnmCtlDelay<T extends View> extends AnmCtl<T> {

        public interface Animate {
            void animate(View v, float value);
        }

        private int duration;
        private int pos;
        protected float invtime;
        protected float delay;
        protected float endtime;
        private Animate animer;

        public AnmCtlDelay(T view, Animate a) {
            super(view);
            animer = a;
            mode = 1;
        }

        @Override
        protected void prepare(int total) {
            // Example: total 1000, pos 200 and duration 400 give delay 0.2, endtime 0.6 and
            // invtime 2.5, so at progress 0.4 animer gets 0.5. A zero duration makes invtime
            // infinite, so the first tick past delay jumps straight to 1.
            delay = pos / (float) total;
            endtime = delay + (duration / (float) total);
            invtime = 1 / (endtime - delay);
        }

        @Override
        protected boolean tick(float fv) {
            // Nothing happens at or before the start point, so even a control at position 0 gets
            // no call when progress is exactly 0. Mode 0 means finished.
            if ((fv <= delay) || (mode == 0)) return false;
            boolean eoa = false;
            if (invtime > 0) {
                float v = (fv - delay) * invtime;
                // Going past the window clamps to 1 and reports completion. Timeline then calls
                // eoa(), which delivers 1 a second time.
                if (v > 1) {
                    v = 1;
                    eoa = true;
                    mode = 0;
                }
                animer.animate(view, v);
            }
            return eoa;
        }

        /**
         * Ensures animer ends at 1 even if the run finished before the window was reached, then
         * marks the control finished.
         */
        @Override
        protected void eoa() {
            animer.animate(view, 1);
            super.eoa();
        }
    }

    /**
     * Base class for timeline controls. mode is the flag that Timeline.start negates and eoa
     * resets to 0.
     */
    public static abstract class AnmCtl<T extends View> {
        protected T view;
        protected int mode;

        protected AnmCtl(T view) {
            this.view = view;
        }

        protected void prepare(int total) {
        }

        protected abstract boolean tick(float fv);

        protected void eoa() {
            mode = 0;
        }
    }

    /**
     * Tracks a settled state (cur), the target of the running transition (animto, -1 when idle)
     * and the most recently requested state (need). Requests made during a transition only
     * overwrite need, so intermediate requests are dropped and only the latest one starts when
     * endOfAnim is called.
     */
    public static class StateAnimator {
        int cur;
        int animto;
        int need;

        public StateAnimator(int curst) {
            animto = -1;
            need = cur = curst;
        }

        public StateAnimator() {
            animto = -1;
            need = cur = 0;
        }


        public final int getCur() {
            return cur;
        }

        public final boolean isIdle() {
            return animto < 0;
        }

        /**
         * Jumps without animating: sets cur and need but leaves animto, so a running transition
         * still finishes through endOfAnim.
         */
        public final void hackState(int st) {
            need = cur = st;
        }

        /**
         * Example with the default animate: cur 0 and toState(2) set animto and need to 2, and
         * animate calls endOfAnim at once, leaving cur 2 and idle. While a subclass transition
         * 0->2 is running, toState(3) then toState(5) leave need at 5; endOfAnim then sets cur to
         * 2 and starts 2->5.
         */
        public void toState(int dest) {
            if (animto < 0 && cur == dest) {
                need = dest;
                return;
            }
            if (animto == dest) {
                need = dest;
                return;
            }
            if (animto < 0) {
                animto = dest;
                need = dest;
                animate(cur, dest);
                // animate may finish synchronously and re-enter toState. If the requested state
                // now differs from dest but cur already equals it, both animto and need are set to
                // -1.
                if (need != dest && cur == need) {
                    animto = -1;
                    need = -1;
                }
            } else {
                need = dest;
            }
        }

        /**
         * Must be called once when each transition finishes. If another state was requested in the
         * meantime, the reached state becomes cur and the pending request starts from there.
         */
        public final void endOfAnim() {
            if (animto != need) {
                if (animto >= 0) cur = animto;
                animto = -1;
                toState(need);
            } else {
                cur = need;
                animto = -1;
            }
        }

        /**
         * The default transition is instant. Subclasses that override it must eventually call
         * endOfAnim; until then the animator stays busy and toState only records requests.
         */
        public void animate(int from, int to) {
            endOfAnim();
        }
    }

    /**
     * Instant transitions with a minimum hold time: a state with a positive getStateDelay, in
     * milliseconds, must stay applied that long before it can be left. keeptime is the
     * elapsedRealtime at which such a state was entered.
     */
    public static abstract class StateDelay extends StateAnimator {

        long keeptime;

        public abstract int getStateDelay(int st);

        public abstract void applyState(int st);

        @Override
        public void animate(int from, int to) {
            final int df = getStateDelay(from);
            final int dt = getStateDelay(to);
            // The target's delay is checked first, so entering a held state applies at once and
            // restarts the clock, even when leaving another held state. Leaving a held state
            // applies immediately once df ms have passed; otherwise the change is posted for the
            // remaining time. Example: df 500 entered 200 ms ago posts the change 300 ms later.
            // Until then animto stays set, so new toState calls only update need.
            if (dt > 0) {
                keeptime = SystemClock.elapsedRealtime();
                applyState(to);
                endOfAnim();
            } else if (df > 0) {
                long time = SystemClock.elapsedRealtime() - keeptime;
                if (time > df) {
                    applyState(to);
                    endOfAnim();
                } else {
                    CallProxy.post(df - (int) time, ()->{
                        applyState(to);
                        endOfAnim();
                    });
                }
            } else {
                applyState(to);
                endOfAnim();
            }
        }
    }

    /**
     * Values handled by DataAnimator. In the implementations here, copyTo moves the value into the
     * target (creating one when the target is null) and clears the source, and ready means a value
     * is present; DataAnimator relies on this to tell when animTo is empty.
     */
    public static interface AnimatedData {
        boolean same(AnimatedData data);

        void fadeIn(float alpha, boolean eoa);

        default void fadeOut(float alpha) {
        }

        boolean ready();

        AnimatedData copyTo(AnimatedData data);
    }

    /**
     * Moves from current to animTo over a linear 0..1 run, calling fadeOut on the old value and
     * fadeIn on the new one. A ready animTo marks a transition in progress, because its value is
     * moved into current at the end. next holds at most one queued request, and each newer request
     * replaces it.
     */
    public static class DataAnimator {
        protected AnimatedData next;
        protected AnimatedData current;
        protected AnimatedData animTo;
        protected int nextms;

        public DataAnimator(AnimatedData current) {
            this.current = current;
        }

        public final void animateTo(AnimatedData data, int durationms) {
            // Compared with current only while idle. During a transition the request is always
            // queued, and onFrame drops it if it equals the new current.
            if (data.same(current) && !((animTo != null) && animTo.ready())) return;
            // While busy, the request and its duration replace whatever is queued in next. While
            // idle, the value moves into animTo, leaving data empty through copyTo, and a new run
            // starts.
            if ((animTo != null) && animTo.ready()) {
                next = data.copyTo(next);
                nextms = durationms;
            } else {
                animTo = data.copyTo(animTo);
                onStart();
                animate(0, 1, durationms, I_LINEAR, this::onFrame);
            }
        }

        private void onFrame(float v, boolean eoa) {
            // fadeIn receives (1,false) on the last frame and then (1,true) from the end callback.
            // current is replaced only after that, so fadeIn can still read the old value as its
            // starting point.
            if (current != null) current.fadeOut(1 - v);
            animTo.fadeIn(v, eoa);
            if (eoa) {
                current = animTo.copyTo(current);
                // A queued request starts only if it differs from the new current; an equal one
                // stays in next without running.
                if ((next != null) && next.ready() && (!current.same(next))) {
                    animTo = next.copyTo(animTo);
                    onStart();
                    animate(0, 1, nextms, I_LINEAR, this::onFrame);
                }
            }
        }

        public DataAnimator() {
        }

        public void onStart() {
        }
    }

    /**
     * Float version: FloatData.fadeIn passes the old value, the target and the fraction to
     * Bench.lerpFloat and reports the result through rslt. animateTo reuses next as a scratch
     * container instead of allocating a new one.
     */
    public static abstract class FloatDataAnimator extends DataAnimator implements Interfaces.FloatBoolResult {

        public final void animateTo(Float value, int aniTime) {
            // Storing the value in next and passing next itself works on both paths. While busy,
            // copyTo onto itself does nothing, so the value stays queued; while idle, the value
            // moves into animTo and next is emptied.
            if (next != null) {
                ((FloatData) next).value = value;
                animateTo(next, aniTime);
            } else animateTo(new FloatData(value), aniTime);
        }

        class FloatData implements AnimatedData {
            Float value;

            FloatData(Float val) {
                value = val;
            }

            @Override
            public void fadeIn(float alpha, boolean eoa) {
                float sv = 0;
                // A missing current value starts the ramp from 0.
                if (current != null) if (((FloatData) current).value != null)
                    sv = ((FloatData) current).value.floatValue();
                rslt(Bench.lerpFloat(sv, ((FloatData) animTo).value, alpha), eoa);
            }

            /**
             * Null data counts as equal only to an empty value. Other data is cast to FloatData,
             * so mixing AnimatedData types throws ClassCastException.
             */
            @Override
            public boolean same(AnimatedData data) {
                if (data == null) return value == null;
                if (value == null) return ((FloatData) data).value == null;
                return value.equals(((FloatData) data).value);
            }

            @Override
            public boolean ready() {
                return value != null;
            }

            /**
             * Moves rather than copies: the source's value is cleared, except when copying onto
             * itself.
             */
            @Override
            public AnimatedData copyTo(AnimatedData data) {
                if (this == data) return this;
                if (data == null) {
                    Float val = value;
                    value = null;
                    return new FloatData(val);
                } else {
                    ((FloatData) data).value = value;
                    value = null;
                    return data;
                }
            }
        }

        public FloatDataAnimator(Float value) {
            current = new FloatData(value);
        }

        public FloatDataAnimator() {
        }
    }

    /**
     * Same scheme for text, but fadeIn hands only the fraction to rslt, so the subclass draws the
     * fade itself and can use chars() on current and animTo.
     */
    public static abstract class StringDataAnimator extends DataAnimator implements Interfaces.FloatBoolResult {
        public final void animateTo(CharSequence str, int aniTime) {
            if (next != null) {
                ((StringData) next).value = str;
                animateTo(next, aniTime);
            } else animateTo(new StringData(str), aniTime);
        }

        /**
         * For StringData this returns the stored CharSequence object itself; any other
         * AnimatedData falls back to toString().
         */
        public final CharSequence chars(AnimatedData data) {
            if (data instanceof StringData) return ((StringData) data).chars();
            return data.toString();
        }

        class StringData implements AnimatedData {
            CharSequence value;

            StringData(CharSequence val) {
                value = val;
            }

            @Override
            public String toString() {
                return value.toString();
            }

            public final CharSequence chars() {
                return value;
            }

            @Override
            public void fadeIn(float alpha, boolean eoa) {
                rslt(alpha, eoa);
            }

            @Override
            public boolean same(AnimatedData data) {
                if (data == null) return value == null;
                if (value == null) return ((StringData) data).value == null;
                return value.equals(((StringData) data).value);
            }

            @Override
            public boolean ready() {
                return value != null;
            }

            @Override
            public AnimatedData copyTo(AnimatedData data) {
                if (this == data) return this;
                if (data == null) {
                    CharSequence val = value;
                    value = null;
                    return new StringData(val);
                } else {
                    ((StringData) data).value = value;
                    value = null;
                    return data;
                }
            }
        }

        public StringDataAnimator(CharSequence value) {
            current = new StringData(value);
        }

        public StringDataAnimator() {
        }
    }

    /**
     * Shows text by revealing one randomly chosen character per 10 ms step, and animates
     * textScaleX so the final text fits reqwidth. descset is the text currently displayed,
     * descszcache stores the scale for each text and width, and fda animates the scale through the
     * acceptor.
     */
    public static class TextAnimator {
        TextAcceptor tv;
        HashMap<String, Float> descszcache = new HashMap<>();
        String text;
        StringBuilder descset = new StringBuilder();
        int reqwidth;
        FloatDataAnimator fda = new FloatDataAnimator() {
            @Override
            public void rslt(float v, boolean atTheEnd) {
                tv.setTextScaleX(v);
            }
        };

        /**
         * reqwidth is stored even when the text is unchanged, but nothing is re-run in that case.
         * A new s is normalised with Bench.notNull before it is shown.
         */
        public final void setText(String s, int reqwidth) {
            this.reqwidth = reqwidth;
            if (!Bench.same(s, text)) {
                text = Bench.notNull(s);
                setTextImpl();
            }
        }

        private void scaleTo(float f) {
            fda.animateTo(f, 300);
        }

        /**
         * d arrives padded to at least t1's length. Each call fixes one differing position and
         * then either drops a surplus old character from the end or trims trailing padding spaces.
         * It returns false only when d already equals t1.
         */
        private boolean fix(StringBuilder d, String t1) {
            int[] randlst = new int[t1.length()];
            int used = 0;
            for (int i = 0; i < t1.length(); ++i) {
                if (d.charAt(i) != t1.charAt(i)) randlst[used++] = i;
            }
            if (used > 0) {
                // Rounding lets the index reach used, which is clamped to used-1, so the positions
                // are not equally likely. With used=4, slot 0 gets 1/8, slots 1 and 2 get 1/4
                // each, and slot 3 gets 3/8.
                int idx = (int) Math.round(Math.random() * used);
                if (idx >= used) idx = used - 1;
                idx = randlst[idx];
                d.setCharAt(idx, t1.charAt(idx));
                if (d.length() > t1.length()) d.setLength(d.length() - 1);
                else {
                    // Padding was added as spaces, so trailing spaces are removed before display;
                    // the next pass pads again.
                    int len = d.length() - 1;
                    while ((len >= 0) && (d.charAt(len) == ' ')) --len;
                    d.setLength(len + 1);
                }
                descset = d;
                return true;
            }
            if (d.length() > t1.length()) {
                d.setLength(d.length() - 1);
                descset = d;
                return true;
            }
            return false;
        }

        /**
         * Example: shown "" and new "abc" make d three spaces; one random slot is filled (say " b
         * "), trimmed to " b" and shown, and 10 ms later the next pass pads and fills another
         * slot. A longer old text loses one trailing character per pass. Every pass also
         * re-applies the width scaling.
         */
        private void setTextImpl() {
            final String t1 = text;

            StringBuilder d = new StringBuilder(descset);
            while (d.length() < t1.length()) d.append(' ');

            boolean refixed = fix(d, t1);
            // The next pass is posted before the text is set, and the chain stops at the first
            // pass where fix changes nothing.
            if (refixed) CallProxy.post(10, this::setTextImpl);
            tv.setText(descset);
            if (reqwidth <= 0) return;
            // The cache key combines text and width, so the same text at a different width is
            // measured again.
            String szid = t1 + "|" + reqwidth;
            Float cz = descszcache.get(szid);
            if (cz != null) scaleTo(cz);
            else {
                // Until the text is measured, the scale heads back to 1. The lambda returns false
                // while the acceptor cannot measure (no layout yet), and true once a scale is
                // known or already cached.
                scaleTo(1.f);
                CallProxy.tryn((r)->{
                    String szid1 = t1+"|"+reqwidth;
                    Float cz1 = descszcache.get(szid1);
                    if (cz1 != null) return true;
                    float curscale = tv.getTextScaleX();
                    // Measures at scale 1 so the cached value reflects the natural width, not the
                    // scale being animated, then restores the previous scale.
                    tv.setTextScaleX(1.f);
                    Float mw = tv.measureTextWidth(t1);
                    if (mw == null) return false;
                    float tw = mw + Consts.SpToPix(5.f);
                    tv.setTextScaleX(curscale);
                    // Example: reqwidth 300 and a measured 395 px, plus 5 sp of slack when 5 sp is
                    // 15 px, give tw 410 and a scale of 300/410≈0.73. Text needing 715 px would
                    // give 0.42, which is raised to the 0.5 floor.
                    if (tw > reqwidth) {
                        float sc = reqwidth / tw;

                        if (sc < 0.5f) sc = 0.5f;
                        scaleTo(sc);
                        descszcache.put(szid1, sc);
                    } else {
                        descszcache.put(szid1, 1.f);
                    }
                    return true;
                });
            }
        }

        /**
         * tv is assigned first because setText renders at once and may measure through it.
         */
        public TextAnimator(TextAcceptor _tv, String s, int width) {
            tv = _tv;
            setText(s, width);
        }
    }

    /**
     * Time-driven scroll model with three phases: SPLINE follows precomputed fling curves,
     * BALLISTIC decelerates at a constant rate past an edge, and CUBIC eases back to a bound.
     * fling, startScroll or springback start a motion, and update() moves mCurrentPosition to the
     * current animation time. continueWhenFinished chains the next phase, shifting mStartTime so
     * the phases join without a gap.
     */
    static public class SplineOverScroller {
        /**
         * Sets the friction for the fling. The friction impacts the deceleration value and how
         * far a fling will go.
         *
         * @param friction A scalar value which affects the deceleration and distance of a fling.
         *                 The default value is {@link android.view.ViewConfiguration#getScrollFriction()}.
         */
        void setFriction(float friction) {
            mFlingFriction = friction;
        }

        /**
         * Moves the current position to the given fraction of the way from the start to the final position.
         */
        void updateScroll(float q) {
            // Sets the position directly from a fraction, without reading the clock: q 0.5 with
            // start 100 and final 300 gives 200.
            mCurrentPosition = mStart + Math.round(q * (mFinal - mStart));
        }

        /**
         * Natural log of the scaled speed; both fling distance and duration are exponentials of
         * it. Velocity 0 gives negative infinity, which makes both distance and duration 0.
         */
        private double getSplineDeceleration(int velocity) {
            return Math.log(INFLEXION * Math.abs(velocity) / (mFlingFriction * mPhysicalCoeff));
        }

        private double getSplineFlingDistance(int velocity) {
            final double l = getSplineDeceleration(velocity);
            final double decelMinusOne = DECELERATION_RATE - 1.0;
            // The exponent ratio is DECELERATION_RATE/(DECELERATION_RATE-1), about 2.358/1.358, so
            // distance grows faster than duration as speed rises.
            return mFlingFriction * mPhysicalCoeff * Math.exp(DECELERATION_RATE / decelMinusOne * l);
        }

        private int getSplineFlingDuration(int velocity) {
            final double l = getSplineDeceleration(velocity);
            final double decelMinusOne = DECELERATION_RATE - 1.0;
            return (int) (1000.0 * Math.exp(l / decelMinusOne));
        }

        /**
         * finalPosition is the unclamped spline end, and the third argument is the clamping edge
         * (fling passes min or max there). The reachable fraction of the distance is looked up in
         * SPLINE_TIME to shorten mDuration, while mSplineDuration keeps the full value;
         * continueWhenFinished uses that gap to detect a clamped fling. Example: start 0, spline
         * end 1000 and edge 500 give fraction 0.5 and index 50, so mDuration becomes the old
         * duration times SPLINE_TIME[50]. A fraction of 1 or more leaves the duration unchanged.
         */
        private void adjustDuration(int start, int finalPosition, int velocity) {
            final int oldDuration = mDuration;
            final float distance = finalPosition - start;
            final float desiredDistance = velocity - start;
            final float fraction = Math.abs(desiredDistance / distance);

            final int index = (int) (NB_SAMPLES * fraction);
            if (index < NB_SAMPLES) {
                final float t_inf = index / (float) NB_SAMPLES;
                final float t_sup = (index + 1) / (float) NB_SAMPLES;
                final float d_inf = SPLINE_TIME[index];
                final float d_sup = SPLINE_TIME[index + 1];
                final float distanceCoef = d_inf + ((fraction - t_inf) / (t_sup - t_inf)) * (d_sup - d_inf);
                mDuration = (int) (oldDuration * distanceCoef);
            }
        }

        /**
         * Start scrolling by a given distance over a given duration.
         *
         * @param start           Starting point of the scroll (most often 0)
         * @param distance        Distance to travel
         * @param duration        Duration of the scroll in milliseconds
         */
        void startScroll(int start, int distance, int duration) {
            // A plain timed scroll: deceleration and velocity are zeroed, and mState keeps
            // whatever value it had.
            mFinished = false;

            mStart = start;
            mCurrentPosition = start;
            mFinal = start + distance;

            mStartTime = AnimationUtils.currentAnimationTimeMillis();
            mDuration = duration;

            mDeceleration = 0.0f;
            mVelocity = 0;
        }

        /**
         * Force the finality of the animation.
         */
        public final void finish() {
            mCurrentPosition = mFinal;
            mFinished = true;
        }

        /**
         * Sets the final position.
         *
         * @param newPosition New finish position
         */
        void setFinalPosition(int newPosition) {
            mFinal = newPosition;
            mFinished = false;
        }

        /**
         * Extend the scroll animation.
         *
         * @param extend Additional time to scroll in milliseconds
         */
        void extendDuration(int extend) {
            // The new duration is counted from the original start, so the scroll ends extend ms
            // from now.
            mDuration = (int) (AnimationUtils.currentAnimationTimeMillis() - mStartTime) + extend;
            mFinished = false;
        }

        /**
         * Pins everything at start and returns false when start lies within [min, max]. Outside
         * that range it starts a cubic ease to the nearer bound and returns true, because
         * startSpringback clears mFinished.
         */
        boolean springback(int start, int min, int max) {
            mFinished = true;

            mFinal = mStart = mCurrentPosition = start;
            mVelocity = 0;

            mStartTime = AnimationUtils.currentAnimationTimeMillis();
            mDuration = 0;

            if (start < min) {
                startSpringback(start, min, 0);
            } else if (start > max) {
                startSpringback(start, max, 0);
            }

            return !mFinished;
        }

        private static final int SPLINE = 0;

        private static final int CUBIC = 1;

        private static final int BALLISTIC = 2;

        /**
         * About 2.358; used only in the exponents of the spline distance and duration formulas.
         */
        private static final float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));
        private static final float INFLEXION = 0.35f; // Tension lines cross at (INFLEXION, 1)
        private static final float START_TENSION = 0.5f;
        private static final float END_TENSION = 1.0f;
        private static final float P1 = START_TENSION * INFLEXION;
        private static final float P2 = 1.0f - END_TENSION * (1.0f - INFLEXION);
        private static final int NB_SAMPLES = 100;
        /**
         * 101 entries each, filled by the static initializer. SPLINE_POSITION maps an elapsed-time
         * fraction to a distance fraction, and SPLINE_TIME maps a distance fraction back to a time
         * fraction.
         */
        private static final float[] SPLINE_TIME = new float[NB_SAMPLES + 1];
        private static final float[] SPLINE_POSITION = new float[NB_SAMPLES + 1];
        /**
         * Deceleration for the ballistic and springback phases; getDeceleration gives it the sign
         * opposite to the motion.
         */
        private static final float GRAVITY = 2000.0f;

        private float mDeceleration;
        private float mFlingFriction;
        private float mPhysicalCoeff;

        private int mOver; // The allowed overscroll distance
        private int mState; // SPLINE, CUBIC, or BALLISTIC


        private int mStart;

        private int mDuration;
        private int mSplineDuration;

        private int mVelocity;
        private int mSplineDistance;

        private long mStartTime;
        protected int mCurrentPosition;
        private int mFinal;

        protected float mCurrVelocity;

        protected boolean mFinished;

        public SplineOverScroller(Context context) {
            mFinished = true;
            mFlingFriction = ViewConfiguration.getScrollFriction();
            mState = SPLINE;

            // Converts friction into screen pixels using the display density; the other constant
            // factors are applied as they stand.
            mPhysicalCoeff = context.getResources().getDisplayMetrics().density * 160.f * 386.0878f * 0.84f;

        }

        static {
            // x_min and y_min persist across iterations because alpha only increases, so each
            // search starts from the previous solution. With the current constants P1 is 0.175 and
            // P2 is 0.35.
            float x_min = 0.0f;
            float y_min = 0.0f;
            for (int i = 0; i < NB_SAMPLES; i++) {
                final float alpha = (float) i / NB_SAMPLES;

                float x_max = 1.0f;
                float x, tx, coef;
                // Bisects for the curve parameter whose time component equals alpha within 1e-5;
                // the position curve at that parameter gives the table entry.
                while (true) {
                    x = x_min + (x_max - x_min) / 2.0f;
                    coef = 3.0f * x * (1.0f - x);
                    tx = coef * ((1.0f - x) * P1 + x * P2) + x * x * x;
                    if (Math.abs(tx - alpha) < 1E-5) break;
                    if (tx > alpha) x_max = x;
                    else x_min = x;
                }
                SPLINE_POSITION[i] = coef * ((1.0f - x) * START_TENSION + x) + x * x * x;

                float y_max = 1.0f;
                float y, dy;
                while (true) {
                    y = y_min + (y_max - y_min) / 2.0f;
                    coef = 3.0f * y * (1.0f - y);
                    dy = coef * ((1.0f - y) * START_TENSION + y) + y * y * y;
                    if (Math.abs(dy - alpha) < 1E-5) break;
                    if (dy > alpha) y_max = y;
                    else y_min = y;
                }
                SPLINE_TIME[i] = coef * ((1.0f - y) * P1 + y * P2) + y * y * y;
            }
            // The last sample is set to exactly 1 so lookups at the end land on the full distance
            // and duration.
            SPLINE_TIME[NB_SAMPLES] = SPLINE_POSITION[NB_SAMPLES] = 1.0f;
        }

        /**
         * Opposite sign to the motion; zero counts as non-positive and gets +GRAVITY.
         */
        private static float getDeceleration(int velocity) {
            return velocity > 0 ? -GRAVITY : GRAVITY;
        }

        /**
         * Treats the current out-of-range position as a point on a ballistic arc launched from the
         * edge: mStartTime moves back by the time already spent past the edge, and mVelocity
         * becomes the speed at the edge. Example: at rest 100 px beyond an edge with deceleration
         * -2000, the time to the edge is sqrt(200/2000)≈0.316 s, the start time moves back 316 ms,
         * and the edge speed is about 632 px/s.
         */
        private void fitOnBounceCurve(int start, int end, int velocity) {
            // Simulate a bounce that started from edge
            float durationToApex = -velocity / mDeceleration;
            float velocitySquared = (float) velocity * velocity;
            float distanceToApex = velocitySquared / 2.0f / Math.abs(mDeceleration);
            float distance = Math.abs(end - start);
            float timeToEdge = (float) Math.sqrt(2.0 * (distanceToApex + distance) / Math.abs(mDeceleration));
            mStartTime -= (int) ((timeToEdge - durationToApex) * 1000);
            mStart = end;
            mCurrentPosition = end;
            mVelocity = (int) (-mDeceleration * timeToEdge);
        }

        private void startBounceAfterEdge(int start, int end, int velocity) {
            // With no velocity, the direction comes from which side of the edge the position lies
            // on.
            int distance = velocity == 0 ? start - end : velocity;
            mDeceleration = getDeceleration(distance);
            fitOnBounceCurve(start, end, velocity);
            onEdgeReached();
        }

        private void startAfterEdge(int start, int min, int max, int velocity) {
            // Meant to be called only from outside the open range; a position strictly inside is
            // logged and the scroller is marked finished.
            if (start > min && start < max) {
                Log.e("OverScroller", "startAfterEdge called from a valid position");
                mFinished = true;
                return;
            }
            final boolean positive = start > max;
            final int edge = positive ? max : min;
            final int overDistance = start - edge;
            // Moving away from the range, or standing still, starts a ballistic bounce. Moving
            // back toward it, a fling strong enough to pass the edge becomes a normal fling whose
            // range ends at the current position, so it never starts out of bounds; a weaker one
            // springs back to the edge.
            boolean keepIncreasing = overDistance * velocity >= 0;
            if (keepIncreasing) {
                startBounceAfterEdge(start, edge, velocity);
            } else {
                final double totalDistance = getSplineFlingDistance(velocity);
                if (totalDistance > Math.abs(overDistance)) {
                    fling(start, velocity, positive ? min : start, positive ? start : max, mOver);
                } else {
                    startSpringback(start, edge, velocity);
                }
            }
        }

        /**
         * Eases from start to end along 3t^2-2t^3; mVelocity carries only the direction and mOver
         * the distance. Example: delta 100 gives deceleration -2000 and a duration of
         * 1000*sqrt(200/2000)≈316 ms, and halfway through the time the position is halfway.
         * mStartTime is left for the caller to set.
         */
        private void startSpringback(int start, int end, int velocity) {
            mFinished = false;
            mState = CUBIC;
            mStart = start;
            mCurrentPosition = start;
            mFinal = end;
            int delta = start - end;
            mDeceleration = getDeceleration(delta);
            mVelocity = -delta; // only sign is used
            mOver = Math.abs(delta);
            mDuration = (int) (1000.0 * Math.sqrt(-2.0 * delta / mDeceleration));
        }

        /**
         * mCurrVelocity is seeded so notifyEdgeReached has a speed before update runs. A start
         * outside the range is handed to the edge logic. Otherwise mFinal is the spline end,
         * clamped into [min, max], with the duration shortened to match.
         */
        public final void fling(int start, int velocity, int min, int max, int over) {
            mOver = over;
            mFinished = false;
            mCurrVelocity = mVelocity = velocity;
            mDuration = mSplineDuration = 0;
            mStartTime = AnimationUtils.currentAnimationTimeMillis();
            mStart = start;
            mCurrentPosition = start;

            if (start > max || start < min) {
                startAfterEdge(start, min, max, velocity);
                return;
            }

            mState = SPLINE;
            double totalDistance = 0.0;

            if (velocity != 0) {
                mDuration = mSplineDuration = getSplineFlingDuration(velocity);
                totalDistance = getSplineFlingDistance(velocity);
            }

            mSplineDistance = (int) (totalDistance * Math.signum(velocity));
            mFinal = start + mSplineDistance;

            // Clamp to a valid final position
            if (mFinal < min) {
                adjustDuration(mStart, mFinal, min);
                mFinal = min;
            }

            if (mFinal > max) {
                adjustDuration(mStart, mFinal, max);
                mFinal = max;
            }
        }

        /**
         * Acts only during the spline phase. It restarts from the current velocity as if the edge
         * were a zero-width range at end, which leads to a bounce or a springback depending on
         * direction.
         */
        void notifyEdgeReached(int start, int end, int over) {
            if (mState == SPLINE) {
                mOver = over;
                mStartTime = AnimationUtils.currentAnimationTimeMillis();
                startAfterEdge(start, end, end, (int) mCurrVelocity);
            }
        }

        /**
         * The ballistic stopping distance is v^2/(2|a|); if it exceeds mOver, the deceleration is
         * raised so the motion stops exactly at mOver. Example: 1000 px/s at 2000 px/s^2 would
         * travel 250 px, so with mOver 100 the deceleration becomes -5000 and the phase lasts 200
         * ms.
         */
        private void onEdgeReached() {
            // mStart, mVelocity and mStartTime were adjusted to their values when edge was reached.
            float velocitySquared = mVelocity * (float) mVelocity;
            float distance = velocitySquared / (2.0f * Math.abs(mDeceleration));
            float sign = Math.signum(mVelocity);

            if (distance > mOver) {
                // Default deceleration is not sufficient to slow us down before boundary
                mDeceleration = -sign * velocitySquared / (2.0f * mOver);
                distance = mOver;
            }

            mOver = (int) distance;
            mState = BALLISTIC;
            mFinal = mStart + (int) (mVelocity > 0 ? distance : -distance);
            mDuration = -(int) (1000.0f * mVelocity / mDeceleration);
        }

        /**
         * Called after a phase ends to chain the next one. A clamped spline (mDuration shorter
         * than mSplineDuration) has reached an edge and continues ballistically from it with the
         * last speed computed by update. A ballistic phase springs back from its apex to the edge.
         * A cubic springback or an unclamped spline is final. Start times advance by the finished
         * phase's duration to keep time continuous, then update() places the position.
         */
        protected final boolean continueWhenFinished() {
            switch (mState) {
                case SPLINE:
                    // Duration from start to null velocity
                    if (mDuration < mSplineDuration) {
                        // If the animation was clamped, we reached the edge
                        mCurrentPosition = mStart = mFinal;
                        mVelocity = (int) mCurrVelocity;
                        mDeceleration = getDeceleration(mVelocity);
                        mStartTime += mDuration;
                        onEdgeReached();
                    } else {
                        // Normal stop, no need to continue
                        return false;
                    }
                    break;

                case BALLISTIC:
                    mStartTime += mDuration;
                    startSpringback(mFinal, mStart, 0);
                    break;

                case CUBIC:
                    return false;
            }

            update();
            return true;
        }

        /**
         * Returns false without moving the position once elapsed time exceeds mDuration; at
         * elapsed time 0 it only reports whether there is any duration. A zero-velocity fling
         * therefore stops at once, before the division by mSplineDuration is reached.
         */
        protected final boolean update() {
            final long time = AnimationUtils.currentAnimationTimeMillis() - mStartTime;

            if (time == 0) {
                return mDuration > 0;
            }

            if (time > mDuration) {
                return false;
            }

            double distance = 0.0;
            switch (mState) {
                case SPLINE: {
                    // Spline progress is measured against mSplineDuration even when mDuration was
                    // shortened, so a clamped fling follows the same curve and simply ends
                    // earlier. The table is interpolated linearly between samples, and
                    // velocityCoef is the local slope, converted to px/s.
                    float t = (float) time / mSplineDuration;
                    int index = (int) (NB_SAMPLES * t);
                    float distanceCoef = 1.f;
                    float velocityCoef = 0.f;
                    if (index < NB_SAMPLES) {
                        final float t_inf = (float) index / NB_SAMPLES;
                        final float t_sup = (float) (index + 1) / NB_SAMPLES;
                        final float d_inf = SPLINE_POSITION[index];
                        final float d_sup = SPLINE_POSITION[index + 1];
                        velocityCoef = (d_sup - d_inf) / (t_sup - t_inf);
                        distanceCoef = d_inf + (t - t_inf) * velocityCoef;
                    }

                    distance = distanceCoef * mSplineDistance;
                    mCurrVelocity = velocityCoef * mSplineDistance / mSplineDuration * 1000.0f;
                }
                break;

                case BALLISTIC: {
                    // Constant-deceleration motion: v = v0 + a t and s = v0 t + a t^2 / 2, with t
                    // in seconds.
                    final float t = time / 1000.0f;
                    mCurrVelocity = mVelocity + mDeceleration * t;
                    distance = mVelocity * t + mDeceleration * t * t / 2.0f;
                }
                break;

                case CUBIC: {
                    final float t = (float) (time) / mDuration;
                    final float t2 = t * t;
                    final float sign = Math.signum(mVelocity);
                    // 3t^2-2t^3 rises from 0 to 1 with zero slope at both ends, and sign sets
                    // which way from mStart the motion goes.
                    distance = sign * mOver * (3.0f * t2 - 2.0f * t * t2);
                    mCurrVelocity = sign * mOver * 6.0f * (-t + t2);
                }
                break;
            }

            // The position is always relative to mStart, which fitOnBounceCurve and
            // startSpringback move to the start of their phase.
            mCurrentPosition = mStart + (int) Math.round(distance);

            return true;
        }
    }
}
