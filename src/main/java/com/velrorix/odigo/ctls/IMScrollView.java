/*
 * Scroll container that can stop taking over touch gestures and reports scroll offsets to a
 * handler. disableScroll only turns off interception, so children keep receiving the gesture while
 * onTouchEvent is unchanged. scroll and onScrollChanged both need a first child and use its height
 * minus the view's height as the scroll range.
 */
package com.velrorix.odigo.ctls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.velrorix.toolkit.Interfaces;

public class IMScrollView extends ScrollView
{
  public Interfaces.IntResult handler;
  boolean disabledscroll = false;
  
  public IMScrollView(Context context)
  {
    this(context, null);
  }

  public IMScrollView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public IMScrollView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context,attrs,defStyle);
  }

  public final void disableScroll(boolean disable)
  {
    disabledscroll = disable;
  }
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev)
  {
    if(disabledscroll)
      return false;
    
    return super.onInterceptTouchEvent(ev);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {
    return super.onTouchEvent(ev);
  }
  
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    return super.dispatchTouchEvent(ev);
  }

  public final void scroll(float perc)
  {
    View child = getChildAt(0);
    float h = child.getHeight() - getHeight();
    // Maps a fraction to pixels; for example, a 1500 px child in a 1000 px view gives a range of
    // 500, so perc 0.4 scrolls to 200.
    int y = Math.round(perc * h);
    scrollTo(0,y);
  }

  @Override
  public void onScrollChanged(int x,int y,int xo,int yo)
  {
    if(handler != null)
    {
      float range = getChildAt(0).getHeight() - getHeight();
      // Reports the raw pixel offset, not a fraction, and only when the content is taller than the
      // view.
      if(range > 0)
        handler.rslt(y);
    }
  }
}
