/*
 * Builds the chats tab list: refresh rebuilds rows from the meteor's story counters and friends,
 * and the adapter reads that same list because its constructor hands rows to setItemList.
 * onBindViewHolder passes each row to bind or bindStories by its type, and getItemId gives each
 * row a stable id. Registration in createView delivers events to globalEvent, which refreshes on
 * friend or counter changes. A click opens the friend's chat or, for a stories row, the stories
 * list.
 */
package com.velrorix.odigo.tabs;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;
import com.woxthebox.draglistview.swipe.ListSwipeItem;
import com.velrorix.odigo.App;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FriendItemBinding;
import com.velrorix.odigo.databinding.TabFriendsBinding;
import com.velrorix.odigo.drawable.StoryAvaKrugDrawable;
import com.velrorix.odigo.frags.F;
import com.velrorix.odigo.frags.ListStories;
import com.velrorix.odigo.frags.StoryView;
import com.velrorix.odigo.net.CommCore;
import com.velrorix.odigo.uispecial.AvatarsListHelper;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Chats tab: "my stories" and "favourites" while their counters are above 0, then the friends,
 * newest message first.
 */
public class Friends extends BaseTab {

    /**
     * Event 0x200000: friend changed by Data.Friend.CHANGED_* bits (0 for a new or reloaded
     * document, -1 after a cleared history). friend may be null.
     */
    public static class RefreshParams {
        public Data.Friend friend;
        public int changed;

        public RefreshParams(Data.Friend friend, int changed) {
            this.friend = friend;
            this.changed = changed;
        }
    }

    /**
     * Assigned only in createView, so anything reaching ui (getRoot, the delete button's callback)
     * needs createView to have run first.
     */
    TabFriendsBinding ui;
    /**
     * Boolean rows are the stories entries (true for favourites), the others Data.Friend.
     */
    ArrayList<Object> rows = new ArrayList<>();
    /**
     * Stable ids for friend rows, keyed by the Data.Friend object. The first lookup of an object
     * takes G.get().nextTag(), and later refreshes that return the same object reuse that id.
     */
    HashMap<Object, Integer> ids = new HashMap<>();
    Adapter adapter = new Adapter();
    AvatarsListHelper avatarHelper = new AvatarsListHelper(1, 0.98f, -Consts.DpToPix(42));

    @Override
    public View getRoot() {
        return ui.getRoot();
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup container) {
        // 0x600000 is 0x200000 | 0x400000, the two bits globalEvent tests.
        G.get().reg(this, 0x600000);
        ui = TabFriendsBinding.inflate(inflater, container, false);

        ui.list.setDragEnabled(false);
        // one row swiped open at a time
        ui.list.setSwipeListener(new ListSwipeHelper.OnSwipeListenerAdapter() {
            @Override
            public void onItemSwipeStarted(ListSwipeItem item) {
                ui.list.resetSwipedViews(item);
            }
        });
        ui.list.setLayoutManager(new LinearLayoutManager(CoreApp.ca()));
        ui.list.setAdapter(adapter, true);
        ui.list.setCanDragHorizontally(false);
        refresh();
    }

    @Override
    protected void onSelected() {
        refresh();
    }

    private void refresh() {
        // rows is the adapter's own item list, so it is refilled in place. With my-stories count 3
        // and favourites 0, rows become [false, friends...].
        rows.clear();
        if (App.meteor.getCntSmy() > 0)
            rows.add(false);
        if (App.meteor.getCntSfav() > 0)
            rows.add(true);
        ArrayList<Data.Friend> friends = new ArrayList<>();
        App.meteor.iterateFriends(friends::add);
        // Descending by last message date: dates 500, 900 and 0 give the order 900, 500, 0.
        friends.sort((f1, f2) -> Long.compare(f2.lastMessageDate(), f1.lastMessageDate()));
        rows.addAll(friends);
        adapter.notifyDataSetChanged();
    }

    private void bind(FriendItemBinding b, Data.Friend f) {
        // Holders are recycled between friend and stories rows, so the swipe direction is set
        // again on every bind; left reveals the delete button.
        b.fitm.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.LEFT);
        avatarHelper.setAva(f.getAva(), b.ava);
        // the ring around the avatar opens the friend's stories
        b.avaring.setVisibility(f.haveStories() ? View.VISIBLE : View.GONE);
        ((StoryAvaKrugDrawable) b.avaring.getDrawable()).colorMode(f.haveUnreadStories());
        b.avaring.setOnClickListener(v -> CoreApp.ca().toFrag(StoryView.class, f));

        b.desc.setText(f.getHeaderText());
        Drawable sign = f.getAvaSign();
        b.sign.setVisibility(sign != null ? View.VISIBLE : View.GONE);
        b.sign.setImageDrawable(sign);
        b.flag.setVisibility(f.isFriend() ? View.VISIBLE : View.GONE);
        b.lastmsg.setText((f.flags & Data.Friend.F_TYPING) != 0 ? App.gets(R.string.friend_typing) : f.lastMessage());
        long t = f.lastMessageDate();
        // A date of 0 or less shows no time; formatSameDayTime shows only the time for today and
        // the date for older messages.
        b.timewas.setText(t > 0 ? DateUtils.formatSameDayTime(t, System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT) : "");
        int n = f.getCommon().unreadcount;
        b.unread.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        // The count is written even when hidden; only the visibility depends on n.
        b.unread.setText("" + n);
        // Once the deletion has run, the callback closes the open swiped row.
        b.delete.setOnClickListener(v -> I.doDelete(f, () -> ui.list.resetSwipedViews(null)));
    }

    private void bindStories(FriendItemBinding b, boolean favor) {
        // Every view that bind changes is reset here, because a recycled holder may still show a
        // friend's ring, badges or time.
        b.fitm.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.NONE);
        // the tag would make the avatar helper skip this view later
        b.ava.setTag(null);
        b.ava.setImageDrawable(App.getResDrawable(favor ? R.drawable.ic_button_favorite : R.drawable.ic_stories));
        b.desc.setText(App.gets(favor ? R.string.stories_saved_button : R.string.stories_mine_button));
        // This is the same counter that decided in refresh whether the row exists.
        b.lastmsg.setText("" + (favor ? App.meteor.getCntSfav() : App.meteor.getCntSmy()));
        b.timewas.setText("");
        b.avaring.setVisibility(View.GONE);
        b.sign.setVisibility(View.GONE);
        b.flag.setVisibility(View.GONE);
        b.unread.setVisibility(View.GONE);
    }

    class Adapter extends DragItemAdapter<Object, Adapter.ViewHolder> {

        Adapter() {
            setHasStableIds(true);
            setItemList(rows);
        }

        class ViewHolder extends DragItemAdapter.ViewHolder {
            FriendItemBinding b;

            ViewHolder(FriendItemBinding b) {
                super(b.getRoot(), R.id.item_layout, false);
                this.b = b;
                b.avaring.setImageDrawable(new StoryAvaKrugDrawable());
            }

            @Override
            public void onItemClicked(View view) {
                // The tag is the row object set in onBindViewHolder: a Data.Friend or a Boolean.
                Object row = view.getTag();
                F.aRect(view);
                if (row instanceof Data.Friend)
                    App.meteor.activateChatFor((Data.Friend) row, 0);
                else
                    CoreApp.ca().toFrag(ListStories.class, row);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(FriendItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The library's base bind runs first, then the row-specific views are filled.
            super.onBindViewHolder(holder, position);
            Object row = mItemList.get(position);
            holder.itemView.setTag(row);
            if (row instanceof Data.Friend)
                bind(holder.b, (Data.Friend) row);
            else
                bindStories(holder.b, (Boolean) row);
        }

        @Override
        public long getItemId(int position) {
            Object row = mItemList.get(position);
            // Fixed ids: -1 for my stories and -2 for favourites.
            if (row instanceof Boolean)
                return (Boolean) row ? -2 : -1;
            return ids.computeIfAbsent(row, r -> G.get().nextTag());
        }
    }

    @Override
    public Object unique() {
        return Friends.class;
    }

    @Override
    public void globalEvent(int ev, Object o) {
        if ((ev & 0x200000) != 0) {
            // a Chat.RemoveFriend counts as 0; changes inside an open chat leave the list alone
            int changed = o instanceof RefreshParams ? ((RefreshParams) o).changed : 0;
            // A change carrying only CHANGED_NOT4FRIENDLIST bits masks to 0 and is ignored. The
            // value -1 has every bit set, so it always refreshes.
            if (changed == 0 || (changed & ~Data.Friend.CHANGED_NOT4FRIENDLIST) != 0)
                refresh();
        }
        // A counter change can add or remove a stories row, so the list is rebuilt.
        if ((ev & 0x400000) != 0 && o instanceof CommCore.CounterChanged)
            refresh();
    }

    /**
     * The tab's badge: how many chats are new or have unread messages.
     */
    public static void setupUnreadCount(TextView tv) {
        // A one-element array lets the lambda increment the count.
        int[] n = {0};
        App.meteor.iterateFriends(f -> {
            // A chat counts once even when it is both new and has unread messages.
            if (f.getCommon().unreadcount > 0 || f.newnew())
                n[0]++;
        });
        tv.setText("" + n[0]);
        ((GradientDrawable) tv.getBackground()).setColor(App.getResColor(R.color.newbadgeback));
        tv.setVisibility(n[0] > 0 ? View.VISIBLE : View.GONE);
    }

    public static int icon() {
        return R.drawable.ic_comments;
    }
}
