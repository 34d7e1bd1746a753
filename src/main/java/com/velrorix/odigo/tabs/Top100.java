/*
 * Shows the top-100 user list as a tab: it copies rows from RuntimeStorage into its own list,
 * shows them through the inner ListView adapter, and opens a profile when a row is tapped. Loads
 * are asked of RuntimeStorage with the chosen gender filter. A Top100.class event arriving in
 * globalEvent calls refresh, which copies the rows again and rebuilds or notifies the adapter only
 * when the returned list tag has changed. createView must run before the other methods, because
 * refresh, globalEvent and the adapter all use the ui binding, info text and badge icons it sets
 * up.
 */
package com.velrorix.odigo.tabs;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.RuntimeStorage;
import com.velrorix.odigo.databinding.TabTop100Binding;
import com.velrorix.odigo.frags.AlienProfile;
import com.velrorix.odigo.frags.F;
import com.velrorix.odigo.frags.Main;
import com.velrorix.odigo.uispecial.AvatarsListHelper;
import com.velrorix.odigo.uispecial.InfoText;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.Graphics;

import java.util.ArrayList;

public class Top100 extends BaseTab {

    /**
     * Constructing one passes 4194304, which is 0x400000, together with its own class to
     * G.get().summon; globalEvent matches that same bit and class and reloads the list only in the
     * current tab.
     */
    public static class RestoreConnection {
        public RestoreConnection() {
            G.get().summon(4194304, RestoreConnection.class);
        }
    }

    TabTop100Binding ui;
    InfoText info;
    Adapter adapter;
    Drawable icn_ver, icn_vip;

    /**
     * listtag holds the tag last returned by RuntimeStorage.copyTop100 and starts at -1, so any
     * other first tag counts as a change; filter_gender is 0, 1 or 2, one value per gender button,
     * and is sent with every load.
     */
    int listtag = -1, filter_gender = 0;

    /**
     * Shared by getView and by the avatar redraw in globalEvent, so both set avatars the same way.
     */
    AvatarsListHelper avatarHelper = new AvatarsListHelper(0, 0.98f, -Consts.DpToPix(42));

    /**
     * The adapter reads this list directly rather than keeping its own copy.
     */
    public ArrayList<Data.Top100Item> top100 = new ArrayList<>();


    @Override
    protected void onSelected() {
        // просто обновить список
        refresh();
    }

    /**
     * Copies the current rows into top100 and gets back a tag for them. A new tag means the
     * content changed: the first time it creates and attaches the adapter, later it only notifies
     * it. The same tag with an empty list means nothing has arrived yet, so it asks for a load
     * with false as the first argument, unlike pull-to-refresh, which passes true.
     */
    private void refresh() {

        int newlisttag = RuntimeStorage.copyTop100(top100);

        if (top100.size() > 0)
            info.setText(0);

        if (newlisttag != listtag) {
            if (adapter == null) {
                adapter = new Adapter();
                ui.list.setAdapter(adapter);
            } else
                adapter.notifyDataSetChanged();
            listtag = newlisttag;
        } else {
            if (top100.size() == 0) {
                RuntimeStorage.loadTop100(false, filter_gender, null);
            }
        }


    }

    @Override
    public View getRoot() {
        return ui.getRoot();
    }


    @Override
    public void createView(LayoutInflater inflater, ViewGroup container) {

        // The number is 0x400000 | 8, the same two group bits that globalEvent tests.
        G.get().reg(this, 4194312);

        ui = TabTop100Binding.inflate(inflater, container, false);

        // The callback empties the list and notifies the adapter only if it exists, since no
        // adapter is made until refresh first sees a new tag.
        info = new InfoText(ui.info, () -> {
            top100.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        });
        info.setText(R.string.loading, 1000);

        ui.list.setDividerHeight(Consts.dp3 / 3);

        // Pull-to-refresh passes true and a callback that calls done.refreshDone() once
        // RuntimeStorage runs it.
        ui.refresher.setOnRefreshListener(done ->
                RuntimeStorage.loadTop100(true, filter_gender, () -> done.refreshDone()));

        icn_ver = App.getResDrawable(R.drawable.ic_verified);
        icn_vip = App.getResDrawable(R.drawable.ic_vip);

        // Both badges get the same 15dp square bounds.
        int sz = Consts.DpToPix(15);

        icn_ver.setBounds(0, 0, sz, sz);
        icn_vip.setBounds(0, 0, sz, sz);

        // loader activates only the button matching filter_gender, shows the loading text and asks
        // for the list with that filter; it runs once here and again after each button sets a new
        // filter.
        Runnable loader = () -> {

            ui.gender0.setActivated(filter_gender == 0);
            ui.gender1.setActivated(filter_gender == 1);
            ui.gender2.setActivated(filter_gender == 2);

            info.setText(R.string.loading, 1000);
            RuntimeStorage.loadTop100(false, filter_gender, null);
        };

        loader.run();

        ui.gender0.setOnClickListener(v -> { filter_gender = 0; loader.run(); });
        ui.gender1.setOnClickListener(v -> { filter_gender = 1; loader.run(); });
        ui.gender2.setOnClickListener(v -> { filter_gender = 2; loader.run(); });
    }

    /**
     * Stops pending avatar loads through RuntimeStorage.avas before the base class detaches.
     */
    @Override
    public void onDetach() {
        RuntimeStorage.avas.cancelLoad(0);
        super.onDetach();
    }


    /**
     * Returns the class object, so every Top100 instance gives the same key.
     */
    @Override
    public Object unique() {
        return Top100.class;
    }

    @Override
    public void globalEvent(int groups, Object event) {

        // Under bit 0x400000 the event is a class object: Top100.class means new rows to copy,
        // RestoreConnection.class asks for a reload.
        if ((0x400000 & groups) != 0) {
            if (Top100.class.equals(event)) {
                // обновить список из рантайм-таблицы
                refresh();
            }
            if (RestoreConnection.class.equals(event) && is_current) {
                // только в текущем
                RuntimeStorage.loadTop100(false, filter_gender, null);
            }

        }

        // Events under bit 8 are cast to Glob.FragOnOff without a check, so every event sent with
        // this bit must be that type.
        if ((groups & 8) != 0) {
            Glob.FragOnOff fev = (Glob.FragOnOff) event;

            // When Main turns on, the avatars of the visible rows are set again; i - first maps a
            // list position to its on-screen child, e.g. first 10 and last 14 give children 0 to 4
            // for rows 10 to 14.
            if (fev.fragclass == Main.class && fev.on) {
                // Any exception inside stops the loop and is ignored, leaving the remaining rows
                // as they were.
                try {
                    int first = ui.list.getFirstVisiblePosition();
                    int last = ui.list.getLastVisiblePosition();
                    for (int i = first; i <= last; i++) {
                        View item = ui.list.getChildAt(i - first);
                        ImageView ava = item.findViewById(R.id.ava);
                        if (ava != null) {
                            avatarHelper.setAva(top100.get(i).getAva(), ava);
                        }
                    }
                } catch (Exception ex) {

                }
            }
        }


    }


    /**
     * Every row uses one view type, and ids come from the items, which the list treats as stable
     * across notifies.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return top100.get(position).id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            return top100.size();
        }

        @Override
        public Object getItem(int position) {
            return top100.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Recycled rows are reused as they are; every field below is set again each time, so
            // nothing from a previous row remains.
            if (view == null) {
                view = CoreApp.ca().getLayoutInflater().inflate(R.layout.top_item, null);
            }

            Data.Top100Item it = top100.get(position);

            ((TextView) view.findViewById(R.id.num)).setText("" + (position + 1));
            ((TextView) view.findViewById(R.id.login)).setText(it.username);

            // Level 1 gets the verified badge, level 2 the VIP badge, and any other level hides
            // the badge.
            Drawable icn = null;
            if (it.getLevel() == 1)
                icn = icn_ver;
            else if (it.getLevel() == 2)
                icn = icn_vip;

            ImageView signimg = view.findViewById(R.id.sign);

            if (icn != null) {
                signimg.setVisibility(View.VISIBLE);
                signimg.setImageDrawable(icn);
            } else
                signimg.setVisibility(View.GONE);


            ImageView ava = view.findViewById(R.id.ava);
            avatarHelper.setAva(it.getAva(), ava);

            TextView desc = view.findViewById(R.id.desc);

            // Three cases: no age and no gender gives grey placeholder text; a gender gives its
            // icon, plus a separator icon and the age when the age is known; an age alone gives
            // plain white text.
            if (it.getAge0() == 0 && it.getGenderDrawable() == 0) {
                // самый худший вариант
                desc.setText(App.gets(R.string.top_no_data));
                desc.setTextColor(0xFFCED5D9);
            } else if (it.getGenderDrawable() != 0) { // есть пол
                // The "1" is a placeholder character that the gender drawable span covers; the
                // appended "|" is a second character for the separator span at 1 to 2, and the age
                // text then follows without a span.
                SpannableStringBuilder sp = new SpannableStringBuilder("1");

                sp.setSpan(new Graphics.DrawableSpan2(it.getGenderDrawable(), 0, Math.round(Consts.SpToPix(15)), true), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (it.getAge0() != 0) {  // и возраст
                    sp.append("|");
                    sp.setSpan(new Graphics.DrawableSpan2(R.drawable.ic_sign_v, 0, Math.round(Consts.SpToPix(15)), true), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.append(it.getAgeYears());
                }
                desc.setText(sp);
                desc.setTextColor(0xFFFFFFFF);

            } else {
                // есть только возраст
                desc.setText(it.getAgeYears());
                desc.setTextColor(0xFFFFFFFF);
            }

            ((TextView) view.findViewById(R.id.karma)).setText("" + it.getKarma());

            // it is captured on each call, so the listener set on a recycled view always opens the
            // profile for the row it now shows.
            view.setOnClickListener(v -> {
                F.aRect(v);
                CoreApp.ca().toFrag(AlienProfile.class, it);
            });

            return view;
        }


    }

    /**
     * Static resource ids for this tab's icon and title, readable without an instance.
     */
    public static int icon() {
        return R.drawable.ic_top;
    }

    public static int title() {
        return R.string.top_title;
    }

}
