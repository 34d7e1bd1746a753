/*
 * Tells each ancestor that implements RefresherLayout.PassiveModeHandler to go passive while the
 * list scrolls under touch, and to leave passive mode once scrolling settles. onScrollChanged
 * raises the flag and reschedules run through CallProxy on each change; run clears it only if the
 * offset still equals the last one recorded.
 */
package com.velrorix.toolkit.ui.ctls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import com.velrorix.toolkit.CallProxy;

public class SwipeLockerListView extends android.widget.ListView implements Runnable{

	public SwipeLockerListView(Context context) {
		this(context, null);
	}

	public SwipeLockerListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}	

	public SwipeLockerListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	boolean passiveMode = false;
	int lastScroll = 0;
	
	private int getScroll() {
		View prefItem = null;
		
		int prefHeigh = 0;
		int scroll = 0;
		
		if (getChildCount() > 0) {
			prefItem = getChildAt(0);
			prefHeigh = prefItem.getHeight();
			
			// Estimates the offset by assuming every row is as tall as the first visible one; e.g.
			// position 3, row height 50 and top -20 give 20 + 150 = 170.
			scroll = -prefItem.getTop() + getFirstVisiblePosition() * prefHeigh;
		}
		
		return scroll;
	}

	private void setPassive(boolean passive) {
		ViewParent parent = getParent();
		
		while (parent != null && parent instanceof View) {
			if (parent instanceof RefresherLayout.PassiveModeHandler)
				((RefresherLayout.PassiveModeHandler)parent).setPassive(this, passive);
			
			parent = parent.getParent();
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		int scroll = getScroll();
		
		if (scroll != lastScroll && isInTouchMode()) {
			if (!passiveMode) {
				passiveMode = true;				
				setPassive(true);
			}
			
			// Unposting first keeps one pending check, so run fires 100 ms after the last change.
			CallProxy.unpost(this);
			CallProxy.post(100, this);
		}
		
		lastScroll = scroll;
	}
	
	@Override
	public void run() {
		int scroll = getScroll();
		
		if (!passiveMode || scroll != lastScroll)
			return;
				
		passiveMode = false;
		setPassive(false);
	}
}
