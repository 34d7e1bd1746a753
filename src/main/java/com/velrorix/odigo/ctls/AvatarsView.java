/*
 * Shows a horizontally swipeable strip of avatar bitmaps. It draws the current image, plus the
 * neighbour being dragged in, through a hand-filled Matrix. Several views can share one Content
 * through setSame: Content holds the image list, the current index and the window of loaded
 * bitmaps, and sends every change to all owner views, their indicators and their change handlers.
 * Touch input first passes through onTouchEvent, which tracks drag offsets, and then through the
 * GestureDetector, whose tap and fling callbacks end in singletap or zerodx to animate back or on
 * to the next image. Views made by setSame also accept an upward drag, which they report through
 * Yshift.
 */
package com.velrorix.odigo.ctls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.velrorix.odigo.Avas;
import com.velrorix.odigo.G;
import com.velrorix.odigo.RuntimeStorage;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.Interfaces;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Advanced & scrollable view for avatars browsing
 * Has a clones logic, and matrix-based drawing transformations
 */
public class AvatarsView extends View implements GestureDetector.OnGestureListener {

    /**
     * Receives the vertical drag offset of a clone. In singletap, a false result from action
     * cancels the snap-back animation.
     */
    public interface Yshift {
        /**
         * delta is positive while a clone is dragged upward, because onTouchEvent passes the
         * negated dy, which is never positive.
         */
        boolean action(int delta);
    }
    public AvatarsView(Context context) {
        this(context, null, 0);
    }

    public AvatarsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Matrix.setValues reads a row-major 3x3 array in which index 8 is the perspective scale;
        // it must be 1 for a plain affine mapping. drawImage only rewrites indices 0, 2, 4 and 5,
        // so the other entries keep this identity setup.
        matf[8] = 1.0f;
        gd = new GestureDetector(context, this);
        // Long press is disabled so that a slow press still ends in onSingleTapUp or onFling
        // instead of being taken as a long press.
        gd.setIsLongpressEnabled(false);
    }

    Matrix mat = new Matrix();
    float[] matf = new float[9];
    Interfaces.IntResult changehandler;
    Yshift yshifthandler;
    ScrollingIndicator indicator;
    /**
     * Syncs the new indicator at once when content already holds images; later updates come from
     * Content.invalidate.
     */
    public void setIndicator(ScrollingIndicator ind)
    {
        indicator = ind;
        if(content != null && content.images != null)
        {
            indicator.setCount(content.images.length);
            indicator.setPosition(content.curi);
        }
    }
    /**
     * Shifts the drawn image vertically by py pixels and stamps the time; singletap ignores taps
     * within 200 ms of the last call, so a parallax-driven movement does not count as a click.
     */
    public final void paralaxY(int py)
    {
        lastparalax = SystemClock.uptimeMillis();
        paralaxy = py;
        invalidate();
    }

    public final void setHandler(Interfaces.IntResult h, Yshift ysh) {
        changehandler = h;
        yshifthandler = ysh;
    }
    /**
     * Delegates to the shared content, so every view that shares it moves to av; avatars that are
     * not in the list are ignored.
     */
    public final void select(Avas.Ava av)
    {
        content.select(av);
    }
    public final Bitmap getCurBitmap()
    {
        if(content==null||content.images==null||content.images.length==0) return null;
        return content.images[content.curi].b;
    }
    /**
     * With curi 2 of 10 images this returns 3/10.
     */
    public final String getTbText() { return String.valueOf(content.curi+1)+"/"+content.images.length; }
    public final int count() { return content.images != null ? content.images.length : 0; }
    /**
     * Returns the avatar of the current image, or the object from RuntimeStorage.avas.ava404()
     * when there are no images.
     */
    public final Avas.Ava getCurAvaCore() {
        if (content.images != null && content.images.length != 0) {
            return content.images[content.curi].ava;
        } else {
            return RuntimeStorage.avas.ava404();
        }
    }

    /**
     * scrolling marks a horizontal drag, and vscrollwas marks an upward drag of a clone past dp5.
     * animating swallows all touch input until a snap animation finishes.
     */
    boolean scrolling = false;
    boolean vscrollwas = false;
    boolean animating = false;
    /**
     * dx and dy are the live drag offsets in pixels that onDraw applies; touchx and touchy hold
     * the ACTION_DOWN position they are measured from.
     */
    float dx = 0, dy = 0, touchx, touchy;
    /**
     * Uptime of the last ACTION_DOWN; a press longer than 200 ms is treated as a drag, not as a
     * tap or fling.
     */
    long tapstart;
    long lastparalax;
    int paralaxy;

    /**
     * Makes this view a clone: it shares source's Content and joins its owner list, so it receives
     * redraws and callbacks, and then the bitmap window is reloaded. Setting cloneof is what
     * enables the vertical drag and Yshift reporting.
     */
    public final void setSame(AvatarsView source) {
        cloneof = source;
        content = source.content;
        content.owners.add(this);
        content.loadunload();
    }
    /**
     * Creates the shared Content on first use; later calls reuse the existing Image objects, and
     * their bitmaps, for avatars that are still present.
     */
    public final void setAvatars(ArrayList<Avas.Ava> na)
    {
        if(content == null) content = new Content(this);
        content.setAvatars(na);
    }
    /**
     * After this call content is null. onDraw and onFling return early, but the accessors and the
     * tap handling need setAvatars or setSame to run first.
     */
    public final void cleanup() {
        content.owners.remove(this);
        content = null;
        cloneof = null;
    }

    AvatarsView cloneof;
    Content content = null;
    /**
     * Holds the state shared by a view and its clones. owners are the views to redraw, images is
     * the full list with curi as the selected index, and dr with drn lists the avatars that
     * drawImage handled in the last frame.
     */
    static class Content implements Glob.Receiver {
        ArrayList<AvatarsView> owners;
        Image[] images;
        int curi = 0;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Holds up to three avatars that were drawn, or are still awaiting a bitmap, in the last
         * onDraw; one frame fills at most two slots, the current image and one neighbour.
         */
        Avas.Ava[] dr = new Avas.Ava[3];
        int drn = 0;

        Content(AvatarsView first) {
            super();
            owners = new ArrayList<>();
            p.setFilterBitmap(true);
            owners.add(first);
            // Registers for global events with 1024, the same bit that globalEvent tests as 0x400.
            G.get().reg(this, 1024);
        }

        /**
         * Redraws every owner and resyncs its indicator. Change handlers run only when curchanged
         * is true, so the arrival of a bitmap does not fire a selection event.
         */
        private void invalidate(boolean curchanged) {
            for (AvatarsView av : owners) {
                av.invalidate();
                if (av.indicator != null && images != null) {
                    av.indicator.setCount(images.length);
                    av.indicator.setPosition(curi);
                }
                if(curchanged) {
                    if (av.changehandler != null) av.changehandler.rslt(curi);
                }
            }
        }

        /**
         * Called when a bitmap arrives for av; it redraws only if av was among the images drawn or
         * requested in the last frame.
         */
        private void invalidate(Avas.Ava av) {
            for(int i=0;i<drn;i++)
            {
                if(av==dr[i])
                {
                    invalidate(false);
                    return;
                }
            }
        }

        /**
         * Searches the list by identity; if av is missing, the method returns before it touches
         * curi or loads anything.
         */
        final void select(Avas.Ava av) {
            int oi = curi;
            for (int i = 0; ; i++) {
                if (i >= images.length) {
                    return;
                }
                if (images[i].ava == av) {
                    curi = i;
                    break;
                }
            }
            loadunload();
            invalidate(oi != curi);
        }

        /**
         * Keeps strong bitmaps for the window curi-1 to curi+1 and drops the strong reference of
         * the images two steps away, which stay reachable through bcache. Example: with curi 5,
         * images 3 and 7 lose b, while images 4, 5 and 6 are loaded or restored.
         */
        private void loadunload() {
            if (images == null || images.length == 0) {
                return;
            }
            if (curi - 2 >= 0) {
                images[curi - 2].b = null;
            }
            if (curi + 2 < images.length) {
                images[curi + 2].b = null;
            }
            images[curi].sureload(this);
            if (curi - 1 >= 0) {
                images[curi - 1].sureload(this);
            }
            if (curi + 1 < images.length) {
                images[curi + 1].sureload(this);
            }
        }

        /**
         * Rebuilds images in the order of na, reusing the old Image of each avatar found by
         * identity so that loaded bitmaps survive. Each match is removed from image0 by moving the
         * last live entry into its slot and shrinking len1, so only removed avatars remain in
         * image0 below len1. Example: old A,B,C with curi 1 and na C,B give images C,B, curi 1 and
         * A left over.
         */
        final void setAvatars(ArrayList<Avas.Ava> na) {
            int oci = curi;
            int len0 = 0;
            Avas.Ava cava = null;
            if (images != null) {
                if (images.length > 0) {
                    cava = images[curi].ava;
                }
                len0 = images.length;
            }

            Image[] image0 = images;
            int len1 = image0 != null ? image0.length : 0;
            images = new Image[na.size()];
            int i = 0;
            for (Avas.Ava nai : na) {
                // The previously selected avatar stays selected at its new position; if it is
                // gone, curi keeps its old value and is clamped below.
                boolean cava_found = cava == nai;
                if (cava_found) {
                    curi = i;
                }
                if (len1 > 0) {
                    for (int j = len1 - 1; j >= 0; j--) {
                        Image bi2 = image0[j];
                        if (bi2.ava == nai) {
                            images[i] = bi2;
                            len1--;
                            image0[j] = image0[len1];
                            break;
                        }
                    }
                }
                if (images[i] == null) {
                    images[i] = new Image(nai);
                }
                i++;
            }
            // Example: old curi 4 with a new list of 3 gives curi 2. An empty list leaves curi at
            // -1, which loadunload skips.
            if (curi >= images.length) {
                curi = images.length - 1;
            }
            if (curi < 0 && images.length > 0) {
                curi = 0;
            }
            // Removed avatars are purged from dr so that a late bitmap callback for them does not
            // trigger a redraw.
            for (int j = 0; drn > 0 && j < len1; j++) {
                Avas.Ava av = image0[j].ava;
                for (int k = drn - 1; k >= 0; k--) {
                    if (dr[k] == av) {
                        drn--;
                        dr[k] = dr[drn];
                        break;
                    }
                }
            }
            loadunload();
            // Owners are notified when either the index or the count changed, since the indicator
            // and getTbText depend on both.
            invalidate(oci != curi || len0 != images.length);
        }

        /**
         * Drops both the strong and the soft reference of every image and reloads the visible
         * window, so all shown bitmaps are fetched again.
         */
        private void reload() {
            if (images != null) {
                for (Image i : images) {
                    i.bcache = null;
                    i.b = null;
                }
            }
            loadunload();
        }

        @Override
        public void globalEvent(int events, Object eventarg) {
            if((events & 0x400)!=0)
                reload();
        }
    }

    /**
     * Ends a gesture. A clone's vertical drag first asks yshifthandler whether to go on, then
     * animates dy back to 0. A horizontal drag snaps to the next image past half the screen width,
     * or back to 0 otherwise. In all other cases a click fires only when approved is true, the
     * press took under 200 ms and no parallax update came within the last 200 ms.
     */
    private boolean singletap(boolean approved) {
        if (vscrollwas&& cloneof != null) {
            if (!yshifthandler.action(Math.round(dy))) {
                return false;
            }
            animating = true;
            // The callback gets the current value and a finishing flag. Once animating is cleared,
            // the intermediate steps stop writing dy, but the final step still resets the drag
            // state.
            Anim.animate(dy, 0, 100, 1, (v, tm) -> {
                if (animating) {
                    dy = v;
                    yshifthandler.action(-Math.round(v));
                    invalidate();
                }
                if (tm) {
                    dy = 0;
                    animating = false;
                    vscrollwas = false;
                    invalidate();
                }
            });
            return true;
        } else if (scrolling) {
            scrolling = false;
            if (dx > 0) {   // left&right
                // Example: with a 1080 px screen, dx 600 on image 3 animates to 1080 and selects
                // image 2; dx 400, or any positive dx on image 0, springs back.
                if (dx < Consts.screenWidth() / 2 || content.curi == 0) {
                    zerodx(0, 0);
                } else {
                    zerodx(Consts.screenWidth(), -1);
                }
            } else if (dx < 0) {
                if (dx > -Consts.screenWidth() / 2 || content.curi == content.images.length - 1) {
                    zerodx(0, 0);
                } else {
                    zerodx(-Consts.screenWidth(), +1);
                }
            }
            invalidate();
            return true;
        } else if (!(animating || vscrollwas)) {
            long ms = SystemClock.uptimeMillis();
            if (ms - tapstart < 200 && ms-lastparalax>200 && approved) {
                performClick();
            }
        }
        vscrollwas = false;
        return false;
    }

    /**
     * Animates dx to target. On the final step, if it is still animating, it shifts curi by chi
     * clamped to the list bounds, reloads the bitmap window, notifies the owners and re-enables
     * ancestor scrolling. The callers pass plus or minus the screen width with chi -1 or +1 to
     * finish a swipe, or 0 and 0 to spring back.
     */
    private void zerodx(float target, int chi) {
        animating = true;
        Anim.animate(dx, target, 100, 1, (v, tm) -> {
            if (animating) {
                dx = v;
                invalidate();
            }
            if (tm && content != null && content.images != null) {
                if (!animating) return;
                animating = false;
                int oi = content.curi;
                content.curi += chi;
                dx = 0;
                if (content.curi < 0) content.curi = 0;
                if (content.curi >= content.images.length) content.curi = content.images.length - 1;
                content.loadunload();
                content.invalidate(oi != content.curi);
                noscrollparents(false);
            }
        });
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return singletap(true);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Gets each event from onTouchEvent after the raw drag tracking; its tap and fling callbacks
     * decide how a gesture ends.
     */
    private GestureDetector gd;

    /**
     * A press longer than 200 ms is handled as a drag release through singletap. A fling that is
     * mostly vertical drops its horizontal velocity, and a horizontal speed above 200 px/s swipes
     * to the neighbour or springs back at either end. Example: velocityX -1500 on image 0 of 4
     * moves to image 1.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (content == null || content.images == null) return false;
        long dutch = SystemClock.uptimeMillis() - tapstart;
        if (dutch > 200) return singletap(true);
        if (Math.abs(velocityY) > Math.abs(velocityX)) velocityX = 0;
        if (velocityX < -200) {
            if (content.curi < content.images.length - 1) {
                scrolling = false;
                animating = false;
                zerodx(-Consts.screenWidth(), 1);
            } else {
                zerodx(0, 0);
            }
        } else if (velocityX > +200) {
            if (content.curi > 0) {
                scrolling = false;
                animating = false;
                zerodx(Consts.screenWidth(), -1);
            } else {
                zerodx(0, 0);
            }
        } else if (scrolling || vscrollwas) {
            return singletap(true);
        }
        return false;
    }

    /**
     * Walks every ancestor and switches scrolling on each IMScrollView, so a containing scroll
     * view does not take over a horizontal swipe.
     */
    private void noscrollparents(boolean v) {
        ViewParent vp = getParent();
        while (vp instanceof View) {
            if (vp instanceof IMScrollView) ((IMScrollView) vp).disableScroll(v);
            vp = vp.getParent();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    /**
     * MOVE events beyond dp5 start either an upward drag of a clone, with downward movement
     * clamped to 0, or a horizontal drag that disables parent scrolling. Once vscrollwas is set,
     * horizontal dragging is blocked. UP and CANCEL go to the detector, and if it consumed
     * nothing, singletap(false) still completes any drag without producing a click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (animating) {
            return true;
        }
        boolean singletap = false;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                tapstart = SystemClock.uptimeMillis();
                touchy = event.getY();
                touchx = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - touchy) > Consts.dp5 && !scrolling && cloneof != null) {
                    dy = event.getY() - touchy;
                    if (dy > 0) {
                        dy = 0;
                    } else if (dy < -Consts.dp5) {
                        vscrollwas = true;
                    }
                    yshifthandler.action(-Math.round(dy));
                    invalidate();
                }
                if (Math.abs(event.getX() - touchx) > Consts.dp5 && !vscrollwas) {
                    scrolling = true;
                    dx = event.getX() - touchx;
                    invalidate();
                    noscrollparents(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                singletap = true;
                break;
        }
        boolean result = gd.onTouchEvent(event);
        if (singletap && !result) {
            return singletap(false);
        }
        return result;
    }

    /**
     * One list entry. b is the strong bitmap kept while the image is inside the loaded window,
     * bcache is a soft reference that can restore it, and scale is the width-fit factor, which
     * stays -1 until onDraw computes it.
     */
    static class Image {
        Avas.Ava ava;
        float scale = -1;
        Bitmap b;
        SoftReference<Bitmap> bcache;

        Image(Avas.Ava ava2) {
            ava = ava2;
        }

        /**
         * Restores b from the soft cache if the bitmap is still there. Otherwise it asks the
         * avatar for a bitmap; when one arrives it is stored, scale is reset for recomputation,
         * and the owners that showed or awaited this avatar redraw. A null result leaves the image
         * empty.
         */
        private void sureload(Content content) {
            if (bcache != null) b = bcache.get();
            if (b != null) return;
            ava.loadHighest(3, (bmp, done) -> {
                if (bmp == null) return;
                scale = -1;
                b = bmp;
                bcache = new SoftReference<>(b);
                content.invalidate(ava);
            });
        }
    }

    /**
     * Draws one image at horizontal offset ddx, fitted to the view width and centred vertically,
     * with the parallax and drag offsets added. An image without a bitmap is still recorded in dr
     * so that its later arrival triggers a redraw. wierd is true only for the current image, which
     * gets the edge stretch.
     */
    private void drawImage(Canvas canvas, Image i, int ddx, boolean wierd) {
        if (i.b == null) {
            content.dr[content.drn++] = i.ava;
            return;
        }
        float ddy = i.scale, ddky = 1f;
        if (wierd) {
            // overscrolling past the first or last image stretches it horizontally
            if (content.curi == 0 && ddx > 0) {
                // Example: a 1080 px screen and ddx 108 on the first image give a stretch of 1.1,
                // with the left edge pinned at 0.
                ddky = (Consts.screenWidth() + ddx) / (float) Consts.screenWidth();
                ddx = 0;
            }
            if (content.curi == content.images.length - 1 && ddx < 0) {
                // On the last image ddx is kept, so the stretched image still moves left with the
                // finger.
                ddky = (Consts.screenWidth() - ddx) / (float) Consts.screenWidth();
            }
        }
        matf[0] = ddy * ddky;
        matf[4] = ddy;
        matf[2] = ddx;
        // Example: view height 1000, bitmap height 800 and scale 0.5 give a top of 500 - 200 = 300
        // before parallax and dy are added.
        matf[5] = (getHeight() / 2) - (ddy * i.b.getHeight()) / 2f + paralaxy + dy;
        mat.setValues(matf);
        canvas.drawBitmap(i.b, mat, content.p);
        content.dr[content.drn++] = i.ava;
    }

    /**
     * Computes missing scales as view width over bitmap width and resets dr. It then draws the
     * current image, followed by the next image to its right while dragging left, or the previous
     * image to its left while dragging right.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (content == null || content.images == null || content.images.length == 0) return;
        int cwd = getWidth();
        for (Image i : content.images) {
            if (i.scale < 0 && i.b != null) {
                final int w = i.b.getWidth();
                i.scale = cwd / (float) w;
            }
        }
        int ddx = Math.round(dx);
        content.drn = 0;
        drawImage(canvas, content.images[content.curi], ddx, true);
        if (ddx < 0 && content.curi + 1 < content.images.length) {
            drawImage(canvas, content.images[content.curi + 1], ddx + cwd, false);
        }
        if (ddx > 0 && content.curi > 0) {
            drawImage(canvas, content.images[content.curi - 1], ddx - cwd, false);
        }
    }
}
