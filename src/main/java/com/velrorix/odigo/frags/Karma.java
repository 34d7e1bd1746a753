/*
 * A fragment that lists the user's karma likes in a ListView, with an animated header showing the
 * karma totals and a footer that loads more likes when the list is scrolled to its end. State
 * holds the KarmaItem list and the id counter, and it outlives view rebuilds. updateItems syncs
 * that list with App.meteor. KarmaAdapter maps list positions to the header, the items and the
 * footer. globalEvent and the footer's load callback feed changes back in through refresh and
 * refreshHeaderInt.
 */
package com.velrorix.odigo.frags;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragKarmaBinding;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.InfoText;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class Karma extends F<Karma.State> {

    /**
     * Weak references to the one inflated header and footer, so getView can reuse them while they
     * are alive and inflate new ones after they are collected.
     */
    WeakReference<View> header = null;
    WeakReference<View> footer = null;
    FragKarmaBinding ui;
    KarmaAdapter adapter;
    /**
     * Set while the footer spinner is on, so a load starts only once each time the list reaches
     * its end.
     */
    boolean pbvis = false;
    InfoText info;

    static class State {
        int itmid = 1;
        ArrayList<KarmaItem> itms = new ArrayList<>();
    };
    @Override
    protected State prepareState(State prev, Object arg) {
        // The previous State is returned unchanged, so the items and the id counter survive
        // rebuilds of the view.
        if(prev==null) return new State();
        return prev;
    }

    public Karma() {
        super(0x500000);
    }

    static class KarmaItem implements Comparable<KarmaItem>
    {
        int id;
        Data.LikeItem like;
        WeakReference<View> view;

        @Override
        public int compareTo(KarmaItem o)
        {
            // Sorts newest first. A like with ctime 200 orders before one with ctime 100.
            if(like.ctime>o.like.ctime) return -1;
            if(like.ctime<o.like.ctime) return +1;
            return 0;
        }

        public final void bind(View v)
        {
            view = new WeakReference<View>(v);
            setup();
        }
        public final void setup()
        {
            View v = view.get();

            ((TextView)v.findViewById(R.id.login)).setText(like.login);

            if(like.dtime!=0)
            {
                v.findViewById(R.id.anon).setVisibility(View.VISIBLE);

                TextView tv = v.findViewById(R.id.deadtime);

                // Seconds from now until dtime, then split into whole days and leftover hours. For
                // example, 90000 s gives ydays 1, ysex 3600 and hours 1.
                int dsex = (int)((like.dtime-System.currentTimeMillis())/1000);
                int ydays = (dsex/(24*3600));
                int ysex = (dsex-ydays*24*3600);
                int hours = ysex/3600;
                String r = Utils.replacer(App.gets(R.string.karma_like_death_time), Utils.makeDays(ydays), Utils.makeHours(hours));
                tv.setText(r);
            }
            else v.findViewById(R.id.anon).setVisibility(View.GONE);

            v.findViewById(R.id.act).setVisibility(!like.active?View.VISIBLE:View.GONE);

            ((TextView)v.findViewById(R.id.val)).setText((like.value>0?"+":"")+like.value);
            ((TextView)v.findViewById(R.id.timestamp)).setText(like.created);

            TextView desc = v.findViewById(R.id.desc);

            // Without a reason the comment gets a fixed prefix. jerk, crud and spam put a
            // localized label before the comment. iab, biu and vb show only their label. Any other
            // reason leaves val empty, so the text is blanked.
            if(like.reason==null || like.reason.isEmpty())
            {
                desc.setText("\uD83D\uDC4D "+like.comment);
            }
            else
            {
                String val = "";
                if(like.reason.equals("jerk")) val = "\uD83D\uDC4E "+ App.gets(R.string.jerk)+". "+like.comment;
                else if(like.reason.equals("crud")) val = "\uD83D\uDC4E "+ App.gets(R.string.crud)+". "+like.comment;
                else if(like.reason.equals("spam")) val = "\uD83D\uDC4E "+ App.gets(R.string.spam)+". "+like.comment;
                else if(like.reason.equals("iab")) val = App.gets(R.string.iab);
                else if(like.reason.equals("biu")) val = App.gets(R.string.biu);
                else if(like.reason.equals("vb")) val = App.gets(R.string.vb);
                desc.setText(val);
            }
        }
    }

    private void updateItems()
    {
        // A fresh tag is put on every like that is already listed before itereateLikes runs with
        // that tag. Each like that the call yields is added as a new item with the next id.
        int tag = G.get().nextTag();


        // The loop walks backward, so remove(idx) never shifts an index that is still to be
        // visited. Items whose like App.meteor no longer finds are dropped.
        for(int idx=(state.itms.size()-1);idx>=0;idx--)
        {
            KarmaItem itm = state.itms.get(idx);
            Data.LikeItem like = App.meteor.findLike(itm.like.docid);
            if(like!=null)
            {
                like.tag = tag;
            }
            else
            {
                state.itms.remove(idx);
            }
        }
        App.meteor.itereateLikes(tag, l->{
            KarmaItem itm = new KarmaItem();
            itm.like = l;
            itm.id = state.itmid++;
            state.itms.add(itm);
        });
        Collections.sort(state.itms);

        // This reads info, so info must exist before the first call. buildView creates it before
        // the adapter, whose constructor calls this method.
        info.setText(state.itms.size()==0?R.string.karma_empty_text:0);
    }

    private void refresh()
    {
        updateItems();
        adapter.notifyDataSetChanged();
    }

    private void animatevis(Anim.Timeline tl, View v, boolean vis)
    {
        if(vis)
        {
            // Skips views that are already in the target state. A fade-in starts from alpha 0. A
            // fade-out switches the view to GONE only when its 300 ms animation ends.
            if(v.getVisibility()==View.VISIBLE) return;
            v.setAlpha(0);
            v.setVisibility(View.VISIBLE);
            tl.add(new Anim.AnmCtlDelay(v, (a,ratio)->v.setAlpha(ratio)), 0, 300);
        }
        else
        {
            if(v.getVisibility()==View.GONE) return;
            tl.add(new Anim.AnmCtlDelay(v, (a,ratio)->v.setAlpha(1f-ratio)){ protected void eoa() { super.eoa(); v.setVisibility(View.GONE); } }, 0, 300);
        }

    }

    private void setValue(Anim.Timeline tl, final TextView tv, final int nv)
    {
        // The view's tag holds the integer last shown. An absent tag counts as 0. An unchanged
        // value is just written back with no animation.
        Integer otag = (Integer)tv.getTag();
        if(otag==null) otag = 0;
        if(otag==nv)
        {
            tv.setText(""+nv);
            return;
        }
        final float init = otag;
        tl.add(new Anim.AnmCtlDelay(tv, (a, ratio)->{
            // Counts from the old value to nv over 300 ms, rounding the interpolated float. For 10
            // to 20 at ratio 0.5 it shows 15. The text is only touched when the rounded number
            // changes.
            int val = Math.round(Bench.lerpFloat(init,nv,ratio));
            Integer v = (Integer)tv.getTag();
            if(v==null || v!=val)
            {
                v = val;
                tv.setText(""+val);
                tv.setTag(v);
            }
        }){
            @Override
            protected void eoa()
            {
                super.eoa();
                // At the end, the exact target is written to both the tag and the text, whatever
                // the last frame showed.
                tv.setTag(new Integer(nv));
                tv.setText(""+nv);
            }
        }, 0, 300);
    }

    private void refreshHeaderInt()
    {
        View hdr = (header!=null)?header.get():null;
        if(hdr!=null)
        {
            Anim.Timeline tl = new Anim.Timeline();

            setValue(tl, (TextView)hdr.findViewById(R.id.karma1), App.meteor.getActiveKarma());
            setValue(tl, (TextView)hdr.findViewById(R.id.karma11), App.meteor.getActiveKarma());
            setValue(tl, (TextView)hdr.findViewById(R.id.karma2), App.meteor.getUnActiveKarma());

            // When unactive karma is non-zero, unkarmapanel and karmapanel are shown and
            // karmapanel1 is hidden. When it is zero, the reverse happens. All fades and counters
            // share one timeline.
            boolean vi = App.meteor.getUnActiveKarma()!=0;

            animatevis(tl, hdr.findViewById(R.id.unkarmapanel), vi);
            animatevis(tl,hdr.findViewById(R.id.karmapanel),vi);
            animatevis(tl,hdr.findViewById(R.id.karmapanel1),!vi);

            tl.start();

        }
    }

    public static void refreshHeader()
    {
        // отложим обновление шапки до окончания анимации
        CoreApp.ca().setAnmDone(()->{
            // The KarmaAdapter.class parameter picks the branch in globalEvent below that calls
            // refreshHeaderInt.
            G.get().summon(0x400000,KarmaAdapter.class);
        });
    }

    class KarmaAdapter extends BaseAdapter implements Glob.Receiver
    {
        WeakReference<TextView> subscribe;
        KarmaAdapter()
        {
            // Registers for events with bit 0x8000, which globalEvent handles by updating the VIP
            // link.
            G.get().reg(this, 0x8000);
            updateItems();
        }
        @Override public int getItemViewType(int i) {
            // Position 0 is the header and position size+1 is the footer. The items sit at i-1
            // between them. With 3 items getCount is 5 and position 4 is the footer.
            if(i==0 || i==(state.itms.size()+1)) return -2;
            return 0;
        }
        @Override public int getCount() {
            return state.itms.size()+2;
        }
        @Override public Object getItem(int i) {
            if(i==0) return null;
            if(i==(state.itms.size()+1)) return null;
            return state.itms.get(i-1);
        }
        @Override public long getItemId(int i) {
            // The header and footer get ids 0 and -1. Item ids start at 1 from State.itmid, so
            // they never clash with these, which hasStableIds relies on.
            if(i==0) return 0;
            if(i==(state.itms.size()+1)) return -1;
            return state.itms.get(i-1).id;
        }
        @Override public boolean hasStableIds() { return true; }

        private void updategetviptext()
        {
            TextView subscribe = (this.subscribe!=null)?this.subscribe.get():null;
            if(subscribe==null) return;

            // At level 2 the link is hidden. Otherwise its whole text becomes one link span
            // colored with yellowbutton that calls getvip.
            if(App.meteor.getLevel()==2)
            {
                subscribe.setVisibility(View.GONE);
            }
            else
            {
                subscribe.setVisibility(View.VISIBLE);
                final int ECO = App.getResColor(R.color.yellowbutton);

                SpannableStringBuilder bb = new SpannableStringBuilder(App.gets(R.string.karma_become_vip));
                bb.setSpan(new Utils.LinkSpan(()-> com.velrorix.odigo.uispecial.I.getvip(), ECO), 0, bb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                subscribe.setText(bb);
                subscribe.setOnTouchListener((vv,ev)->Utils.onTouch(vv,ev));
            }
        }

        @Override
        public void globalEvent(int id, Object param)
        {
            // Acts only when id has bit 0x8000 and the integer param has bit 2.
            if((id&0x8000)!=0 && (((Integer)param)&2)!=0) updategetviptext();
        }

        public View getView(int i, View view, ViewGroup viewGroup)
        {
            if(i==0)
            {
                // первый - шапка.
                if(header!=null)
                {
                    View hdr = header.get();
                    if(hdr!=null) return hdr;
                }
                View v = CoreApp.ca().getLayoutInflater().inflate(R.layout.karma_hdr, null);
                header = new WeakReference<>(v);

                // A newly inflated header has no values yet, so a header refresh is queued for
                // after the current animation.
                refreshHeader();

                subscribe = new WeakReference<>((TextView)v.findViewById(R.id.subscribe));
                updategetviptext();

                return v;
            }

            if(i==(state.itms.size()+1))
            {
                if(footer!=null)
                {
                    View ftr = footer.get();
                    if(ftr!=null) return ftr;
                }
                View v = CoreApp.ca().getLayoutInflater().inflate(R.layout.karma_ftr, null);
                footer = new WeakReference<>(v);

                return v;
            }

            --i;

            // A recycled row view is rebound to the item at this position. The item keeps a weak
            // reference to it for later setup calls.
            if(view==null) view = CoreApp.ca().getLayoutInflater().inflate(R.layout.karma_item, null);
            KarmaItem itm = state.itms.get(i);
            itm.bind(view);
            return view;
        }
    }

    @Override
    protected View buildView(LayoutInflater inflater, ViewGroup container)
    {
        setHasOptionsMenu(true);

        ui = FragKarmaBinding.inflate(inflater, container, false);

        info = new InfoText(ui.info);

        // The adapter constructor calls updateItems, which needs info, so info is created first.
        adapter = new KarmaAdapter();
        ui.lv.setAdapter(adapter);

        ui.lv.setDividerHeight(0);
        ui.lv.setDivider(null);
        ui.lv.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i)
            {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                final View ftr = (footer!=null)?footer.get():null;
                if(ftr==null) return;

                // The last row is visible when firstVisibleItem + visibleItemCount equals
                // totalItemCount.
                if(firstVisibleItem+visibleItemCount==totalItemCount)
                {
                    if(!pbvis)
                    {
                        pbvis = true;
                        CallProxy.post(()->{
                            ProgressBar pb = ftr.findViewById(R.id.pb);
                            pb.setVisibility(View.VISIBLE);
                            pb.setIndeterminate(true);
                            // The likes limit is raised from the current item count before
                            // loading. The callback hides the spinner, and refreshes the list and
                            // header only when frag_trans_anm_left_ms is above 0.
                            App.meteor.upLikesLimit(state.itms.size());
                            App.meteor.loadLikes(()->{
                                pb.setVisibility(View.INVISIBLE);
                                if(CoreApp.ca().frag_trans_anm_left_ms>0)
                                {
                                    refresh();
                                    refreshHeaderInt();
                                }
                            });
                        });
                    }
                }
                else
                {
                    // Leaving the end hides the spinner and clears pbvis, so reaching the end
                    // again starts another load.
                    if(pbvis)
                    {
                        CallProxy.post(()->ftr.findViewById(R.id.pb).setVisibility(View.INVISIBLE));
                        pbvis = false;
                    }
                }
            }
        });

        ui.toolbar.setTitle(App.gets(R.string.karma_title),true);
        ui.toolbar.initBack(()->Karma.this.onBackPressed());
        ui.toolbar.initRiteIcon(App.getResDrawable(R.drawable.ic_q),(v,i)-> com.velrorix.odigo.uispecial.I.showHelp("karma_help"));

        refresh();
        // The header counters start animating 300 ms after the view is built.
        CallProxy.post(300,()->refreshHeaderInt());
        return ui.getRoot();
    }

    @Override
    public void globalEvent(int id, Object param)
    {
        if((id&0x400000)!=0)
        {
            // For mask 0x400000, param selects the action. KarmaAdapter.class refreshes the
            // header, LikeItem.class rebuilds the list, and a LikeItem instance re-runs setup on
            // the rows with its docid whose view is still alive.
            if(KarmaAdapter.class.equals(param))
                refreshHeaderInt();
            else if(Data.LikeItem.class.equals(param))
                refresh();
            else if(param instanceof Data.LikeItem)
            {
                Data.LikeItem like = (Data.LikeItem)param;

                for(KarmaItem itm : state.itms)
                    if(itm.like.docid.equals(like.docid))
                    {
                        View v = itm.view!=null?itm.view.get():null;
                        if(v!=null)
                            itm.setup();
                    }

            }
        }
        // For mask 0x100000, an integer param with bit 0x1000 rebuilds the list.
        if((id&0x100000)!=0 && (param instanceof Integer))
        {
            int fld = (Integer)param;
            if((fld&0x1000)!=0)
            {
                refresh();
            }
        }
    }
}
