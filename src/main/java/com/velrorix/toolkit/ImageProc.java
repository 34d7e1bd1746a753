/*
 * Loads, reshapes and encodes Android bitmaps, mostly through Picasso on AsyncTask workers. Each
 * task class reads its inputs from fields set in its constructor rather than from the execute
 * arguments, does the Picasso request or drawing in doInBackground, and hands the result to a
 * callback in onPostExecute on the main thread. The public load overloads build these tasks and
 * return them as Cancelable handles, while loadByUrl, genJPG and circulaze do their work inline on
 * the caller's thread.
 */
package com.velrorix.toolkit;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import com.velrorix.toolkit.Interfaces.BitmapResult;
import com.velrorix.toolkit.Interfaces.Cancelable;

import java.io.ByteArrayOutputStream;

public class ImageProc {

    /**
     * Pairs an image address with a fallback address that loadByUrl tries when the first load
     * throws.
     */
    public static class Url{
        public String url;
        public String url404;
        public Url(String url, String url404) {
            this.url = url;
            this.url404 = url404;
        }

        /**
         * True only when both addresses are empty as judged by Bench.isEmpty, so a Url holding
         * just a fallback still counts as non-empty.
         */
        public final boolean isEmpty(){
            return Bench.isEmpty(url) && Bench.isEmpty(url404);
        }

        /**
         * Takes a Url parameter, so collections calling equals(Object) do not reach it; it
         * compares only the primary url, making two Urls that differ only in url404 equal here.
         */
        public final boolean equals(Url x){
            return Bench.same(url, x.url);
        }

    }

    /**
     * Blocks on Picasso's synchronous get, which is not meant for the main thread; if the primary
     * load throws, the fallback is tried, and null comes back when it is absent or also throws.
     */
    public static Bitmap loadByUrl(Url url){
        try{
            return Picasso.get().load(url.url).get();
        }catch(Exception ex){try{if (url.url404 != null) return Picasso.get().load(url.url404).get();}catch(Exception ex1){}return null;}
    }





    /**
     * Scales to width reqw keeping the aspect ratio with integer math, then encodes JPEG at
     * quality 85; e.g. 800x600 with reqw 400 gives 400x300 (600*400/800). A 1000x1 source with
     * reqw 10 gets height 0, the scaling throws, and null is returned.
     */
    public static byte[] genJPG(Bitmap base, int reqw){
        try{
            Bitmap img = Bitmap.createScaledBitmap(base,  reqw, base.getHeight() * reqw / base.getWidth(), true);

            // 1024 is only the starting capacity; the stream grows as compress writes.
            ByteArrayOutputStream ostream = new ByteArrayOutputStream(1024);
            img.compress(Bitmap.CompressFormat.JPEG, 85, ostream);
            return ostream.toByteArray();
        }catch(Exception er){return null;}
    }

    /**
     * Loads a path into an ImageView, deferring the start until the view has a size, and starts
     * itself from the constructor. ondone fires at most once, because every place that invokes it
     * clears it straight after.
     */
    static class IntoImageView extends AsyncTask<String, Void, Bitmap> implements Cancelable{
        ImageView tgt;
        String path;
        BitmapResult ondone;
        int rszw = 0;
        /**
         * Target size taken at construction or from the first layout pass; doInBackground uses it
         * only when rszw is 0.
         */
        int w,h;

        /**
         * Clearing path makes a still-pending layout listener report null instead of starting;
         * ondone gets null at once. super.cancel(false) does not interrupt a running load, but if
         * the task has not finished, onCancelled runs instead of onPostExecute.
         */
        public void cancel(){
            path = null;
            if (ondone != null){
                ondone.rslt(null);
                ondone = null;
            }
            super.cancel(false);
        }

        IntoImageView(String path, int rszw, ImageView tgt, BitmapResult ondone){
            this.path = path;
            this.tgt  = tgt;
            this.ondone = ondone;
            this.rszw = rszw;
            w = tgt.getWidth();
            h = tgt.getHeight();
            // A detached or unmeasured view would give zero target dimensions, so the load waits
            // for the first layout change to supply real bounds.
            if (!tgt.isAttachedToWindow() || w == 0 || h == 0){
                tgt.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (path != null) {
                            w = right - left;
                            h = bottom - top;
                            // AsyncTask allows execute only once, which is why the listener
                            // removes itself below instead of reacting to later layouts.
                            execute(path);
                        }
                        else{
                            if (IntoImageView.this.ondone != null) {
                                IntoImageView.this.ondone.rslt(null);
                                IntoImageView.this.ondone = null;
                            }
                        }
                        tgt.removeOnLayoutChangeListener(this);
                    }
                });
            }
            else
                execute(path);
        }

        @Override
        protected Bitmap doInBackground(String... paths) {
            if (isCancelled())
                return null;
            try{
                // Uses the path field, not the execute argument.
                RequestCreator rq = Picasso.get().load(path);
                // rszw 0 fills the view exactly by cropping the centre; otherwise the width
                // becomes rszw and height 0, which Picasso treats as keeping the aspect ratio.
                if (rszw == 0)
                    rq.centerCrop().resize(w, h);
                else
                    rq.resize(rszw, 0);
                return rq.get();

            } catch(Exception ex){return null;}
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            super.onPostExecute(bm);
            if (!isCancelled() && tgt.isAttachedToWindow())
                 tgt.setImageBitmap(bm);

            // The listener still receives the bitmap, or null after a failure, even when the view
            // was detached and not painted.
            if (ondone != null) {
                ondone.rslt(bm);
                ondone = null;
            }
        }
    }

    /**
     * Runs genJPG off the main thread and delivers the bytes, null on failure, to Result3 unless
     * cancelled or no callback was given.
     */
    static class ToJPG extends AsyncTask<String, Void, byte[]> implements Cancelable{
        Bitmap source;
        Result3 rslt;
        int reqw;

        public void cancel(){
            super.cancel(false);
        }


        ToJPG(Bitmap source, int reqw, Result3 rslt){
            this.source = source;
            this.rslt   = rslt;
            this.reqw   = reqw;
        }

        @Override
        protected byte[] doInBackground(String... paths) {
            if (isCancelled())
                return null;
            return genJPG(source, reqw);
        }

        @Override
        protected void onPostExecute(byte[] bts) {
            super.onPostExecute(bts);
            if (isCancelled() || rslt == null)
                return;
            rslt.invoke(bts);
        }
    }

    /**
     * Returns no handle, so the caller cannot cancel this encoding.
     */
    public static void resizeToJPG(Bitmap source, int reqw, Result3 rslt){
        new ToJPG(source, reqw, rslt).execute();
    }

    /**
     * Paints the bitmap through a clamped shader into a square whose side is the source width,
     * with corner radius half the side, giving a circle; width 200 yields 200x200 with radius 100.
     * A taller source shows only its top square, and a shorter one has its last row stretched down
     * by the clamp.
     */
    public static Bitmap circulaze(Bitmap post) {
        int reluh = post.getWidth();
        Bitmap output = Bitmap.createBitmap(reluh, reluh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setShader(new BitmapShader(post, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0,0,reluh, reluh), reluh/2,reluh/2, paint);

        return output;
    }

    /**
     * Picasso load with an optional one-sided resize and circle crop, passing itself to the
     * callback so a caller with several tasks can tell which one finished.
     */
    static class FromPath extends AsyncTask<String, Void, Bitmap> implements Cancelable{
        boolean circulize;
        String path;
        Result rslt;
        int reqsz = 0;

        public void cancel(){
            super.cancel(false);
        }

        FromPath(String path, int reqsz, boolean circulize, Result rslt){
            this.path = path;
            this.reqsz = reqsz;
            this.circulize = circulize;
            this.rslt = rslt;
        }

        @Override
        protected Bitmap doInBackground(String... paths) {
            if (isCancelled())
                return null;
            try {
                RequestCreator rq = Picasso.get().load(path);
                // positive size resizes the width, negative the height
                if (reqsz != 0) rq.resize(reqsz > 0 ? reqsz : 0, reqsz < 0 ? -reqsz : 0);
                // The circle is cut after the resize, so its diameter matches the resized width.
                if (circulize) rq.transform(makeCircle());
                return rq.get();
            }catch(Exception ex){ return null;}


        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            super.onPostExecute(bm);

            // A null rslt, as loadSync passes, leaves the bitmap readable only through get().
            if (!isCancelled() && rslt != null)
                rslt.invoke(this, bm);
        }
    }

    /**
     * Takes a bitmap from a supplier on the worker thread, optionally centre-crops it square, then
     * either scales it to reqw or paints it into an oval at that width.
     */
    static class FromBitmap extends AsyncTask<Void, Void, Bitmap> implements Cancelable{
        Interfaces.BitmapReturn getborig;
        Result2 rslt;
        boolean squarize;
        boolean circulize;
        int reqw = 0;
        Bitmap borig;

        public void cancel(){
            super.cancel(false);
        }

        /**
         * options is a bit mask of OPT_CIRCULIZE and OPT_SQUARIZE; other bits are ignored.
         */
        FromBitmap(Interfaces.BitmapReturn getborig, int reqw, int options, Result2 rslt){
            this.getborig = getborig;
            this.reqw = reqw;
            this.circulize = (options & OPT_CIRCULIZE) != 0;
            this.squarize = (options & OPT_SQUARIZE) != 0;
            this.rslt = rslt;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            if (isCancelled())
                return null;
            try {
                // A null bitmap from the supplier throws on the size checks below, and the task
                // yields null.
                borig = getborig.action();
                if (squarize && borig.getWidth() != borig.getHeight()){
                    int sqnew = Math.min(borig.getWidth(), borig.getHeight());
                    Bitmap sxz = Bitmap.createBitmap(sqnew, sqnew, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(sxz);
                    // Centre crop example: 300x200 gives sqnew 200, cx 50, cy 0, copying source
                    // rect (50,0,250,200).
                    int cx = (borig.getWidth() - sqnew) / 2;
                    int cy = (borig.getHeight() - sqnew) / 2;
                    canvas.drawBitmap(borig, new Rect(cx, cy, cx + sqnew, cy + sqnew), new Rect(0, 0, sqnew, sqnew), null);
                    borig = sxz;
                }

                // reqw is overwritten, so afterwards the field holds the effective width.
                if (reqw == 0) reqw = borig.getWidth();
                if (circulize) {
                    // fk scales the source through the shader matrix; width 400 with reqw 100
                    // gives fk 0.25 and rheight height*100/400. Radii of half each side draw an
                    // oval, a circle when the bitmap is square.
                    float fk = (float) reqw / (float) borig.getWidth();
                    int rheight = borig.getHeight() * reqw / borig.getWidth();
                    Bitmap output = Bitmap.createBitmap((int) reqw, (int) rheight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(output);

                    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setFilterBitmap(true);
                    BitmapShader shader = new BitmapShader(borig, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    Matrix matrix = new Matrix();
                    matrix.setScale(fk, fk);
                    shader.setLocalMatrix(matrix);
                    paint.setShader(shader);
                    canvas.drawRoundRect(new RectF(0, 0, reqw, rheight), reqw / 2, rheight / 2, paint);

                    return output;
                }
                else
                if (reqw == borig.getWidth())
                    return borig;
                else
                    return Bitmap.createScaledBitmap(borig, reqw, borig.getHeight() * reqw / borig.getWidth(), true);
            } catch(Exception ex){ return null;}
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            super.onPostExecute(bm);
            if(isCancelled() || rslt == null)
                return;

            // borig is the square crop when squaring happened, not necessarily what the supplier
            // returned.
            rslt.invoke(this, borig, bm);
        }
    }

    /**
     * Load into ImageView once it is laid out
     * Notify listener
     * @param path path of original image
     * @param tgt  target to be painted
     * @param ondone to be notified
     * @return handle to cancel the load
     */
    public static Cancelable load(String path, ImageView tgt, BitmapResult ondone){
        // The IntoImageView constructor starts or defers the load, so no execute call is needed
        // here.
        return new IntoImageView(path, 0, tgt, ondone);
    }


    /**
     * Load and resize into ImageView once it is laid out
     * Notify listener
     * @param path path of original image
     * @param reqw width to resize to, 0 to crop to the view size
     * @param tgt  target to be painted
     * @param ondone to be notified
     * @return handle to cancel the load
     */
    public static Cancelable load(String path, int reqw, ImageView tgt, BitmapResult ondone){
        return new IntoImageView(path, reqw, tgt, ondone);
    }

    /**
     * Receives the task, the source after any square crop, and the processed bitmap, null on
     * failure.
     */
    public interface Result2{
        public void invoke(Cancelable task, Bitmap borig, Bitmap bnew);
    }

    /**
     * Resize a bitmap in the background.
     * @param getborig supplies the original bitmap
     * @param reqw requested width, 0 keeps the original width
     * @param undifinedoptions combination of OPT_CIRCULIZE and OPT_SQUARIZE
     * @param rslt called after execution
     * @return handle to cancel the task
     */
    public static Cancelable load(Interfaces.BitmapReturn getborig, int reqw, int undifinedoptions, Result2 rslt){
        FromBitmap fb = new FromBitmap(getborig, reqw, undifinedoptions, rslt);
        fb.execute();
        return fb;
    }

    public interface Result3{
        public void invoke(byte[]bts);
    }

    public interface Result{
        public void invoke(Cancelable task, Bitmap bts);
    }

    /**
     * Asynchronous load; the sign of reqsz picks the resized side as in FromPath, and rslt runs on
     * the main thread unless the returned handle was cancelled first.
     */
    public static Cancelable load(String path, int reqsz, boolean circulize, Result rslt){
          FromPath fp = new FromPath(path, reqsz, circulize, rslt);
          fp.execute(path);
          return fp;
    }

    /**
     * The source is recycled because Picasso expects a transformation that returns a new bitmap to
     * do so; the key keeps circled results apart from plain ones in Picasso's cache.
     */
    private static Transformation makeCircle(){
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                Bitmap b = circulaze(source);
                source.recycle();
                return b;
            }

            @Override
            public String key() {
                return "circulator";
            }
        };

    }

    /**
     * Blocks the caller on AsyncTask.get until the background load ends; interruption and failure
     * both give null.
     */
    public static Bitmap loadSync(String path, int reqsz, boolean circulize){
        try {
            FromPath task = new FromPath(path, reqsz, circulize, null);
            return task.execute(path).get();
        }catch(Exception ex){ return null;}
    }


    /**
     * Distinct bits, so the options combine with OR: 3 asks for the square crop followed by the
     * circle.
     */
    public final static int OPT_CIRCULIZE  = 1;
    public final static int OPT_SQUARIZE   = 2;





}
