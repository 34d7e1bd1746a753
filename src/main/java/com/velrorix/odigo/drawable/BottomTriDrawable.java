/*
 * Paints a filled rounded rectangle with a small downward-pointing triangle below it, whose tip
 * can be moved sideways from the centre by setShift.
 */
package com.velrorix.odigo.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.velrorix.toolkit.Consts;

public class BottomTriDrawable extends Drawable
{
	final Paint paint=new Paint();

	Path tri;
	float shift=0;
	public final void setShift(float s)
	{
		shift=s;
		tri=null;
		invalidateSelf();
	}

	public BottomTriDrawable()
	{
		paint.setStyle(Style.FILL);
		paint.setColor(0xff655285);
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect bnd=getBounds();
		int w=bnd.width();
		int h=bnd.height();
		// the path is built again after the shift or bounds change, so it keeps the current width,
		// height and shift
		if(tri==null)
		{
			tri=new Path();
			float rp=Consts.dp3;
			float ap=Consts.dp5;
			// The tip sits on the bottom edge and the base lies dp5+1 above it, dp3 to each side;
			// with w=100 and shift=10 the tip is at x=60, and w/2 uses integer division.
			tri.moveTo(w/2+shift, h);
			tri.lineTo(w/2-rp+shift, h-ap-1);
			tri.lineTo(w/2+rp+shift, h-ap-1);
			tri.lineTo(w/2+shift, h);
			tri.close();
		}
		// Coordinates start at 0,0 and use only the size of the bounds; the rectangle stops dp5
		// above the bottom, which leaves that strip for the triangle.
		canvas.drawRoundRect(0, 0, w, h-Consts.dp5, Consts.dp5, Consts.dp5, paint);
		canvas.drawPath(tri, paint);
	}

	@Override
	public void setBounds(Rect b)
	{
		super.setBounds(b);
	}

	@Override
	protected void onBoundsChange(Rect b)
	{
		tri=null;
	}

	@Override
	public void setAlpha(int arg0)
	{
	}

	@Override
	public void setColorFilter(ColorFilter arg0)
	{
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}

}
