/*
 * Fills list ImageViews with avatars through LoadingImageDrawable, showing the bundled placeholder
 * until each avatar loads. The placeholder itself loads asynchronously; views set before it
 * arrives are queued in updnyl and given the placeholder when it lands, after which updnyl becomes
 * null and queuing stops. All loads run under one id, so shutdown cancels them together.
 */
package com.velrorix.odigo.uispecial;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.velrorix.odigo.Avas;
import com.velrorix.odigo.RuntimeStorage;
import com.velrorix.odigo.drawable.LoadingImageDrawable;
import com.velrorix.toolkit.ImageProc;

import java.util.ArrayList;

public class AvatarsListHelper {

	ArrayList<ImageView> updnyl = new ArrayList<>();
	Bitmap nyl;
	float scale;
	int
		id,
		sz;
	boolean circ = false;

	public AvatarsListHelper(int _id, float _scale, int _sz) {
		id =_id;
		scale = _scale;
		sz = Math.abs(_sz);
		// A negative size requests circular avatars
		circ = _sz < 0;
		ImageProc.load("file:///android_asset/ava.jpg", sz, circ, (task, res) -> {
			nyl = res;
			for (ImageView iv: updnyl) {
				Drawable drawable = iv.getDrawable();
				if (drawable instanceof LoadingImageDrawable)
					((LoadingImageDrawable)drawable).setPredraw(nyl, 30000);
				else
					iv.setImageBitmap(nyl);
			}
			updnyl = null;
		});
	}
	public final void setAva(Avas.Ava a, ImageView iv) {
		// Skips the view when it already shows this avatar.
		if (Avas.alredaySet(iv, a))
			return;
		if (updnyl != null)
			updnyl.remove(iv);
		LoadingImageDrawable	r;
		Drawable drawable = iv.getDrawable();
		if (drawable instanceof LoadingImageDrawable) {
			// Reuses the existing drawable for recycled rows, clearing its previous image.
			r = (LoadingImageDrawable) drawable;
			r.setPostdraw(null);
		} else {
			r = LoadingImageDrawable.get(false);
		    r.scale = scale;
			iv.setImageDrawable(r);
		}
		if (nyl == null && updnyl != null)
			updnyl.add(iv);
		r.setPredraw(nyl, 30000);
		if (a != null)
		    a.loadTo(id, sz, circ, iv, (u, res) -> {
				// Once the real avatar loads, the view leaves the queue so the late placeholder
				// cannot overwrite it.
				if (updnyl != null)
					updnyl.remove(iv);
		    });
	}

	public final void shutdown() {
        RuntimeStorage.avas.cancelLoad(id);
	}

}
