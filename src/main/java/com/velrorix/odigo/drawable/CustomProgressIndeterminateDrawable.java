/*
 * Animates a small falling-block game in a 7x7 field as a progress indicator. Every summon_time
 * ms, tick picks a landing spot with finddf, reserves its cells and starts a figure falling. A
 * landed figure is written into the field, full bottom rows are swept away cell by cell, and a
 * blocked field is cleared once nothing is falling. draw runs tick on each frame and paints the
 * glass, the settled cells and the falling figures.
 */
package com.velrorix.odigo.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import com.velrorix.toolkit.Consts;

import java.util.ArrayList;
import java.util.Random;

public class CustomProgressIndeterminateDrawable extends ReusableAnimation
{
	Paint stakan=new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint[] square=new Paint[5];
	static final int dropspeed=320;//dp/s
	static final int W=7,H=7;
	static final int summon_time=100;
	static final int remove_time=10;
	static final int SQ=Consts.dp10;
	static final int onedp=Consts.dp5/5;
	public static final int SZ=SQ*W+onedp*2;

	{
		stakan.setColor(Color.WHITE);
		square[0]=new Paint(Paint.ANTI_ALIAS_FLAG);
		square[0].setColor(0xff808080);
		square[1]=new Paint(Paint.ANTI_ALIAS_FLAG);
		square[1].setColor(0xffAAAAAA);
		square[2]=new Paint(Paint.ANTI_ALIAS_FLAG);
		square[2].setColor(0xffBBBBBB);
		square[3]=new Paint(Paint.ANTI_ALIAS_FLAG);
		square[3].setColor(0xffCCCCCC);
		square[4]=new Paint(Paint.ANTI_ALIAS_FLAG);
		square[4].setColor(0xffDDDDDD);
	}

	interface genpos
	{
		boolean invoke(int px, int py, boolean last);
	}

	// walks the cells of a figure path; stops with false when a cell leaves the field or the checker refuses it
	private boolean itercoord(String fig, int row2, int col2, genpos checker)
	{
		// The second argument is used as the column and the third as the row. Moves: q up-left, a
		// left, w up, x down, d right, c down-right; any other character is skipped.
		int col=row2;
		int row=col2;
		checker.invoke(col, row,true);
		for(int i=0;i<fig.length();i++)
		{
			char c=fig.charAt(i);
			switch(c)
			{
			case 'q':
			case 'Q':
				col--;
				row--;
				if((row>=0)&&(col>=0)&&
						checker.invoke(col, row, c=='Q'))
					break;
				else
					return false;
			case 'a':
			case 'A':
				col--;
				if(col<0)
					return false;
				// A true 'last' flag asks the checker to require an empty, supported cell. a, x, d
				// and c set it for uppercase letters or when the move stays on the start row; w
				// never sets it, and q sets it only as Q.
				if(!checker.invoke(col, row, (col2==row)||(c=='A')))
					return false;
				break;
			case 'w':
			case 'W':
				row--;
				if(row<0)
					return false;
				if(!checker.invoke(col, row, false))
					return false;
				break;
			case 'x':
			case 'X':
				row++;
				if(row>=H)
					return false;
				if(!checker.invoke(col, row, (col2==row)||(c=='X')))
					return false;
				break;
			case 'd':
			case 'D':
				col++;
				if(col>=W)
					return false;
				if(!checker.invoke(col, row, (col2==row)||(c=='D')))
					return false;
				break;
			case 'c':
			case 'C':
				col++;
				row++;
				if((col<W)&&(row<H)&&
						checker.invoke(col, row,(col2==row)||(c=='C')))
					break;
				else
					return false;
			}
		}
		return true;
	}

	private boolean allow(String fig, int row, int col)
	{
		return itercoord(fig, row, col, (col1, row1, last) ->
		{
			// Only 'last' cells are tested. For example, wAA from col 3, row 6 checks the start
			// cell, skips (3,5), then needs (2,5) and (1,5) empty with pole[6][2] and pole[6][1]
			// filled.
			if(last)
			{
				if(pole[row1][col1]!=0)
				{
					return false;
				}
				if(row1!=H-1)
					if(pole[row1+1][col1]==0)
						return false;
			}
			return true;
		});
	}

	class fig
	{
		String fig;
		int cdy;
		int col;
		int x,y;
		long startfly;
		fig(int x,int y,String fig)
		{
			this.x=x;
			this.y=y;
			col=rnd.nextInt(square.length)+1;
			this.fig=fig;
		}
		private void put(int state)
		{
			itercoord(fig, x, y, (col1, row1, last) ->
			{
				pole[row1][col1]=(byte)(state|col);
				return true;
			});
		}
		private void draw(Canvas canvas,int sx,int sy)
		{
			Paint p=square[col-1];
			itercoord(fig, x, y, (col1, row1, last) ->
			{
				int scx=sx+col1*SQ;
				// At cdy=0 the start cell sits one square above the field; it reaches row y when
				// cdy=(y+1)*SQ, which is the landing test in tick.
				int scy=cdy +sy-SQ-(y-row1)*SQ;
				canvas.drawRect(scx, scy, scx+SQ, scy+SQ,p);
				return true;
			});
		}
	}

	ArrayList<fig> droping=new ArrayList<>();
	/**
	 * Cells are indexed [row][col] with row 0 at the top. Values 1..5 are colour indexes, 0x40
	 * marks reserved cells and 0x10 marks swept cells; only plain 1..5 values are painted.
	 */
	byte[][] pole=new byte[H][W];
	Random rnd=new Random();

	// figs[i] is tried when the cell i columns to the right is free as well
	String[][] figs=new String[][]{
			new String[]{
					"www", "wAA", "wwA",
					"wDD", "wwD",  "wAw", "wDw",
					"QdD"
			},
			new String[]{
					"dwa","dqA",
					"dwD",
					"dqw",
					"dww"
			},
			new String[]{
					"ddq", "wcd", "ddw"
			},
			new String[]{
					"ddd"
			}
	};

	public CustomProgressIndeterminateDrawable()
	{
		next_summon=SystemClock.uptimeMillis();
	}

	private fig finddf()
	{
		ArrayList<fig> ok=new ArrayList<>();
		// The scan starts at the bottom row and stops at the lowest row that yields any candidate,
		// so figures settle low first.
		for(int row=H-1;row>=0;row--)
		{
			for(int col=0;col<W;col++)
				if((pole[row][col]==0)&&
						((row==H-1)||(pole[row+1][col]!=0)))
				{
					for(String fig:figs[0])
						if(allow(fig, col, row))
							ok.add(new fig(col,row,fig));
					for(int i=1,pcol=col+1;(i<figs.length)&&(pcol<W);i++, pcol++)
						if((pole[row][pcol]==0)&&
								((row==H-1)||(pole[row+1][pcol]!=0)))
							for(String fig:figs[i])
								if(allow(fig, col, row))
									ok.add(new fig(col,row,fig));
				}
			if(ok.size()!=0)
				break;
		}
		if(ok.size()==0)
			return null;
		boolean removed=true;
		// Straight vertical www candidates are dropped while others remain; the loop ends after a
		// pass that removes nothing.
		while((ok.size()>1)&&removed)
		{
			removed=false;
			for(int i=ok.size()-1;i>=0;i--) {
				fig f=ok.get(i);
				if(f.fig.equals("www")) {
					ok.remove(i);
					removed=true;
					if(ok.size()==1)
						break;
				}
			}
		}
		return ok.get(rnd.nextInt(ok.size()));
	}

	private long next_summon=0;

	private boolean checkneedremove(int r)
	{
		for(int c=0;c<W;c++)
		{
			byte s=pole[r][c];
			if(s==0)
				return false;
			if((s&0x40)!=0)
				return false;
		}
		pole[r][0]|=0x10;
		return true;
	}

	private void tick()
	{
		if(last_ct-next_summon>0)
		{
			next_summon=last_ct+summon_time;
			fig f=finddf();
			if(f!=null) {
				f.startfly=last_ct;
				droping.add(f);
				f.put(0x40);
			}
			else if(droping.size()==0) {
				for(int c=0;c<W;c++)
					for(int r=0;r<H;r++)
						pole[r][c]=0;
			}
		}
		for(fig f:droping)
		{
			// Fall distance in pixels: 250 ms at 320 dp/s is 80 dp, that is 80*onedp pixels.
			int ms=(int)Math.round((last_ct-f.startfly)*0.001*onedp*dropspeed);
			f.cdy=ms;
		}
		boolean needremove=false;
		for(int i=droping.size()-1;i>=0;i--)
		{
			fig f=droping.get(i);
			if(f.cdy-SQ>=f.y*SQ)
			{
				f.put(0);
				droping.remove(i);
				needremove=true;
			}
		}
		if(needremove&&(removing==0))
		{
			for(int r=H-1;r>=3;r--)
				if(checkneedremove(r))
					removing=last_ct;
				else
					break;
		}
		if((removing!=0)&&(last_ct-removing>remove_time))
		{
			removing=last_ct;
			boolean fin=false;
			boolean fin2=true;
			for(int r=H-1;r>=3;r--)
			{
				if((pole[r][0]&0x10)!=0)
				{
					boolean ok=false;
					// Each step marks one more cell of every marked row, from left to right, so a
					// row vanishes one cell per remove_time ms.
					for(int c=0;c<W;c++)
						if((pole[r][c]&0x10)==0)
						{
							pole[r][c]|=0x10;
							ok=true;
							break;
						}
					if(!ok)
					{
						if(r==H-1)
							fin=true;
					}
					else
						fin2=false;
				}
				else
					break;
			}
			// Sweeping ends once no cell was newly marked. The exception is when the bottom row
			// finished and the row above is also marked, because that row becomes the bottom row
			// after the shift.
			if(fin2&&!(fin&&((pole[H-2][0]&0x10)!=0)))
				removing=0;
			if(fin)
			{
				// The bottom row array is reused as the cleared top row, the rows above it move
				// down, and each falling figure's y grows to match its reserved cells.
				byte[] bot=pole[H-1];
				for(int r=H-1;r>0;r--)
					pole[r]=pole[r-1];
				pole[0]=bot;
				for(int c=0;c<W;c++)
					bot[c]=0;
				for(fig f:droping)
					f.y++;
			}
		}
		scheduleSelf(this, last_ct+remove_time);
	}
	private long removing=0;

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		tick();
		Rect bnd=getBounds();
		int cx=bnd.centerX();
		int cy=bnd.centerY();
		int hw=SQ*W/2;
		int hh=SQ*H/2;
		int sx=cx-hw-onedp;
		int sy=cy-hh;
		canvas.drawLine(sx, sy, sx, cy+hh, stakan);
		canvas.drawLine(sx, cy+hh, cx+hw, cy+hh, stakan);
		canvas.drawLine(cx+hw, sy, cx+hw,  cy+hh, stakan);
		sx+=onedp;
		sy-=onedp;
		for(int c=0;c<W;c++)
			for(int r=0;r<H;r++)
			{
				int p=pole[r][c];
				if((p>0)&&(p<=square.length))
				{
					Paint pt=square[p-1];
					int scx=sx+c*SQ;
					int scy=sy+r*SQ;
					canvas.drawRect(scx, scy, scx+SQ, scy+SQ,pt);
				}
			}
		for(fig df:droping)
			df.draw(canvas, sx, sy);
	}
}
