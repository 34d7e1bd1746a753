// Stand-in for com.woxthebox.draglistview.swipe.ListSwipeHelper: turns horizontal drags on ListSwipeItem rows into swipes.
package com.woxthebox.draglistview.swipe;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ListSwipeHelper extends RecyclerView.SimpleOnItemTouchListener implements RecyclerView.OnChildAttachStateChangeListener {

    /**
     * The listener here hears only when a swipe starts and ends. The library's listener also has
     * onItemSwiping, which it calls with the swiped distance as the row moves.
     */
    public interface OnSwipeListener {
        void onItemSwipeStarted(ListSwipeItem item);

        void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection);
    }

    public static class OnSwipeListenerAdapter implements OnSwipeListener {
        @Override
        public void onItemSwipeStarted(ListSwipeItem item) {
        }

        @Override
        public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection) {
        }
    }

    private RecyclerView mRecyclerView;
    private OnSwipeListener mListener;
    private ListSwipeItem mItem; // the row under the finger
    private boolean mSwiping;
    private float mDownX, mDownY, mStartX;
    private VelocityTracker mVelocity;

    public void attachToRecyclerView(RecyclerView rv) {
        mRecyclerView = rv;
        rv.addOnItemTouchListener(this);
        rv.addOnChildAttachStateChangeListener(this);
    }

    public void setSwipeListener(OnSwipeListener listener) {
        mListener = listener;
    }

    public void resetSwipedViews(View exceptionView) {
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View v = mRecyclerView.getChildAt(i);
            if (v instanceof ListSwipeItem && v != exceptionView)
                ((ListSwipeItem) v).resetSwipe(true);
        }
    }

    void started(ListSwipeItem item) {
        if (mListener != null) mListener.onItemSwipeStarted(item);
    }

    void ended(ListSwipeItem item, ListSwipeItem.SwipeDirection direction) {
        if (mListener != null) mListener.onItemSwipeEnded(item, direction);
    }

    @Override
    public void onChildViewAttachedToWindow(@NonNull View view) {
        if (view instanceof ListSwipeItem) ((ListSwipeItem) view).mHelper = this;
    }

    @Override
    public void onChildViewDetachedFromWindow(@NonNull View view) {
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                View v = rv.findChildViewUnder(e.getX(), e.getY());
                mItem = v instanceof ListSwipeItem && !((ListSwipeItem) v).isAnimating() ? (ListSwipeItem) v : null;
                mSwiping = false;
                mDownX = e.getX();
                mDownY = e.getY();
                if (mVelocity == null) mVelocity = VelocityTracker.obtain();
                mVelocity.clear();
                mVelocity.addMovement(e);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mItem == null) return false;
                mVelocity.addMovement(e);
                float dx = e.getX() - mDownX;
                if (Math.abs(dx) > ViewConfiguration.get(rv.getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(e.getY() - mDownY) && mItem.canSwipeByTouch(dx)) {
                    mSwiping = true;
                    mStartX = mItem.getSwipeTranslationX();
                    mItem.mHolder = rv.getChildViewHolder(mItem);
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                    started(mItem);
                    return true;
                }
                return false;
            default:
                mItem = null;
                return false;
        }
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (!mSwiping || mItem == null) return;
        mVelocity.addMovement(e);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            mItem.setSwipeTranslationX(mStartX + e.getX() - mDownX);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mVelocity.computeCurrentVelocity(1000);
            mItem.touchSwipeEnded(mVelocity.getXVelocity());
            mItem = null;
            mSwiping = false;
        }
    }
}
