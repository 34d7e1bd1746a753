/*
 * Shows a full-size black layer holding a CropImageView over a given parent and turns the user's
 * selection into a bitmap. The constructor inserts the layer at index pos of the parent and, in
 * square mode, locks a 1:1 ratio. edit loads the image and getDoneBitmap reads the selection.
 * cancel removes the layer and drops both views, after which no other method may be called.
 */
package com.velrorix.odigo.uispecial;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.velrorix.toolkit.CoreApp;

public class ImageCroper
{
    RelativeLayout cvbg;
    CropImageView cv;
    RelativeLayout base;

    public ImageCroper(RelativeLayout parent, boolean rect, int pos)
    {
        base = parent;
        cvbg = new RelativeLayout(CoreApp.ca());
        cvbg.setBackgroundColor(0xFF000000);

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(cvbg, pos, rl);

        cv = new CropImageView(CoreApp.ca());
        if(rect)
        {
            cv.setAspectRatio(1, 1);
            // Runs when an asynchronous URI load finishes, so it applies to edit(Uri), and widens
            // the selection to the largest centred square: a 4000x3000 image has centre x 2000, so
            // left 500 and right 3500 give a 3000x3000 square.
            cv.setOnSetImageUriCompleteListener((view, uri, error) -> {
                // set max crop allowed
                Rect wr = cv.getWholeImageRect();
                if (wr.width() > wr.height())
                {
                    int center = wr.centerX();
                    wr.left = center - wr.height() / 2;
                    wr.right = center + wr.height() / 2;
                }
                else if (wr.height() > wr.width())
                {
                    int center = wr.centerY();
                    wr.top = center - wr.width() / 2;
                    wr.bottom = center + wr.width() / 2;
                }
                cv.setCropRect(wr);
            });
        }

        rl = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        cvbg.addView(cv, rl);
    }

    final public void edit(Uri uri)
    {
        cv.setImageUriAsync(uri);
    }

    final public void edit(Bitmap bitmap)
    {
        cv.setImageBitmap(bitmap);
    }

    /**
     * Only the layer is removed from the parent; cv becomes null, so getDoneBitmap must not run
     * after this.
     */
    public final void cancel()
    {
        base.removeView(cvbg);
        cvbg = null;
        cv = null;
    }

    /**
     * Crops straight from the caller's bitmap when the view holds a smaller copy or the selection
     * exceeds max. Otherwise the library crops, fitting the result inside max by max when max is
     * positive and requesting no size when it is not.
     */
    public final Bitmap getDoneBitmap(Bitmap bitmap, int max)
    {
        if (bitmap != null)
        {
            Rect wholeImageRect = cv.getWholeImageRect();
            int imgW = wholeImageRect.width();
            int imgH = wholeImageRect.height();

            int originalW = bitmap.getWidth();
            int originalH = bitmap.getHeight();
            Rect cropRect = cv.getCropRect();
            if((imgW < bitmap.getWidth() && imgH < bitmap.getHeight()) || (cropRect.width() > max || cropRect.height() > max))
            {
                // Scales each selection edge by the ratio of the caller's bitmap to the view's
                // whole-image size; with imgW 1200 and a 4800-wide bitmap, left 300 becomes
                // 300*4800/1200 = 1200.
                Rect realcropRect = new Rect(
                                            Math.round(cropRect.left * originalW / imgW),
                                            Math.round(cropRect.top * originalH / imgH),
                                            Math.round(cropRect.right  * originalW / imgW),
                                            Math.round(cropRect.bottom * originalH / imgH)
                                        );
                // Uses the smaller of the two ratios so both sides fit: a 2000x1000 region with
                // max 1000 gives scale 0.5 and a 1000x500 result.
                if(max > 0 && (realcropRect.width() > max || realcropRect.height() > max))
                {
                    float scale = Math.min(((float)max)/realcropRect.width(), ((float)max)/realcropRect.height());
                    Matrix scaleMatrix = new Matrix();
                    scaleMatrix.postScale(scale, scale);
                    return Bitmap.createBitmap(bitmap, realcropRect.left, realcropRect.top, realcropRect.width(), realcropRect.height(), scaleMatrix, true);
                }
                return Bitmap.createBitmap(bitmap, realcropRect.left, realcropRect.top, realcropRect.width(), realcropRect.height());
            }
        }

        return (max > 0 ? cv.getCroppedImage(max, max, CropImageView.RequestSizeOptions.RESIZE_INSIDE) : cv.getCroppedImage(0, 0));
    }
}
