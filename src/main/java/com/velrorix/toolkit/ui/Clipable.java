/*
 * Keeps one shared clip path for whichever view is bound to it. prepare() creates or resets the
 * clip, and start() binds a view weakly. That view's clipdraw() then clips to the path, and stop()
 * from the same view discards the clip.
 */
package com.velrorix.toolkit.ui;

import android.graphics.Canvas;
import android.graphics.Path;

import java.lang.ref.WeakReference;

public class Clipable {
	public static interface ClipableView{
		void invalidate();
		
		/**
		 * Draws unclipped unless the shared clip exists, has a path and is bound to this very
		 * view. save/restore keeps the clip out of later drawing.
		 */
		default void clipdraw(Canvas canv,Runnable run){
			if(clip == null || clip.path == null
				|| clip.target == null || clip.target.get() != this){
				run.run();
			}else{
				canv.save();
				canv.clipPath(clip.path);
				run.run();
				canv.restore();
			}
		}
	}
	
	static Clipable clip;

	public static void start(ClipableView view){
		if(clip != null) clip.target = new WeakReference<>(view);
	}
	
	public static void stop(ClipableView view){
		if(clip != null && clip.target != null && clip.target.get() == view){
			clip.target = null;
			clip = null;
		}
	}
	
	public Path path;
	WeakReference<ClipableView> target;
	
	public static Clipable prepare(){
		if(clip == null) clip = new Clipable();
		else clip.target = null;
		return clip;
	}
	
	public static void noMoreClip(){
		clip = null;
	}
	
	public final boolean hasTarget(){
		return target != null && target.get() != null;
	}
	
	/**
	 * Does nothing once the target is cleared or its view has been collected.
	 */
	public final void invalidate(){
		ClipableView v = (target != null) ? target.get() : null;
		if(v != null){
			v.invalidate();
		}
	}
}
