// Stand-in for eightbitlab.com.blurview.BlurAlgorithm: blurs a (downscaled) bitmap.
package eightbitlab.com.blurview;

import android.graphics.Bitmap;

public interface BlurAlgorithm {
    /** Returns the blurred bitmap; it may be the one passed in. */
    Bitmap blur(Bitmap bitmap, float blurRadius);
}
