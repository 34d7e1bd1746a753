/*
 * Transition for a still bitmap, opening into a zoomable PhotoView. begin shows the bitmap and
 * positions this view. setOnClickhandler, which needs that parent, adds an invisible viewer whose
 * taps run the handler. finalSetup swaps visibility to the viewer and end swaps it back. scaleBack
 * lets a back action first undo zoom.
 */
package com.velrorix.odigo.ctls;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.chrisbanes.photoview.PhotoView;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.CoreApp;

public class PictureTransitionView extends PureTransitionView
{
  PhotoView imageviewer;
  Bitmap bitmap;
  
  public PictureTransitionView(Bitmap bm)
  {
    // false selects the plain rounded-rectangle clip in PureTransitionView.
    super(false);
    bitmap = bm;
  }

  @Override
  public void begin(RelativeLayout par, int x, int y, int w, int h, Anim.Timeline set)
  {
    setImageBitmap(bitmap);
    commonBegin(par, x, y, w, h);
  }
  
	@Override
  public void end(Anim.Timeline set)
  {
    imageviewer.setVisibility(GONE);
    setVisibility(VISIBLE);
  }

  @Override
  public void setOnClickhandler(Runnable clickable)
  {
    // A viewer already exists, so repeated calls do nothing.
    if(imageviewer != null)
      return;

    imageviewer = new PhotoView(CoreApp.ca());
    imageviewer.setImageBitmap(bitmap);
    imageviewer.setVisibility(INVISIBLE);
    RelativeLayout parview = (RelativeLayout)getParent();
    parview.addView(imageviewer,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
    imageviewer.setOnClickListener((View v) -> clickable.run());
  }

	@Override
	public boolean isActive()
  {
    return imageviewer != null && imageviewer.getVisibility() == VISIBLE;
  }

  @Override
	public boolean scaleBack(Runnable refresh)
	{
		// When zoomed in, it animates back to scale 1, runs refresh after 200 ms and returns true
		// to report that it handled the request; at scale 1 or below it returns false.
		if(imageviewer.getScale() > 1)
		{
			imageviewer.setScale(1,true);
			CallProxy.post(200,refresh);
			return true;
		}
		return false;
	}

  @Override
  public void finalSetup()
  {
    imageviewer.setVisibility(VISIBLE);
    setVisibility(GONE);
  }
  
@Override
  public void finalClean()
  {
    // Releases the bitmap and viewer references.
    bitmap = null;
    imageviewer = null;
  }
}
