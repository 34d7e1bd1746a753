// Stand-in for com.woxthebox.draglistview.DragListView: a FrameLayout holding a RecyclerView of swipeable rows.
package com.woxthebox.draglistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.woxthebox.draglistview.swipe.ListSwipeHelper;

public class DragListView extends FrameLayout {
    private final RecyclerView mRecyclerView;
    private final ListSwipeHelper mSwipeHelper = new ListSwipeHelper();

    public DragListView(Context context) {
        this(context, null);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setMotionEventSplittingEnabled(false);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSwipeHelper.attachToRecyclerView(mRecyclerView);
    }

    /** A list view made in code, filling its parent. */
    public static DragListView inflate(Context context) {
        DragListView view = new DragListView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        mRecyclerView.setLayoutManager(layout);
    }

    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        mRecyclerView.setHasFixedSize(hasFixedItemSize);
        mRecyclerView.setAdapter(adapter);
    }

    public void setSwipeListener(ListSwipeHelper.OnSwipeListener listener) {
        mSwipeHelper.setSwipeListener(listener);
    }

    /** Closes every swiped row but exceptionView (null: all). */
    public void resetSwipedViews(View exceptionView) {
        mSwipeHelper.resetSwipedViews(exceptionView);
    }

    // The app never reorders rows by dragging, so drag stays off and these only take the call.
    public void setDragEnabled(boolean enabled) {
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
    }
}
