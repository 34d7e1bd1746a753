/*
 * Shows one fragment at a time as a panel that slides up over a RelativeLayout and can be dragged
 * down to dismiss. start creates the FF subclass reflectively and links it to this scroller, and
 * show then adds a bottom-aligned FrameLayout, commits the fragment into it and slides it in from
 * the screen height. The fragment's touch and scroll hooks feed scroll offsets into the shared
 * scroller.scroll through scrollSelf, and releasing after a drag with a non-zero offset calls
 * close. close detaches the fragment, removes the frame and runs the onclose callback.
 */
package com.velrorix.toolkit.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.R;

import java.lang.ref.WeakReference;

public class FragScroller
{
	/**
	 * Set only once show has committed, and cleared by start and close, so shown() is false while
	 * a panel is being created or closed.
	 */
	WeakReference<FF> frag;
	/**
	 * Current downward offset of the frame in pixels, clamped to 0 or more by scrollSelf.
	 */
	int scroll = 0;

	public abstract static class FF<STATE> extends Frag<STATE>
	{
		Interfaces.BoolReturn back;
		FragScroller scroller;
		Runnable onclose;
		protected WeakReference<View> frame;

		// scrolly: -2 idle, -1 waiting for drag start, >= 0 touch position where the drag began
		int touchy = 0;
		/**
		 * Drag state machine. The first MOVE turns -2 into -1 and records touchy. The next MOVE
		 * anchors scrolly at that previous touchy, so drags start one event late.
		 */
		int scrolly = -2;
		/**
		 * Offset from the anchor that was already applied, so that each MOVE scrolls only by the
		 * change since the last one.
		 */
		int prevsy = 0;
		protected boolean closing = false;

		final void setup(FragScroller _scroller, Object parState)
		{
			scroller = _scroller;
			initState(parState);
		}

		public final void show(final View where, final Runnable _onclose)
		{
			final FrameLayout fl = new FrameLayout(where.getContext());
			fl.setVisibility(View.GONE);
			fl.setId(R.id.popupframe);
			// The host must be a RelativeLayout so the frame can use ALIGN_PARENT_BOTTOM; any
			// other view throws Error before anything is added.
			if(!(where instanceof RelativeLayout))throw new Error();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((RelativeLayout)where).addView(fl, lp);
			frame = new WeakReference<>(fl);

			onclose = _onclose;
			// The frame stays GONE until the commit has run. Only then does it become visible and
			// animate from screen height to 0, and only then is this fragment published as the
			// scroller's current one.
			CoreApp.ca().getSupportFragmentManager().beginTransaction().replace(R.id.popupframe, this).runOnCommit(() ->
			{
				fl.setVisibility(View.VISIBLE);
				Anim.animate(Consts.screenHeight(), 0, 200, 1, (t, c) -> {fl.setTranslationY(t); onScroll();});
				scroller.frag = new WeakReference<>(this);
				scroller.scroll = 0;
			}).commit();
		}

		protected final void close(final boolean animate)
		{
			scroller.close(animate);
		}

		protected boolean isZeroScroll() {return scroller.scroll == 0;}

		protected final void scrollSelf(final int delta)
		{
			// The offset is clamped after the delta is added, so upward drags past the resting
			// position are absorbed. For example, scroll 10 with delta -25 gives -15, which is
			// clamped to 0.
			scroller.scroll += delta;
			final View fl = (frame!=null?frame.get():null);
			// Clears any view animation so that it does not fight the translation set directly
			// below.
			if(fl != null)
				fl.setAnimation(null);
			if(scroller.scroll < 0)
				scroller.scroll = 0;
			if(fl != null)
				fl.setTranslationY(scroller.scroll);
			onScroll();
		}

		protected void onScroll() {}

		protected final void use(final View base)
		{
			base.setClickable(true);
			base.setOnTouchListener((view, event) ->
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN) {}
				else
				if(event.getAction() == MotionEvent.ACTION_MOVE)
				{
					// Trace for moves at y 500, 520, 540: the first sets scrolly to -1 and touchy
					// to 500. The second anchors scrolly at 500, sets prevsy to 0 and scrolls by
					// 20. The third scrolls by another 20, to 40.
					if(scrolly == -1)
					{
						scrolly = touchy;
						prevsy = touchy - scrolly;
						// A -1 nudge that clamps to 0 when the panel is at rest. It only moves the
						// frame if it was already offset.
						scrollSelf(-1);
					}

					if(scrolly == -2)
						scrolly = -1;

					final int[] pos = new int[2];
					view.getLocationOnScreen(pos);
					touchy = Math.round(event.getY() + pos[1]);

					if(scrolly >= 0)
					{
						final int osy = touchy - scrolly;
						scrollSelf(osy - prevsy);
						prevsy = osy;
						return true;
					}
				}

				// A release after a real drag closes the panel with animation. Otherwise the drag
				// state is reset to idle.
				if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
					if(scrolly >= 0 && !isZeroScroll())
						scroller.close(true);
					else
					{
						touchy = 0;
						scrolly = -2;
						prevsy = 0;
					}

				return false;
			});
		}

		protected final void use(final View base, final ListView list)
		{
			use(base);
			list.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView absListView, int state)
				{
					// A list touch-scroll starting while a drag is armed anchors the drag, so the
					// list gesture can also pull the panel.
					if (state == SCROLL_STATE_TOUCH_SCROLL)
					if (scrolly == -1)
					{
						scrolly = touchy;
						prevsy = touchy - scrolly;
						scrollSelf(-1);
					}
				}

				@Override
				public void onScroll(AbsListView absListView, int i, int i1, int i2) {}
			});

			list.setOnTouchListener((view, event) ->
			{
				final int top = list.getChildAt(0).getTop();
				// The touch is left to the list unless it is scrolled fully to the top, meaning
				// the first item is visible with its top at or below 0.
				if(top < 0) return false;
				if(list.getFirstVisiblePosition() > 0) return false;

				if(top == 0 && scrolly == -1)
				{
					scrolly = touchy;
					prevsy = touchy - scrolly;
					scrollSelf(-1);
				}

				if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					if (scrolly == -2)
						scrolly = -1;

					final int[] pos = new int[2];
					view.getLocationOnScreen(pos);
					touchy = Math.round(event.getY() + pos[1]);

					if (scrolly >= 0)
					{
						final int osy = touchy - scrolly;
						// Dragging upward while the panel is at rest returns false, so the list
						// scrolls normally instead of the panel.
						if (osy < 0 && scroller.scroll == 0) return false;
						scrollSelf(osy - prevsy);
						prevsy = osy;
						return true;
					}
				}

				if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
					if (scrolly >= 0 && !isZeroScroll())
						scroller.close(true);
					else
					{
						touchy = 0;
						scrolly = -2;
						prevsy = 0;
					}

				return false;
			});
		}

		protected final void use(final View base, final WebView web)
		{
			use(base);
			// Back first walks the WebView's history and reports it handled. It returns false only
			// when there is nothing to go back to.
			back = () -> {if(web.canGoBack()) {web.goBack(); return true;} else return false;};
		}

		protected final void use(final View base, final RecyclerView rv, int num)
		{
			use(base);

			rv.setLayoutManager(new StaggeredGridLayoutManager(num, RecyclerView.VERTICAL)
			{
				@Override public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state)
				{
					// off is how much the list actually scrolled. A negative dy-off is upward
					// scroll the list could not consume because it is at the top. For example, dy
					// -30 with off 0 starts a drag and moves the panel down by 30.
					final int off = super.scrollVerticallyBy(dy, recycler, state);
					if(dy-off < 0 && scrolly == -1)
					{
						scrolly = touchy;
						prevsy = touchy - scrolly;
						scrollSelf(-(dy-off));
					}
					return off;
				}
			});

			// Overscroll is disabled so the edge effect does not show while the pull moves the
			// panel instead.
			rv.setOverScrollMode(View.OVER_SCROLL_NEVER);

			rv.setOnTouchListener((view, event) ->
			{
				if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					if (scrolly == -2)
						scrolly = -1;

					final int[] pos = new int[2];
					view.getLocationOnScreen(pos);
					touchy = Math.round(event.getY() + pos[1]);

					if (scrolly >= 0)
					{
						final int osy = touchy - scrolly;
						scrollSelf(osy - prevsy);
						prevsy = osy;
						return true;
					}
				}

				if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
					if (scrolly >= 0 && !isZeroScroll())
						scroller.close(true);
					else
					{
						touchy = 0;
						scrolly = -2;
						prevsy = 0;
					}

				return false;
			});
		}
	}

	public final <T extends FF> T start(final Class fcls, final Object parState)
	{
		// Cleared first, so a previously shown panel is no longer reachable through this scroller
		// once a new one is started.
		frag = null;
		try
		{
			// Needs a no-argument constructor. Any failure, including a class that is not an FF,
			// returns null.
			final T nfrag = (T)fcls.newInstance();
			nfrag.setup(this, parState);
			scroll = 0;
			return (T)nfrag;
		}
		catch(Exception ex) {return null;}
	}

	public final boolean shown() {return frag != null;}

	public final boolean back()
	{
		final FF f = (frag!=null?frag.get():null);
		// Returns the fragment's own back handler result, or false when no panel is shown or it
		// has no handler.
		if(f!= null && f.back!=null)return f.back.action();
		else return false;
	}

	public final boolean close(boolean animate)
	{
		final FF f = (frag!=null?frag.get():null);
		// Returns false when nothing is shown or the fragment is gone. Otherwise frag is cleared
		// at once, so shown() turns false before the animation ends.
		if(f == null) return false;
		f.closing = true;
		frag = null;

		// Final teardown: hides the frame, removes the fragment, resets and detaches the frame,
		// notifies onScroll with the offset still set, resets the offset and then runs the
		// caller's onclose.
		final Runnable onend = () ->
		{
			final View fl = (View)f.frame.get();
			if(fl!=null)fl.setVisibility(View.GONE);
			CoreApp.ca().getSupportFragmentManager().beginTransaction().remove(f).commit();
			if(fl!=null){fl.setTranslationY(0); ((ViewGroup)fl.getParent()).removeView(fl); f.frame.clear();}
			f.onScroll();
			scroll = 0;
			if(f.onclose!=null)
				f.onclose.run();
		};

		if(!animate) onend.run();
		else
		{
			final View fl = (View)f.frame.get();
			if(fl != null)
			{
				// Slides from the current drag offset down to the screen height, and runs the
				// teardown on the completion callback.
				Anim.animate(fl.getTranslationY(), Consts.screenHeight(), 200, 0, (t, c) -> {fl.setTranslationY(t); f.onScroll(); if (c) onend.run();});
				frag = null;
			}
			else
				onend.run();
		}

		return true;
	}
}
