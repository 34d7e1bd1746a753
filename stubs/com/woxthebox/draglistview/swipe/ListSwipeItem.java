// Stand-in for com.woxthebox.draglistview.swipe.ListSwipeItem: a row whose front view slides aside to show the views behind it.
package com.woxthebox.draglistview.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Takes its three children by position: the first is shown when the front slides right, the second
 * when it slides left, and the third (drawn on top) is the front. A row opens as far as the
 * revealed view is wide.
 */
public class ListSwipeItem extends RelativeLayout {

    /** MANUAL_LEFT opens to the left only through swipeLeft, not by a finger. */
    public enum SwipeDirection {LEFT, RIGHT, LEFT_AND_RIGHT, NONE, MANUAL_LEFT}

    private static final int DURATION = 200;

    private View mLeftView, mRightView, mSwipeView;
    private SwipeDirection mDirection = SwipeDirection.LEFT_AND_RIGHT;
    private ValueAnimator mAnimator;
    ListSwipeHelper mHelper;
    RecyclerView.ViewHolder mHolder;

    public ListSwipeItem(Context context) {
        super(context);
    }

    public ListSwipeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLeftView = getChildAt(0);
        mRightView = getChildAt(1);
        mSwipeView = getChildAt(2);
        setSwipeTranslationX(0);
    }

    public void setSupportedSwipeDirection(SwipeDirection direction) {
        mDirection = direction;
    }

    public boolean isAnimating() {
        return mAnimator != null;
    }

    private boolean canLeft() {
        return mDirection == SwipeDirection.LEFT || mDirection == SwipeDirection.LEFT_AND_RIGHT || mDirection == SwipeDirection.MANUAL_LEFT;
    }

    private boolean canRight() {
        return mDirection == SwipeDirection.RIGHT || mDirection == SwipeDirection.LEFT_AND_RIGHT;
    }

    private float minX() {
        return canLeft() ? -mRightView.getWidth() : 0;
    }

    private float maxX() {
        return canRight() ? mLeftView.getWidth() : 0;
    }

    boolean canSwipeByTouch(float dx) {
        return getSwipeTranslationX() != 0 || mDirection == SwipeDirection.LEFT_AND_RIGHT
                || (mDirection == SwipeDirection.LEFT && dx < 0) || (mDirection == SwipeDirection.RIGHT && dx > 0);
    }

    float getSwipeTranslationX() {
        return mSwipeView.getTranslationX();
    }

    void setSwipeTranslationX(float x) {
        x = Math.max(minX(), Math.min(maxX(), x));
        mSwipeView.setTranslationX(x);
        mLeftView.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
        mRightView.setVisibility(x < 0 ? VISIBLE : INVISIBLE);
    }

    /** Fling or more than half way opens the row, otherwise it closes. */
    void touchSwipeEnded(float velocityX) {
        float x = getSwipeTranslationX(), min = minX(), max = maxX();
        float fling = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity() * 4;
        float to = velocityX < -fling ? (x > 0 ? 0 : min) : velocityX > fling ? (x < 0 ? 0 : max)
                : x < min / 2 ? min : x > max / 2 ? max : 0;
        animateTo(to, DURATION, () -> {
            if (mHelper != null)
                mHelper.ended(this, to < 0 ? SwipeDirection.LEFT : to > 0 ? SwipeDirection.RIGHT : SwipeDirection.NONE);
        });
    }

    /** Opens the row to the left as if swiped, when left is supported. */
    public void swipeLeft(RecyclerView.ViewHolder holder) {
        if (!canLeft() || isAnimating()) return;
        mHolder = holder;
        if (mHelper != null) mHelper.started(this);
        animateTo(minX(), DURATION, () -> {
            if (mHelper != null) mHelper.ended(this, SwipeDirection.LEFT);
        });
    }

    /** Nudges the front by distance towards the open side and back, times times, then runs done. */
    public void blinkSwipe(int times, int distance, int outMillis, int backMillis, Runnable done) {
        if (times <= 0 || isAnimating()) {
            done.run();
            return;
        }
        float from = getSwipeTranslationX();
        float to = from + (from < 0 || !canLeft() ? distance : -distance);
        animateTo(to, outMillis, () -> animateTo(from, backMillis, () -> blinkSwipe(times - 1, distance, outMillis, backMillis, done)));
    }

    public void resetSwipe(boolean animate) {
        if (animate && getSwipeTranslationX() != 0) {
            animateTo(0, DURATION, null);
        } else {
            if (mAnimator != null) mAnimator.cancel();
            setSwipeTranslationX(0);
        }
    }

    private void animateTo(float x, int millis, Runnable end) {
        if (mAnimator != null) mAnimator.cancel();
        RecyclerView.ViewHolder holder = mHolder;
        if (holder != null) holder.setIsRecyclable(false);
        ValueAnimator a = ValueAnimator.ofFloat(getSwipeTranslationX(), x);
        a.setDuration(millis);
        a.addUpdateListener(v -> setSwipeTranslationX((Float) v.getAnimatedValue()));
        a.addListener(new AnimatorListenerAdapter() {
            boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (holder != null) holder.setIsRecyclable(true);
                if (mAnimator == a) mAnimator = null;
                if (!cancelled && end != null) end.run();
            }
        });
        mAnimator = a;
        a.start();
    }
}
