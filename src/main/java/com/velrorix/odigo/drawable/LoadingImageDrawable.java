/*
 * Draws a loading placeholder that can fade into an image. While no final bitmap is set, it
 * animates rotating stroked ovals. A preview bitmap fades in over them. Once a final bitmap
 * arrives, the ovals fade out as the bitmap fades in by 0.05 alpha per frame. The ovals live in a
 * Core reached through a static weak reference, so instances alive at the same time share one
 * animation. draw() schedules run() 10 ms later and run() invalidates, which forms the frame loop.
 */
package com.velrorix.odigo.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.Consts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class LoadingImageDrawable extends Drawable implements Runnable{
    /**
     * Shared by all instances; when none holds its Core any more it can be collected, and initcore
     * then builds a fresh one.
     */
    static WeakReference<Core> score;
    Core core;

    /**
     * One dp in pixels, derived from the 5dp constant.
     */
    static final  float onedp = Consts.dp5 / 5;
    static final int NUM_Oval = 5;
    Paint temppaint;
    public LoadingImageDrawable(boolean instanimt){
        instantanim = instanimt;
        initcore();
    }

    public static LoadingImageDrawable get(boolean instant) {
        return new LoadingImageDrawable(instant);
    }

    /**
     * The fade restarts only for a different bitmap, but repost is always rearmed: for example,
     * with millidelay 300, run() promotes the preview to the final bitmap through
     * setPostdraw(predraw) once 300 ms have passed.
     */
    public final void setPredraw(Bitmap bmp, int millidelay) {
        if (predraw != bmp) {
            prepaint = new Paint();
            prepaint.setAlpha(0);
            predraw = bmp;
            prealpha = 0;
        }
        repost = SystemClock.uptimeMillis()+millidelay;
    }

    public final void setPostdraw(Bitmap bmp) {
        // Null puts the drawable back into the loading state: it takes the shared Core again and
        // restarts the nocore delay.
        if (bmp == null) {
            initcore();
            postdraw = null;
            postpaint = null;
            invalidateSelf();
            return;
        }

        postdraw = bmp == null ?
                predraw :
                bmp;
        // The paint is created only on the first final bitmap, so a later bitmap replaces the
        // image without restarting the fade.
        if (postpaint == null) {
            postpaint = new Paint();
            postpaint.setAlpha(0);
            postalpha = 0;

            // A final bitmap that arrives before the ovals would appear is shown at full alpha
            // with no fade.
            if (SystemClock.uptimeMillis()<nocore) {
                postpaint.setAlpha(255);
                postalpha = 1;
            }
            // With core null, run() stops invalidating once postalpha reaches 1, so a redraw is
            // requested here to show the new bitmap.
            if (core == null)
                invalidateSelf();
        }
    }

    /**
     * Last Core tag this instance saw; run() compares it with the shared tag.
     */
    int rendertag =1;
    /**
     * Fraction of the bounds width used by the centred square the ovals are drawn in.
     */
    public float scale = 0.98f;
    long repost = 0;
    /**
     * The index is not used; every oval gets the same resource color.
     */
    static int icolor(int i) {
        return App.getResColor(R.color.avaback);
    }

    Paint prepaint;
    private Bitmap predraw;
    float prealpha = 0;

    Paint postpaint;
    private Bitmap postdraw;
    float postalpha;
    /**
     * Uptime before which the ovals are not fully shown: 1000 ms after initcore, or immediately
     * when instantanim is set.
     */
    long nocore = 0;
    boolean instantanim;
    private void initcore(){
        core = score == null? null : score.get();
        if (core == null) {
            score = new WeakReference<Core>(core = new Core());
        }
        nocore = SystemClock.uptimeMillis()+(instantanim?0:1000);
    }
    public final boolean sameprepost(){return predraw == postdraw;}

    @Override
    public void run() {
        // draw() clears core once the final bitmap is opaque; from then on the loop keeps going
        // only while postalpha < 1.
        if (core == null) {
            if (postalpha < 1) {

            } else {
                return;
            }
        } else {
            // Only an instance whose tag matches the shared one ticks, and the others just catch
            // up, so several drawables on the same Core advance it about once per frame cycle
            // rather than once each.
            if (rendertag == core.rendertag) {
                core.tick();
            }
            rendertag = core.rendertag;
        }

        if (repost!=0&&SystemClock.uptimeMillis()>repost) {
            repost = 0;
            setPostdraw(predraw);
        }

        invalidateSelf();
    }

    @Override
    public void draw(Canvas p) {
        long ct = SystemClock.uptimeMillis();
        { // predraw

            if (predraw != null) {
                Paint pp;
                // The preview fades in over about 20 frames (0.05 per frame). After that prepaint
                // is dropped, and the bitmap is drawn with the Core's paint or the final bitmap's
                // paint instead.
                if (prepaint != null && prealpha < 1) {
                    prepaint.setAlpha(Math.round((prealpha) * 255));
                    prealpha += 0.05;
                } else {
                    prepaint = null;
                }
                pp = prepaint;
                if (core != null && pp == null) {
                    pp = core.paint;
                }
                if (pp == null && postpaint != null) {
                    pp = postpaint;
                    postpaint.setAlpha(255);
                }
                if (pp != null)
                    p.drawBitmap(predraw, 0, 0, pp);
            }
        }

        if ( postdraw != null) {
            // During the cross-fade the ovals get the inverse alpha: at postalpha 0.25 the ovals
            // draw at 191 and the bitmap at 64.
            if ( postalpha < 1) {
                if (core != null) {
                    if (ct>nocore) {
                        postpaint.setAlpha(255 - Math.round((postalpha) * 255));
                        Rect b = getBounds();
                        int wd = Math.round(scale * b.width());

                        int offset = (b.width() - wd) / 2;
                        core.drow(wd, offset, p, postpaint);
                    }
                }
                postpaint.setAlpha(Math.round((postalpha) * 255));
                postalpha += 0.05;
            } else {
                // When the fade is done the Core is released, which ends the run() loop and lets
                // the shared Core be collected once no instance holds it.
                core = null;
                postpaint.setAlpha(255);
            }
            p.drawBitmap(postdraw, 0, 0, postpaint);
        } else {
            // The ovals start fading in 500 ms before nocore: at 250 ms before it, alpha = 255 -
            // 250*255/500 = 128.
            if (core != null&&ct>(nocore-500)) {
                Rect b = getBounds();
                int wd = Math.round(scale * b.width());

                int offset = (b.width() - wd) / 2;
                int alpha = 255;
                if (ct<nocore) {
                    alpha = 255-(int)((nocore-ct)*255/500);
                }
                // A null paint makes Core.drow use its own paint at full alpha.
                if (alpha==255) {
                    temppaint = null;
                } else {
                    if (temppaint==null) {
                       temppaint = new Paint();
                    }
                    temppaint.setAlpha(alpha);
                }
                core.drow(wd, offset, p, temppaint);
            }
        }
        // The next animation step; run() decides whether to keep going.
        scheduleSelf(this::run, ct+10);
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    /**
     * Shared animation state: tick() advances every oval and bumps rendertag, which instances use
     * to avoid ticking more than once per cycle.
     */
    static class Core{
        int rendertag =1;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint bpaint = new Paint();
        Canvas bcanvas;
        Random rnd = new Random();

        private void tick() {
            for (Oval ov : ovalls) ov.tick();
            rendertag++;
        }
        Bitmap buf = null, buf2 = null;
        /**
         * Each oval is drawn alone into buf2 and then ADD-blended into buf, so overlapping strokes
         * sum their colors. The buffers are reallocated only when the width changes.
         */
        void drow(int wd, int offset,Canvas p, Paint isa){

            if (wd>0) {
                if (buf == null|| buf.getWidth()!=wd) {
                    buf = Bitmap.createBitmap(wd, wd, Bitmap.Config.ARGB_8888);

                    bcanvas = new Canvas(buf);

                    buf2 = Bitmap.createBitmap(wd, wd, Bitmap.Config.ARGB_8888);
                    bcanvas2 = new Canvas(buf2);
                }
                // Maps a 60dp design size onto the drawn width: a width of exactly 60dp gives
                // scale 1.
                float scale = (1f/Consts.dp60) *wd;
                bcanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                for (Oval ov : ovalls) {
                    // buf2 must be cleared for each oval, or the previous oval would be added
                    // again.
                    bcanvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    ov.draw(scale, wd/2, wd/2, wd,bcanvas2, paint );
                    bcanvas.drawBitmap(buf2, 0,0,bpaint);
                }
                p.drawBitmap(buf, offset, offset, isa==null?paint : isa);
            }

        }

        ArrayList<Oval> ovalls = new ArrayList<>();
        Canvas bcanvas2;
        {
            paint.setStyle(Paint.Style.STROKE);
            bpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

            for (int i=0; i<NUM_Oval; i++) {
                Oval l = new Oval(rnd, i);
                ovalls.add(l);
            }
        }
    }

    /**
     * One ellipse that rotates by da degrees per tick and whose stroke width drifts toward random
     * targets.
     */
    static class Oval{
        float a;float da = 0;
        int color;
        float plus;

        float prevw, nextw = onedp;
        float curw;

        RectF rectf = new RectF();
        public Oval(Random rnd,int n){
            tonextw();

            color = icolor(n);

            // A value in [0.05, 0.1): the fraction of the width by which the top and bottom are
            // inset, turning the circle into an ellipse.
            plus = (rnd.nextFloat())*0.05f+0.05f;
            a = rnd.nextFloat();

            a = 0;
            // Rotation speed grows with the index: oval 0 turns 1.3 degrees per tick and oval 4
            // turns 4.1.
            da =  0.6f+ (n+1)*0.7f;
        }

        float tw = 0;
        /**
         * Starts a new width transition from the current target to a random one in [1dp, 5dp).
         */
        final void tonextw() {
             prevw = nextw;

             nextw = onedp+(float)(Math.random())*onedp*4;
             curw = prevw;
             tw = 0;
        }

        final void tick(){
            a+=da;
            if (a>360) a-=360;
            else if (a<-360) a+=360;
            // The width is interpolated over 100 ticks (tw += 0.01), then a new target is picked.
            if (tw<1) {
                curw = Bench.lerpFloat(prevw, nextw, tw);
                tw += 0.01f;
            } else tonextw();
        }

        /**
         * The rect is inset by 1dp (scaled) on each side and by plus*wd at the top and bottom,
         * then drawn rotated about the centre; save and restore keep the rotation off the shared
         * canvas.
         */
        void draw(float scale, int centerx, int centery, int wd, Canvas p, Paint paint){
            paint.setStrokeWidth(curw*scale);
            float wpo = scale*onedp;
            p.save();
            float dodd = plus*wd;
            rectf.right = centerx + wd / 2 - wpo;
            rectf.top = centery - wd / 2 + dodd;

            rectf.left = centerx - wd / 2 + wpo ;
            rectf.bottom =  centery + wd / 2 - dodd;

            p.rotate(a, centerx, centery);
            paint.setColor(color);

            p.drawOval(rectf, paint);

            p.restore();
        }
    }

    public static final int SZ = Consts.dp48;
}
