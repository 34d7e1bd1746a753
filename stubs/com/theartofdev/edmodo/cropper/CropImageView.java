// Stand-in for com.theartofdev.edmodo.cropper.CropImageView: shows a bitmap under a crop window that a finger moves and resizes.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

/** The crop rect is kept in bitmap pixels. Corners resize it (to the aspect ratio once one is set), the inside moves it. */
public class CropImageView extends View {

    /**
     * This stub has only two of the library's request-size options. Here NONE returns the crop as
     * it is, and RESIZE_INSIDE only ever shrinks it.
     */
    public enum RequestSizeOptions {NONE, RESIZE_INSIDE}

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    private Bitmap mBitmap;
    private final Rect mCrop = new Rect();
    private int mAspectX = 1, mAspectY = 1;
    private boolean mFixedAspect;
    private final Matrix mMatrix = new Matrix(), mInverse = new Matrix();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private OnSetImageUriCompleteListener mUriListener;
    private int mCorner = -1; // 0..3: top-left, top-right, bottom-left, bottom-right
    private boolean mMoving;
    private float mLastX, mLastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectX = aspectRatioX;
        mAspectY = aspectRatioY;
        mFixedAspect = true;
        resetCrop();
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        mUriListener = listener;
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        resetCrop();
        fit();
    }

    /** Decodes the picture off the main thread, shows it and tells the listener. */
    public void setImageUriAsync(Uri uri) {
        new Thread(() -> {
            Bitmap bitmap = null;
            Exception error = null;
            // The picture is decoded at full size and is not turned by its EXIF orientation. The
            // library's loader samples the picture down toward the screen size and rotates it
            // upright by its EXIF orientation.
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                error = e;
            }
            Bitmap b = bitmap;
            Exception err = error;
            post(() -> {
                if (b != null) setImageBitmap(b);
                if (mUriListener != null) mUriListener.onSetImageUriComplete(this, uri, err);
            });
        }).start();
    }

    public Rect getWholeImageRect() {
        return mBitmap == null ? new Rect() : new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
    }

    public Rect getCropRect() {
        return new Rect(mCrop);
    }

    public void setCropRect(Rect rect) {
        mCrop.set(rect);
        mCrop.intersect(getWholeImageRect());
        invalidate();
    }

    public Bitmap getCroppedImage(int reqWidth, int reqHeight) {
        return getCroppedImage(reqWidth, reqHeight, RequestSizeOptions.RESIZE_INSIDE);
    }

    /** RESIZE_INSIDE shrinks the crop, keeping its shape, to fit reqWidth x reqHeight (0: no limit). */
    public Bitmap getCroppedImage(int reqWidth, int reqHeight, RequestSizeOptions options) {
        if (mBitmap == null || mCrop.isEmpty()) return null;
        Bitmap crop = Bitmap.createBitmap(mBitmap, mCrop.left, mCrop.top, mCrop.width(), mCrop.height());
        if (options == RequestSizeOptions.NONE || reqWidth <= 0 || reqHeight <= 0
                || (crop.getWidth() <= reqWidth && crop.getHeight() <= reqHeight)) return crop;
        float scale = Math.min((float) reqWidth / crop.getWidth(), (float) reqHeight / crop.getHeight());
        return Bitmap.createScaledBitmap(crop, Math.max(1, Math.round(crop.getWidth() * scale)), Math.max(1, Math.round(crop.getHeight() * scale)), true);
    }

    /** The whole picture, or with a fixed aspect ratio the largest centred rect of it. */
    private void resetCrop() {
        // The first crop window covers the whole picture, or the largest centred rect of the set
        // ratio. By default the library insets its first window by a tenth of the image on each
        // side.
        Rect whole = getWholeImageRect();
        int w = whole.width(), h = whole.height();
        if (mFixedAspect) {
            if ((long) w * mAspectY > (long) h * mAspectX) w = h * mAspectX / mAspectY;
            else h = w * mAspectY / mAspectX;
        }
        mCrop.set((whole.width() - w) / 2, (whole.height() - h) / 2, (whole.width() + w) / 2, (whole.height() + h) / 2);
        invalidate();
    }

    private void fit() {
        if (mBitmap == null) return;
        mMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mMatrix.invert(mInverse);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        fit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) return;
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        RectF img = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), c = new RectF(mCrop);
        mMatrix.mapRect(img);
        mMatrix.mapRect(c);
        Paint p = new Paint();
        p.setColor(0x99000000);
        canvas.drawRect(img.left, img.top, img.right, c.top, p);
        canvas.drawRect(img.left, c.bottom, img.right, img.bottom, p);
        canvas.drawRect(img.left, c.top, c.left, c.bottom, p);
        canvas.drawRect(c.right, c.top, img.right, c.bottom, p);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        canvas.drawRect(c, p);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mBitmap == null) return false;
        float[] pt = {e.getX(), e.getY()};
        mInverse.mapPoints(pt);
        float reach = 24 * getResources().getDisplayMetrics().density * mInverse.mapRadius(1);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCorner = -1;
                for (int i = 0; i < 4; i++)
                    if (Math.hypot(pt[0] - ((i & 1) == 0 ? mCrop.left : mCrop.right), pt[1] - ((i & 2) == 0 ? mCrop.top : mCrop.bottom)) < reach)
                        mCorner = i;
                mMoving = mCorner < 0 && mCrop.contains((int) pt[0], (int) pt[1]);
                mLastX = pt[0];
                mLastY = pt[1];
                return mCorner >= 0 || mMoving;
            case MotionEvent.ACTION_MOVE:
                if (mMoving) {
                    int dx = Math.max(-mCrop.left, Math.min(mBitmap.getWidth() - mCrop.right, Math.round(pt[0] - mLastX)));
                    int dy = Math.max(-mCrop.top, Math.min(mBitmap.getHeight() - mCrop.bottom, Math.round(pt[1] - mLastY)));
                    mCrop.offset(dx, dy);
                    mLastX += dx;
                    mLastY += dy;
                } else if (mCorner >= 0) {
                    resize(pt[0], pt[1], 2 * reach);
                }
                invalidate();
                return true;
            default:
                mCorner = -1;
                mMoving = false;
                return true;
        }
    }

    /** Moves the grabbed corner to x,y; the opposite corner stays. */
    private void resize(float x, float y, float min) {
        int dirX = (mCorner & 1) == 0 ? -1 : 1, dirY = (mCorner & 2) == 0 ? -1 : 1;
        int ox = dirX < 0 ? mCrop.right : mCrop.left, oy = dirY < 0 ? mCrop.bottom : mCrop.top;
        float w = Math.min(Math.max(min, dirX * (x - ox)), dirX < 0 ? ox : mBitmap.getWidth() - ox);
        float h = Math.min(Math.max(min, dirY * (y - oy)), dirY < 0 ? oy : mBitmap.getHeight() - oy);
        if (mFixedAspect) {
            float r = (float) mAspectX / mAspectY;
            if (w / h > r) w = h * r;
            else h = w / r;
        }
        int ex = Math.round(ox + dirX * w), ey = Math.round(oy + dirY * h);
        mCrop.set(Math.min(ox, ex), Math.min(oy, ey), Math.max(ox, ex), Math.max(oy, ey));
    }
}
