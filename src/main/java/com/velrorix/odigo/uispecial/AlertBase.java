/*
 * Shows a modal overlay window above the main activity: a transparent layer added through the
 * WindowManager, with a darkened blurred screenshot behind a centered custom view. Callers set the
 * view with setView, then call show; dismiss moves state from S_SHOW through S_DISMISSING to
 * S_DISMISSED and calls itself again to remove the window. The static blurer is shared by every
 * instance, so one alert's teardown clears it for all. The nested Back and createFullScreenBack
 * build a separate full-screen layer that findBack can locate later.
 */
package com.velrorix.odigo.uispecial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;

import java.lang.ref.WeakReference;

@SuppressWarnings("SameParameterValue")
public class AlertBase implements Runnable {

	/**
	 * blurerkeep holds the last blurer weakly, so a later show reuses it while it is still alive
	 * instead of building a new one.
	 */
	static Utils.Blurer blurer;
	static WeakReference<Utils.Blurer> blurerkeep;

	/**
	 * States only move forward; dismiss acts only in S_SHOW (to start the exit) or S_DISMISSED (to
	 * tear down).
	 */
	final static int
		S_CREATE   = 0,
		S_SHOW     = 1,
		S_DISMISSING = 2,
		S_DISMISSED= 3;

	/**
	 * When dissmissdelay is positive, the first dismiss runs the pre-dismiss listener, then
	 * postpones the real exit by that amount once.
	 */
	int
		state = S_CREATE,
		dissmissdelay = 0;
	boolean
		animatedshow,
		inrefresh = false;
	/**
	 * 0 registers the back handler at show time; a positive value blocks dismiss until it elapses,
	 * then registers the handler; a negative value never registers it.
	 */
	int undismissdelay;
	/**
	 * Caps how many times show waits for the soft keyboard to hide before showing anyway.
	 */
	int showcount = 10;

	Runnable
		ondismis,
		onpredismis;

	public AlertBase(boolean _animatedshow, int _undismissdelay) {
		animatedshow = _animatedshow;
		undismissdelay = _undismissdelay;
	}

	View customView;

	public final void setView(View v) {
		this.customView = v;
	}

	public final void setOnDismissListener(Runnable _ondismis) {
		ondismis = _ondismis;
	}

	public final void setOnPreDismissListener(Runnable r) {
		onpredismis = r;
	}

	RelativeLayout back;

	@Override
	public void run() {
		dismiss();
	}

	View black;
	View topView;
	View bottomView;

	/**
	 * Sizes the window to the activity's decor view so the overlay covers exactly the app area. If
	 * the window service lookup throws, back stays null. A failed addView is only logged.
	 */
	private void createBack() {
		WindowManager manager;
		try {
			manager = (WindowManager) CoreApp.ca().getSystemService(Context.WINDOW_SERVICE);
		} catch (Exception e) {
			return;
		}
		View dv = MainActivity.inst().getWindow().getDecorView();
		int dvw = dv.getWidth(),
		dvh = dv.getHeight(),
		dvt = dv.getTop(),
		dvl = dv.getLeft();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.width = dvw;
		lp.height = dvh;
		lp.format= PixelFormat.TRANSLUCENT;
		lp.gravity = Gravity.LEFT|Gravity.TOP;
		lp.type =  99;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		lp.flags =   WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
		WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|
		WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR|
		WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM|
		WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;

		back = new RelativeLayout(CoreApp.ca()) {
			@Override
			public void draw(Canvas canvas) {
				// Skip drawing while the screen is being captured for the blurred backdrop
				if (!inrefresh)
					super.draw(canvas);
			}
		};
		back.setBackgroundColor(Color.TRANSPARENT);
		try {
			manager.addView(back, lp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Records this as the activity's current alert; dismiss clears it again.
		MainActivity.inst().alertBase = this;
	}

	/**
	 * Re-captures the blurred backdrop; inrefresh both blocks re-entry and stops the overlay from
	 * drawing itself into the capture. Only valid after show has created black.
	 */
	public final void refresh() {
		if (!inrefresh && blurer != null) {
			inrefresh = true;
			Bitmap skrin = blurer.blur();
			((ImageView)black).setImageBitmap(skrin);
			inrefresh = false;
		}
	}

	public final void show() {
		// With the keyboard open, hides it and retries every 100 until showcount runs out, e.g. 10
		// retries about 1000 later.
		if (App.isKeyboardShown() && showcount > 0) {
			--showcount;
			App.hideKeyboard();
			CallProxy.post(100,  this::show);
			return;
		}
		WeakReference<AlertBase> me = new WeakReference<>(this);
		if (undismissdelay == 0)
			CoreApp.ca().backHandler = new WeakReference<>(this);
		else if (undismissdelay > 0)
			CallProxy.post(undismissdelay, () -> {
				if (me.get() != null) {
					undismissdelay = 0;
					CoreApp.ca().backHandler = new WeakReference<>(this);
				}
			});

		state = S_SHOW;

		// The window must exist before the blur, since the layer's draw override relies on
		// inrefresh during capture.
		createBack();
		if (blurer != null) {
			CallProxy.fin(5);
		} else {
			blurer = blurerkeep == null? null: blurerkeep.get();
			if (blurer == null)
				blurerkeep = new WeakReference<>(blurer = new Utils.Blurer());
		}
		Bitmap skrin = blurer.blur();

		black = new ImageView(CoreApp.ca());
		((ImageView)black).setImageBitmap(skrin);
		((ImageView)black).setColorFilter(0xbf000000);
		black.setVisibility(View.VISIBLE);
		Animation anim = new AlphaAnimation(0.f, 1.f);
		anim.setDuration(300);
		anim.setFillBefore(true);
		anim.setFillAfter(true);
		black.startAnimation(anim);
		back.addView(black, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Unspecified specs let the view measure its natural size before being centered.
		customView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		RelativeLayout.LayoutParams cpar = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cpar.addRule(RelativeLayout.CENTER_IN_PARENT);
		back.addView(customView, cpar);

		if (animatedshow) {
			AnimationSet anim1 = new AnimationSet(false);
			anim1.setDuration(300);
			anim1.setFillAfter(true);
			Animation anim2 = new ScaleAnimation(0.f, 1.f, 0.f, 1.f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim2.setInterpolator(Anim.get_i(6));
			anim1.addAnimation(anim2);
			anim2 = new AlphaAnimation(0.f, 1.f);
			anim1.addAnimation(anim2);
	
			customView.startAnimation(anim1);
		}

		// Tapping the dimmed area around the content dismisses.
		black.setOnClickListener(v -> dismiss());

		// Runs after the 300 fade-in of the backdrop has finished.
		CallProxy.post(300,  MainActivity.inst()::blurRefresh);

	}
	/**
	 * Jumping straight to S_DISMISSED skips the animations, undismissdelay, the pre-dismiss
	 * listener and dissmissdelay.
	 */
	public final void instantDismiss() {
		state = S_DISMISSED;
		dismiss();
	}

	public final void dismiss() {
		// Null after teardown or when createBack failed, so repeated calls do nothing.
		if (back == null) return;
		if (state == S_DISMISSED) {
			// The dismiss listener runs before the window is removed.
			if (ondismis != null)
				ondismis.run();
			if (black != null) {
				black = null;
			}
			WindowManager manager = (WindowManager)CoreApp.ca().getSystemService(Context.WINDOW_SERVICE);
			manager.removeView(back);
			back = null;
			CoreApp.ca().noMoreBackHandler(this);
			// Clearing the shared blurer is deferred, so an alert shown right after can still
			// reuse it.
			G.delayCall(5, () -> blurer = null);
			MainActivity.inst().alertBase = null;
			G.get().summon(512);
			return;
		}
		// Ignores calls while already dismissing, so taps during the exit animation start nothing
		// new.
		if (state != S_SHOW)
			return;
		if (undismissdelay > 0)
			return;
		if (onpredismis != null)
			onpredismis.run();
		if (dissmissdelay > 0) {
			// Cleared so the pre-dismiss listener does not run again when the delayed call
			// re-enters; dissmissdelay is zeroed for the same reason.
			onpredismis = null;
			int del = dissmissdelay;
			dissmissdelay = 0;
			CallProxy.post(del, () -> {
				dismiss();
			});
			return;
		}
		Animation anim = new AlphaAnimation(1.f, 0.f);
		anim.setDuration(300);
		anim.setFillBefore(true);
		anim.setFillAfter(true);
		black.startAnimation(anim);
		if (topView != null) {
			Animation anim2 = new AlphaAnimation(1.f, 0.f);
			anim2.setDuration(300);
			anim2.setFillBefore(true);
			anim2.setFillAfter(true);
			topView.startAnimation(anim2);
		}
		if (bottomView != null) {
			Animation anim2 = new AlphaAnimation(1.f, 0.f);
			anim2.setDuration(300);
			anim2.setFillBefore(true);
			anim2.setFillAfter(true);
			bottomView.startAnimation(anim2);
		}
		AnimationSet anim1;
		anim1 = new AnimationSet(false);
		anim1.setDuration(200);
		anim1.setFillAfter(true);
		if (animatedshow) {
			anim = new ScaleAnimation(1.f, 0.f, 1.f, 0.f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setInterpolator(Anim.get_i(0));
			anim1.addAnimation(anim);
		}
		anim = new AlphaAnimation(1.f, 0.f);
		anim1.addAnimation(anim);

		// The content shrinks (if shown animated) and fades in 200, faster than the 300 fade of
		// the backdrop.
		customView.startAnimation(anim1);
		Anim.onEnd(anim1, () -> {
			state = S_DISMISSED;
			dismiss();
		});
		state = S_DISMISSING;
		// Fallback in case the end callback of the animation does not fire
		CallProxy.post(300, ()->{
			if (state == S_DISMISSING) {
				state = S_DISMISSED;
				dismiss();
			}
		});
	}

	/**
	 * A full-screen layer that, while attached, answers the 0x80000 event by writing itself into
	 * the FSBack holder passed as data; findBack uses this.
	 */
	public static class Back extends RelativeLayout implements Glob.Receiver {

		@Override
		public void globalEvent(int ev, Object data) {
			if ((ev&0x80000) != 0)
				((FSBack)data).back = this;
		}
		
		public View black;

		@SuppressWarnings("UnusedReturnValue")
		public final Back noNeedAnymore() {
			black = null;
			try {
				WindowManager manager = (WindowManager) CoreApp.ca().getSystemService(Context.WINDOW_SERVICE);
				manager.removeView(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			G.get().reg(this, 0x80000);
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			G.get().unreg(this);
		}

		public Back(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
		public Back(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public Back(Context context) {
			super(context, null);
		}

	}

	public static class FSBack {
		public Back back;
	}
	/**
	 * Returns the Back written into the holder during the 0x80000 event, or null if no attached
	 * Back answered.
	 */
	static public Back findBack() {
		FSBack back = new FSBack();	
		G.get().summon(0x80000, back);
		return back.back;
	}
	
	/**
	 * Unlike createBack, sizes the layer to the full screen rather than the decor view.
	 */
	public static Back createFullScreenBack() {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.width = Consts.screenWidth();
		lp.height = Consts.screenHeight();
		lp.format= PixelFormat.TRANSLUCENT;
		lp.gravity = Gravity.LEFT|Gravity.TOP;
		lp.type =  99;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		lp.flags =   WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
							 WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN|
							 WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR|
							 WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM|
		   WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
		Back back = new Back(CoreApp.ca());
		back.setBackgroundColor(Color.TRANSPARENT);
		try {
			((WindowManager) CoreApp.ca().getSystemService(Context.WINDOW_SERVICE)).addView(back, lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		back.black = new View(CoreApp.ca());
		back.black.setBackgroundColor(Color.BLACK);
		back.black.setVisibility(View.VISIBLE);
		// The black view starts fully transparent, so the layer shows nothing until its alpha is
		// raised.
		back.black.setAlpha(0.f);
		back.addView(back.black, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return back;
	}
	
}
