/*
 * A fragment that shows the blocked-users list in a swipeable RecyclerView and lets entries be
 * removed one at a time or all together. Entries live in the static spisok list. addItem fills it
 * without duplicates, clear replaces it, and ItemAdapter shows it. Removal goes through
 * App.meteor, and its callback edits spisok and then summons an event with ListBlack.class, which
 * globalEvent turns into refresh.
 */
package com.velrorix.odigo.frags;

import android.text.format.DateFormat;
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
import com.velrorix.odigo.databinding.FragListblackBinding;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.InfoText;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ui.Frag;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class ListBlack extends F<Frag.NoState> {

    public ListBlack() { super(0x400000); }

    public static class Blocked
    {
        String docid;
        String login;
        String desc;
        String reason;
        String timestr;

        int id;
        ListSwipeItem swipeItem;

        Blocked(String reason)
        {
            // The reason code is looked up as a string resource named "bl_" plus the code, so
            // "spam" looks up "bl_spam". An id of 0 leaves reason empty.
            int idx = Utils.string2id("bl_"+reason);
            this.reason = (idx!=0)?App.gets(idx):"";
        }

        void bind(ListSwipeItem vv)
        {
            swipeItem = vv;
            swipeItem.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.LEFT);
            ((TextView)swipeItem.findViewById(R.id.login)).setText(login);

            TextView v = swipeItem.findViewById(R.id.desc);

            // A description takes priority over the localized reason. With neither present, the
            // text view is hidden.
            if(!Bench.isEmpty(this.desc))
            {
                v.setVisibility(View.VISIBLE);
                v.setText(this.desc);
            }
            else if(!Bench.isEmpty(this.reason))
            {
                v.setVisibility(View.VISIBLE);
                v.setText(this.reason);
            }
            else
                v.setVisibility(View.GONE);
            ((TextView)swipeItem.findViewById(R.id.timestamp)).setText(timestr);
            // The entry leaves spisok only in the server-removal callback, and the summon then
            // makes this fragment refresh its list.
            swipeItem.findViewById(R.id.delete).setOnClickListener(v2->App.meteor.blackListRemove(docid, ()->{
                spisok.remove(this);
                G.get().summon(0x400000,ListBlack.class);
            }));
        }
    }

    /**
     * Static, so entries are shared by every instance and survive the fragment being rebuilt.
     */
    static ArrayList<Blocked> spisok = new ArrayList<>();

    public static void clear()
    {
        spisok = new ArrayList<>();
    }

    public static void addItem(String docid, JSONObject o)
    {
        // A docid already in the list is ignored, which makes repeated calls for the same record
        // harmless.
        for(Blocked b : spisok)
            if(b.docid.equals(docid))
                return; // чтобы не добавлять дважды.
        String reason = o.optString("reason","");
        Blocked b = new Blocked(reason);
        b.docid = docid;
        b.login = o.optString("blockedLogin","");
        b.desc = o.optString("description",null);
        // 0 is passed as mapdate's default. The result is formatted with the medium date format of
        // App.ctx().
        long ctime = Data.mapdate(o, 0L, "createdAt", true);
        b.timestr = DateFormat.getMediumDateFormat(App.ctx()).format(new Date(ctime));
        // nextTag supplies the id that getItemId returns for stable ids.
        b.id = G.get().nextTag();
        spisok.add(b);
    }

    InfoText info;

    class ItemAdapter extends DragItemAdapter<Blocked, ItemAdapter.ViewHolder>
    {
        ItemAdapter()
        {
            setHasStableIds(true);
            // The adapter is handed the static spisok, and refresh later calls
            // notifyDataSetChanged on it to show edits.
            setItemList(spisok);
        }

        class ViewHolder extends DragItemAdapter.ViewHolder
        {
            ViewHolder(View itemView)
            {
                super(itemView, R.id.bitm, true);
            }

            @Override
            public void onItemClicked(View view)
            {
                ListSwipeItem si = itemView.findViewById(R.id.bitm);
                // A tap plays a brief swipe blink by Consts.dp48 as a hint, and a long click is
                // consumed with no action.
                si.blinkSwipe(1,Consts.dp48,50,200,()->{});
            }

            @Override
            public boolean onItemLongClicked(View view)
            {
                return true;
            }
        }

        @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blocked_item, parent, false);
            return new ViewHolder(view);
        }
        @Override public void onBindViewHolder(ViewHolder holdr, int i)
        {
            super.onBindViewHolder(holdr, i);

            // The row's view is tagged with its Blocked entry before the entry binds its swipe
            // item.
            holdr.itemView.setTag(mItemList.get(i));

            Blocked b = mItemList.get(i);
            b.bind(holdr.itemView.findViewById(R.id.bitm));
        }
        @Override public long getItemId(int i)
        {
            return mItemList.get(i).id;
        }
    }

    @Override
    protected View buildView(LayoutInflater inflater, ViewGroup container)
    {
        setHasOptionsMenu(true);

        FragListblackBinding ui = FragListblackBinding.inflate(inflater, container, false);

        info = new InfoText(ui.info);

        ui.lv.getRecyclerView().setVerticalScrollBarEnabled(true);
        ui.lv.setDragEnabled(false);
        ui.lv.setSwipeListener(new ListSwipeHelper.OnSwipeListenerAdapter()
        {
            @Override public void onItemSwipeStarted(ListSwipeItem item)
            {
                // The row being swiped is passed to resetSwipedViews, so rows swiped earlier
                // close.
                ui.lv.resetSwipedViews(item);
            }
            @Override public void onItemSwipeEnded(ListSwipeItem item, ListSwipeItem.SwipeDirection swipedDirection){}});

        ui.lv.setLayoutManager(new LinearLayoutManager(CoreApp.ca()));

        adapter = new ItemAdapter();
        ui.lv.setAdapter(adapter, true);

        ui.lv.setCanDragHorizontally(false);
        ui.toolbar.setTitle(App.gets(R.string.settings_blacklist),true);
        ui.toolbar.initBack(()->ListBlack.this.onBackPressed());
        // The clear-all icon is only added when the list is non-empty at build time. It asks for
        // confirmation, clears spisok after the server call completes, and then navigates back.
        if(spisok.size()>0)
        {
            ui.toolbar.setRiteIconScale(0.6f);
            ui.toolbar.initRiteIcon(App.getResDrawable(R.drawable.ic_delete),(v,i)->{
                com.velrorix.odigo.uispecial.I.ask(App.gets(R.string.system_dialog_clear_blacklist),()->{
                    App.meteor.blackListRemoveAll(()->{
                        spisok.clear();
                        CoreApp.ca().back();
                    });
                });
            });
        }
        info.setText((spisok.size()>0)?0:R.string.settings_blacklist_empty);

        refresh();
        return ui.getRoot();
    }

    @Override
    public void globalEvent(int id, Object param)
    {
        if((id&0x400000)!=0)
        {
            if(ListBlack.class.equals(param))
                refresh();
        }
    }

    private void refresh()
    {
        // Both fields are null until buildView runs, so an event that arrives earlier does nothing
        // here.
        if(adapter!=null)
            adapter.notifyDataSetChanged();
        if(info!=null)
            info.setText((spisok.size()>0)?0:R.string.settings_blacklist_empty);
    }

    ItemAdapter adapter;
}
