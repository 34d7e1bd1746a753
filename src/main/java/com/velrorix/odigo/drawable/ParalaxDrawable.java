/*
 * Stretches a bitmap over the bounds and shifts it against the owner view's translationY, so the
 * image holds its screen position while the view slides. A tint color is then painted over it.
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
import android.view.View;

public class ParalaxDrawable extends Drawable {
    View owner;
    Bitmap fon;
    float matf[] = new float[9];
    Matrix mat = new Matrix();
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    int color;
    public ParalaxDrawable(View owner, Bitmap biomap, int col) {
        this.owner = owner;
        this.fon = biomap;
        color = col;
    }

    public final void update(Bitmap biomap) {
        this.fon = biomap;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        // Each axis is scaled on its own, so the bitmap's aspect ratio is not kept.
        matf[Matrix.MSCALE_X] =  r.width()/(float)fon.getWidth();

        matf[Matrix.MSCALE_Y] =  r.height()/(float)fon.getHeight();

        matf[Matrix.MTRANS_X] = 0;

        // Negating the translation cancels it: a translationY of 40 draws the image 40 px higher,
        // leaving it at the same screen position.
        matf[Matrix.MTRANS_Y] = -owner.getTranslationY();
        // Setting the perspective scale to 1, with the other perspective terms left at 0, keeps
        // the matrix affine.
        matf[Matrix.MPERSP_2] = 1;

        mat.setValues(matf);
        canvas.drawBitmap(fon, mat, p);
        // The color is drawn over the whole canvas, so only a translucent color lets the bitmap
        // show through.
        canvas.drawColor(color);
    }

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
