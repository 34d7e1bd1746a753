// Stand-in for com.woxthebox.draglistview.DragItemAdapter: a RecyclerView adapter over a list of items.
package com.woxthebox.draglistview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.woxthebox.draglistview.swipe.ListSwipeItem;

import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected List<T> mItemList;

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    public List<T> getItemList() {
        return mItemList;
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // a recycled row may still be swiped open
        if (holder.itemView instanceof ListSwipeItem)
            ((ListSwipeItem) holder.itemView).resetSwipe(false);
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        public View mGrabView;

        /** handleResId names the drag handle; rows are not dragged, so a long press goes to onItemLongClicked. */
        public ViewHolder(View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            mGrabView = itemView.findViewById(handleResId);
            itemView.setOnClickListener(this::onItemClicked);
            itemView.setOnLongClickListener(this::onItemLongClicked);
        }

        public void onItemClicked(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
