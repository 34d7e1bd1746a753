/*
 * Fills its size with a checkerboard of gray squares whose side is one eighth of the screen width,
 * whatever the bounds.
 */
package com.velrorix.odigo.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.velrorix.toolkit.Consts;

public class GridDrawable extends Drawable
{
	Paint p1,p2;

	public GridDrawable()
	{
		p1=new Paint();
		p1.setStyle(Style.FILL);
		p1.setColor(0xff808080);
		p2=new Paint();
		p2.setStyle(Style.FILL);
		p2.setColor(0xffAAAAAA);
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect r=getBounds();
		int w=r.width();
		int h=r.height();
		int sq=Consts.screenWidth()/8;
		// The colour alternates per square and the starting colour flips per row, so row 0 starts
		// with p2 and row 1 with p1; squares at the right and bottom may extend past the bounds.
		for(int y=0,row=0;y<h;y+=sq)
		{
			int parity=row++;
			for(int x=0;x<w;x+=sq)
				canvas.drawRect(x, y, x+sq, y+sq, (parity++&1)!=0?p1:p2);
		}
	}

	@Override
	public void setBounds(Rect b)
	{
		super.setBounds(b);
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
