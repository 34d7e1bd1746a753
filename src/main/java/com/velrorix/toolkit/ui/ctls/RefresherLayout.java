package com.velrorix.toolkit.ui.ctls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Consts;

/**
 * Pull-to-refresh around one scrolling child. A downward drag while the child is at its top pulls
 * the child down; let go past Consts.dp60, it stays there under a spinning arc until refreshDone.
 * setEnabled(false) turns pulling off.
 */
public class RefresherLayout extends FrameLayout {

	/**
	 * Views that stand down while a child scrolls (SwipeLockerListView tells every ancestor).
	 */
	public interface PassiveModeHandler {
		void setPassive(Object sender, boolean passive);
	}

	public interface OnRefreshListener {
		void onRefresh(RefresherLayout done);
	}

	public RefresherLayout(Context context) {
		this(context, null);
	}

	public RefresherLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Consts.dp3);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(0xFFFFFFFF);
	}

	OnRefreshListener listener;
	boolean refreshing = false;
	boolean dragging = false;
	float downY;
	float pull = 0;
	final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public void setOnRefreshListener(OnRefreshListener l) {
		listener = l;
	}

	/**
	 * Ends the refresh: the spinner goes and the child slides home.
	 */
	public void refreshDone() {
		refreshing = false;
		Anim.animate(pull, 0, 200, (f, e) -> setPull(f));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	/**
	 * Reached when no child took the touch; the down is kept only while a pull could start.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return track(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled() && !refreshing;
	}

	/**
	 * Claims the gesture once it has gone a touch slop down with the child unable to scroll up:
	 * checked before the child sees the move, so a list can't take it first. The child follows at
	 * half the finger's distance.
	 */
	private boolean track(MotionEvent ev) {
		if (!dragging && (!isEnabled() || refreshing || listener == null || getChildCount() == 0)) return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			if (!dragging && dy > slop && !getChildAt(0).canScrollVertically(-1)) {
				dragging = true;
				downY = ev.getY();
				dy = 0;
			}
			if (dragging) setPull(Math.max(0, Math.min(dy / 2, Consts.dp60 * 2)));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!dragging) break;
			dragging = false;
			refreshing = pull >= Consts.dp60;
			Anim.animate(pull, refreshing ? Consts.dp60 : 0, 200, (f, e) -> setPull(f));
			if (refreshing) listener.onRefresh(this);
		}
		return dragging;
	}

	private void setPull(float p) {
		pull = p;
		getChildAt(0).setTranslationY(p);
		invalidate();
	}

	/**
	 * The arc grows with the pull and turns while refreshing.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (pull <= 0) return;
		float r = Consts.dp10, x = getWidth() / 2f, y = pull / 2;
		float turn = refreshing ? SystemClock.uptimeMillis() % 1000 * .36f : 0;
		canvas.drawArc(x - r, y - r, x + r, y + r, turn - 90, 270 * Math.min(pull / Consts.dp60, 1), false, paint);
		if (refreshing) postInvalidateOnAnimation();
	}
}
