/*
 * Draws a gray radial gradient as a halo behind a foreground drawable. setBounds sizes the
 * gradient and centres the foreground. State, hotspot, padding, opacity and colour filter pass
 * through to the foreground, while alpha goes only to the gradient.
 */
package com.velrorix.odigo.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.toolkit.Consts;

public class CircleSpotDrawable extends Drawable
{
	Drawable gradient;
	Drawable foredr;
	int overridew,overrideh;
	
	/**
	 * With no override, both sizes are -1, so the intrinsic size is reported as -1 and setBounds
	 * takes the proportional branch.
	 */
	public CircleSpotDrawable(int rdrawable)
	{
		this(App.getResDrawable(rdrawable),-1,-1);
	}

	public CircleSpotDrawable(Drawable foredr,int w,int h)
	{
		this.foredr=foredr;
		gradient=App.getResDrawable(R.drawable.gradient_radial_gray);
		overridew=w;
		overrideh=h;
	}

	@Override
	public void draw(Canvas canvas)
	{
		gradient.draw(canvas);
		foredr.draw(canvas);
	}

	@Override
	public void setChangingConfigurations(int configs)
	{
		foredr.setChangingConfigurations(configs);
		super.setChangingConfigurations(configs);
	}

	@Override
	public int getIntrinsicWidth()
	{
		return overridew;
	}

	@Override
	public int getIntrinsicHeight()
	{
		return overrideh;
	}

	@Override
	public boolean getPadding(Rect padding)
	{
		return foredr.getPadding(padding);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom)
	{
		if(overridew<0&&overrideh<0)
		{
			// The gradient covers 90% of the bounds and is centred: bounds 0,0,100,100 give w=90
			// and gx=5, so it spans 5..95.
			int w=(right-left)*90/100;
			int h=(bottom-top)*90/100;
			int gx=(right+left-w)/2;
			int gy=(bottom+top-h)/2;
			gradient.setBounds(gx, gy, gx+w, gy+h);
		}
		else
		{
			// With an override, the gradient instead grows or shrinks around the bounds to about
			// 90% of the action bar height. This branch is taken unless both overrides are
			// negative.
			int w=Consts.const_actionbarheight * 90 / 100-(right-left);
			int h=Consts.const_actionbarheight * 90 / 100-(bottom-top);
			gradient.setBounds(left-w/2, top-h/2, right+w/2, bottom+h/2);
		}
		int fw=foredr.getIntrinsicWidth();
		int fh=foredr.getIntrinsicHeight();
		// A foreground with a positive intrinsic size is centred at that size; otherwise it is
		// stretched over the bounds.
		if(fw>0&&fh>0)
		{
			int x=(right+left-fw)/2;
			int y=(bottom+top-fh)/2;
			foredr.setBounds(x,y,x+fw,y+fh);
		}
		else
			foredr.setBounds(left, top, right, bottom);
		super.setBounds(left, top, right, bottom);
	}

	@Override
	public void setHotspot(float x, float y)
	{
		foredr.setHotspot(x,y);
		super.setHotspot(x, y);
	}

	@Override
	public void setHotspotBounds(int left, int top, int right, int bottom)
	{
		foredr.setHotspotBounds(left, top, right, bottom);
		super.setHotspotBounds(left, top, right, bottom);
	}

	@Override
	public void setAlpha(int alpha)
	{
		gradient.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		foredr.setColorFilter(cf);
	}

	@Override
	public int getOpacity()
	{
		return foredr.getOpacity();
	}

	@Override
	public boolean setState(int[] stateSet)
	{
		return foredr.setState(stateSet);
	}

	@Override
	public boolean isStateful()
	{
		return foredr.isStateful();
	}

}
