// Stand-in for eightbitlab.com.blurview.BlurView: a FrameLayout that shows, blurred, the part of a root view behind it.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** The picture is taken anew each time this view draws; invalidate it to follow changes behind. */
public class BlurView extends FrameLayout {
    private static final float SCALE = 8f;

    private ViewGroup mRoot;
    private Drawable mFrameClear;
    private BlurAlgorithm mAlgorithm;
    private float mRadius = 16f;
    private Bitmap mBitmap;
    private boolean mCapturing;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public BlurView(Context context) {
        this(context, null);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * The blur is taken again only when this view itself draws. The library instead hooks the
     * root's pre-draw and refreshes the blur on every frame by default.
     */
    public BlurView setupWith(ViewGroup rootView) {
        mRoot = rootView;
        mAlgorithm = new RenderScriptBlur(getContext());
        invalidate();
        return this;
    }

    /** Drawn first, under the root's content (usually the window background). */
    public BlurView setFrameClearDrawable(Drawable frameClearDrawable) {
        mFrameClear = frameClearDrawable;
        return this;
    }

    public BlurView setBlurAlgorithm(BlurAlgorithm algorithm) {
        mAlgorithm = algorithm;
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        mRadius = radius;
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        // the root draws this view too while it is being captured
        if (mCapturing) return;
        if (mRoot != null && getWidth() > 0 && getHeight() > 0) {
            int w = (int) Math.ceil(getWidth() / SCALE), h = (int) Math.ceil(getHeight() / SCALE);
            if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h)
                mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mBitmap.eraseColor(0);
            int[] me = new int[2], root = new int[2];
            getLocationInWindow(me);
            mRoot.getLocationInWindow(root);
            Canvas c = new Canvas(mBitmap);
            c.scale(1 / SCALE, 1 / SCALE);
            c.translate(root[0] - me[0], root[1] - me[1]);
            if (mFrameClear != null) {
                mFrameClear.setBounds(0, 0, mRoot.getWidth(), mRoot.getHeight());
                mFrameClear.draw(c);
            }
            mCapturing = true;
            try {
                mRoot.draw(c);
            } finally {
                mCapturing = false;
            }
            Bitmap blurred = mAlgorithm.blur(mBitmap, mRadius / SCALE);
            canvas.save();
            canvas.scale(SCALE, SCALE);
            canvas.drawBitmap(blurred, 0, 0, mPaint);
            canvas.restore();
        }
        super.draw(canvas);
    }
}
