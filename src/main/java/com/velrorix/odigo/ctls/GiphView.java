/*
 * Displays GIPHY media as Fresco animations and shares each decoded animation among every view
 * showing the same media id. setMedia looks up or creates a UniqAnimation in a soft-reference
 * cache. If the animation is decoded, the view is attached to it; otherwise one view loads it
 * through a Fresco controller whose listener is the shared UniqAnimation. UniqAnimation becomes
 * the drawable's callback and turns its frame requests into posted Tick runnables that invalidate
 * every attached view. A periodic watchdog(tag) call re-attaches views, retries stalled loads and
 * restarts ticks that stopped, while a static counter limits how many loads start at once.
 */
package com.velrorix.odigo.ctls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.animation.drawable.AnimatedDrawable2;
import com.facebook.fresco.animation.drawable.AnimationListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.RenditionType;
import com.giphy.sdk.ui.drawables.ImageFormat;
import com.giphy.sdk.ui.utils.ImageDownloadChooserKt;
import com.velrorix.odigo.G;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.frags.Chat;
import com.velrorix.odigo.tools.Debug;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.Graphics;
import com.velrorix.toolkit.ui.Frag;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class GiphView extends SimpleDraweeView implements Glob.Receiver
{
  public static class UniqAnimation implements Drawable.Callback, AnimationListener, ControllerListener<ImageInfo>
  {
    public Media media;
    /**
     * The view whose controller is loading this media; setMedia leaves other views blank while it
     * is set.
     */
    SimpleDraweeView loadingFor = null;
    AnimatedDrawable2 core;
    /**
     * Last watchdog tag seen, used to act once per tag and to space out load retries.
     */
    int wdtag = 0;
    /**
     * Both bits start set, so ready4draw returns false and never starts a background render before
     * setCore supplies a drawable.
     */
    int flags = UAF_BGRESTORE | UAF_DEANIMATED;

		/**
		 * Weak references let detached views be collected; cleared slots are reused by animateTo
		 * and pruned by Tick.
		 */
		ArrayList<WeakReference<ImageView>> views = new ArrayList<>();
    UniqAnimation(Media g)
    {
      media = g;
      if(g.isSticker())
        flags |= UAF_STICKER;
    }

    private class Tick implements Runnable
    {
			Chat chat;
      @Override
      public void run()
      {
        // Cleared first so the drawable's next scheduleDrawable call can post another tick.
        flags &= ~UAF_SCHEDULED;
        // ImageView.setImageDrawable makes the view the drawable's callback, so every attach takes
        // the callback away; it is reclaimed here and in several other methods.
        if(core.getCallback() != UniqAnimation.this)
        {
          core.setCallback(UniqAnimation.this);
        }
        int[] xy = new int[2];
        for(int i = views.size() - 1; i >= 0; --i)
        {
          ImageView iv = views.get(i).get();
          // Entries that are collected or have no parent are dropped; iterating from the end keeps
          // each removal from disturbing entries not yet visited.
          if(iv == null || iv.getParent() == null)
          {
            Bench.removeFast(views,i);
          }
          else
          {
            if (iv instanceof GiphView)
            {
							// GiphViews are redrawn only when there is a chat that does not report
							// them paused, and each one reports its vertical screen span for the
							// blurred header; other image views, such as transition views, are
							// always redrawn.
							if(chat != null && !chat.isPaused((GiphView)iv))
							{
								iv.invalidateDrawable(core);
								iv.getLocationOnScreen(xy);
								chat.updateBluredHeader(xy[1],xy[1] + iv.getHeight());
							}
            }
            else
              iv.invalidateDrawable(core);
          }
        }
      }
    }

		final void unpause()
		{
			// A target time 1 ms ahead makes scheduleDrawable post a tick almost at once, unless
			// one is pending or ticks are being dropped.
			scheduleDrawable(null,null, SystemClock.uptimeMillis() + 1);
		}
		
    Tick tick = new Tick();

    @Override
    public void invalidateDrawable(Drawable who)
    {
      if(core.getCallback() != this)
        core.setCallback(this);

      for(int i=views.size() - 1; i>= 0; --i)
      {
        ImageView iv = views.get(i).get();
        if(iv != null)
          iv.invalidateDrawable(core);
      }
    }

    @Override
    public void scheduleDrawable(Drawable d, Runnable r, long t)
    {
			Frag cf = CoreApp.ca().getActiveFrag();
			if(!(cf instanceof Chat))
				return;
			tick.chat = (Chat)cf;

      // Frames are dropped unless a Chat is the active fragment, some view is attached and no
      // alert is shown.
      boolean todrop = tick.chat == null || views.size() == 0;
      if(!todrop)
      {
        MainActivity mainactivity = MainActivity.inst();
        todrop = mainactivity.alertBase != null;
      }
      
      if((flags & UAF_SCHEDULED) == 0 && !todrop)
      {
        flags |= UAF_SCHEDULED | UAF_TICKWAS;
        // The drawable's runnable is ignored; a Tick is posted instead, for example 40 ms after t
        // = now + 40, and after 1 ms if t is already past.
        long delay = t - SystemClock.uptimeMillis();
        CallProxy.post((int)(delay < 0 ? 1 : delay),tick);
      }
      else if(todrop)
        flags &= ~UAF_SCHEDULED;
    }
    
    @Override
    public void unscheduleDrawable(Drawable who,Runnable what)
    {
    }

    private void startBgRestore()
    {
      // Marks the render as in progress, so ready4draw does not start a second one.
      flags |= UAF_BGRESTORE;
      new RenderFrameAsync(this).execute(core);
    }
    
    private boolean ready4draw()
    {
      // After the last view detached, the first draw attempt starts a background frame render and
      // skips drawing until that finishes.
      if((flags & UAF_DEANIMATED) != 0)
      {
        if((flags & UAF_BGRESTORE) == 0)
          startBgRestore();
        return false;
      }
      return core != null ? core.isRunning() : false;
    }

    @Override
    public void onFailure(String id, Throwable throwable)
    {
			loadingFor = null;
      // loadcount counts controllers submitted and not yet failed or released across all views,
      // and it never goes below zero.
      if(loadcount > 0)
        --loadcount;
    }

    @Override
    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable)
    {
      if(animatable instanceof AnimatedDrawable2)
      {
        // Only animated results are adopted; they are started before being shared.
        animatable.start();

        setCore((AnimatedDrawable2)animatable);
      }
      else
        Debug.BR();
    }

    @Override
    public void onIntermediateImageFailed(String id, Throwable throwable)
    {
    }
    @Override
    public void onIntermediateImageSet(String id, ImageInfo imageInfo)
    {
    }
    @Override
    public void onRelease(String id)
    {
			loadingFor = null;
      if(loadcount > 0)
        --loadcount;
    }
    @Override
    public void onSubmit(String id, Object callerContext)
    {
      ++loadcount;
    }

		public final boolean isLoaded()
		{
			return core != null;
		}
		
    public final void setCore(AnimatedDrawable2 c)
    {
			loadingFor = null;
      core = c;
      core.setAnimationListener(this);
      // Clearing both bits leaves ready4draw dependent only on whether the drawable is running;
      // views are attached later by animateTo.
      flags &= ~(UAF_DEANIMATED | UAF_BGRESTORE);
    }

    @Override
    public void onAnimationStart(AnimatedDrawable2 aad2)
    {
    }

    @Override
    public void onAnimationStop(AnimatedDrawable2 aad2)
    {
    }

    @Override
    public void onAnimationReset(AnimatedDrawable2 aad2)
    {
    }

    @Override
    public void onAnimationRepeat(AnimatedDrawable2 aad2)
    {
    }

    @Override
    public void onAnimationFrame(AnimatedDrawable2 anim, int i)
    {
			// Marks each attached GiphView as having shown a frame, which GiphView.isLoaded
			// requires.
			for(WeakReference<ImageView> wch : views)
			{
				ImageView iv = wch.get();
				if (iv instanceof GiphView)
				{
					GiphView gv = (GiphView) iv;
					gv.markLoaded();
				}
			}
      
      if(core.getCallback() != this)
        core.setCallback(this);
    }

    public void watchdog(int tag)
    {
      if(views.size() == 0)
        return;

      // Acts once per new tag; a tick since the last tag only clears the marker, while none forces
      // a reschedule, for example at tag 6 after a silent tag 5.
      if(tag != wdtag)
      {
        wdtag = tag;

        if((flags & UAF_TICKWAS) != 0)
        {
          flags &= ~UAF_TICKWAS;
          if(core.getCallback() != this)
            core.setCallback(this);
        }
        else
        {
          if(core.getCallback() != this)
            core.setCallback(this);
          if((flags & UAF_SCHEDULED) == 0)
          {
            scheduleDrawable(null,null,SystemClock.uptimeMillis() + 1);
          }
        }
      }
    }

    public final void animateTo(ImageView view)
    {
      int possible = -1;
      for(int i = 0, lim = views.size(); i < lim; ++i)
      {
        ImageView iv = views.get(i).get();
        // A view that is already attached only restarts ticking.
        if(iv == view)
        {
          unpause();
          return;
        }
        if(iv == null && possible < 0)
          possible = i;
      }

      if(possible >= 0)
      {
        views.set(possible,new WeakReference(view));
        view.setImageDrawable(core);
        return;
      }

      views.add(new WeakReference(view));

      view.setImageDrawable(core);
      // This path calls methods on core, so a decoded drawable must exist.
      core.setAlpha(0xff);

      // The first view clears the render-in-progress bit, claims the callback and starts ticking.
      if(views.size() == 1)
      {
        flags &= ~UAF_BGRESTORE;
        if(core.getCallback() != this)
          core.setCallback(this);

				unpause();
      }
    }

    public final void deanimate(ImageView iv)
    {
			// Releasing the loader role lets another view start a load for this media.
			if(loadingFor == iv)
				loadingFor = null;
			
      for(int i=0, lim=views.size(); i< lim; ++i)
      {
        ImageView view = views.get(i).get();
        if(view == iv)
        {
          Bench.removeFast(views,i);
          if(views.size() == 0)
          {
            // With no views left, the next draw is routed through a background render by
            // ready4draw.
            flags |= UAF_DEANIMATED;
            flags &= ~UAF_BGRESTORE;
          }
          return;
        }
      }
    }

  }

  /**
   * Bit flags for UniqAnimation.flags; UAF_TICKWAS is set whenever a tick is posted and cleared by
   * watchdog to detect stalled ticking.
   */
  static final int UAF_STICKER = 1;
  static final int UAF_TICKWAS = 2;
  static final int UAF_SCHEDULED = 4;
  static final int UAF_DEANIMATED = 8;
  static final int UAF_BGRESTORE = 0x10;

  /**
   * Shared by all views; letsLoadGiphBody starts no load once it exceeds 2.
   */
  public static int loadcount = 0;

  UniqAnimation animer;
  boolean  framesRun = false;
  public boolean nctc = false;
  
  /**
   * Cache keyed by media id; soft references let unused animations be reclaimed, and cleared
   * entries are overwritten by setMedia.
   */
  static HashMap<String, SoftReference<UniqAnimation>> anims = new HashMap<>();
	public GiphView(Context context)
  {
    super(context, null, 0);
  }
  
	public final void markLoaded() { framesRun = true; }
  public final void noClipTopCorners()
  {
    if(!nctc)
    {
      nctc = true;
      // Dropping the cached clip makes onDraw rebuild it in the new shape.
      clip = null;
    }
  }
  public final void yesClipTopCorners()
  {
    if(nctc)
    {
      nctc = false;
      clip = null;
    }
  }
	
	public final void watchdog(int tag)
	{
		if(animer != null)
		{
      if (animer.views.size() == 0)
      {
      	// With no view attached, the load is retried into this view if nothing is decoded, a
      	// loader is set and more than 10 tags passed since the last retry, for example wdtag 3 and
      	// tag 14; otherwise the view tries to attach.
      	if(!animer.isLoaded() && animer.loadingFor != null && tag - animer.wdtag > 10)
        {
          letsLoadGiphBody();
          animer.wdtag = tag;
        }
        else
          animateTo(this);
      }

			animer.watchdog(tag);
		}
	}

	public final void unpause()
	{
		if(animer != null)
			animer.unpause();
	}

	@Override
	public void globalEvent(int type, Object aparam)
	{
		// 0x200 is the same bit as the 512 mask registered in onAttach.
		if((type & 0x200) != 0)
			unpause();
	}


	public final boolean isLoaded()
	{
		if(animer == null)
			return false;

		// True when decoded, no load pending and a frame has run. Otherwise this view is attached
		// to the animation and counts as loaded once it is decoded. If not loaded or loading,
		// start a load.
		if(animer.isLoaded() || animer.loadingFor != null)
		{
			// While a load is pending for any view, this never starts a second one.
			return animer.loadingFor == null && framesRun ?
				true : animateTo(this);
		}
		
		letsLoadGiphBody();
		return false;
	}
	
	public final boolean animateTo(ImageView view)
	{
		// Requires animer to be set; the result tells whether the view was attached.
		if(animer.isLoaded())
		{
      animer.animateTo(view);
		  return true;
		}
		
		return false;
	}

  Path clip;
  int clipw = 0, cliph = 0;

  public final void setAnimation(UniqAnimation anim)
  {
    rerecycle();
    // Setting framesRun lets isLoaded report true without waiting for a frame callback.
    framesRun = true;
    animer = anim;
    anim.animateTo(this);
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    if(animer == null)
      return;

    // Nothing is drawn, not even the placeholder, until the shared drawable is ready.
    if(!animer.ready4draw())
      return;

    int w = getWidth(), h = getHeight();
    // The clip path is cached and rebuilt only when the size or shape changes, for example from
    // 200x100 to 200x120.
    if(clip == null || clipw != w || cliph != h)
    {
      if(nctc)
      {
        clip = Graphics.RoundedRect(0, 0, w, h, ChatView.roundCorners, ChatView.roundCorners, 10);
      }
      else
      {
        clip = new Path();
        clip.addRoundRect(new RectF(0, 0, w, h), ChatView.roundCorners, ChatView.roundCorners, Path.Direction.CW);
      }

      clipw = w;
      cliph = h;
    }

    canvas.clipPath(clip);
    super.onDraw(canvas);
  }

  public final void rerecycle()
  {
    if(animer != null)
    {
      // The view is detached, but the animation stays in the cache for other views.
      animer.deanimate(this);
      animer = null;
    }
  }

  public static UniqAnimation findAnimation(String id)
  {
    SoftReference<UniqAnimation> ref = anims.get(id);
    return ref != null ? ref.get() : null;
  }

  public final void setMedia(Media g)
  {
    rerecycle();
    if(g == null)
    {
      setImageDrawable(null);
      return;
    }
    
    UniqAnimation anim = findAnimation(g.getId());
    if(anim == null)
    {
      anim = new UniqAnimation(g);
      anims.put(g.getId(),new SoftReference<UniqAnimation>(anim));
    }
    
    animer = anim;
    
    // When another view is already loading this media, this view stays blank and attaches later
    // through watchdog or isLoaded; if this view was the loader, it loads again.
    if(animer.loadingFor != null)
    {
      if(animer.loadingFor != this)
      {
        setImageDrawable(null);
        setController(null);
        return;
      }
      else
        animer.loadingFor = null;
    }

    if(anim.isLoaded())
    {
      anim.animateTo(this);
      return;
    }

    letsLoadGiphBody();
  }

  private void letsLoadGiphBody()
  {
    // Clearing the controller first lets Fresco release the previous one, which runs onRelease and
    // lowers loadcount before the check below.
    setImageDrawable(null);
    setController(null);
    if(loadcount > 2)
      return;

    Uri uri = null;
    // Requests the original rendition as WEBP, falling back to another format.
    Image image = ImageDownloadChooserKt.imageWithRenditionType(animer.media, RenditionType.original);
    if(image != null)
    {
      uri = ImageDownloadChooserKt.uriWithFormatOrFallback(image, ImageFormat.WEBP);
    }

    if(uri != null)
    {
      // The shared UniqAnimation is the listener, so the decoded drawable becomes available to
      // every view showing this media.
      DraweeController ctl = Fresco.newDraweeControllerBuilder().setUri(uri).setControllerListener(animer).build();
      setController(ctl);
      animer.loadingFor = this;
    }
  }
  
  public final Media getMedia()
  {
    return animer != null ? animer.media : null;
  }

  public final boolean isSticker()
  {
    // Requires animer to be set.
    return (animer.flags & UAF_STICKER) != 0;
  }
  
  @Override
  protected void onAttach()
  {
    super.onAttach();
    // Registers for global events with mask 512, which globalEvent handles.
    G.get().reg(this,512);
  }

  @Override
  protected void onDetach()
  {
    // Detaching from the animation lets Tick drop this view and can mark the animation deanimated.
    rerecycle();
    G.get().unreg(this);
    super.onDetach();
  }
  
  static class RenderFrameAsync extends AsyncTask<AnimatedDrawable2,Void,Void>
  {
    UniqAnimation animation;
    RenderFrameAsync(UniqAnimation a)
    {
      animation = a;
    }

    @Override
    protected Void doInBackground(AnimatedDrawable2... params)
    {
      Bitmap temp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(temp);
      // Draws the current frame off the UI thread into a throwaway 16x16 bitmap; only the side
      // effects of the draw call on the drawable are kept.
      params[0].draw(canvas);
      return null;
    }
    
    @Override
    protected void onPostExecute(Void aVoid)
    {
      // Runs on the UI thread; drawing resumes only if some view is still attached, otherwise the
      // animation stays deanimated until animateTo clears the in-progress bit.
      if(animation.views.size() > 0)
        animation.flags &= ~(UAF_DEANIMATED | UAF_BGRESTORE);
      super.onPostExecute(aVoid);
    }
  }
}
