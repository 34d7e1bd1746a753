/*
 * A RelativeLayout that Anim zoom transitions can clip: it calls Clipable.start when attached to a
 * window and Clipable.stop when detached, and sends every draw through clipdraw.
 */
package com.velrorix.toolkit.ui.ctls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.velrorix.toolkit.ui.Clipable;

/**
 * Screen root that the Anim zoom transitions can clip while it is the Clipable target.
 */
public class ClipRelativeLayout extends RelativeLayout implements Clipable.ClipableView {

	public ClipRelativeLayout(Context context) {
		this(context, null);
	}

	public ClipRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClipRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		Clipable.start(this);
		super.onAttachedToWindow();		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		Clipable.stop(this);
		super.onDetachedFromWindow();
	}
	
	@Override
	public void draw(Canvas canvas) {
		// clipdraw gets the normal super.draw on the same canvas as its callback, so the layout's
		// usual drawing runs inside it.
		clipdraw(canvas, ()-> super.draw(canvas));
	}}
