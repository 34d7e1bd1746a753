/*
 * Paints a chat bubble whose colour, side inset and optional tail are chosen by a byte state code
 * and a last-item flag. updatePaint maps both to a paint colour and a tail drawable, and draw lays
 * them out inside the bounds. The setters call updatePaint only on a real change, and updatePaint
 * also invalidates the drawable.
 */
package com.velrorix.odigo.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.ChatView;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.Graphics;

public class ChatItemDrawable extends Drawable
{
	final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	Drawable hvostik;
	boolean lastitem;
	private byte state;

	public ChatItemDrawable(byte state)
	{
		this.state=state;
		paint.setStyle(Style.FILL);
		updatePaint();
	}

	public final void lastItem(boolean lastit)
	{
		if(lastitem!=lastit) {
			this.lastitem=lastit;
			updatePaint();
		}
	}
	private void updatePaint()
	{
		int color;
		switch(state)
		{
		case -2:
			color=App.getResColor(R.color.chat_bg_other);
			// For state -2 and for states -1 to 3, the tail is set only when lastitem is true.
			hvostik=lastitem?App.getResDrawable(R.drawable.ic_hvostik_other):null;
			break;
		case -101:
			hvostik=null;
			color=App.getResColor(R.color.chat_bg_other);
			break;
		case -100:
			hvostik=null;
			color=App.getResColor(R.color.chat_bg_self);
			break;
		case -3:
			hvostik=null;
			color=App.getResColor(R.color.chat_bg_system);
			break;
		case -4:
			hvostik=null;
			color=App.getResColor(R.color.yellowbutton);
			break;
		case -1:
		case 0:
		case 1:
		case 2:
		case 3:
			color=App.getResColor(R.color.chat_bg_self);
			hvostik=lastitem?App.getResDrawable(R.drawable.ic_hvostik_mine):null;
			break;
		default:
			color=0;
			break;
		}
		if(hvostik!=null) {
			hvostik.setBounds(0,0,Consts.dp10,Consts.dp10);
			// The tail is tinted with the bubble colour in MULTIPLY mode so that tail and bubble
			// match.
			hvostik.setColorFilter(color,Mode.MULTIPLY);
		}
		paint.setColor(color);
		invalidateSelf();
	}

	public final byte getSt()
	{
		return state;
	}
	public final void setState(byte state)
	{
			if(this.state!=state){
				this.state=state;
				updatePaint();
			}
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect r=getBounds();

		int w=r.width();
		int h=r.height();
		// States above -100 draw from 0,0 with inset sides; states of -100 or less fill the whole
		// bounds with a path instead.
		if(state>-100) {
			int right=0;
			int left=0;
			// States from -1 upward leave dp5 free on the right and -2 leaves dp5 free on the
			// left, the side where the tail sits; -3 and -4 get no inset.
			if(state>=-2) {
				if(-2!=state) {
					right=Consts.dp5;
				}
				else {
					left=Consts.dp5;
				}
			}
			if(hvostik!=null){
				// The tail is drawn first, at the bottom right (x=w-roundCorners) or at the bottom
				// left for -2, and the bubble is then painted over it.
				int x=(-2!=this.state)?w-ChatView.roundCorners:0;
				int y=h-Consts.dp10;
				canvas.translate(x, y);
				hvostik.draw(canvas);
				canvas.translate(-x, -y);
			}
			canvas.drawRoundRect(left, 0, w-right, h, ChatView.roundCorners, ChatView.roundCorners, paint);
		}
		else {
			Path pt=Graphics.RoundedRect(r.left, r.top,r.right,r.bottom,
					ChatView.roundCorners, ChatView.roundCorners, 0b0101);
			canvas.drawPath(pt, paint);
		}
	}

	@Override
	public void setBounds(Rect bounds)
	{
		super.setBounds(bounds);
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
