/*
 * Draws a bitmap stretched over its bounds and can overlay a second drawable, the sign, at the
 * bottom-left corner.
 */
package com.velrorix.odigo.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class AvatarDrawable extends Drawable
{
	Bitmap bmp;
	final Paint paint=new Paint();
	Drawable sign;

	public AvatarDrawable(Bitmap bmp,Drawable sign)
	{
		this.bmp=bmp;
		bmp.getWidth();
		this.sign=sign;
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect r=getBounds();
		// Each axis is scaled on its own, so the aspect ratio is not kept: a 50x100 bitmap in
		// 100x100 bounds gets sx=2 and sy=1.
		float sx=(float)(r.width())/bmp.getWidth();
		float sy=(float)(r.height())/bmp.getHeight();
		Matrix m=new Matrix();
		m.setScale(sx,sy);
		m.postTranslate(r.left, r.top);
		canvas.drawBitmap(bmp,m, paint);
		if(sign!=null) {
			Rect r2=sign.getBounds();
			int w=r2.width();
			int h=r2.height();
			sign.setAlpha(255);
			sign.setColorFilter(null);
			// Only the sign's current size is reused here, so the caller must give it non-empty
			// bounds once before the first draw.
			sign.setBounds(r.left,r.bottom-h,r.left+w,r.bottom);
			sign.draw(canvas);
		}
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
