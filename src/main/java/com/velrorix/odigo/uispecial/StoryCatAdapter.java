/*
 * Feeds a ListView with story categories shown as rounded gradient cards with background images,
 * plus an optional leading card for the catch-all category and a plain spacer row at the end.
 * Category data comes from App.meteor.getStoriesTagsAndCats: reload turns each ordinary category
 * into a buttonblock and keeps the one flagged allcats in syscat. getView reuses card frames
 * through convertView and has buttonblock.init rebind them, while the leading card and the spacer
 * are single views kept in fields. The adapter is also the image cache passed to loadOverimage,
 * storing entries in RuntimeStorage.
 */
package com.velrorix.odigo.uispecial;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.R;
import com.velrorix.odigo.RuntimeStorage;
import com.velrorix.odigo.frags.F;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Graphics;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.Helpers;

public class StoryCatAdapter extends BaseAdapter implements Interfaces.Cache{
    @Override
    public Object get(String name) {
        return RuntimeStorage.getCached(name);
    }

    @Override
    public void put(String name, Object v) {
        RuntimeStorage.setCached(name, v);
    }

    buttonblock[] blocks=null;
    /**
     * Margin on the left, right and top of every card, and the spacer row's minimum height.
     */
    static final int otstup=Consts.dp10+Consts.dp3;

    View funter;
    public StoryCatAdapter(boolean asshowCat, OnCatClick onclick) {
        this.showallcat=asshowCat;
        this.onclick=onclick;

        //проверим все ли плюшки в порядке
        if(asshowCat){
            // The leading row stays hidden until the category lookup returns a catch-all category.
            showallcat=false;
            App.meteor.getStoriesTagsAndCats(tc->{
                if(tc.allcat!=null) showallcat=true;
            });
        }
    }

    public final void reload(InfoText sup){
        if(sup!=null)sup.setText(R.string.loading,1000);

        // Categories are fetched only while no blocks exist; later calls reuse them.
        if(blocks==null || blocks.length==0) {
            App.meteor.getStoriesTagsAndCats((tc) -> {
                // Sized for every category, but the catch-all one is not stored, so the array can
                // end in null slots; ncats, not the array length, is the card count used by
                // getCount and getView.
                blocks = new buttonblock[tc.cats.length];
                ncats=0;

                for (int oo = 0; oo < tc.cats.length; oo++) {
                    if(tc.cats[oo].allcats){
                        syscat=tc.cats[oo];
                        updallgrad();
                    }
                    else blocks[ncats++] = new buttonblock(tc.cats[oo]);
                }

                // The loading text is cleared only when at least one ordinary card exists.
                if(ncats>0)if(sup!=null)sup.setText(0);
                this.notifyDataSetChanged();
            });
        }
        else{
            if(sup!=null){
                sup.setText(0);
                this.notifyDataSetChanged();
            }
        }
    }

    ///****************** для особого {все} ***************
    private void updallgrad(){
        //для всех {ВСЕ} цвет и картинка
        if(allCatBackground!=null && syscat!=null){
            // Needs both the leading card's frame, made in getView, and syscat, set by reload;
            // both paths call this, so whichever comes second applies the gradient and image.
            Graphics.GradientDrawable rbuild = syscat.getGradient().buildDrawable(Consts.dp20);

            rbuild.loadOverimage(syscat.bgimgURL(), StoryCatAdapter.inva(syscat.align),this);

            allCatBackground.setBackground(rbuild);
        }
    }

    FrameLayout allCatBackground;

    @Override
    public int getItemViewType(int position) {
        // The leading and spacer rows get a negative view type, which ListView does not recycle,
        // so the convertView cast in getView only meets card frames.
        if(showallcat && position==0) return -2;
        if(getCount()-1==position) return -2;

        return 0;
    }



    int ncats=0;

    boolean showallcat=false;

    @Override
    public int getCount() {
        // One spacer row plus, when shown, the leading row: 5 ordinary categories with the leading
        // row give 7 rows, position 0 leading, 1 to 5 cards, 6 spacer.
        return ncats+(showallcat?2:1);
    }

    Data.StoryCat syscat;
    OnCatClick onclick;

    FrameLayout allf;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(getCount()-1==position){
            if(funter==null){
                funter = new View(CoreApp.ca());
                funter.setMinimumHeight(otstup);
                funter.setBackgroundColor(App.getResColor(R.color.colorPrimaryDark));
            }
            return funter;
        }

        if(showallcat){
            //для ВСЕХ отдельно
            //это абсолютно отдельно особенно не по красому зделано
            if(position==0){
                // Already built, so only its background is refreshed, since syscat may arrive
                // after the first build.
                if(allf!=null) {
                    updallgrad();
                    return allf;
                }

                allf = new FrameLayout(CoreApp.ca());
                allf.setBackgroundColor(App.getResColor(R.color.colorPrimaryDark));

                allCatBackground=new FrameLayout(CoreApp.ca());
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, Consts.screenWidth()/4);
                lp.leftMargin = otstup;
                lp.rightMargin = otstup;
                lp.topMargin = otstup;
                lp.bottomMargin= 0;

                allf.addView(allCatBackground,lp);

                updallgrad();

                TextView allcat = new TextView(CoreApp.ca());
                allcat.setTextColor(Color.WHITE);
                allcat.setGravity(Gravity.CENTER);
                allcat.setTextSize(15);
                allcat.setPadding(Consts.dp10,0,Consts.dp10,0);

                // Text and alignment come from tc.allcat of the lookup, not from syscat.
                App.meteor.getStoriesTagsAndCats((tc)->{
                    Data.StoryCat sc=tc.allcat;

                    allcat.setTextSize(15);
                    allcat.setText(sc.getNameWithAbout());
                    allcat.setGravity(sc.align);
                });

                allCatBackground.addView(allcat,new FrameLayout.LayoutParams(-1,-1));

                allcat.setOnClickListener(v -> {
                    if(CoreApp.ca().clickLocked())return;

                    F.aAlpha();
                    Anim.capsuleZoom(Helpers.findParent(RelativeLayout.class, allCatBackground,1), allCatBackground);

                    onclick.onClick(syscat);
                    F.aClear();
                });

                TypedValue typedValue = new TypedValue();
                MainActivity.inst().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);

                allcat.setBackgroundResource(typedValue.resourceId);
                allcat.setClickable(true);

                return allf;
            }
            else position--;
        }

        FrameLayout fr=null;

        // A recycled frame already holds the structure built below (row frame, margined card
        // FrameLayout, TextView); only its content is rebound.
        if(convertView!=null){
            fr=(FrameLayout)convertView;
        }
        else {
            fr = new FrameLayout(CoreApp.ca());
            fr.setBackgroundColor(App.getResColor(R.color.colorPrimaryDark));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, Consts.screenWidth()/4);
            lp.leftMargin = otstup;
            lp.rightMargin = otstup;
            lp.topMargin = otstup;
            lp.bottomMargin= 0;

            {
                TextView bt = new TextView(CoreApp.ca());
                bt.setPadding(Consts.dp10, 0, Consts.dp10, 0);
                bt.setTextColor(Color.WHITE);

                FrameLayout bb = new FrameLayout(CoreApp.ca());
                bb.addView(bt);

                TypedValue typedValue = new TypedValue();
                MainActivity.inst().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);

                bt.setBackgroundResource(typedValue.resourceId);
                bt.setClickable(true);

                fr.addView(bb, lp);
            }
        }

        // The card is child 0 of the row frame, and position has already been shifted past the
        // leading row, so it indexes blocks directly.
        FrameLayout bb = (FrameLayout) fr.getChildAt(0);
        blocks[position].init(bb);

        return fr;
    }

    @Override
    public Object getItem(int position) {
        if(getCount()-1==position){
            // The spacer row reports the whole block array, the leading row the adapter itself.
            return blocks;
        }

        if(showallcat){
            if(position==0)return this;
            else position--;
        }

        return blocks[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public interface OnCatClick{
        void onClick(Data.StoryCat cat);
    }

    static int inva(int param){
        // Gives RIGHT when all LEFT bits are set, else LEFT: LEFT (0x03) gives RIGHT, while RIGHT
        // (0x05 & 0x03 = 0x01) and CENTER give LEFT.
        if(Gravity.LEFT == (param & Gravity.LEFT))return Gravity.RIGHT;
        return Gravity.LEFT;
    }

    class buttonblock{
        buttonblock(Data.StoryCat c){
            cat=c;
        }

        Data.StoryCat cat;

        /**
         * Rebinds a card frame to this category; the listener is replaced on each call so a
         * recycled card opens its current category.
         */
        final void init(FrameLayout l){
            TextView allcat = (TextView) l.getChildAt(0);
            allcat.setGravity(cat.align);
            allcat.setTextSize(15);
            allcat.setText(cat.getNameWithAbout());
            allcat.setOnClickListener(v -> {
                if(CoreApp.ca().clickLocked())return;

                F.aAlpha();
                Anim.capsuleZoom(Helpers.findParent(RelativeLayout.class, l,1), l);

                onclick.onClick(cat);
                F.aClear();
            });

            Graphics.GradientDrawable gradientDrawable;
            {
                // A recycled card keeps its GradientDrawable, which is updated in place instead of
                // replaced.
                Drawable dd=l.getBackground();
                if(dd instanceof Graphics.GradientDrawable){
                    gradientDrawable=(Graphics.GradientDrawable)dd;
                }
                else{
                    gradientDrawable=new Graphics.GradientDrawable(Consts.dp20);
                    l.setBackground(gradientDrawable);
                }
            }

            gradientDrawable.setGradient(cat.getGradient());

            // The image is placed on the side opposite the text alignment.
            gradientDrawable.loadOverimage(cat.bgimgURL(), inva(cat.align),StoryCatAdapter.this);
        }
    }

    public final void assignTo(ListView view){
        view.setAdapter(this);
        view.setDividerHeight(0);
        // setContextClickable exists only from API 23, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)view.setContextClickable(false);
    }
}
