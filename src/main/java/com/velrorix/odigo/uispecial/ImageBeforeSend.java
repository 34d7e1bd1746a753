/*
 * Holds an image before it is sent, with an optional downscaled preview in a PhotoView and an
 * optional ImageCroper overlay. setBitmap stores the full bitmap and the preview. crop opens the
 * croper on a copy rotated back by shotangle, first shrinking the stored bitmap when it is far
 * larger than the screen. done then returns either the croper's result taken from the stored
 * bitmap or the rotated preview, and resetCroper and resetBitmap clear these two parts of the
 * state separately.
 */
package com.velrorix.odigo.uispecial;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.chrisbanes.photoview.PhotoView;
import com.velrorix.toolkit.Consts;

public class ImageBeforeSend
{
    public int curangle = 0;
    public int needangle = 0;
    public int shotangle = 0;   // used if need rotate image after shot

    ImageCroper croper;

    Bitmap bitmap;
    Bitmap scaled;

    /**
     * scaled stays the same object as bitmap unless a PhotoView is given and max is positive, so
     * done() without a croper returns the full image when no preview was made.
     */
    public final void setBitmap(Bitmap bitmap, PhotoView photoview, int max)
    {
        this.bitmap = bitmap;
        scaled = bitmap;
        if(photoview != null)
        {
            if(max > 0)
            {
                scaled = resize(bitmap, max);
            }
            photoview.setImageBitmap(scaled);
            photoview.setVisibility(View.VISIBLE);
        }
    }

    public final void resetCroper()
    {
        if(croper != null)
        {
            croper.cancel();
        }
        croper = null;
    }

    public final boolean hasCroper()
    {
        return croper != null;
    }

    public final void resetBitmap()
    {
        bitmap = null;
        scaled = null;
    }

    public final boolean hasBitmap()
    {
        return bitmap != null;
    }

    /**
     * The crop button is offered only while there is an image and no croper is open.
     */
    public final boolean isVisibleCropButton()
    {
        return bitmap != null && croper == null;
    }

    public final void crop(RelativeLayout parent, boolean rect, int pos)
    {
        boolean can_edit_only_bitmap = false;

        Bitmap rotated = rotate(bitmap);

        croper = new ImageCroper(parent, rect, pos);
        // Caps the longest side at twice the longer screen side. For example, a 1080x2400 screen
        // gives a cap of 4800, so 6000x4000 becomes 4800x3200. The croper then edits a rotated
        // copy of this smaller bitmap instead of the full-size one.
        if(Math.max(bitmap.getWidth(), bitmap.getHeight()) > Math.max(Consts.screenWidth(), Consts.screenHeight())*2)
        {
            bitmap = resize(bitmap, Math.max(Consts.screenWidth(), Consts.screenHeight())*2);
            can_edit_only_bitmap = true;
        }
        croper.edit(can_edit_only_bitmap ? rotate(bitmap):rotated);
    }

    /**
     * Fits both sides within max and keeps the aspect ratio using integer math: 4000x3000 with max
     * 1000 gives 1000x750, and 1000x4000 gives 250x1000. The same bitmap comes back when it
     * already fits or max is not positive.
     */
    public static Bitmap resize(Bitmap bitmap, int max)
    {
        if(max <= 0)
        {
            return bitmap;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        boolean need_resize = false;

        while(w > max || h > max)
        {
            if(w > max)
            {
                h = h*max/w;
                w = max;
                need_resize = true;
            }
            else if(h > max)
            {
                w = w*max/h;
                h = max;
                need_resize = true;
            }
        }

        if(need_resize)
        {
            return Bitmap.createScaledBitmap(bitmap, w, h, true);
        }

        return bitmap;
    }

    /**
     * Turns the image by minus shotangle; any value other than 90, 180 or 270 returns the input
     * unchanged.
     */
    private Bitmap rotate(Bitmap bitmap)
    {
        if(shotangle == 90 || shotangle == 180 || shotangle == 270)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(-shotangle);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    /**
     * With a croper, the stored unrotated bitmap is passed so the croper can map its selection
     * onto it; otherwise the preview is rotated here.
     */
    public final Bitmap done(int max)
    {
        return (hasCroper() ? croper.getDoneBitmap(bitmap, max):rotate(scaled));
    }

}
