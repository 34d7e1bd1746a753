/*
 * Shows a GIF or sticker from a GiphView as a full-screen viewer transition, drawing the base
 * view's shared animation into this view and later into a full-size viewer. The constructor
 * attaches this view to the animation. begin places the view and pauses the inline copy in the
 * Chat. setOnClickhandler must run after begin, because it reads this view's parent to add the
 * viewer and a click layer. finalSetup and end swap visibility between this view and the viewer,
 * preClean returns the animation to the base, and finalClean, which needs the viewer and runs
 * after preClean, removes everything and unpauses the chat.
 */
package com.velrorix.odigo.ctls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velrorix.odigo.drawable.GridDrawable;
import com.velrorix.odigo.frags.Chat;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;

public class GiphTransitionView extends PureTransitionView
{
  /**
   * Resolves the enclosing Chat fragment of this view; begin and finalClean both tolerate a null
   * result.
   */
  Glob.JuncChild<Chat> parent = new Glob.JuncChild<Chat>(Chat.class);
  GiphView base;
  ImageView imageviewer;
  View backgroundSquare;
  float transition = -1;

  public GiphTransitionView(GiphView base)
  {
    // The base's nctc flag selects which rounded-corner clip shape PureTransitionView uses during
    // the transition.
    super(base.nctc);
    this.base = base;
    // Adds this view as a target of the shared animation; GiphView.animateTo does this only when
    // the animation is already decoded.
    base.animateTo(this);
  }

  @Override
  public void begin(RelativeLayout par, int x, int y, int w, int h, Anim.Timeline set)
  {
    // Only stickers get a grid backdrop, which starts fully transparent.
    if(base.isSticker())
		{
      backgroundSquare = new View(CoreApp.ca());
      backgroundSquare.setBackground(new GridDrawable());
      par.addView(backgroundSquare,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
      backgroundSquare.setAlpha(0);
      // The lambda maps the timeline fraction directly to alpha, so the grid fades in with the
      // transition.
      Anim.AnmCtlDelay showSquare = new Anim.AnmCtlDelay(backgroundSquare, (view, fraction) ->
      {
        view.setAlpha(fraction);
      });
      set.add(showSquare,0,300);
		}

    commonBegin(par, x, y, w, h);
    
		Chat chat = parent.getParent(this);
		if(chat != null)
    {
      // Tick in GiphView skips redrawing GiphViews the chat reports as paused, so the inline copy
      // stops updating while this view shows the animation.
      chat.pausgv(base);
		}
	}
  
	@Override
  public void end(Anim.Timeline set)
  {
    // Reverses finalSetup: the viewer is hidden and this view shows again, while the backdrop
    // fades out with 1 - fraction.
    imageviewer.setVisibility(GONE);
    setVisibility(VISIBLE);
    if(backgroundSquare != null)
    {
      Anim.AnmCtlDelay showSquare = new Anim.AnmCtlDelay(backgroundSquare, (view, fraction) ->
      {
        view.setAlpha(1-fraction);
      });
      set.add(showSquare,0,300);
    }
  }

  @Override
  public void setOnClickhandler(Runnable clickable)
  {
    // A viewer already exists, so repeated calls do nothing.
    if(imageviewer != null)
      return;
    
    // The cast holds once commonBegin has added this view to a RelativeLayout.
    RelativeLayout parview = (RelativeLayout)getParent();
    imageviewer = new ImageView(CoreApp.ca());
    imageviewer.setVisibility(INVISIBLE);
    parview.addView(imageviewer,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
    
    // Added after the viewer, this transparent full-size view sits on top of it and takes every
    // tap.
    View dest = new View(CoreApp.ca());
    parview.addView(dest,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
    dest.setOnClickListener((View v) -> clickable.run());
  }

  @Override
	public boolean isActive()
  {
    // True only between finalSetup, which shows the viewer, and end, which hides it.
    return imageviewer != null && imageviewer.getVisibility() == VISIBLE;
  }

	@Override
	public boolean scaleBack(Runnable refresh)
	{
		return false;
	}

  @Override
  public void finalSetup()
  {
    // Moves the animation target to the viewer and clears any View animation before hiding this
    // view.
    imageviewer.setVisibility(VISIBLE);
    base.animateTo(imageviewer);
    setAnimation(null);
    setVisibility(GONE);
  }

  @Override
  public void preClean()
  {
    // Gives the animation back to the inline view; this must run before finalClean, which clears
    // base.
    base.animateTo(base);
    base.setVisibility(VISIBLE);
  }
  
  @Override
  public void finalClean()
  {
    base = null;
    ViewGroup p = (ViewGroup)imageviewer.getParent();
    p.removeView(imageviewer);
    imageviewer = null;
    Chat chat = parent.getParent(this);
    if(chat != null) chat.unpausgv();
    ViewGroup par = (ViewGroup)getParent();
    par.removeView(this);
  }
}
