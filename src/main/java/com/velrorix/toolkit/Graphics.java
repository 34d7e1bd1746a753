/*
 * Drawing helpers for Android views. They cover a path builder for rectangles with chosen rounded
 * corners, a gradient description and a drawable that paints it, a text span that shows a drawable
 * inline, a two-layer cross-fade drawable and a rounded bitmap drawable. GradientDrawable rebuilds
 * its shaders only when its bounds or its second gradient change. It cross-fades to that second
 * gradient through paint alpha and can mask its fill with a vertical fade. It also overlays an
 * image, clipped by a path from RoundedRect. Below API 28 the fade mask is rendered into a small
 * bitmap, which drawables of equal geometry share through Glob registration and globalEvent.
 */
package com.velrorix.toolkit;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.style.ReplacementSpan;
import android.view.Gravity;

import java.lang.ref.SoftReference;

@SuppressWarnings({"ReassignedVariable", "ReferenceEquality"})
public class Graphics {
    private static class ImageInCache {
        Bitmap bmp;
    }

    // Corner flags for RoundedRect, combined with bitwise OR: left-top, left-bottom, right-top and
    // right-bottom.
    public static final int RRO_LT = 0x01;
    public static final int RRO_LB = 0x02;
    public static final int RRO_RT = 0x04;
    public static final int RRO_RB = 0x08;

    // Builds a closed rectangle path whose corners named in the flag mask o are quadratic curves,
    // while the others stay sharp. It returns null when no flag is set. Radii below zero become 0
    // and are capped at half the side. For example, (0,0)-(100,40) with rx=ry=30 gives ry=20, a
    // straight top run xs=40 and a vertical run ys=0.
    public static Path RoundedRect(float left, float top, float right, float bottom, float rx, float ry, int o) {
        if(o == 0)
            return null;
        Path res = new Path();

        if(rx < 0)
            rx = 0;
        if(ry < 0)
            ry = 0;
        float dx = right - left;
        float dy = bottom - top;
        if(rx > dx / 2)
            rx = dx / 2;
        if(ry > dy / 2)
            ry = dy / 2;

        // Lengths of the straight parts between corners; they are never negative because of the
        // clamping above.
        float xs = dx - rx * 2;
        float ys = dy - ry * 2;

        // The outline starts on the right edge just below the top-right corner and runs
        // counter-clockwise with relative moves. Each corner is either a curve with its control
        // point at the sharp corner, or two straight lines through that corner.
        res.moveTo(right, top + ry);
        if((o & RRO_RT) != 0)
            res.rQuadTo(0, -ry, -rx, -ry);
        else {
            res.rLineTo(0, -ry);
            res.rLineTo(-rx, 0);
        }
        res.rLineTo(-xs, 0);
        if((o & RRO_LT) != 0)
            res.rQuadTo(-rx, 0, -rx, +ry);
        else {
            res.rLineTo(-rx, 0);
            res.rLineTo(0, +ry);
        }
        res.rLineTo(0, ys);
        if((o & RRO_LB) != 0)
            res.rQuadTo(0, ry, rx, ry);
        else {
            res.rLineTo(0, ry);
            res.rLineTo(rx, 0);
        }
        res.rLineTo(xs, 0);
        if((o & RRO_RB) != 0)
            res.rQuadTo(rx, 0, rx, -ry);
        else {
            res.rLineTo(rx, 0);
            res.rLineTo(0, -ry);
        }
        res.rLineTo(0, -ys);

        res.close();

        return(res);
    }

    public final static class Gradient {
        /**
         * Gradient endpoints as fractions of the drawable's width and height. The defaults run
         * diagonally from top-left to bottom-right.
         */
        public float l = 0, t = 0, r = 1, b = 1;
        public int[] gradient;
        public float[] gpos;

        public Gradient() {
        }

        public Gradient(int c1, int c2) {
            gradient = new int[] { c1, c2 };
            gpos = new float[] { 0, 1 };
        }

        public final GradientDrawable buildDrawable(float r) {
            return (new GradientDrawable(this, r));
        }

        /**
         * Spreads the given colors evenly over the gradient, so three colors get positions 0, 0.5
         * and 1. The varargs array itself becomes the color array.
         */
        public static Gradient build(int ... gr) {
            Gradient ret = new Gradient();
            ret.gpos = new float[gr.length];
            float step = 1.0f / (gr.length - 1);
            for(int i = 0; i < gr.length; i++)
                ret.gpos[i] = step * i;
            ret.gradient = gr;
            return (ret);
        }
    }

    // Draws a Gradient in a rectangle or rounded rectangle with an optional stroke border. It can
    // blend toward a second gradient, fade out through a vertical alpha mask, and draw an overlay
    // image scaled to its height.
    public static class GradientDrawable extends Drawable implements Glob.Receiver {
        Paint p1, p2, ramkap;
        Drawable hs;
        Gradient gradient, gradient2 = null, gradient2inuse = null;
        float radius = Consts.dp10, rwidth = 0;
        int padding_top = 0, padding_bottom = 0;
        float gradient_height = 0.0f;
        /**
         * gx..gh hold the bounds the current shaders were built for. blendT is the second
         * gradient's weight, from 0 to 255.
         */
        int gx = 0, gy = 0, gw = 0, gh = 0, blendT = 0;
        /**
         * Soft reference to the pre-API-28 mask bitmap. The bitmap may be shared with other
         * drawables of the same geometry.
         */
        SoftReference<Bitmap> hackbm;
        Interfaces.Cancelable ltask;
        Bitmap overimage;
        Paint oip;
        Matrix oimat;
        float oiclipradius;
        float[] oimatvals;
        Path oiclip;
        int oialign = Gravity.LEFT;

        public GradientDrawable(Gradient gradient, float radius) {
            setGradient(gradient);
            this.radius = radius;
            oiclipradius = radius;
        }

        public GradientDrawable(float r) {
            radius = r;
            oiclipradius = r;
        }

        /**
         * Copies gradient, radii, overlay bitmap and alignment. Both drawables end up using the
         * same Matrix object, with the values array read back from it. A new Paint is made only
         * when the source already had one.
         */
        public GradientDrawable(GradientDrawable gd) {
            setGradient(gd.gradient);
            radius = gd.radius;
            oiclipradius = gd.oiclipradius;
            overimage = gd.overimage;
            oimat = gd.oimat;
            oialign = gd.oialign;
            if(gd.oip != null)
                oip = new Paint();
            if(oimat != null) {
                oimatvals = new float[9];
                oimat.getValues(oimatvals);
            }
        }

        /**
         * Sets or clears the overlay image, cancelling any load still running. A cached Bitmap is
         * applied at once. Otherwise an asynchronous load fills the cache when it finishes. oimat
         * and oiclip are cleared so the next draw recomputes scale, position and clip for the new
         * image.
         */
        public final void loadOverimage(String fn, int al, Interfaces.Cache ch) {
            if(ltask != null) {
                ltask.cancel();
                ltask = null;
            }
            oialign = al;
            if(fn == null) {
                overimage = null;
                invalidateSelf();
            } else {
                Object cd = ch.get(fn);
                if(cd instanceof Bitmap) {
                    overimage = (Bitmap)cd;
                    oimat = null;
                    oiclip = null;
                    invalidateSelf();
                } else {
                    ltask = ImageProc.load(fn, 0, false, (task, img) -> {
                        // Drops results from a load that was cancelled or replaced by a later
                        // call.
                        if(ltask == task) {
                            ch.put(fn, img);
                            overimage = img;
                            oimat = null;
                            oiclip = null;
                            invalidateSelf();
                        }
                    });
                }
            }
        }

        public final void setRamka(int color, float width) {
            ramkap = new Paint(Paint.ANTI_ALIAS_FLAG);
            ramkap.setStyle(Paint.Style.STROKE);
            ramkap.setColor(color);
            ramkap.setStrokeWidth(width);
            rwidth = width;
        }

        /**
         * Enables the fade mask. hs supplies the height used by getBaseShader, the paddings choose
         * which edges fade, and gradh is the length of each fade in pixels.
         */
        public final void setMaskMode(Drawable hs, int tp, int bp, float gradh) {
            this.hs = hs;
            padding_top = tp;
            padding_bottom = bp;
            gradient_height = gradh;
        }

        /**
         * Zeroing gw and gh makes draw see a size change for any non-empty bounds and rebuild p1's
         * shader. Any blend in progress is dropped.
         */
        public final void setGradient(Gradient gradient) {
            this.gradient = gradient;
            this.gradient2 = null;
            gradient2inuse = null;
            blendT = 0;
            gw = 0;
            gh = 0;
            if(p1 == null)
                p1 = new Paint();
            p1.setAlpha(255);
            p2 = null;
        }

        /**
         * t is rounded to an alpha level, so 0.5 gives 128. Only with the fade mask active is p1
         * dimmed in step. Without it, p2 is painted over a fully opaque p1. The drawable
         * invalidates only when the target or level actually changes.
         */
        public final void blendTo(Gradient gradient2, float t) {
            int nt = Math.round(t * 255);
            boolean inv = (this.gradient2 != gradient2) || (blendT != nt);
            this.gradient2 = gradient2;
            blendT = nt;
            if(gradient2 == null) {
                p1.setAlpha(255);
                p2 = null;
                gradient2inuse = null;
            } else {
                if(p2 == null)
                    p2 = new Paint();
                // In mask mode both layers are semi-transparent, so p1 is faded complementarily to
                // keep the total coverage.
                if(gradient_height > 0.0f) {
                    p1.setAlpha(255 - blendT);
                }
                p2.setAlpha(blendT);
            }
            if(inv)
                invalidateSelf();
        }

        public final void setRadius(float radius) {
            this.radius = radius;
            oiclipradius = radius;
        }

        /**
         * Builds a vertical white/transparent alpha ramp over the current height gh. With gh=200,
         * gradient_height=20 and padding_top=0 the stops are 0, 0.1 and 1, so the top fades in
         * over 20 px. With padding_bottom=0 the bottom fades out instead. Otherwise both padding
         * bands stay opaque, each fades to transparent over gradient_height, and the middle is
         * transparent.
         */
        private Shader getLinearShader(Rect bounds) {
            float thgt = 1.0f / gh;
            int[] gradient;
            float[] gpos;
            if(padding_top == 0) {
                gradient = new int[] { 0, 0xffffffff, 0xffffffff };
                gpos = new float[] { 0, gradient_height * thgt, 1 };
            } else if(padding_bottom == 0) {
                gradient = new int[] { 0xffffffff, 0xffffffff, 0 };
                gpos = new float[] { 0, (gh - gradient_height) * thgt, 1 };
            } else {
                gradient = new int[] { 0xffffffff, 0xffffffff, 0, 0, 0xffffffff, 0xffffffff };
                gpos = new float[] { 0,
                    padding_top * thgt,
                    (padding_top + gradient_height) * thgt,
                    (gh - padding_bottom - gradient_height) * thgt,
                    (gh - padding_bottom) * thgt,
                    1
                };
            }
            return(new LinearGradient(bounds.left, bounds.top,
                bounds.left, bounds.bottom,
                gradient, gpos, Shader.TileMode.CLAMP));
        }

        /**
         * Maps the gradient's fractional endpoints onto the bounds. In mask mode with one padding
         * zero, the vertical span uses hs's height, anchored to the bottom edge when padding_top
         * is 0 and to the top when padding_bottom is 0. All other cases use the full height.
         */
        private Shader getBaseShader(Rect bounds, Gradient gradient) {
            if(hs != null) {
                int height = hs.getBounds().height();
                if(padding_top == 0) {
                    float theight = bounds.bottom - height;
                    return(new LinearGradient(
                        bounds.left + gradient.l * gw, theight + gradient.t * height,
                        bounds.left + gradient.r * gw, theight + gradient.b * height,
                        gradient.gradient, gradient.gpos,
                        Shader.TileMode.CLAMP));
                } else if(padding_bottom == 0) {
                    return(new LinearGradient(
                        bounds.left + gradient.l * gw, bounds.top + gradient.t * height,
                        bounds.left + gradient.r * gw, bounds.top + gradient.b * height,
                        gradient.gradient, gradient.gpos,
                        Shader.TileMode.CLAMP));
                }
            }
            return(new LinearGradient(
                bounds.left + gradient.l * gw, bounds.top + gradient.t * gh,
                bounds.left + gradient.r * gw, bounds.top + gradient.b * gh,
                gradient.gradient, gradient.gpos,
                Shader.TileMode.CLAMP));
        }

        /**
         * When a fade length is set, the color shader is combined with the alpha mask using
         * SRC_IN, so colors show only where the mask is opaque.
         */
        private Shader buildShader(Rect bounds, Gradient gradient) {
            Shader base = getBaseShader(bounds, gradient);

            if(gradient_height > 0.0f) {
                Shader mask;
                if(Build.VERSION.SDK_INT < 28) {
                    // Older versions render the fade mask through a small shared bitmap
                    Bitmap bm;
                    {
                        SoftReference<Bitmap> hb = hackbm;
                        bm = (hb != null)?hb.get():null;
                    }
                    // Gives registered drawables a chance to hand over a matching mask through
                    // globalEvent, which writes their reference into hackbm, before a new one is
                    // rendered.
                    if(bm == null)
                        Glob.inst.findPar(GradientDrawable.class, this);
                    {
                        SoftReference<Bitmap> hb = hackbm;
                        bm = (hb != null)?hb.get():null;
                    }
                    // A bitmap rendered for another height cannot be reused.
                    if((bm != null) && (bm.getHeight() != gh/2))
                        bm = null;
                    if(bm == null) {
                        // The mask is 8 px wide and half the height. The local matrix below
                        // stretches it back to full size, with REPEAT tiling.
                        bm = Bitmap.createBitmap(8, gh/2, Bitmap.Config.ARGB_8888);
                        hackbm = new SoftReference<>(bm);
                        Canvas dc = new Canvas(bm);
                        Paint mp = new Paint();
                        mp.setShader(getLinearShader(new Rect(0, 0, 0, bounds.bottom/2)));
                        dc.drawRect(0, 0, 8, gh/2, mp);
                        // Registration with event bit 0x10 lets later drawables of the same
                        // geometry find and share this bitmap.
                        Glob.inst.reg(this, 0x10);
                    }
                    mask = new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    Matrix mm = new Matrix();
                    mm.setScale(gw/8, 2);
                    mask.setLocalMatrix(mm);
                } else {
                    mask = getLinearShader(bounds);
                }
                base = new ComposeShader(mask, base, PorterDuff.Mode.SRC_IN);
            }

            return(base);
        }

        /**
         * Shaders are rebuilt only when the bounds move or resize, or when the second gradient
         * differs from the one its shader was made for. This keeps steady redraws free of
         * allocation apart from the image clip.
         */
        public void draw(Canvas c) {
            Rect bounds = getBounds();
            int nx = bounds.left, ny = bounds.top, nw = bounds.width(), nh = bounds.height();

            boolean sp2 = false;
            if((nx != gx) || (ny != gy) || (gw != nw) || (gh != nh)) {
                gx = nx; gy = ny;
                gw = nw; gh = nh;
                p1.setShader(buildShader(bounds, gradient));
                if(gradient2 != null) {
                    sp2 = true;
                }
            } else if((gradient2 != null) && (gradient2 != gradient2inuse)) {
                sp2 = true;
            }

            if(sp2) {
                p2.setShader(buildShader(bounds, gradient2));
                gradient2inuse = gradient2;
            }

            // Fills and border are inset by half the stroke width so the stroke stays inside the
            // drawable. With rwidth=4 the rounded rect runs from 2 to gw-2.
            float ihw = rwidth * 0.5f;
            // p1 is skipped only when p2 covers it fully (blendT 255), and p2 is skipped when its
            // weight is 0.
            if((p2 == null) || (blendT < 255)) {
                if(radius == 0)
                    c.drawRect(0, 0, gw, gh, p1);
                else
                    c.drawRoundRect(ihw, ihw, gw - ihw, gh - ihw, radius, radius, p1);
            }
            if((p2 != null) && (blendT > 0)){
                if(radius == 0)
                    c.drawRect(0, 0, gw, gh, p2);
                else
                    c.drawRoundRect(ihw, ihw, gw - ihw, gh - ihw, radius, radius, p2);
            }

            if(ramkap != null)
                c.drawRoundRect(ihw, ihw, gw - ihw, gh - ihw, radius, radius, ramkap);

            if(overimage != null) {
                // The matrix is built lazily on the first draw after the image changes. It scales
                // the image to the full height, so with gh=100 a 50×50 image gets scale 2. For
                // right alignment with gw=300 it is shifted to x=200.
                if(oimat == null) {
                    oimat = new Matrix();
                    float scf = (float)gh / overimage.getHeight();
                    oimatvals = new float[]{
                        scf, 0, 0,
                        0, scf, 0,
                        0, 0, 1
                    };
                    oip = new Paint(Paint.ANTI_ALIAS_FLAG);
                    if(oialign == Gravity.RIGHT)
                        oimatvals[2] = gw - overimage.getWidth() * scf;
                    oimat.setValues(oimatvals);
                }
                if(radius > 0) {
                    // Only the corners on the aligned outer side are rounded, matching the
                    // drawable's own rounded outline. The clip is cached until the image or its
                    // position changes.
                    if(oiclip == null) {
                        float ox = oimatvals[2], oy = oimatvals[5];
                        // Both sizes use the x scale, since the matrix scales uniformly.
                        float w = oimatvals[0] * overimage.getWidth(), h = oimatvals[0] * overimage.getHeight();
                        if(oialign == Gravity.RIGHT) {
                            oiclip = Graphics.RoundedRect(ox, oy, ox + w, oy + h, oiclipradius, oiclipradius, Graphics.RRO_RT | Graphics.RRO_RB);
                        } else {
                            oiclip = Graphics.RoundedRect(ox, oy, ox + w, oy + h, oiclipradius, oiclipradius, Graphics.RRO_LT | Graphics.RRO_LB);
                        }
                    }
                    c.save();
                    c.clipPath(oiclip);
                }
                c.drawBitmap(overimage, oimat, oip);
                if(radius > 0)
                    c.restore();
            }
        }

        /**
         * Moves the overlay image to an absolute position and drops the cached clip. It has no
         * effect until the matrix exists, which happens after the first draw or when copied.
         */
        public final void moveoi(float x, float y) {
            if(oimat != null) {
                oimatvals[2] = x;
                oimatvals[5] = y;
                oimat.setValues(oimatvals);
                oiclip = null;
            }
        }

        /**
         * Fades the overlay image as k goes from 0 to 1. For example, k=0.25 gives alpha 191.
         */
        public final void outAnimate(float k) {
            if(oip != null)
                oip.setAlpha(Math.round(255 - 255 * k));
        }

        public void setAlpha(int alpha) {
        }

        public void setColorFilter(ColorFilter cf) {
        }

        public int getOpacity() {
            return(PixelFormat.TRANSLUCENT);
        }

        /**
         * Handles the mask-sharing event. If this drawable's bitmap is alive and the asking
         * drawable has the same size, paddings and fade length, it receives the same soft
         * reference and this drawable is reported as found. If the bitmap was collected, a posted
         * check unregisters this drawable when it is still gone.
         */
        public void globalEvent(int ev, Object darg) {
            if((ev & 0x10) != 0) {
                Bitmap bm = hackbm.get();
                if(bm != null) {
                    // Share the mask bitmap with a drawable of the same geometry
                    Glob.FindPar ep = (Glob.FindPar)darg;
                    GradientDrawable ngd = (GradientDrawable)ep.par;
                    if((ngd.gw == gw) && (ngd.gh == gh) &&
                       (ngd.padding_top == padding_top) &&
                       (ngd.padding_bottom == padding_bottom) &&
                       (ngd.gradient_height == gradient_height)) {
                        ngd.hackbm = hackbm;
                        ep.found = this;
                    }
                } else {
                    CallProxy.post(() -> {
                        Bitmap b = hackbm.get();
                        if(b == null)
                            Glob.inst.unreg(this);
                    });
                }
            }
        }
    }

    // A text replacement span that draws a resource drawable in place of its characters, tinted
    // with the text color unless colorize is false.
    public static class DrawableSpan2 extends ReplacementSpan {
        protected Drawable d;
        int resid;
        int yshift = 0;
        boolean colorize = true;

        public DrawableSpan2(int resid) {
            this.resid = resid;
            // The one-argument form uses a square 25sp in size.
            d = CoreApp.getResDrawable(resid);
            int sq = Math.round(Consts.SpToPix(25));
            d.setBounds(0, 0, sq, sq);
        }

        public DrawableSpan2(int resid, int ys, int size, boolean colorize) {
            this.resid = resid; this.yshift = ys; this.colorize = colorize;
            d = CoreApp.getResDrawable(resid);
            d.setBounds(0, 0, size, size);
        }

        /**
         * Spans are equal when they show the same resource, whatever their size, shift or tint
         * setting.
         */
        public boolean equals(Object o) {
            return((o instanceof  DrawableSpan2) && (resid == ((DrawableSpan2)o).resid));
        }

        public void draw(Canvas canvas, CharSequence text,
                         int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            Drawable dr = d;
            if(colorize)
                dr.setColorFilter(paint.getColor(), PorterDuff.Mode.SRC_ATOP);
            canvas.save();
            // Places the drawable's bottom at the line bottom, moved down by yshift and raised by
            // half the font's descent.
            int transY = (bottom - dr.getBounds().height() + yshift) -
                paint.getFontMetricsInt().descent / 2;
            canvas.translate(x, transY);
            dr.draw(canvas);
            canvas.restore();
        }

        /**
         * Reports the drawable width as the span width. It sets the metrics so the drawable fills
         * the space above the baseline and nothing lies below it.
         */
        public int getSize(Paint paint, CharSequence text,
                           int start, int end,
                           Paint.FontMetricsInt fm) {
            Drawable dr = d;
            Rect rect = dr.getBounds();
            if(fm != null) {
                fm.ascent = -rect.bottom;
                fm.descent = 0;
                fm.top = fm.ascent;
                fm.bottom = 0;
            }
            return rect.right;
        }
    }

    // Cross-fades between two drawables that share its bounds. Each layer comes with a key object,
    // and the layer is replaced only when its key changes.
    public static class BlendDrawable extends Drawable {
        Drawable d1, d2;
        Object p1, p2;
        float t = 0;

        /**
         * A new first layer starts opaque and a new second one transparent. Setting t to -1 forces
         * the next setT to apply alphas; until then only the first layer is drawn.
         */
        public final void setD(Drawable d0, Object p0, Drawable d1, Object p1) {
            if(this.p1 != p0) {
                this.d1 = d0;
                this.p1 = p0;
                d0.setAlpha(255);
                this.d1.setBounds(getBounds());
                t = -1;
            }
            if(this.p2 != p1) {
                this.d2 = d1;
                this.p2 = p1;
                d1.setAlpha(0);
                this.d2.setBounds(getBounds());
                t = -1;
            }
        }

        /**
         * The first layer fades out only when prev is true. Otherwise it stays opaque beneath the
         * incoming layer. The drawable invalidates only when t changes.
         */
        public final void setT(float t, boolean prev) {
            if(this.t != t) {
                this.t = t;
                int st = Math.round(t * 255);
                if(prev && (d1 != null))
                    d1.setAlpha(255 - st);
                if(d2 != null)
                    d2.setAlpha(st);
                invalidateSelf();
            }
        }

        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            if(d1 != null)
                d1.setBounds(left, top, right, bottom);
            if(d2 != null)
                d2.setBounds(left, top, right, bottom);
        }

        public void setBounds(Rect bounds) {
            super.setBounds(bounds);
            if(d1 != null)
                d1.setBounds(bounds);
            if(d2 != null)
                d2.setBounds(bounds);
        }

        /**
         * At t=0 only the first layer is drawn, at t=1 only the second, and in between both.
         */
        public void draw(Canvas c) {
            if((d1 != null) && (t < 1))
                d1.draw(c);
            if((d2 != null) && (t > 0))
                d2.draw(c);
        }

        public void setAlpha(int alpha) {
        }

        public void setColorFilter(ColorFilter cf) {
        }

        public int getOpacity() {
            return(PixelFormat.TRANSLUCENT);
        }
    }

    // Draws a bitmap scaled to the bounds width and clipped to a rounded rectangle, or a grey
    // rounded placeholder while no bitmap is set.
    public static class ImageDrawable extends Drawable {
        Bitmap bmp;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float cornr = Consts.dp5;

        public ImageDrawable() {
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * The corner radius is updated on every call, but the drawable invalidates only when the
         * bitmap reference changes.
         */
        public final void setBitmap(Bitmap b, float rr) {
            cornr = rr;
            if(bmp != b) {
                bmp = b;
                invalidateSelf();
            }
        }

        public void draw(Canvas c) {
            Rect bounds = getBounds();
            int w = bounds.width(), h = bounds.height();
            if(bmp != null) {
                Matrix mm = new Matrix();
                // The scale keeps the aspect ratio, so a 100 px wide bitmap in 200 px bounds is
                // doubled in both directions. Height beyond the bounds is cut off by the clip.
                float sf = (float)w / bmp.getWidth();
                mm.setScale(sf, sf);
                Path p = new Path();
                p.addRoundRect(new RectF(0, 0, w, h), cornr, cornr, Path.Direction.CW);
                c.save();
                c.clipPath(p);
                c.drawBitmap(bmp, mm, paint);
                c.restore();
            } else {
                paint.setColor(0xff808080);
                c.drawRoundRect(0, 0, w, h, cornr, cornr, paint);
            }
        }

        public void setAlpha(int alpha) {
        }

        public void setColorFilter(ColorFilter cf) {
        }

        public int getOpacity() {
            return(PixelFormat.TRANSLUCENT);
        }
    }
}
