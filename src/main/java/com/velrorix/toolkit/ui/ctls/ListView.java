/*
 * Shows a vertically scrolling list that keeps an Item record (top, height, optional view) for
 * every position but binds child views only for the visible range firstVisible..lastVisible,
 * recycling views that scroll off through a weakly held free list. Subclasses supply ids and bind
 * views through getItemId and setupView, and replace content by calling beginUpdate, then
 * UpdateProcess.newItem once per new position in order, then done(). Touch moves go through
 * onInterceptTouchEvent/onTouchEvent into handleMove, which calls scrollListBy; on release a
 * FlingController calls scrollListBy once per animation frame. scrollListBy, rebuildViews and
 * scrollToItem all shift topy values, fill gaps with buildViews and then call relayout to place
 * views. While F_DEAFNESSMODE is set by an animation, touch is ignored and scrolling does nothing.
 */
package com.velrorix.toolkit.ui.ctls;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.Interfaces;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/** List control with touch scrolling and flinging.
 Uses views as cell's visual representation and recycles them, so subclasses should implement a quick getItemId method (without view's information).
 */
abstract public class ListView extends ViewGroup
{
	/**
	 * Always false: the list only scrolls vertically, so a parent is free to handle horizontal
	 * gestures.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		return false;
	}

	/**
	 * Called for a tap that ends with no scroll and no running fling; gets the tapped item's view,
	 * position and id, or null, -1 and 0 when the tap hits no visible item.
	 */
	public static interface OnItemClickListener
	{
		public void onItemClick(ListView lv, View clv, int position, long id);
	}
	/**
	 * topy is the item's top in this view's coordinates and height its last measured height; view
	 * is non-null only while the item has a bound view. Subclasses may extend this class, since
	 * UpdateProcess.newItem creates instances from a given class.
	 */
	public static class Item 
	{
		int height;
		int topy;
		View view;
		
		public final View getView() { return getView(false); }
		/**
		 * With autoclear the item gives up its view; this is how views are detached from items
		 * before they are recycled or reused elsewhere.
		 */
		private final View getView(boolean autoclear) { 
			if(view == null)  { return null;}
			View rc = view;
			if(autoclear) view = null;
			return rc;
		}
	}
	
	private OnItemClickListener onclick;
	
	/**
	 * Flag for scrollToItem: center the target vertically instead of moving it just far enough to
	 * sit inside the padding.
	 */
	public final static int SO_CENTER = 0x00000001;
	
	/**
	 * Pixel amount of the last scroll step as reported to onScrollChanged; zero means the last
	 * scrollListBy did not move, which scrollToItem's animation uses to stop early.
	 */
	private int deltascroll = 0;
	/**
	 * lastVisible below firstVisible (the starting -1 and 0) marks an empty visible range.
	 */
	private int lastVisible = -1; 
	private int firstVisible = 0;
	// prev view height
	private int prevh = 0;
	// distance from the bottom edge to the last visible item's top; keeps its position when the height changes
	private int lastItemBottomY = -10000;
	/**
	 * Last touch point that was consumed as scroll; scrollAcc keeps the sub-pixel remainder of the
	 * finger's movement so fractional moves add up across events.
	 */
	private float prevX = 0.f; 
	private float prevY = 0.f;
	private float scrollAcc = 0.f;
	private float prevdy = 0;
	/**
	 * Velocity in pixels per millisecond, measured from touchy at time downtime; the window
	 * restarts whenever the drag reverses direction.
	 */
	private float vely = 0;
	private float touchy = 0;
	private long downtime = 0;
	private long lastmove = 0;
		
	/**
	 * State bits shared by touch handling, layout and animations; bits below F_FREEBIT are used by
	 * this class.
	 */
	protected int flags = 0;

	/**
	 * Set by an ACTION_DOWN seen while intercepting and cleared by UP or CANCEL, so moves are only
	 * considered for interception after this list saw the down.
	 */
	private static final int F_TOUCHINTERCEPT = 0x00000008;
	protected static final int F_FREEBIT 		= 0x00000100;	// free bit for your use in subclasses
	/**
	 * Visible views no longer match the item list; the next layout, load or done() rebuilds the
	 * visible range.
	 */
	private static final int F_NEEDREBUILD 		= 0x00000010;
	/**
	 * A delayed pass removing detached free views is already posted.
	 */
	private static final int F_CLEANDELAY		= 0x00000004;
	private static final int F_SCROLLING 		= 0x00000001;
	private static final int F_SCROLLDOWN_NEED 	= 0x00000002; // need to scroll to down
	private static final int F_DISABLED_TOUCH_SCROLL 	= 0x00000040; // disabled touch scroll too
	/**
	 * Set while an animation moves views; touch events are refused and scrollListBy returns
	 * without moving.
	 */
	private static final int F_DEAFNESSMODE 						= 0x00000020;
	/**
	 * Item positions changed and views need layout; relayout returns at once while this bit is
	 * clear.
	 */
	private static final int F_NEEDLAYOUT = 0x00000080;
	private float mVerticalScrollFactor = 1.0f;
	/**
	 * Read from ViewConfiguration in constr: the slop decides when a drag turns into a scroll, and
	 * the two velocities bound a fling.
	 */
	private int mTouchSlop;
	private int mMinimumVelocity;
	private int mMaximumVelocity;

	public ListView(Context context) {
		super(context);
		constr(context);
	}
	
	public ListView(Context context, AttributeSet attr) {
		super(context, attr);
		constr(context);
	}

	public ListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		constr(context);
	}
	
	public static interface ViewItr { public void handleView(final int pos, final View view); }
	
	/**
	 * Scroll anchor: the id of the last visible item and the distance from that item's bottom edge
	 * to the list's bottom edge.
	 */
	static class KeepState
	{
		private int id;
		private int liyb;
	}
	
	/**
	 * Returns the same KeepState object on each call; id stays 0 when nothing is visible. Example:
	 * height 1000, last item topy 900 and height 150 give lastItemBottomY 100 and liyb -50,
	 * meaning the item's bottom is 50 px below the edge.
	 */
	public final Object save()
	{
		if(kstate == null)
			kstate = new KeepState();
		kstate.id = 0;
		if(lastVisible >= 0)
		{
			kstate.id = getItemId(lastVisible);
			kstate.liyb = this.lastItemBottomY - this.items.get(lastVisible).height;
		}
		return kstate;
	}
	
	/**
	 * Returns false when state is not a KeepState, when the list has no height yet (kstate is
	 * kept, so onLayout retries it) or when the id is not in the list. On success the saved item's
	 * bottom is placed liyb above the bottom edge, views are built upward from it, the scroll is
	 * reported, and kstate and F_NEEDREBUILD are cleared.
	 */
	public final boolean load(Object state) 
	{ 
		if(state instanceof KeepState)
		{
			kstate = (KeepState)state;
			if(this.getHeight() == 0)
				return false;
			Item it = itembyid.get(kstate.id);
			if(it != null) {
				final int pos = this.items.indexOf(it);
				if(pos >= 0) {
					// The old range is kept so detectScrollValue can compare old and new
					// positions.
					int fv = this.firstVisible, lv = this.lastVisible;
					this.lastVisible = this.firstVisible = pos;
					this.flags |= F_NEEDLAYOUT;
					// Building with dir -1 starts at the bottom edge of the anchor item and
					// subtracts each height, so only the anchor and the items above it are built
					// here.
					buildViews(pos, -1, this.getHeight() - kstate.liyb, null);
					final int scrv = detectScrollValue(fv, lv);
					this.relayout();
					this.onScrollChanged(scrv, this.firstVisible, this.lastVisible);
					kstate = null;
					this.deltascroll = 0;
					this.flags &= ~F_NEEDREBUILD;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Must run before relayout, while views still sit at their old tops. It picks an item visible
	 * both before and after (old first, old last, or the new first when the new range lies inside
	 * the old) and returns its view's old top minus its new topy; with no shared item it reports a
	 * full height, negative when the old range lay below the new one. Example: view top 200, new
	 * topy 50 gives 150.
	 */
	private int detectScrollValue(final int ofv, final int olv)
	{
		// calculate scroll value for keeping view look in the same way :-)
		if(olv < 0) return 0;
		int tp = (ofv >= this.firstVisible && ofv <= this.lastVisible)?ofv:-1;
		if(tp < 0 && olv >= this.firstVisible && olv <= this.lastVisible) tp = olv;
		if(tp < 0 && ofv < this.firstVisible && olv > this.lastVisible) tp = this.firstVisible;
		if(tp < 0) {
			int h = this.getHeight();
			return (olv >= this.firstVisible)?-h:h;
		}
		return this.items.get(tp).view.getTop() - this.items.get(tp).topy;
	}
	
	public final boolean is_enabled_touch_scroll()						{ return (flags & F_DISABLED_TOUCH_SCROLL) == 0; }
	public final void disable_touch_scroll() 			{ flags |= F_DISABLED_TOUCH_SCROLL; }
	public final void enable_touch_scroll() 				{ flags &= ~F_DISABLED_TOUCH_SCROLL; }
	/**
	 * Null when the id is unknown or its item currently has no view.
	 */
	public final View itemViewById(int id) {  Item it = itembyid.get(id); return (it != null)?it.getView():null; }
		
	/**
	 * Scans only the visible items; y is in this view's coordinates and an item's bottom edge
	 * belongs to the next item.
	 */
	private int findItemByY(float y) {
		for (int i = firstVisible; i <= lastVisible; ++i) {
			Item it = this.items.get(i);
			if(y >= it.topy && y < (it.topy + it.height))
				return i;
		}
		return -1;
	}

	private void constr(Context ctx)
	{
		ViewConfiguration configuration = ViewConfiguration.get(ctx);
		this.mTouchSlop = configuration.getScaledTouchSlop();
		// getScaledVerticalScrollFactor exists only from API 26 on; older devices keep the factor
		// 1.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			this.mVerticalScrollFactor = configuration.getScaledVerticalScrollFactor();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}
	
	/**
	 * True when nothing is visible, or when the last item is visible and its bottom is inside the
	 * bottom padding.
	 */
	public final boolean atEnd() {
		if(this.lastVisible < 0)
			return true;
		if(this.lastVisible + 1 < this.items.size()) return false;
		Item lastv = this.items.get(lastVisible);
		if(lastv.topy + lastv.height > this.getHeight() - this.getPaddingBottom())
			return false;
		return true;
	}
	
	/**
	 * Upward scrolling is possible while items above firstVisible exist or item 0 starts above the
	 * top padding; downward scrolling while atEnd is false.
	 */
	@Override
	public boolean canScrollVertically(int direction) {
		if(direction < 0) {
			if(this.firstVisible > 0) return true;
			if(this.firstVisible > this.lastVisible) return false;
			Item firstv = this.items.get(0);
			return (firstv.topy >= this.getPaddingTop())?false:true;
		}
		else if(direction > 0)
			return !atEnd();
		return false;
	}
	
	public final void setOnItemClickListener(OnItemClickListener ocl) { this.onclick = ocl; }
	
	/**
	 * Takes the gesture from children only on a move that is mostly vertical and beyond the touch
	 * slop, after this list saw the down; that move already scrolls through handleMove, and later
	 * events arrive in onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if((flags & F_DEAFNESSMODE) != 0) {
			return false;
		}
		final int action = ev.getAction();
		boolean rv = false;
		
		switch (action) {
			case MotionEvent.ACTION_MOVE: {
				if((flags & F_TOUCHINTERCEPT) != 0) {
					final float xi = Math.abs(ev.getX() - prevX);
					final float yi = Math.abs(ev.getY() - prevY);
					if (yi > this.mTouchSlop && yi > xi) {
						flags |= F_SCROLLING;
						this.handleMove(ev);
						rv = true;
					}
				}
			}
			break;
			
			case MotionEvent.ACTION_DOWN:
				flags |= F_TOUCHINTERCEPT;
				this.handleTouchDown(ev);
				break;
				
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				flags &= ~F_TOUCHINTERCEPT;
				break;
		}
		
		return rv;
	}
	
	/**
	 * Resets the velocity window at the touch point. If a fling is running, a check 40 ms later
	 * stops it and cancels pending long presses on the list and its children unless the finger has
	 * meanwhile reached 10 px/ms.
	 */
	private void handleTouchDown(MotionEvent ev) {
		this.prevX = ev.getX();
		this.prevY = ev.getY();
		this.downtime = SystemClock.uptimeMillis();
		// Set 40 ms ahead, so an UP without any move treats velocity as zero only when it comes
		// more than 140 ms after the down.
		this.lastmove = this.downtime + 40;
		this.prevdy = 0;
		this.vely = 0;
	
		this.touchy = this.prevY;
		
		if(this.flingScroller != null && !this.flingScroller.isFinished()) {
			CallProxy.post(40, () -> {
				if(Math.abs(vely) < 10) {
					flingScroller = null;
					ListView.this.cancelLongPress();
					for (int i = 0; i < ListView.this.getChildCount(); i++) {
						ListView.this.getChildAt(i).cancelLongPress();
					}
				}
			});
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With touch scroll disabled, moves are swallowed here so neither children nor this list
		// see them; downs and ups still pass through.
		if((this.flags & F_DISABLED_TOUCH_SCROLL) != 0 && ev.getAction() == MotionEvent.ACTION_MOVE)
			return true;
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if((flags & F_DEAFNESSMODE) != 0) {
			return false;
		}
		final int action = ev.getAction();
		
		switch(action) {
			case MotionEvent.ACTION_DOWN: 
				this.handleTouchDown(ev);
				return true;
			case MotionEvent.ACTION_MOVE: {
				return this.handleMove(ev);
			}
			case MotionEvent.ACTION_CANCEL:
				this.flags &= ~F_SCROLLING;
				break;
			// Velocity is zero if the finger rested over 100 ms since its last move. The px/ms
			// velocity is scaled by 1300 and negated, since a downward drag moves content toward
			// earlier items; e.g. 0.8 px/ms becomes fling(-1040).
			case MotionEvent.ACTION_UP: 
				final long ct = SystemClock.uptimeMillis();
				if(ct - lastmove > 100) { 
					vely = 0;
				} else {
					vely = (ev.getY() - touchy) / (ct - downtime);
				}
				fling(-Math.round(vely * 1300));
				// fling() clears flingScroller when the velocity is below the minimum, so a slow
				// release without scrolling counts as a tap.
				if(this.onclick != null && (this.flags & F_SCROLLING) == 0 && this.flingScroller == null) { 
					int it = this.findItemByY(ev.getY());
					if(it >= 0) {
						Item iit = this.items.get(it);
						this.onclick.onItemClick(this, iit.getView(), it, this.getItemId(it));
					} else						
						this.onclick.onItemClick(this, null, -1, 0);
					return true;
				}
				this.flags &= ~F_SCROLLING;
				break;
		}
		return false;
	}
	
	/**
	 * Current fling; a FlingController stops at its next frame once this field is set to null or
	 * to another controller.
	 */
	FlingController flingScroller;

	/**
	 * Returns true once the gesture counts as a scroll; each accepted move scrolls by whole pixels
	 * and keeps the fraction in scrollAcc.
	 */
	private boolean handleMove(MotionEvent ev) {
		final float cy = ev.getY();
		final float dx = ev.getX() - this.prevX;
		final float dy = cy - this.prevY;
		final long ct = SystemClock.uptimeMillis();
		
		this.lastmove = ct;

		// The drag reversed, so the velocity window restarts at the previous point instead of
		// averaging over both directions.
		if((this.prevdy < 0 && dy > 0) || (this.prevdy > 0 && dy < 0)) {
			this.downtime = ct;
			this.prevdy = dy;
			this.touchy = this.prevY;
		} else if(ct > downtime)
			vely = (cy - touchy) / (ct - downtime);
		
		// After F_SCROLLING is set every move scrolls; before that a move must be mostly vertical
		// and longer than the touch slop.
		if((flags & F_SCROLLING) != 0 || (Math.abs(dx) < Math.abs(dy) && 
				Math.abs(dy) > this.mTouchSlop)) {
			this.prevX = ev.getX();
			this.prevY = cy; 
			this.prevdy = dy;
			flags |= F_SCROLLING;
			scrollAcc += dy;
			// Example: scrollAcc 2.7 scrolls by 2 and keeps 0.7; -2.7 scrolls by 2 the other way
			// and keeps -0.7. scrollListBy takes the negated finger distance.
			if(scrollAcc > 0) {
				int d = (int)Math.round(Math.floor(scrollAcc));
				scrollAcc -= d; 
				this.scrollListBy(-d);
			} else if(scrollAcc < 0) {
				int d = (int)Math.round(Math.floor(-scrollAcc));
				scrollAcc += d;
				this.scrollListBy(d);
			}
			// Only a step that really moved the list stops the parent from intercepting, so at the
			// list's ends the parent can still take the gesture.
			if(this.deltascroll != 0) {
				final ViewParent myParent = this.getParent();
				if (myParent != null) {
					myParent.requestDisallowInterceptTouchEvent(true);
				}
			}
			return true;
		}
		return false;
	}
	
	@Override
	protected void onMeasure(int width, int height) {
		super.onMeasure(width, height);
	}
	
	/**
	 * With a rebuild pending it restores the saved anchor or rebuilds from firstVisible.
	 * Otherwise, when the height changed, the last visible item keeps its distance to the bottom
	 * and items above it are rebuilt. Example: lastItemBottomY 300 and height 1000 to 800 put the
	 * item at 500; if it was at 700, 200 is reported as scroll.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int h = bottom - top;
		if((this.flags & F_NEEDREBUILD) != 0 && this.items.size() > 0) {
			if(!this.load(this.kstate))
				this.rebuildViews(this.firstVisible, 0);
		} else if(this.firstVisible <= this.lastVisible) { 
			int deltask = 0;
			// -10000 is the starting value, before relayout has recorded any bottom distance.
			if(h != prevh && this.lastItemBottomY > -10000) {
				// keep the last visible item at the same distance from the bottom
				Item it = this.items.get(this.lastVisible);
				int ny = h - this.lastItemBottomY;
				deltask = (it.topy - ny);
				it.topy = ny;
				this.flags |= F_NEEDLAYOUT;
				// The range collapses to the last visible item and is rebuilt upward from its new
				// top.
				this.firstVisible = this.lastVisible;
				if(this.firstVisible > 0) {
					this.buildViews(this.firstVisible - 1, -1, it.topy, null);
				}
			}
			this.relayout();
			if(deltask != 0)
				this.onScrollChanged(deltask, firstVisible, lastVisible);
		}
		prevh = h;
	}
	
	/**
	 * pos is the view's list position, or -1 once recycled. posprev holds the old position while
	 * an update runs and the last shown position while the view is free, so getFree can hand the
	 * same view back to that position. utag marks views visible when an update began, and wasY
	 * their old top.
	 */
	private static class ItemLayoutParams extends ViewGroup.LayoutParams 
	{
		int pos; // virtual list position
		int posprev = -1;
		int utag; // tag of the update process
		int wasY; // y in list before update
		public ItemLayoutParams(int w, int h, int p) { super(w,h); pos = p; }
	}
	
	/**
	 * Items matched by id keep their view and are taken out of the old list, so items still in the
	 * old list at done() are the ones not re-added.
	 */
	public class UpdateProcess
	{
		ArrayList<Item> newitems = new ArrayList<Item>();
		HashMap<Integer, Item> hm = new HashMap<Integer, Item>();
		int tag = Glob.inst.nextTag();
		/**
		 * Position to rebuild around: it starts at count, meaning unset, and ends as the new
		 * position of the re-added visible item nearest to centery.
		 */
		int vi;
		/**
		 * Middle of the area between the top padding and the bottom padding.
		 */
		int centery = (ListView.this.getHeight() - ListView.this.getPaddingBottom() + ListView.this.getPaddingTop()) / 2;
		int count;
		/**
		 * Shift from old to new position shared by the re-added visible items; a second, different
		 * shift forces a rebuild. Example: old 5..8 found again at 7..10 gives 2.
		 */
		int posdelta = 0;
		boolean posdeltaset = false;		
		boolean isemptybeforeupdate = false;
		
		/**
		 * Stamps every visible view with this update's tag and remembers its old position and top.
		 */
		UpdateProcess(int c) {
			this.vi = count = c;
			if(ListView.this.firstVisible > ListView.this.lastVisible) {
				isemptybeforeupdate = true;
			} else {
				for (int i = ListView.this.firstVisible; i <= ListView.this.lastVisible; ++i) {
					Item it = ListView.this.items.get(i);
					ItemLayoutParams lp = (ItemLayoutParams)it.view.getLayoutParams();
					lp.posprev = i;
					lp.utag = tag;
					lp.wasY = it.topy;
				}
			}
		}
		
		/**
		 * Returns the existing item for the id or a new instance of cls, falling back to a plain
		 * Item if cls cannot be created. Any new item added to a list that had no visible items
		 * forces a rebuild.
		 */
		public final <T extends Item> T newItem(Class<T> cls, int id) 	{
			Item it = ListView.this.itembyid.get(id);
			if(it == null) {
				try {
					it = (T) cls.newInstance();
				}
				catch(Exception e) {
					it = new Item();
				}
				if(isemptybeforeupdate) ListView.this.flags |= F_NEEDREBUILD;
			} else {
				if(it.view != null) {
					ItemLayoutParams lp = (ItemLayoutParams)it.view.getLayoutParams();
					if(lp.utag == this.tag) {
						// Position this item receives (the list size before adding) minus its old
						// position.
						final int od = newitems.size() - lp.posprev;
						if(!posdeltaset) {
							posdelta = od;
							posdeltaset = true;
						}
						else if(od != posdelta)
							ListView.this.flags |= F_NEEDREBUILD;
						lp.posprev = -1;
						// The first re-added visible item sets vi; later ones replace it if their
						// center lies closer to centery.
						if(this.vi == count)
							this.vi = newitems.size();
						else {
							final int yb = centery - (it.topy + it.height / 2);
							Item it2 = this.newitems.get(this.vi);
							if(Math.abs(yb) < Math.abs(centery - (it2.topy + it2.height / 2)))
								this.vi = newitems.size();
						}	
					}
				}
				Bench.removeFast(ListView.this.items, it);
			}
			this.newitems.add(it);
			this.hm.put(id, it);
			return (T)it;
		}
		
		/**
		 * Installs the new list and map, shifts the visible range by posdelta and renumbers the
		 * views' positions, keeping the existing views in place.
		 */
		private void fixposss() {
			ListView.this.itembyid = this.hm;
			ListView.this.items = this.newitems;
			if(this.posdeltaset) {
				ListView.this.firstVisible += posdelta;
				ListView.this.lastVisible += posdelta;
				for (int i = ListView.this.firstVisible; i <= ListView.this.lastVisible; ++i) {
					((ItemLayoutParams)ListView.this.items.get(i).view.getLayoutParams()).pos = i;
				}
			}
		}
		
		/**
		 * Chooses between a cheap remap and a full rebuild. A dropped item whose view still
		 * carries this tag means a visible item vanished, which forces a rebuild. On rebuild,
		 * views of dropped items are recycled, vi falls back to 0 if no visible item was re-added,
		 * and a zero-height list waits for layout with an empty range.
		 */
		public final void done() {
			if((ListView.this.flags & F_NEEDREBUILD) != 0 || ListView.this.items.size() != 0) {
				// an old visible item was not re-added - full rebuild needed
				for (Item item : ListView.this.items) {
					if(item.view != null && ((ItemLayoutParams)item.view.getLayoutParams()).utag == this.tag) {
						ListView.this.flags |= F_NEEDREBUILD;
						break;
					}
				}
				if((ListView.this.flags & F_NEEDREBUILD) == 0) {
					this.fixposss();
					return;
				}
				// Both branches recycle every view still held by items of the old list; vi 0 is
				// used when no visible item was re-added.
				if(this.vi == count) { this.vi = 0; ListView.this.unuseBelow(0); } else if(ListView.this.items.size() > 0) ListView.this.unuseBelow(0);
				ListView.this.flags |= F_NEEDREBUILD;
				ListView.this.items = this.newitems;
				ListView.this.itembyid = this.hm;
				if(ListView.this.getHeight() == 0) {
					ListView.this.firstVisible = 0;
					ListView.this.lastVisible = -1;
					return;
				}
				// A saved anchor takes priority over vi.
				if(!ListView.this.load(kstate))
					ListView.this.rebuildViews(this.vi, this.tag);
				return;
			}
			// Nothing was dropped: positions are remapped, and if the visible range moved to later
			// positions because items were inserted above, the view is rebuilt around vi.
			int fv = firstVisible;
			this.fixposss();
			if(ListView.this.firstVisible > fv) {
				ListView.this.flags |= F_NEEDREBUILD;
				ListView.this.rebuildViews(this.vi, this.tag);
			}
		}
	}
		
	/**
	 * A count of zero clears all items, recycles all views and returns null, so callers must check
	 * the result before calling newItem.
	 */
	protected final UpdateProcess beginUpdate(int c) {
		if(c == 0) {
			this.firstVisible = 0;
			this.lastVisible = -1;
			unuseBelow(0);
			this.items.clear();
			this.itembyid.clear();
			this.removeAllViews();
			this.relayout();
			return null;
		}
		return new UpdateProcess(c);
	}
	
	/**
	 * Recycled views held weakly; they stay children with visibility GONE until actuallyRemoveFree
	 * or onDetachedFromWindow detaches them.
	 */
	ArrayList<WeakReference<View>> freeviews = new ArrayList<WeakReference<View>>();
	
	private void unuseView(View v) { unuseView(v, true); }
	/**
	 * Hides the view, moves pos into posprev and sets pos to -1; the outOfView hook runs unless
	 * the caller passes false, as buildOne does for a view replaced by setupView.
	 */
	private void unuseView(View v, boolean onoutofviewneed) {
		freeviews.add(new WeakReference<View>(v));
		v.setVisibility(View.GONE);
		ItemLayoutParams lp = (ItemLayoutParams)v.getLayoutParams();
		lp.posprev = lp.pos;
		lp.pos = -1;
		if(onoutofviewneed)
			outOfView(v, lp.posprev);
	}
	
	/**
	 * Recycles the views of items 0 to pos-1 and clears their view field; unuseBelow does the same
	 * from pos to the end.
	 */
	private void unuseAbove(final int pos)
	{
		for (int i = 0; i < pos; ++i) {
			Item it = this.items.get(i);
			View iv = it.getView(true);
			if(iv != null) unuseView(iv);
		}
	}
	
	private void unuseBelow(final int pos)
	{
		final int is = this.items.size();
		for (int i = pos; i < is; ++i) {
			Item it = this.items.get(i);
			View iv = it.getView(true);
			if(iv != null) unuseView(iv);
		}
	}
	
	/**
	 * Scans from the newest entry: a view that last showed inpos wins at once; otherwise the
	 * result is the lowest-index view still attached, or the lowest-index view if none is
	 * attached. Dead references are dropped during the scan while remnull follows the chosen
	 * entry. Returns null when no free view is left, and setupView then gets null.
	 */
	private View getFree(int inpos)
	{
		int remnull = -1;
		View rc = null;
		int i = freeviews.size() - 1;
		while(i >= 0) {
			WeakReference<View> prv = freeviews.get(i);
			View v = prv.get();
			if(v == null) {
				Bench.removeFast(freeviews, i);
				if(remnull == freeviews.size()) remnull = i;
			} else {
				ItemLayoutParams lpr = (ItemLayoutParams)v.getLayoutParams();
				if(lpr.posprev == inpos) {
					rc = v; 
					remnull = i;
					break;
				}
				if(rc == null || v.getParent() != null || rc.getParent() == null) { rc = v; remnull = i; }
			}
			--i;
		}
		if(rc != null) {
			((ItemLayoutParams)rc.getLayoutParams()).posprev = -1;
			Bench.removeFast(freeviews, remnull);
			rc.setVisibility(View.VISIBLE);
			return rc;
		}
		return null;
	}
	
	/**
	 * Detaches every free view still attached and cancels the pending removal pass, because none
	 * of it applies once the list leaves the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		for (WeakReference<View> prv : this.freeviews) {
			View v = prv.get();
			if(v != null && v.getParent() == this) this.removeView(v);
		}
		this.freeviews.clear();
		this.flags &= ~F_CLEANDELAY;
		CallProxy.unpost(freer);
	}
	
	/**
	 * Removes at most one attached free view per pass; if another is found, the flag is set again
	 * and another pass is posted 500 ms later, so detaching is spread over time.
	 */
	private void actuallyRemoveFree() {
		if((this.flags & F_CLEANDELAY) != 0 && this.getParent() != null) {
			this.flags &= ~F_CLEANDELAY;
			int removed = 0;
			for (WeakReference<View> prv : freeviews) {
				View v = prv.get();
				if(v != null && v.getParent() != null) {
					if(removed != 0) {
						this.flags |= F_CLEANDELAY; // removed one, another pass is needed
						CallProxy.post(500, freer);
						return;
					} else {
						this.removeView(v);
						++removed;
					}
				}
			}
		}
	}
	
	/**
	 * Kept in a field so the same Runnable can be unposted.
	 */
	Runnable freer = this::actuallyRemoveFree;
	
	/**
	 * Asks setupView to bind the view for position i, preferring a free view that last showed i.
	 * The height is passed as a raw value, which as a MeasureSpec has mode UNSPECIFIED; width is
	 * exact. The view is added as a child only if it has no parent, and the measured height is
	 * returned.
	 */
	private int buildOne(Item nit, final int w, int i) 
	{
		final View old = this.getFree(i);
		View rc = setupView(i, old);
		final int huse = this.getHeight();
		rc.measure(w | View.MeasureSpec.EXACTLY, huse);
		final int hused = rc.getMeasuredHeight();
		final ViewGroup.LayoutParams ml = rc.getLayoutParams();
		ItemLayoutParams matchp = null;
		if(ml instanceof ItemLayoutParams) { 
			matchp = (ItemLayoutParams)ml;
			matchp.pos = i;
			matchp.width = w;
			matchp.height = hused;
		}
		else 
			matchp = new ItemLayoutParams(w, hused, i); 
		if(rc.getParent() == null) { 
			this.addView(rc, matchp);
		}
		
		rc.setRight(w);
		nit.view = rc;
		if(old != rc && old != null) unuseView(old, false);
		return hused;
	}
	
	/**
	 * Walks from topi in direction dir (+1 down, -1 up), assigning tops from a running y and
	 * widening the visible range. Each item keeps its view, takes a view from prefviews bound to
	 * the same pos, or gets one from buildOne. Example: dir -1 from y 500 with heights 200 gives
	 * tops 300, 100, -100; -100 is above the top limit, so items above it are recycled and 1 is
	 * returned.
	 */
	private int buildViews(int topi, int dir, int topy, ArrayList<View> prefviews) {
		final int w = this.getWidth();
		final int hmax = this.getHeight();
		int toplim, bottomlim = hmax;
		// With clipToPadding the build stops at the padding edges, otherwise at the view edges.
		if (this.getClipToPadding()) {
			toplim = this.getPaddingTop();
			bottomlim = hmax - this.getPaddingBottom();
		} else
			toplim = 0;
		final int s = this.items.size();
		for (int i = topi; i >= 0 && i < s; i += dir) {
			if(i < firstVisible) 
				firstVisible = i;
			if(i > lastVisible) 
				lastVisible = i;
			Item nit = this.items.get(i);
			View rc = nit.getView();
			
			int hused = nit.height;
			if(rc != null) {
				final ItemLayoutParams ml = (ItemLayoutParams) rc.getLayoutParams();
				ml.pos = i;
				hused = rc.getMeasuredHeight();
			} else if(prefviews != null) {
				for (int m = prefviews.size() - 1; m >= 0; --m) {
					final View  pvv = prefviews.get(m);
					final ItemLayoutParams lp = (ItemLayoutParams) pvv.getLayoutParams();
					if(lp.pos == i) {
						nit.view = pvv; rc = pvv;
						hused = pvv.getMeasuredHeight();
						Bench.removeFast(prefviews, m);
						break;
					}
				}
			}
			if(rc == null)
				hused = buildOne(nit, w, i);
			
			if(dir < 0) topy -= hused;
				
			// Layout is flagged only when the top or height really changed.
			if(nit.topy != topy || nit.height != hused) {
				nit.topy = topy;
				nit.height = hused;
				this.flags |= F_NEEDLAYOUT;
			}

			int rvx = 0;
			
			if(dir < 0 && topy < toplim) {
				this.unuseAbove(i);
				rvx |= 0x00000001;
			}
			if(dir > 0 && topy + hused >= bottomlim) {
				this.unuseBelow(i + 1);
				rvx |= 0x00000002;
			}
			
			// Bit 1: stopped at the item reaching or beyond the top limit. Bit 2: stopped at the
			// bottom limit. 0: the list ran out first.
			if(rvx != 0) return rvx;

			if(dir > 0) topy += hused;
		}
		
		return 0;
	}
		
	/**
	 * Does nothing unless a rebuild is pending and the list has height. An anchor item that still
	 * has a view stays at its top (item 0 at the top padding) and the range is built around it;
	 * otherwise the range is built upward from the bottom edge. Item 0 is then pulled up to the
	 * top padding, gaps below are filled, and a short list is pushed down to the bottom edge.
	 */
	private void rebuildViews(final int topi, final int utag) {
		if((this.flags & F_NEEDREBUILD) == 0 || this.getHeight() == 0) return;
		this.lastVisible = this.firstVisible = topi;
		final int h = this.getHeight();
		Item nit = this.items.get(topi);
		if(nit.getView() != null) {
			int topy = (topi == 0) ? getPaddingTop() : nit.topy;
			// An anchor at or above the top edge only needs items from itself downward.
			if(topy <= 0) {
				unuseAbove(topi);
				buildViews(topi, 1, topy, null);
			}
			else {
				int rc = this.buildViews(topi - 1, -1, topy, null);
				if((rc & 2) == 0) {
					buildViews(topi + 1, 1, nit.topy + nit.height, null);
				}
			}
		} else {
			// build upwards from the bottom edge
			this.firstVisible = this.lastVisible = this.items.size() - 1;
			this.buildViews(this.items.size() - 1, -1, h - this.getPaddingBottom(), null);
		}
		// Example: item 0 at 60 with top padding 10 moves every visible item up by 50, then the
		// gap left below is filled.
		if(this.firstVisible == 0) { // align the first item to the top padding
			final int top = this.items.get(0).topy - this.getPaddingTop();
			if(top > 0) {
				for (int i = this.firstVisible; i <= this.lastVisible; ++i) {
					this.items.get(i).topy -= top;
				}
			}
			int lastby = this.items.get(this.lastVisible).topy + this.items.get(this.lastVisible).height;
			if(this.lastVisible + 1 < this.items.size() && lastby < h)	{
				buildViews(this.lastVisible + 1, 1, lastby, null);
			}
		}
		Item it = this.items.get(this.lastVisible);
		final int bottom = it.topy + it.height;
		if(bottom < h) { 
			if(this.lastVisible + 1 < this.items.size())				// fill below
				buildViews(this.lastVisible + 1, 1, bottom, null);
			else {																					// content ended - push it down to the bottom edge
				// Space between the content's end and the bottom padding; every visible item moves
				// down by it and items above are built into the space freed at the top.
				int oy = h - bottom - this.getPaddingBottom();
				if(oy > 0) {
					for (int i = this.firstVisible; i <= this.lastVisible; ++i) {
						this.items.get(i).topy += oy;
					}
					this.flags |= F_NEEDLAYOUT;
					if(this.firstVisible > 0 && this.items.get(this.firstVisible).topy > 0)
						buildViews(this.firstVisible - 1, -1, this.items.get(this.firstVisible).topy, null);
				}
			}
		}
		this.relayout();
		this.flags &= ~F_NEEDREBUILD;
		this.onScrollChanged(this.deltascroll, this.firstVisible, this.lastVisible);
		deltascroll = 0;
	}
	
	/**
	 * One view's animated move: starts at fromY and travels deltaY.
	 */
	private static class ViewMove
	{
		ViewMove(View v, int sy, int dy, Item it) { view = v; fromY = sy; item = it; deltaY = dy; }
		View view;
		int fromY;
		int deltaY;
		Item item;
	}
	
	private void relayout()
	{
		this.relayout(0);
	}
	
	/**
	 * With anim 0 each visible view is laid out at its item's top at once. A nonzero anim is an
	 * update tag: views with that tag slide from wasY to their new top over 300 ms while the list
	 * is deaf, the rest are laid out in place. It also posts the free view cleanup and records
	 * lastItemBottomY.
	 */
	private void relayout(int anim)
	{
		if((this.flags & F_NEEDLAYOUT) == 0) return;
		this.flags &= ~F_NEEDLAYOUT;
		
		if((this.flags & F_CLEANDELAY) == 0) {
			// post removal of detached free views
			this.flags |= F_CLEANDELAY;
			CallProxy.post(500, freer);
		}
		
		ViewMove[] vmv = null;

		if(anim != 0) {
			vmv = new ViewMove[this.lastVisible - this.firstVisible + 1];
		}
		
		int w = this.getWidth();
		int firstmovepos = -1, firstnomovepos = -1;
		boolean nomove = false, move = false;
		for (int i = this.firstVisible; i <= this.lastVisible; ++i) {
			Item it = this.items.get(i);
			View vi = it.getView();
			final ItemLayoutParams lp = (ItemLayoutParams) vi.getLayoutParams();
			lp.pos = i;
			if(anim != 0 && anim == lp.utag) {
				// move
				if(nomove && firstmovepos < 0)
					firstmovepos = i - this.firstVisible;
				vmv[i - firstVisible] = new ViewMove(vi, lp.wasY, it.topy - lp.wasY, it);
				move = true;
			}
			else if(anim != 0) {
				// no move
				if(move && firstnomovepos < 0)
					firstnomovepos = i - this.firstVisible;			
				vmv[i - this.firstVisible] = new ViewMove(vi, it.topy, 0, it);
				nomove = true;
			}
			else
				vi.layout(0, it.topy, w, it.topy + it.height);

			if(this.lastVisible == i)
				this.lastItemBottomY = this.getHeight() - it.topy;
		}
		
		if(move) {
			this.flags |= F_DEAFNESSMODE;
			if(nomove) {
				if(firstmovepos > 0) {
					int base = vmv[firstmovepos].deltaY;
					for (int i = 0; i < firstmovepos; ++i) {
						final ViewMove vm = vmv[i];
						vm.fromY = base;
					}
				}
				if(firstnomovepos > 0) {
					int base = vmv[firstnomovepos - 1].deltaY;
					for (int i = firstnomovepos; i < vmv.length; ++i) {
						final ViewMove vm = vmv[i];
						vm.fromY = base;
					}
				}
			}
			final ViewMove[] vmf = vmv;
			Anim.animate(0.0f, 1.0f, 300, 1, (f, done) -> {
				for(ViewMove vm : vmf) {
					if(vm.deltaY == 0) continue;				
					int cy = vm.fromY + Math.round(vm.deltaY * f);
					vm.view.layout(0, cy, w, cy + vm.item.height);
				}
				if(done) {
					ListView.this.flags &= ~F_DEAFNESSMODE;
					checkNeedScrollDown();
				}
			});
		} else if(nomove) {
			for(ViewMove vm : vmv) {
				vm.view.layout(0, vm.fromY, w, vm.fromY + vm.item.height);
			}
		}
	}
	
	/**
	 * Replays a scrollToBottom that arrived while the list was deaf, posted so it runs after the
	 * current animation callback.
	 */
	private void checkNeedScrollDown() {
		if((this.flags & F_SCROLLDOWN_NEED) != 0) {
			CallProxy.post(this::scrollToBottom);
		}
	}
	
	/**
	 * Decelerates along a spline and scrolls the list by the change in position each frame. A
	 * negative velocity starts at Integer.MAX_VALUE and a positive one at 0, so positions stay
	 * inside the range 0 to Integer.MAX_VALUE.
	 */
	private class FlingController extends Anim.SplineOverScroller implements Runnable
	{
		int lastY;
		FlingController(int vel) {
			super(ListView.this.getContext());
			this.fling(vel);
		}
		public final void fling(int vel) {
			lastY = vel < 0 ? Integer.MAX_VALUE : 0;
			fling(lastY, vel);
		}
		private void fling(int start, int velocity)
		{
			final boolean alreadyFinished = mFinished;
			// A fling in the same direction while one runs adds the current velocity, so repeated
			// swipes speed up.
			if(!mFinished && Math.signum(velocity) == Math.signum(mCurrVelocity))
				velocity += mCurrVelocity;
			super.fling(start, velocity, 0, Integer.MAX_VALUE, 0);
			// Frames are posted only when the scroller was idle; a running one already reposts
			// itself.
			if(alreadyFinished) {
				ListView.this.postOnAnimation(this);
			}
		}
		
		final boolean isFinished() { return mFinished; }
		
		@Override
		public void run()
		{
			// Stops when this controller was replaced or cleared.
			if(ListView.this.flingScroller != this) return;
			if(!mFinished && !update() && !continueWhenFinished()) {
				finish();
			}
			final int delta = mCurrentPosition - lastY;
			lastY = mCurrentPosition;
			ListView.this.scrollListBy(delta);
			if(!mFinished) {
				ListView.this.postOnAnimation(this);
			}
		}
	}
	
	/**
	 * Below the minimum velocity any running fling is dropped and stops at its next frame.
	 * Otherwise the velocity is clamped and a running controller is reused; e.g. maximum 8000
	 * turns -12000 into -8000.
	 */
	public void fling(int vely) {
		final int minVel = mMinimumVelocity;
		if(Math.abs(vely) < minVel) {
			if(this.flingScroller != null)
				this.flingScroller = null;
			return;
		}		
		final int maxVel = mMaximumVelocity;
		if(vely > maxVel)  {  vely = maxVel; }
		else if(vely < -maxVel) {  vely = -maxVel; }
		if(this.flingScroller == null) {
			this.flingScroller = new FlingController(vely);
		}
		else {
			this.flingScroller.fling(vely);
		}
	}
	
	/**
	 * Positive y moves content up, toward later items. y is negated and added to every visible
	 * top, clamped to under one height per call and to the list's ends. Items leaving one edge
	 * give their views to toremove, the other edge is filled reusing them, and the leftovers are
	 * recycled. Example: y 30, h 1000, last item bottom 1010 is clamped to a 10 px move and
	 * reports deltascroll 10.
	 */
	public final void scrollListBy(int y)
	{
		if((this.flags & F_DEAFNESSMODE) != 0) return; // sorry, list is completely deaf :-)
		if(this.lastVisible < this.firstVisible) { 
			this.deltascroll = 0;
			return;
		}
		if(y == 0 || !this.canScrollVertically((y < 0)?-1:1)) {
			this.deltascroll = 0;
			return;
		}
		int added = 0;
		y = -y;
		final int h = this.getHeight();
		if(y < 0) {
			int mx = -(h - 1);
			if(y < mx) y = mx;
			if(this.lastVisible == this.items.size() - 1) {
				int toppos = h - this.getPaddingBottom();
				Item it = this.items.get(lastVisible);
				if(it.topy + y + it.height < toppos) {
					y = toppos - it.height - it.topy; 
					if(y == 0) {
						this.deltascroll = 0;
						return;
					}
				}
			}
		} else if(y > 0) {	
			if(y > h - 1) y = h - 1;
			if(this.firstVisible == 0) {
				Item it = this.items.get(0);
				final int toppos = this.getPaddingTop();
				if(it.topy + y > toppos) {
					y = toppos - it.topy;
					if(y == 0) {
						this.deltascroll = 0;
						return;
					}
				}
			}
		}
		
		for (int i = this.firstVisible; i <= this.lastVisible; ++i) {
			this.items.get(i).topy += y;
		}
		final int prevLastVisible = this.lastVisible;
		if(y < 0) {
			ArrayList<View> toremove = new ArrayList<View>();
			while(this.firstVisible <= this.lastVisible) {
				Item it = this.items.get(this.firstVisible);
				// Items whose bottom is at or above the view's top are off screen and drop out of
				// the range.
				if(it.topy + it.height > 0) break;
				toremove.add(it.getView(true));
				++ this.firstVisible;
			}
			
			if(this.lastVisible + 1 < this.items.size()) {
				Item it = this.items.get(this.lastVisible);
				int ly = it.topy + it.height;
				if(ly < h) {
					buildViews(this.lastVisible + 1, 1, ly, toremove);
				}
			}

			// The last item just came into view without reaching the bottom padding: the range is
			// rebuilt upward from the bottom edge, and added holds that extra shift so deltascroll
			// reports the net move.
			if(this.lastVisible == this.items.size() - 1 && this.lastVisible > prevLastVisible) {
				Item it = this.items.get(this.lastVisible);
				int ly = h - this.getPaddingBottom();
				int iy = it.topy + it.height;
				if(iy < ly) {
					added = ly - iy;
					buildViews(this.firstVisible = this.lastVisible, -1, ly, toremove);
				}				
			}
			
			for (View victim : toremove) {
				unuseView(victim);
			}
		} else if(y > 0) { 
			int removetopsz = this.firstVisible;
			ArrayList<View> toremove = new ArrayList<View>();
			while(this.firstVisible <= this.lastVisible) {
				Item it = this.items.get(this.lastVisible);
				// Items whose top is at or below the view's bottom drop out of the range.
				if(it.topy < h) break;
				toremove.add(it.getView(true));
				-- this.lastVisible;
			}
			if(this.firstVisible > 0) {
				Item it = this.items.get(this.firstVisible);
				if(it.topy > 0)
					buildViews(this.firstVisible - 1, -1, it.topy, toremove);
			}
			// Item 0 just came into view below the top padding: the range is rebuilt downward from
			// the padding, and added holds the negative extra shift.
			if(this.firstVisible == 0 && removetopsz > 0) {
				Item it = this.items.get(0);
				final int bottomlimit = getPaddingTop();
				if(it.topy > bottomlimit) {
					final int delta = it.topy - bottomlimit;
					added = -delta;
					this.lastVisible = this.firstVisible = 0;
					buildViews(0, 1, bottomlimit, toremove);
				}
			}
			for (View victim : toremove) {
				unuseView(victim);
			}
		}
		this.deltascroll = -(y+added);
		this.flags |= F_NEEDLAYOUT;
		this.relayout();
		this.onScrollChanged(this.deltascroll, this.firstVisible, this.lastVisible);
	}
	
	/**
	 * Detaches the visible items' views into a list without recycling them, so buildViews can
	 * reuse those bound to the same position and the rest can be animated out.
	 */
	private ArrayList<View> getTempUnused(ArrayList<View> old) {
		if(old == null)
			old = new ArrayList<View>();
		for (int i = this.firstVisible; i <= this.lastVisible; ++i) {
			Item it = this.items.get(i);
			old.add(it.getView(true));
		}
		return old;
	}
	
	/**
	 * Items already hold their final tops. Their views start translated by -top and the detached
	 * views in todel by 0, and over time both move by +top, so the switch looks like a scroll.
	 * Whole-pixel progress is reported through onScrollChanged; at the end todel is recycled, the
	 * flags are cleared, onend runs and a pending scrollToBottom replays.
	 */
	private void finalScroll(final int top, final ArrayList<View> todel, int time, final Runnable onend)
	{
		this.flags |= F_DEAFNESSMODE;
		for (int i = this.firstVisible; i <= this.lastVisible; ++i)
			this.items.get(i).view.setTranslationY(-top);
		this.flags |= F_NEEDLAYOUT;
		this.relayout();
		final Interfaces.FloatingInt sofar = new Interfaces.FloatingInt();
		sofar.v = -top;
		Anim.animate(0.f, 1.f, time, 1, (f, done) -> {
			final float offy = Bench.lerpFloat(-top, 0.0f, f);
			final float offyto = Bench.lerpFloat(0.0f, top, f);
			for (int i = this.firstVisible; i <= this.lastVisible; ++i)
				this.items.get(i).view.setTranslationY(offy);
			for (View v : todel) {
				v.setTranslationY(offyto);
			}
			int ioff = (int)offy;
			int delta = ioff - sofar.v;
			sofar.v = ioff;
			if(delta != 0) {
				this.onScrollChanged(-delta, this.firstVisible, this.lastVisible);
			}
			this.deltascroll = 0;
			if(done) {
				for (View v : todel) {
					unuseView(v);
					v.setTranslationY(0.0f);
				}
				todel.clear();
				this.flags &= ~(F_DEAFNESSMODE | F_NEEDREBUILD);
				if(onend != null) {
					onend.run();
				}
				checkNeedScrollDown();
			}
		});
	}
	
	/**
	 * Deferred while deaf. The visible views are detached and the range is rebuilt upward from the
	 * bottom padding. Without reused views the new run starts just below the old bottom: new first
	 * top 400 and old bottom 1000 give top -600, so the views start translated by +600.
	 */
	public final void scrollToBottom() {
		if((this.flags & F_DEAFNESSMODE) != 0) {
			this.flags |= F_SCROLLDOWN_NEED;
			return;
		}
		this.flags &= ~F_SCROLLDOWN_NEED;
		this.flingScroller = null;
		if(this.atEnd() || this.lastVisible < this.firstVisible) {	
			return;
		}
		ArrayList<View> todel = getTempUnused(null);
		int lastv = this.items.get(this.lastVisible).topy + this.items.get(this.lastVisible).height;
		int before = todel.size();
		this.firstVisible = this.lastVisible = this.items.size() - 1;
		int h = this.getHeight();
		int bottompos = h - this.getPaddingBottom(); 
		this.buildViews(this.lastVisible, -1, bottompos, todel);
		
		Item it = this.items.get(this.firstVisible);
		finalScroll((before > todel.size()) ? (it.topy - it.view.getTop()) : (it.topy - lastv), todel, 300, null);
	}
	
	/**
	 * Ignored while deaf, and vr is then never called. A visible target is scrolled to py, at once
	 * or by an animation feeding scrollListBy; an off-screen target is bound, placed centered or
	 * at the edge it comes from, and the list is built around it. Example: SO_CENTER, height 1000,
	 * item height 200 gives py 400; a top of 700 makes delta 300.
	 */
	public final void scrollToItem(int pos,  final int flags, int time, final Interfaces.ViewResult vr) {
		if((this.flags & F_DEAFNESSMODE) != 0) {
			return;
		}
		Item it = this.items.get(pos);
		int firstTopsnap = this.items.get(this.firstVisible).topy;
		int lastBottomSnap = this.items.get(this.lastVisible).topy + this.items.get(this.lastVisible).height;
		if(pos >= this.firstVisible && pos <= this.lastVisible) {
			int py = 0;
			if((flags & SO_CENTER) != 0)
				py = (this.getHeight() - it.height) / 2;
			else {
				py = it.topy;
				if(it.topy < this.getPaddingTop())
					py = this.getPaddingTop();
				else if((it.topy + it.height) > (this.getHeight() - this.getPaddingBottom()))
					py = this.getHeight() - this.getPaddingBottom() - it.height;
			}
			int delta = it.topy - py;
			if(delta == 0) {
				vr.rslt(it.view);
				return;
			}
			if(time == 0) {
				this.scrollListBy(delta);
				vr.rslt(it.view);
				return;
			}
			// The flag doubles as a cancel token: once touch scroll is enabled again, later frames
			// do nothing and vr is not called.
			this.flags |= F_DISABLED_TOUCH_SCROLL;
			final Interfaces.FloatingInt doneby = new Interfaces.FloatingInt();
			Anim.animate(0, delta, time, 1, (f, done) -> {
				if((this.flags & F_DISABLED_TOUCH_SCROLL) == 0) {
					return;
				}
				int ioff = Math.round(f);
				int d = ioff - doneby.v;
				if(d != 0) {
					this.scrollListBy(d);
					// The list hit an end and did not move, so the animation reports the result
					// early.
					if(this.deltascroll == 0) {
						this.flags &= ~F_DISABLED_TOUCH_SCROLL;
						vr.rslt(it.view);
						return;
					}							
					doneby.v = ioff;
				}
				if(done) {
					this.flags &= ~F_DISABLED_TOUCH_SCROLL;
					vr.rslt(it.view);
				}
			});
		} else {
			it.height = buildOne(it, this.getWidth(), pos);
			it.topy = (this.getHeight() - it.height) / 2;
			if((flags & SO_CENTER) == 0) {
				if(pos < this.firstVisible)
					it.topy = this.getPaddingTop();
				else if(pos > this.lastVisible)
					it.topy = this.getHeight() - this.getPaddingBottom() - it.height;
			}
			this.flags |= F_NEEDLAYOUT;
			ArrayList<View> todel = getTempUnused(null);
			int before = todel.size();
			int ofvs = this.firstVisible, olvs = this.lastVisible;
			this.lastVisible = this.firstVisible = pos;
			if(pos > 0 && it.topy > 0) buildViews(pos - 1, -1, it.topy, todel); 
			if(pos + 1 < this.items.size() && it.topy + it.height < this.getHeight()) buildViews(pos + 1, 1, it.topy + it.height, todel);
			// Item 0 ended below the top padding, so its run is rebuilt downward from the padding.
			if(this.firstVisible == 0 && this.items.get(this.firstVisible).topy > this.getPaddingTop()) {
				todel = getTempUnused(todel);
				buildViews(this.firstVisible, 1, this.getPaddingTop(), todel);
			}
			if(this.lastVisible == this.items.size() - 1) {
				Item ltm = this.items.get(this.lastVisible);
				// The last item ended above the bottom padding, so the run is rebuilt upward from
				// the bottom edge.
				if(ltm.topy + ltm.height < this.getHeight() - this.getPaddingBottom()) {
					todel = getTempUnused(todel);
					buildViews(this.lastVisible, -1, this.getHeight() - this.getPaddingBottom(), todel);
				}
			}
			// Without animation the detached views are recycled, the scroll is reported from the
			// views' old tops and the new layout is applied at once.
			if(time == 0) {
				for (View tokw : todel) {
					unuseView(tokw);
				}
				vr.rslt(it.view);
				int ix = this.detectScrollValue(ofvs, olvs);
				this.relayout();
				this.onScrollChanged(ix, this.firstVisible, this.lastVisible);		
				kstate = null;
				this.deltascroll = 0;
				this.flags &= ~F_NEEDREBUILD;
				return;
			}
			Item it1 = null;
			int topadjust = 0;
			// Going down, the new run starts just below the old visible bottom when no detached
			// view was reused, otherwise at the first item's current view top; going up, it starts
			// just above the old visible top.
			if(this.lastVisible > olvs) {
				// down
				it1 = this.items.get(this.firstVisible);
				if(before <= todel.size()) {
					topadjust = it1.topy - lastBottomSnap;
				} else topadjust = it1.topy - it1.view.getTop();
			}
			else {
				it1 = this.items.get(this.lastVisible);
				// up
				if(before <= todel.size())
					topadjust = it1.topy - (firstTopsnap - it1.height);
				else topadjust = it1.topy - it1.view.getTop();
			}
			finalScroll(topadjust, todel, time, () -> vr.rslt(it.view));
		}
	}
		
	/**
	 * Id of the item at pos, used for save and load.
	 */
	protected abstract int getItemId(int pos);
		
	/**
	 * Called with a view and its last position when it is recycled; setupView binds position pos
	 * into v, or must create a view when v is null. The scroll delta is positive when content
	 * moved up.
	 */
	protected void outOfView(View out, int prevpos) {};
	protected abstract View setupView(int pos, View v);
	protected void onScrollChanged(int deltascroll, int firstpos, int lastpos) {}
	/**
	 * One record per position plus an id index; both are replaced as a whole by UpdateProcess.
	 */
	ArrayList<Item> items = new ArrayList<Item>();
	HashMap<Integer, Item> itembyid = new HashMap<Integer, Item>();
	KeepState kstate = null;
	
	public final int getFirstVisiblePosition() { return firstVisible; }
	public final int getLastVisiblePosition() { return lastVisible; }
	
	/**
	 * Null for positions outside the visible range.
	 */
	public final <T extends View> T itemView(int pos) {
		if(pos < firstVisible || pos > lastVisible) return null;
		return (T)this.items.get(pos).view;
	}
	
	/**
	 * Returns invisrc for positions outside the visible range; while deaf the view's translation
	 * is added, giving the on-screen top during finalScroll.
	 */
	public final int itemY(int pos, int invisrc) {
		if(pos < firstVisible || pos > lastVisible) return invisrc;
		Item it = this.items.get(pos);
		return (this.flags & F_DEAFNESSMODE) != 0 ? (it.topy + (int)it.view.getTranslationY()) : it.topy;
	}
	
	public final int itemYb(int pos, int invisrc) {
		if(pos < firstVisible || pos > lastVisible) return invisrc;
		Item it = this.items.get(pos);
		return (this.flags & F_DEAFNESSMODE) != 0 ? (it.topy + it.height) + (int)it.view.getTranslationY() : (it.topy + it.height);
	}
	
	/**
	 * Returns the record for any position, visible or not.
	 */
	public final <T extends Item> T itemData(int pos) {
		return (T)this.items.get(pos);
	}
	
	public final void forEachVisible(ViewItr itr) {
		for (int i = this.firstVisible; i <= lastVisible; ++i) {
			final Item it = this.items.get(i);
			itr.handleView(i, it.view);
		}
	}
}
