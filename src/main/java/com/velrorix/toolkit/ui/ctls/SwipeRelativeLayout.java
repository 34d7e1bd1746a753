/*
 * Lets a rightward drag take over from the children and go back: once the drag passes 40 dp the
 * children slide right while the background lightens, and on release the layout either goes back
 * or animates them home. onInterceptTouchEvent records the start point and time, onTouchEvent
 * follows the drag, and aback decides on release. A passive request from a child list turns this
 * handling off.
 */
package com.velrorix.toolkit.ui.ctls;

import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;

public class SwipeRelativeLayout extends ClipRelativeLayout  implements RefresherLayout.PassiveModeHandler {
	
	public SwipeRelativeLayout(Context context) {
		this(context, null);
	}

	public SwipeRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SwipeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	
		
	public Interfaces.BoolResult scrolling;
	boolean disableswipe = false;
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {		
		if (disableswipe) return super.onInterceptTouchEvent(ev);
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			aback();
			return false;
			
		case MotionEvent.ACTION_DOWN:
			prevev = new PointF(ev.getX(), ev.getY());
			clicktime = SystemClock.uptimeMillis();
			return false;
			
		case MotionEvent.ACTION_MOVE:
			if (prevev == null) return false;
			
			dif = ev.getX() - prevev.x;
			
			// Leftward motion is clamped to zero, so only rightward drags count.
			if (dif < 0) 
				dif = 0;
			
			if (dif > Consts.dp40) {
				handle = true;				
			
				dogon = true;
				
				// Eases the children from 0 to the current offset over 100 ms; while dogon is set,
				// onTouchEvent skips direct scrolling so the two do not fight.
				Anim.animate(0f, 1f, 100, 2, (f, e) -> {
					scroll(Bench.lerpFloat(0f, dif, f), true);					
					if (e) dogon = false;
				});
			}
			
			return handle;
		}
		
		return false;
	}
	
	long clicktime;
	PointF prevev;
	float dif = 0f;
	boolean handle = false;
	boolean dogon = false;
	
	private void aback() {
		if (handle && dif > 0) {
			long ctime = SystemClock.uptimeMillis() - clicktime;
			
			// Goes back on a quick flick (50 to 200 ms after the down) or a drag beyond a quarter
			// of the width; e.g. at 400 px wide it needs more than 100 px.
			if (ctime > 50 && ctime < 200 || dif > getWidth() / 4) {
				
				CoreApp.ca().back();
				
				return;
			}

			Anim.animate(dif, 0f, 100, 1, (f, e) -> {
				scroll(f, false);
				if (e)
					setBackgroundColor(0xFF000000);
			});

		}
		
		dif = 0f;
		handle = false;
		prevev = null;
	}
		
	private void scroll(float dif, boolean applyBackground) {
		int c = getChildCount();
		for (int i = 0; i < c; i++) {
			getChildAt(i).setTranslationX(dif);
		}

		if (applyBackground) {			
			// Alpha is computed from the field dif, not the parameter, over 30% of the width, then
			// clamped to 0..255 below.
			int alpha = Math.round(Bench.lerpFloat(255f, 0f, this.dif / (getWidth() * 0.3f)));

			if (alpha < 0)
				alpha = 0;
			if (alpha > 255)
				alpha = 255;

			setBackgroundColor(alpha << 24);
		}
		
		if (scrolling != null) scrolling.rslt(dif > 0);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (handle) {			
			dif = ev.getX() - prevev.x;
			
			if (dif < 0) 
				dif = 0;

			if (!dogon) scroll(dif, true);
			
			if (ev.getAction() == MotionEvent.ACTION_CANCEL || 
				ev.getAction() == MotionEvent.ACTION_UP)
				aback();
			
			return true;
		} else
			return super.onTouchEvent(ev);
	}

	@Override
	public void setPassive(Object sender, boolean passive) {
		disableswipe = passive;
	}}
