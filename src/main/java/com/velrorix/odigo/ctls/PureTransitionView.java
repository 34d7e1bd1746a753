/*
 * Base for full-screen transition views: it places an image view in a RelativeLayout at a given
 * position and size and clips it with rounded corners that shrink as the transition advances.
 * Subclasses call commonBegin from begin, and the animation drives setTransition, which only sets
 * the clip and redraws. nctc picks between the Graphics.RoundedRect shape and a plain rounded
 * rectangle.
 */
package com.velrorix.odigo.ctls;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.velrorix.odigo.uispecial.ImageViewer;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Graphics;

public abstract class PureTransitionView
	extends AppCompatImageView
	implements ImageViewer.TransitionView
{
	boolean nctc;
	float transition = -1;

	public PureTransitionView(boolean nctc)
	{
		super(CoreApp.ca(),null,0);
		this.nctc = nctc;
	}

	/**
	 * The layout params give only the size; the position comes from translation relative to the
	 * parent's origin.
	 */
	protected final void commonBegin(RelativeLayout par, int x, int y, int w, int h)
	{
		setFocusable(false);
		setTranslationX(x);
		setTranslationY(y);
		setAlpha(1);
  
		par.addView(this,new RelativeLayout.LayoutParams(w,h));
	}
  
	@Override
	public void setTransition(float tr)
	{
		// Only the first half of the transition is clipped; for example, tr 0.25 gives 0.5 and tr
		// 0.6 gives 1.2, which becomes -1 and turns clipping off.
		transition = tr * 2;
		if(transition > 1)
			transition = -1;
		invalidate();
	}
  
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.save();

		if(transition >= 0)
		{
			// The radius moves from ChatView.roundCorners toward 0 as transition rises, and a
			// radius of 1 px or less skips clipping.
			float roundcorners = Bench.lerpFloat(ChatView.roundCorners,0,transition);
			if(roundcorners > 1)
			{
				Path clip;
				int w = getWidth(), h = getHeight();
				if(nctc)
				{
					clip = Graphics.RoundedRect(0, 0, w, h, roundcorners, roundcorners, 10);
				}
				else
				{
					clip = new Path();
					clip.addRoundRect(new RectF(0, 0, w, h), roundcorners, roundcorners, Path.Direction.CW);
				}

				canvas.clipPath(clip);
			}
		}
    
		super.onDraw(canvas);
		// Restoring the saved state keeps the clip from leaking past this draw.
		canvas.restore();
	}
}
