/*
 * Draws the left marker of a reply quote: a thin vertical bar and, when a GIPHY id is set, a
 * square still thumbnail as tall as the bounds. It widens the owning TextView's left padding to
 * make room for the thumbnail. setGiph first offers the drawable to G.summon, then looks the id up
 * through GPHCore. A GiphLoader AsyncTask downloads the still with Picasso and crops it square.
 * The result is applied on the main thread only if the drawable is still alive and that loader is
 * still its current one.
 */
package com.velrorix.odigo.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.TextView;

import com.giphy.sdk.core.GPHCore;
import com.giphy.sdk.core.network.response.MediaResponse;
import com.squareup.picasso.Picasso;
import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.ChatItemView;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.Consts;

import java.lang.ref.WeakReference;

public class ReplyDrawable extends Drawable {
    /**
     * A weak reference, so the drawable does not keep the TextView alive.
     */
    WeakReference<TextView> rtv;
    Paint paint;
    public final String getGiphId(){
        return giphid;
    }
    String giphid;
    Bitmap bmp;

    public final Bitmap getBitmap() {return bmp;}

    public ReplyDrawable(TextView rtv, String gid) {
        super();
        this.rtv = new WeakReference<>(rtv);
        // The TextView is used right away, so it must not be null.
        this.rtv.get().setPadding(Consts.dp10, 0,Consts.dp5, 0);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(App.getResColor(R.color.hline));
        setGiph(gid);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        fixTV();
    }

    private void fixTV() {
        TextView tv = rtv.get();
        if (tv != null) {
            int bef = tv.getPaddingLeft();
            // The thumbnail is square and as tall as the bounds, so the padding is dp10 plus the
            // bounds height when a bitmap is present, and dp10 alone otherwise.
            int now = Consts.dp10 + (bmp==null? 0 : getBounds().height());

            if (now != bef) {
                tv.setPadding(now, 0, Consts.dp5, 0);
                // The view is measured and laid out again at its new width, keeping its left, top
                // and bottom, and its parent is asked to relayout.
                tv.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                int wd = tv.getMeasuredWidth();

                tv.layout(tv.getLeft(), tv.getTop(), tv.getLeft()+ wd, tv.getBottom());

                // The parent must be a ChatItemView or the cast throws.
                ChatItemView parent = (ChatItemView) tv.getParent();
                if (parent!=null) parent.forcedRelayout();
            }
        }
    }

    /**
     * Sets the thumbnail and adjusts the padding without requesting a redraw; setPreview adds the
     * redraw.
     */
    public final void fromCache(Bitmap bitmap) {
        this.bmp = bitmap;
        fixTV();
    }
    private void setPreview(Bitmap bitmap) {
        fromCache(bitmap);
        invalidateSelf();

        // The loaded preview is handed to G.summon under the same code setGiph uses.
        G.get().summon(262144, this);
    }

    GiphLoader loader;
    public final void setGiph(String newId) {
        // A pending load for an older id is cancelled and detached; with papa cleared, its
        // onPostExecute ignores any result.
        if (loader!=null && !Bench.same(giphid, newId)) {
            loader.cancel(false);
            loader.papa = null;
            loader = null;
        }

        if (Bench.same(giphid, newId)) {

        } else{
            // An empty id clears giphid and the thumbnail.
            if (Bench.isEmpty(newId)) {
                giphid = null;
                fromCache(null);
                invalidateSelf();
            }
            else {
                giphid = newId;
                // The old thumbnail is cleared before the cache lookup, so the check below sees
                // only a bitmap set during summon.
                bmp = null;

                G.get().summon(262144,this);

                // If summon filled bmp, the network lookup is skipped.
                if (bmp!=null) return;

                loader = new GiphLoader(this);

                GPHCore.INSTANCE.gifById(newId, (result, e) -> {
                    // no response when the request failed
                    if (result == null) return null;
                    // The URL of the small fixed-height still image is used as the thumbnail.
                    String us = ((MediaResponse) result).getData().getImages().getFixedHeightSmallStill().getGifUrl();
                    // The response is used only if a loader is still pending and the id has not
                    // changed, so late answers for a replaced id are dropped; each id gets a fresh
                    // loader, so execute runs once per task.
                    if (loader!=null) {
                        if (Bench.same(giphid, newId)) {
                            loader.url = us;
                            loader.execute();
                        }
                    }
                    return null;
                });
            }
        }
    }

    static class  GiphLoader extends AsyncTask<Void, Void, Bitmap> {
        String url;
        WeakReference<ReplyDrawable> papa;
        GiphLoader(ReplyDrawable papa) {
            super();
            this.papa = new WeakReference<>(papa);
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bmp = null;
            try {
                // Picasso's get() blocks, which is fine on the AsyncTask background thread; a
                // failure is logged and leaves bmp null.
                bmp = Picasso.get().load(url).get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Centre-crops to a square: a 200x100 image gives sz 100, xy 50 and xy2 0, keeping
            // columns 50 to 150.
            if (bmp!=null&&bmp.getWidth() != bmp.getHeight()) {
                int sz = Math.min(bmp.getWidth(), bmp.getHeight());
                Bitmap b2 = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b2);

                int xy = (bmp.getWidth()-sz)/2;
                int xy2 = (bmp.getHeight()-sz)/2;
                c.drawBitmap(bmp, new Rect(xy, xy2, xy+sz,xy2+sz), new Rect(0,0,sz,sz),null);
                bmp = b2;
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap!=null&&papa!=null) {
                ReplyDrawable d = papa.get();
                // Only the drawable's current loader may apply its bitmap, and it detaches itself
                // first.
                if (d!=null && d.loader == this) {
                    papa = null;
                    d.loader = null;
                    d.setPreview(bitmap);
                }
            }
        }
    }
    @Override
    public void draw(Canvas canvas) {
        // The bar is 3dp wide and runs from 6dp down to 3dp above the bottom; the thumbnail is
        // scaled to that same height H and placed 7dp from the left and 3dp from the top.
        int H = getBounds().height() - Consts.dp3;
        float odd = Consts.dp3;
        canvas.drawRect(0,  odd*2, odd ,H, paint);
        if (bmp!=null) {
            Matrix mat = new Matrix();
            float k = 1.0f*H/bmp.getHeight();
            mat.setScale(k,k);
            mat.postTranslate(Consts.DpToPix(7f),Consts.dp3);
            canvas.drawBitmap(bmp,mat, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
