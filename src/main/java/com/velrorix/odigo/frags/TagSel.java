/*
 * Shows a scrolling fragment with two rows of chips, categories first and tags second, and lets
 * the user toggle them, reporting each change of the selection to a handler. One of the two setup
 * overloads has to fill the state before the view is built: the three-argument one starts with a
 * current category and preselected tags, and the two-argument one switches to category-picking
 * mode. buildView requests categories and tags asynchronously while the adapter creates the two
 * TagView rows. The data callback and getView both call prepareCats and prepareTags, which set a
 * flag so each row is filled once. Chip clicks go to Tag.onclick, which toggles the shared
 * selection and re-blurs the parallax background when the handler returns true.
 */
package com.velrorix.odigo.frags;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.TagView;
import com.velrorix.odigo.databinding.FragTagselBinding;
import com.velrorix.odigo.drawable.ParalaxDrawable;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.ui.FragScroller;

import java.lang.ref.WeakReference;

public class TagSel extends FragScroller.FF<TagSel.State> {
    FragTagselBinding ui;

    /**
     * prepareState reuses an existing instance and creates one only when none is passed in; data
     * is the full fetched list, and selected is the user's current choice handed to resulthandler.
     */
    static class State {
        Data.StoryCat curcat;
        catstagsHandler resulthandler;
        Data.CatsAndTags data;
        Data.CatsAndTags selected;
        boolean filter_tags;
    }

    /**
     * Returning true from changed makes the clicked chip schedule a re-blur of the background.
     */
    interface catstagsHandler { boolean changed(Data.CatsAndTags s); }

    /**
     * Set each time the adapter's getView runs for position 0 or 1, so each reference points at
     * the row view most recently handed out for that position.
     */
    WeakReference<TagView> catsview;
    WeakReference<TagView> tagsview;

    Utils.Blurer blurer=new Utils.Blurer();
    ParalaxDrawable pd;

    /**
     * True only after the two-argument setup; it changes chip styling, backgrounds and click
     * handling, and keeps the tag row empty.
     */
    boolean catsel = false;

    @Override
    protected void onScroll() {
        // pd stays null until buildView runs, so scrolling before then does nothing.
        if (pd != null)pd.invalidateSelf();
    }

    @Override
    protected State prepareState(State st, Object obj) {
        return null == st ? new State() : st;
    }

    /**
     * The preselected tags are narrowed to those matching c through filterByCat; when filter_tags
     * is true, the tag row later shows only the current category's tags as well.
     */
    public final void setup(boolean filter_tags, Data.StoryCat c, Data.StoryTag[] tags, catstagsHandler h){
        state.curcat = c;
        state.resulthandler = h;
        state.selected = new Data.CatsAndTags();
        state.selected.tags = Data.StoryCat.filterByCat(c, tags);
        state.filter_tags = filter_tags;
    }
    /**
     * The current category is the only preselected one, and catsel turns on single-row category
     * picking.
     */
    public final void setup(Data.StoryCat c, catstagsHandler h){
        state.curcat = c;
        state.resulthandler = h;
        state.selected = new Data.CatsAndTags();
        state.selected.cats = new Data.StoryCat[]{c};
        catsel = true;
    }

    /**
     * Adds one chip per property through findAddTag, whose factory builds a Tag that computes its
     * initial active state from the current selection, then invalidates the view once after all
     * additions.
     */
    private void prepare(TagView v, Data.StoryProp[] props){

        for(Data.StoryProp p : props)
            v.findAddTag(null, () -> new Tag(p));

        v.invld(false,false);
    }

    /**
     * These guard against refilling, because getView and the data callback may each call the
     * prepare methods several times and in either order.
     */
    boolean catsviewprep = false, tagsviewprep = false;
    private void prepareCats(){
        if (null != catsview && !catsviewprep){
            TagView v = catsview.get();
            if (null != v){
                catsviewprep = true;
                // In category mode the row lists every category except the all-categories one;
                // otherwise a specific current category gives a single chip, and no current
                // category or an all-categories one adds nothing.
                if (catsel){
                    prepare(v, state.data.getCatsExceptAll());
                }else if (null != state.curcat && !state.curcat.allcats){
                    prepare(v, new Data.StoryProp[]{state.curcat});

                }else{
                    Data.CatsAndTags df = state.data;
                }
            }
        }
    }

    private void prepareTags(){
        // Skipped entirely in category mode, and it waits until both the data and the row
        // reference exist.
        if (!catsel && !tagsviewprep && null != state.data && null != tagsview){
            TagView v = tagsview.get();
            if (null != v){
                tagsviewprep = true;
                prepare(v,
                        state.filter_tags ? Data.StoryCat.filterByCat(state.curcat, state.data.tags) : state.data.tags
                );
            }
        }
    }

    TagSel.Adapter adapter;

    @Override
    protected View buildView(LayoutInflater inflater, ViewGroup container) {

        // The callback may arrive before or after the adapter builds the rows, so it calls both
        // prepare methods, which do nothing until their row has been registered.
        App.meteor.getStoriesTagsAndCats((data) -> {
            state.data = data;
            prepareCats();
            prepareTags();
        });

        ui = FragTagselBinding.inflate(inflater,container,false);
        adapter = new Adapter();
        ui.list.setAdapter(adapter);
        ui.list.setDividerHeight(0);

        use(ui.getRoot(), ui.list);

        // The frame's parent is blurred into a bitmap that becomes the parallax background;
        // onScroll and reblur keep that background current.
        Bitmap back = blurer.blur((View)frame.get().getParent());
        pd = new ParalaxDrawable(frame.get(),back, Integer.MIN_VALUE);
        ui.getRoot().setBackground(pd);

        return ui.getRoot();
    }

    /**
     * Always exactly two rows, position 0 for categories and position 1 for tags, with a single
     * view type so a recycled row can serve either position.
     */
    class Adapter extends BaseAdapter{
        @Override
        public int getCount() {
            return 2;
        }
        @Override
        public Object getItem(int position) {return adapter;}
        @Override
        public long getItemId(int position) {
            return 1;
        }
        @Override
        public boolean hasStableIds() {
            return true;
        }
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout ll = null;
            // A recycled row keeps its TagView as the first child; the reference is registered
            // again for the position it now serves, and the prepare call does nothing if that row
            // was already filled.
            if (null != convertView){
                ll = (LinearLayout)convertView;
                TagView v = (TagView)ll.getChildAt(0);

                if (position == 0){
                    catsview = new WeakReference<>(v);
                    prepareCats();
                }else if (position == 1){
                    tagsview = new WeakReference<>(v);
                    prepareTags();

                }



                v.align_center = true;
                v.setOnTagClickListener((tag, selected, change) -> {
                    return ((Tag)tag).onclick();
                });
            }else{
                // A new row is a vertical LinearLayout wrapping one TagView placed with a 40dp top
                // margin.
                ll = new LinearLayout(getContext());
                ll.setOrientation(LinearLayout.VERTICAL);

                TagView v = new TagView(getContext());
                v.setTagMargin(Consts.dp10, Consts.dp10);
                v.setPadding(Consts.dp20, Consts.dp20, Consts.dp20,Consts.dp20);
                v.align_center = true;
                v.setTextPadding(Math.round(Consts.DpToPix(12)), Consts.dp5,Math.round(Consts.DpToPix(12)), Consts.dp5);

                if (position == 0){
                    catsview = new WeakReference<>(v);
                    prepareCats();
                }else if (position == 1){
                    tagsview = new WeakReference<>(v);
                    prepareTags();
                }

                v.setOnTagClickListener((tag, selected, change) -> {
                    return ((Tag)tag).onclick();
                });

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = Consts.dp40;
                ll.addView(v, lp);
            }

            return ll;
        }
    }

    /**
     * One chip per category or tag; act is its active state, and getParamValue reports it under
     * key 10.
     */
    class Tag extends TagView.Tag{
        String txt;
        boolean act =false;

        Data.StoryCat storyCat;
        Data.StoryTag storyTag;

        Tag(Data.StoryProp p){
            txt = p.getName();

            if (p instanceof Data.StoryCat){
                storyCat = (Data.StoryCat)p;
                // Outside category mode, category chips start active unless the current category
                // is the all-categories one. In any mode they are active when the same object is
                // in selected.cats, because the comparison is by reference.
                act = !catsel && !state.curcat.allcats;

                if (null != state.selected.cats)
                    for(Data.StoryCat c : state.selected.cats)
                        if (c == p){
                            act = true;
                            break;
                        }
            }

            if (p instanceof Data.StoryTag) {
                storyTag = (Data.StoryTag) p;

                // Tag chips are active only when the identical object appears in selected.tags.
                if (null != state.selected.tags)
                    for (Data.StoryTag c : state.selected.tags)
                        if (c == p) {
                            act = true;
                            break;
                        }
            }

        }

        @Override
        protected int getParamValue(int p1) {
            // Key 0 depends on catsel and key 10 reports act as 1 or 0; the other listed keys
            // return fixed colours or numbers, and unlisted keys fall back to the base class.
            switch(p1){
                case 0:
                    return catsel ? Color.WHITE : Color.BLACK;

                case 1:
                    return Color.WHITE;

                case 2:
                    return App.getResColor(R.color.hline_inactive);

                case 3:
                case 4:
                    return App.getResColor(R.color.hline);

                case 5:
                    return 20000;

                case 6:
                    return Consts.dp20 * 1000;

                case 10:
                    return act ? 1 : 0;
            }
            return super.getParamValue(p1);
        }

        @Override
        protected CharSequence getText() {
            return txt;
        }

        @Override
        protected Drawable getItemBg(int p1) {
            // Category chips get their category gradient, built with dp20, always in category mode
            // and otherwise only when p1 is 1.
            if (null != storyCat && (catsel || p1 == 1)){
                return storyCat.getGradient().buildDrawable(Consts.dp20);
            }
            return super.getItemBg(p1);
        }

        /**
         * After 100 ms the frame is hidden so it is left out of the capture, its parent is blurred
         * again, the new bitmap goes into the parallax drawable, and the frame is shown again.
         */
        private void reblur(){
            CallProxy.post(100, ()-> {
                frame.get().setVisibility(View.INVISIBLE);
                pd.update(blurer.blur((View)frame.get().getParent()));
                frame.get().setVisibility(View.VISIBLE);
            });
        }

        final boolean onclick() {

            // In category mode a click can only turn an inactive category on, and the listener
            // always gets false.
            if (catsel){
                if (!act && null != storyCat){
                    act = state.selected.toggle(storyCat);
                    if (state.resulthandler.changed(state.selected))reblur();
                }

                return false;
            }


            if (null != storyCat){
                // With a specific current category, clicking its chip calls clickAll on the tag
                // row and returns true without changing the selection.
                if (!state.curcat.allcats){
                    TagView v = null != tagsview ? tagsview.get() : null;
                    if (null != v){
                        v.clickAll();
                    }

                    return true;
                }else{
                    // With the all-categories current category, category chips toggle freely;
                    // storyTag is null for them, so the tag branch below is skipped.
                    act = state.selected.toggle(storyCat);
                    if (state.resulthandler.changed(state.selected))reblur();
                }
            }

            if (null != storyTag){
                act = state.selected.toggle(storyTag);
                if (state.resulthandler.changed(state.selected))reblur();
            }


            // Returns the chip's new active state to the TagView listener.
            return act;
        }
    }
}
