/*
 * A fragment that shows avatar collections as pages of a swipeable pager. Each page is a
 * two-column staggered grid of avatars followed by one footer spacer. Tapping an avatar loads its
 * best available bitmap and then builds a full-screen zoom overlay (IView) that grows the image
 * out of the tapped tile, over a snapshot of the toolbar and tabs, with a select button. Selecting
 * reports the avatar id through the callback given to show, leaves the fragment and animates the
 * image toward the target rectangle, optionally rounding it into a circle; dismissing reverses the
 * zoom instead. The fields avazoom and clicked are shared by grid taps, the back handler and the
 * overlay, so a second overlay cannot start while one is open or still loading.
 */
package com.velrorix.odigo.frags;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewbinding.ViewBinding;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Avas;
import com.velrorix.odigo.FBALog;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.RuntimeStorage;
import com.velrorix.odigo.databinding.FragAvatarsBinding;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.AlertBase;
import com.velrorix.odigo.uispecial.AvatarsListHelper;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.ctls.SimpleViewPager;

import jp.wasabeef.recyclerview.adapters.SlideInBottomAnimationAdapter;

/**
 * The 0x400000 passed to the superclass is the same bit that globalEvent tests before resyncing
 * the page count.
 */
public class Avatars extends F<Avatars.colpar> implements SimpleViewPager.PageProcessor {

    /**
     * The zoom overlay that is currently open, or null. It is set in the tap callback and cleared
     * by finalClean and hideAvaZoom; taps are ignored while it is non-null.
     */
    IView avazoom;
    /**
     * Snapshot of the toolbar stacked over the tab strip. It is drawn once on the first zoom and
     * reused; later zooms redraw only the tab band, and only when the selected tab has changed.
     */
    Bitmap faketb;

    public Avatars() {
        super(0x400000);
    }

    /**
     * Each pager position gets its own RecyclerView page, bound to the collection at the same
     * index.
     */
    @Override
    public ViewBinding buildPage(LayoutInflater l, ViewGroup g, int pos) {
        return new PageCollectionBinding(pos);
    }

    /**
     * Handles three cases. A refresh posts a data reload, a title request builds the tab text, and
     * any other signal (null from onPageSelected included) answers whether that page's grid is
     * scrolled to its bottom.
     */
    @Override
    public Object signalToPage(ViewBinding b, int pos, Object signal) {
        if (signal == SimpleViewPager.Signals.SIGNAL_REFRESH){
            PageCollectionBinding page = (PageCollectionBinding)b;
            if (page!=null)
                CallProxy.post(()->page.adapter.notifyDataSetChanged());
            return null;
        }
        if (signal == SimpleViewPager.Signals.SIGNAL_GET_TITLE){
            // When string2id gives a non-zero id for the category, the localized string is used.
            // Otherwise an "ava_" prefix is stripped, so "ava_cats" becomes "cats", and any other
            // name is shown as it is.
            String cat = RuntimeStorage.avas.collections.get(pos).cat;
            int srcid = Utils.string2id(cat);
            if (srcid!=0)
                return App.gets(srcid);
            if (cat.startsWith("ava_"))
                return cat.substring("ava_".length());
            return cat;
        }


        // A page that is not built yields null, which onPageSelected treats as not at the end, so
        // the caption is hidden.
        if (b==null) return null;

        // canScrollVertically(1) is false when nothing is left below, whether the list was
        // scrolled down or its content fits on screen.
        if (((PageCollectionBinding)b).rv.canScrollVertically(1))
            return false;
        return true;
    }


    /**
     * Set in buildView; every method that touches ui must run after that.
     */
    FragAvatarsBinding ui;

    /**
     * Raised only while backNoAnm runs in the select handler.
     */
    boolean skipHide = false;


    /**
     * Packs the callback, the target rectangle and the scale into a colpar, then opens this
     * fragment with it. A null avar makes the select handler fall back to a full-width square and
     * turns off the circle morph; ascale 0 together with a non-null avar makes hide move the image
     * instead of scaling it.
     */
    public static void show(Interfaces.StringResult onchoose, Rect avar, int ascale) {
        colpar c = new colpar();
        c.onchoose = onchoose;
        c.avar = avar;
        c.ascale = ascale;

        CoreApp.ca().toFrag(Avatars.class, c);
    }

    /**
     * Side of one square tile, half the screen width so two columns fill a row. For example, a
     * 1080 px screen gives 540 px tiles.
     */
    static int maxSize(){
        return Consts.screenWidth()/2;
    }

    /**
     * Built in a field initializer, so maxSize is read when the fragment is constructed; it is
     * shut down in onDestroy.
     */
    AvatarsListHelper avatarListHelper = new AvatarsListHelper(2, 0.4f, maxSize());

    //2- grid adapter
    public class GridRecyclerAdapter extends RecyclerView.Adapter<ViewHolder> {
        RecyclerView rv;
        int coli;

        GridRecyclerAdapter(RecyclerView rv, int coli){
            this.rv = rv;
            this.coli = coli;
        }

        @Override
        public int getItemViewType(int pos){
            // With getItemCount at size+1, exactly one position reaches this branch: the last one,
            // which is the footer.
            if (pos>=RuntimeStorage.avas.collections.get(coli).avas.size())
                return 1; // footer
            return super.getItemViewType(pos);
        }

        //1a - onCreateViewHolder(...)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The footer is given the avatar count so that its height can depend on whether the
            // last row is half filled.
            if (viewType==1)
                return new FooterHolder(RuntimeStorage.avas.collections.get(coli).avas.size());

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.avatar, parent, false);
            return new AvatarHolder(view);
        }

        @Override
        public long getItemId(int pos){
            // Footer ids come out negative. For example, with 7 avatars the footer sits at
            // position 7 and gets -1-(7-7) = -1.
            if (pos >= RuntimeStorage.avas.collections.get(coli).avas.size())
                return -1-(RuntimeStorage.avas.collections.get(coli).avas.size()-pos);
            // Stable ids, enabled in PageCollectionBinding, come from the hash of the avatar's id.
            return RuntimeStorage.avas.collections.get(coli).avas.get(pos).id.hashCode();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int pos) {
            if (holder instanceof FooterHolder)
                return;
            AvatarHolder h = (AvatarHolder)holder;
            int maxsize = maxSize();
            final Avas.AvaComplete a = RuntimeStorage.avas.collections.get(coli).avas.get(pos);
            avatarListHelper.setAva(a, h.im);

            // Every tile is forced to a maxSize square, whatever size the inflated layout gives
            // it.
            ViewGroup.LayoutParams lp = h.im.getLayoutParams();
            lp.width = maxsize;
            lp.height = maxsize;
            h.im.setLayoutParams(lp);

            h.im.setOnClickListener((v)->{

                // Drops the tap while an overlay is open, or while a previous tap is still waiting
                // for its bitmap.
                if (avazoom != null || clicked) return;
                clicked = true;

                // One-element array so the callback can record the overlay this tap created. The
                // callback is written for more than one call: the first one builds the overlay,
                // and a later high-quality one swaps in the sharper bitmap.
                final IView[] own = new IView[1];
                a.loadHighest(2, (ava, hiquality) -> {
                    // Builds the overlay only if the tap is still pending and this tap has made
                    // none yet. Resetting clicked here lets the next tap through once this overlay
                    // closes.
                    if (clicked && own[0] == null) {
                        clicked = false;
                        avazoom = own[0] = new IView(rv, h.im, a, ava);
                    }
                    // The sharper bitmap is applied only while this tap's overlay is still the
                    // open one; after finalClean clears avazoom, a late result is ignored.
                    if (hiquality && avazoom!=null && avazoom == own[0])
                        avazoom.upBitmap(ava);
                });

            });
        }

        @Override
        public int getItemCount() {
            // One extra position for the footer spacer.
            return RuntimeStorage.avas.collections.get(coli).avas.size()+1;
        }

    }

    /**
     * Common base so the adapter can hand out both avatar and footer holders.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView){
            super(itemView);
        }
    }

    public static class AvatarHolder extends ViewHolder{
        ImageView im;
        AvatarHolder(View itemView){
            super(itemView);
            this.im = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    /**
     * Blank spacer after the last avatar that adds room at the end of the grid.
     */
    public static class FooterHolder extends ViewHolder{
        public FooterHolder(int itemcount) {
            super(buildView(itemcount));
        }

        private static View buildView(int n){
            View v = new View(CoreApp.ca());
            // Parity of the avatar count. An even count gets dp48-dp10. An odd count, such as 7 on
            // a 1080 px screen, also adds one tile side: dp48 + 540 - dp10.
            int rem = n&1;
            if (rem==0)
                v.setMinimumHeight(Consts.dp48- Consts.dp10);
            else
                v.setMinimumHeight(Consts.dp48+Consts.screenWidth()/2-Consts.dp10);
            return v;
        }
    }





    //1- collection page
    class PageCollectionBinding implements ViewBinding {
        RecyclerView rv;
        GridRecyclerAdapter adapter;

        PageCollectionBinding(int pos){
            rv = new RecyclerView(CoreApp.ca());

            adapter = new GridRecyclerAdapter(rv, pos);
            adapter.setHasStableIds(true);



            // Two columns, matching the half-screen tiles set in onBindViewHolder.
            StaggeredGridLayoutManager gaglm = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            rv.setLayoutManager(gaglm);

            // The grid adapter is wrapped in a slide-in animation adapter, and stable ids are
            // turned on for both the wrapper and the inner adapter.
            SlideInBottomAnimationAdapter abbivaAdapter = new SlideInBottomAnimationAdapter(adapter);
            abbivaAdapter.setHasStableIds(true);
            rv.setAdapter(abbivaAdapter);

            rv.setItemAnimator(new DefaultItemAnimator());


            // Whenever scrolling changes state, shows this collection's caption if the list can no
            // longer scroll down and hides it otherwise. This is the same test signalToPage
            // applies on page selection.
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if (recyclerView.canScrollVertically(1) == false)
                        showinfo(pos);
                    else
                        showinfo(-1);
                }
            });
        }

        @Override
        public View getRoot() {
            return rv;
        }
    }



    /**
     * True when the pager's bottom edge lies above the bottom of the screen. For example, on a
     * 2000 px screen a pager at y 200 and 1700 px tall ends at 1900 < 2000. The overlay uses this
     * to decide whether to cover the area below.
     */
    private boolean isSbh() {
        int[] r = new int[2];
        ui.vpa.getLocationOnScreen(r);

        return (r[1]+ui.vpa.getHeight()) < Consts.screenHeight();
    }

    /**
     * Looks up the string resource named after the category plus "_author", for example
     * "ava_cats_author".
     */
    private String colinfo(int pos){
        String et = RuntimeStorage.avas.collections.get(pos).cat+"_author";
        int id = Utils.string2id(et);

        return App.gets(id);
    }


    /**
     * Slides the caption down by dp48 over 200 ms and keeps it there with fill-after. After the
     * same 200 ms it hides the caption and reports the end of the animation to infosa.
     */
    private void animtateHide(){

        Animation hide = new TranslateAnimation(0,0,0, Consts.dp48);
        hide.setDuration(200);
        hide.setFillBefore(true);
        hide.setFillAfter(true);
        hide.setInterpolator(Anim.get_i(0));
        ui.catinfo.startAnimation(hide);
        CallProxy.post(200, ()->{
            ui.catinfo.setVisibility(View.INVISIBLE);
            infosa.endOfAnim();
        });
    }
    /**
     * Visibility is set right after the animation starts, so the caption shows while it slides up
     * from dp48 below its place.
     */
    private void animtateShow(){

        Animation show = new TranslateAnimation(0,0, Consts.dp48, 0);
        show.setDuration(200);
        show.setFillBefore(true);
        show.setFillAfter(true);
        show.setInterpolator(Anim.get_i(1));
        ui.catinfo.startAnimation(show);

        ui.catinfo.setVisibility(View.VISIBLE);
        CallProxy.post(200, ()->{
           infosa.endOfAnim();
        });
    }

    // slides the collection info in (state 1) and out (state 0)
    Anim.StateAnimator infosa = new Anim.StateAnimator() {
        @Override
        public void animate(int from, int to) {
            if (from==0 && to==1)
                animtateShow();
            if (from==1 && to==0)
                animtateHide();
        }
    };

    /**
     * A negative pos hides the caption. Otherwise the text is set before the slide-in starts, so
     * the caption never shows a stale collection.
     */
    private void showinfo(int pos){

        if (pos<0){
            infosa.toState(0);
            return;
        }

        ui.catinfo.setText(colinfo(pos));
        infosa.toState(1);
    }


    /**
     * Tears the overlay down at once, without the hide animation.
     */
    private void hideAvaZoom(){
        if(avazoom!=null)
            avazoom.finalClean();
        avazoom = null;
    }


    /**
     * While an overlay is open, back runs the animated dismissal and returns false instead of the
     * base result. hide ignores calls made during the zoom-in, so an early back press does nothing
     * visible.
     */
    @Override
    public boolean doBack(){
        if (avazoom!=null){
            avazoom.hide(false);
            return false;
        }
        return super.doBack();
    }


    /**
     * True from a tap until its first bitmap arrives and the overlay is built.
     */
    boolean clicked = false;

    /**
     * Durations in milliseconds of the overlay's zoom-in and zoom-out animations.
     */
    public static final int durshow = 300;
    public static final int durhide = 300;

    /**
     * Arguments given to show. onchoose receives the chosen id, avar is the on-screen rectangle
     * the image flies to, and ascale is passed to Utils.avasize to get the final size.
     */
    static class colpar {
        Interfaces.StringResult onchoose;
        int ascale = 42857;
        Rect avar = null;
    }


    /**
     * Full-screen overlay for one avatar. The constructor builds every view and starts the
     * zoom-in, hide runs the exit animation, and finalClean removes the overlay and restores the
     * fragment's shadow.
     */
    class IView{
        Avas.Ava ava;
        ImageView imold, avapanel;
        float scale, pivotx, pivoty;
        RecyclerView rv;
        Bitmap bmp;
        AlertBase.Back back;
        View tab;

        /**
         * The black background fades in over 300 ms on its own timeline, and tapping it dismisses
         * the overlay without a choice.
         */
        public IView( RecyclerView rv, ImageView imold, Avas.AvaComplete ava, Bitmap bmp){

            this.bmp = bmp;
            this.ava = ava;
            this.imold = imold;
            this.rv = rv;
            back = AlertBase.createFullScreenBack();

            Anim.Timeline titanic = new Anim.Timeline();

            Anim.AnmCtlDelay bf = new Anim.AnmCtlDelay(back.black, (v, a)->v.setAlpha(a));
            titanic.add(bf, 0, 300);


            back.black.setOnClickListener((v)->{
                hide(false);
            });

            View decor = CoreApp.ca().getWindow().getDecorView();
            // After 600 ms, twice the zoom-in length, the overlay switches to immersive mode
            // unless hiding has begun. Both hide and finalClean reset the flags to 0.
            CallProxy.post(300*2, ()->{if (hideStarted==false) decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_FULLSCREEN);});
            // The enlarged image is a square whose side is the shorter screen dimension.
            int size = Math.min(Consts.screenWidth(), Consts.screenHeight());

            // Image view that can paint extra layers over its content. Once clipper is set, it
            // erases the path area with CLEAR and then fills it black at alpha clipalpha. For
            // example, clipalpha 0.5 gives 128 << 24 = 0x80000000, half-transparent black.
            avapanel = new AppCompatImageView(CoreApp.ca()){

                Paint p, clip;
                @Override
                protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);
                    if (clipper != null){
                        if (p ==null){
                            clip = new Paint();
                            clip.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            p= new Paint();
                        }

                        canvas.drawPath(clipper, clip);

                        int alpha = Math.round(clipalpha*255);
                        p.setColor(alpha<< (8*3));
                        canvas.drawPath(clipper, p);
                    }
                }

                @Override
                public void draw(Canvas canvas) {
                    super.draw(canvas);
                }
            };

            avapanel.setImageBitmap(bmp);

            RelativeLayout.LayoutParams avatarlp = new RelativeLayout.LayoutParams(size, size);
            avatarlp.addRule(RelativeLayout.CENTER_IN_PARENT);

            AnimationSet as = new AnimationSet(true);
            as.setDuration(durshow);
            as.setFillBefore(true);
            as.setFillAfter(true);

            as.setInterpolator(Anim.get_i(6));

            // Start scale is the tile's share of the overlay side. For example, 540 / 1080 = 0.5,
            // so the zoom starts at tile size.
            scale = imold.getWidth()/(float)(size);
            int[] r = new int[2];

            int cy =Consts.screenHeight()/2;
            int bottomy = Consts.screenHeight()- Consts.getSoftbuttonsbarHeight();

            imold.getLocationOnScreen(r);

            // Pivots are chosen so that, at the start scale, the image covers the tile exactly.
            // With side S and tile width w, the left edge moves by px*(S-w), so px = left/(S-w);
            // py uses the top offset from the centered square. Example: S 1080, tile 540 at x 540
            // gives px = 1. Each pivot stays 0 when the tile is not smaller, which avoids dividing
            // by zero.
            pivotx = 0;
            pivoty = 0;
            if (size>imold.getWidth())
                pivotx = (float)(r[0])/(size-imold.getWidth());
            if (size>imold.getHeight())
                pivoty = (float)(r[1]-cy+size/2)/(size-imold.getHeight());


            ScaleAnimation scaleanim = new ScaleAnimation(scale, 1, scale, 1, Animation.RELATIVE_TO_SELF, pivotx, Animation.RELATIVE_TO_SELF, pivoty);
            as.addAnimation(scaleanim);

            // The tile is hidden as the zoom starts, so the image appears to lift out of the grid.
            // Clearing showPending at the end is what allows hide to run.
            Anim.onStartEnd(as, ()->{
                imold.setVisibility(View.INVISIBLE);
            }, ()->{
                showPending = false;
            });

            back.addView(avapanel, avatarlp);

            avapanel.startAnimation(as);


            //FAKE TOOLBAR START
            if (faketb == null){

                ui.toolbar.getLocationOnScreen(r);

                faketb = Bitmap.createBitmap(ui.toolbar.getWidth(), ui.toolbar.getHeight()+ui.tabs.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(faketb);

                c.drawColor(App.getResColor(R.color.colorPrimary));

                ui.toolbar.draw(c);
                c.translate(0, ui.toolbar.getHeight());
                ui.tabs.draw(c);

                // Records which tab the snapshot shows, so a later zoom knows whether the tab band
                // must be redrawn.
                faketabspos = ui.tabs.getSelectedTabPosition();
            }
            else if (faketabspos!=ui.tabs.getSelectedTabPosition()){
                // Draws the current tab strip again over the tab band of the existing snapshot,
                // leaving the toolbar part as it was.
                Canvas c = new Canvas(faketb);

                c.translate(0, ui.toolbar.getHeight());
                ui.tabs.draw(c);

                faketabspos = ui.tabs.getSelectedTabPosition();
            }

            // The real shadow fades out over 10 ms and is hidden; finalClean fades it back in over
            // 500 ms.
            AlphaAnimation salpha = new AlphaAnimation(1,0);
            salpha.setDuration(10);
            salpha.setFillBefore(true);
            salpha.setFillAfter(true);
            ui.shadow.startAnimation(salpha);

            ui.shadow.setVisibility(View.INVISIBLE);

            // The snapshot is placed one status-bar height down, so it lines up with the real
            // toolbar underneath.
            fakeToolbarView = new ImageView(CoreApp.ca());
            fakeToolbarView.setImageBitmap(faketb);
            RelativeLayout.LayoutParams fakelp = new RelativeLayout.LayoutParams(faketb.getWidth(), faketb.getHeight());

            fakelp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            fakelp.topMargin = Consts.const_statusbarheight;
            back.addView(fakeToolbarView, fakelp);



            // Strip in the primary dark color covering the status-bar area, because immersive mode
            // may hide the real bar.
            View sb = new View(CoreApp.ca());
            sb.setBackgroundColor(App.getResColor(R.color.colorPrimaryDark));
            RelativeLayout.LayoutParams sblp = new RelativeLayout.LayoutParams(Consts.screenWidth(), Consts.const_statusbarheight);

            back.addView(sb, sblp);



            /** poloska **/
            poloska02t0 = new View(CoreApp.ca());
            // Black cover over the status bar and the fake toolbar that fades in over 300 ms, so
            // they darken along with the background; a dismissal without choice fades it out
            // again.
            poloska02t0.setBackgroundColor(Color.BLACK);
            RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(faketb.getWidth(), faketb.getHeight()+Consts.const_statusbarheight);

            plp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            back.addView(poloska02t0, plp);

            AlphaAnimation a = new AlphaAnimation(0, 1);
            a.setDuration(300);
            a.setFillBefore(true);
            a.setFillAfter(true);
            poloska02t0.startAnimation(a);

            int sbsz = Consts.getSoftbuttonsbarHeight();
            // Only when a navigation bar exists and the pager leaves room below it does the
            // overlay add a matching colored strip and a fading black cover at the bottom.
            if (sbsz > 0 && isSbh()) {
                View sb0 = new View(CoreApp.ca());
                sb0.setBackgroundColor(App.getResColor(R.color.colorPrimaryDark));
                RelativeLayout.LayoutParams sb0lp = new RelativeLayout.LayoutParams(Consts.screenWidth(), sbsz);
                sb0lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                back.addView(sb0, sb0lp);

                poloska0t2 = new View(CoreApp.ca());
                poloska0t2.setBackgroundColor(Color.BLACK);
                RelativeLayout.LayoutParams p2lp = new RelativeLayout.LayoutParams(faketb.getWidth(), sbsz);

                p2lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                back.addView(poloska0t2, p2lp);
                AlphaAnimation a2 = new AlphaAnimation(0, 1);
                a2.setDuration(300);
                a2.setFillBefore(true);
                a2.setFillAfter(true);
                poloska0t2.startAnimation(a2);
            }


            RelativeLayout.LayoutParams buttonlm = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonlm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            buttonlm.addRule(RelativeLayout.CENTER_HORIZONTAL);

            buttonbuy = (Button) CoreApp.ca().getLayoutInflater().inflate(R.layout.button,  null);
            buttonbuy.setText(R.string.avatars_button_select);

            buttonbuy.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Measured height of the select button, used to center it vertically.
            int bh = buttonbuy.getMeasuredHeight();
            // button centered between the avatar's bottom edge and the screen bottom
            int my0 = cy+size/2;
            int my1 = bottomy;
            int bottom = (my1+my0)/2+bh/2;

            // Worked example in a full-height parent: screen 2000, nav bar 100, side 1080, cy 1000
            // give my0 1540, bottomy 1900 and, with bh 120, bottom = 1720 + 60 = 1780. The margin
            // is 120 + 100 = 220, so the button's center sits at 1720, midway between 1540 and
            // 1900.
            buttonlm.bottomMargin = (bottomy-bottom)+Consts.getSoftbuttonsbarHeight();

            // The id is reported first. Then the pivots are recomputed with the tile formula for
            // the target rectangle, the fragment is left without animation, and hide(true) flies
            // the image to the target.
            buttonbuy.setOnClickListener((v)->{

                ((colpar)Avatars.this.state).onchoose.rslt(ava.id);
                if (((colpar)Avatars.this.state).avar == null){
                    ((colpar)Avatars.this.state).avar = new Rect(0, 0, Consts.screenWidth(), Consts.screenWidth());
                    circulize = false;
                }

                pivotx = 0;
                pivoty = 0;
                // Same pivot rule as for the tile: px = avar.left / (S - width), so the shrinking
                // image lands on the target rectangle.
                if (size>((colpar)Avatars.this.state).avar.width())
                    pivotx = (float)(((colpar)Avatars.this.state).avar.left)/(size-((colpar)Avatars.this.state).avar.width());
                if (size>((colpar)Avatars.this.state).avar.height())
                    pivoty = (float)(((colpar)Avatars.this.state).avar.top-cy+size/2)/(size-((colpar)Avatars.this.state).avar.height());

                rv.scrollToPosition(0);
                skipHide = true;

                G.get().summon(128, bmp);
                CoreApp.ca().backNoAnm();
                skipHide = false;
                this.hide(true);

            });

            // The button grows from the tile with the same scale and pivots as the image while
            // fading in, so it seems to emerge with the avatar.
            ScaleAnimation bscaleanim = new ScaleAnimation(scale, 1, scale, 1, Animation.RELATIVE_TO_SELF, pivotx, Animation.RELATIVE_TO_SELF, pivoty);


            AnimationSet bas = new AnimationSet(true);
            bas.setDuration(durshow);
            bas.setFillBefore(true);
            bas.setFillAfter(true);
            bas.setInterpolator(Anim.get_i(6));
            bas.addAnimation(bscaleanim);
            AlphaAnimation balpha = new AlphaAnimation(0, 1);
            bas.addAnimation(balpha);
            buttonbuy.startAnimation(bas);

            back.addView(buttonbuy, buttonlm);

            if (tab!=null){

                RelativeLayout.LayoutParams tablp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tablp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                tablp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                tab.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int th = tab.getMeasuredHeight();

                int sbh = 0;
                int mt0 = cy-size/2;
                int mt1 = sbh;


                tablp.topMargin = (mt0-mt1)/2 + th/2+mt1;



                AnimationSet tas = new AnimationSet(true);
                tas.setDuration(durshow);
                tas.setFillBefore(true);
                tas.setFillAfter(true);
                tas.setInterpolator(Anim.get_i(6));


                tas.addAnimation(new ScaleAnimation(scale, 1, scale, 1, Animation.RELATIVE_TO_SELF, pivotx, Animation.RELATIVE_TO_SELF, pivoty));
                AlphaAnimation talpha = new AlphaAnimation(0, 1);
                tas.addAnimation(talpha);
                tab.startAnimation(tas);

                back.addView(tab, tablp);
            }

            // Starts the background fade only after every overlay view has been added.
            titanic.start();
        }



        /**
         * Shape painted over the image during the chosen exit. It stays null until then, so
         * dispatchDraw adds nothing during the zoom-in.
         */
        Path clipper;
        float clipalpha = 0;

        /**
         * hideStarted makes hide run only once and cancels the delayed immersive switch.
         * showPending blocks hide until the zoom-in ends. circulize is false when no target
         * rectangle was given.
         */
        boolean hideStarted = false, showPending = true, circulize = true;
        /**
         * chosen is true after a selection and false for a plain dismissal. The system UI is
         * restored before any animation starts.
         */
        private void hide(boolean chosen){
            if (hideStarted || showPending) return;

            hideStarted = true;

            CoreApp.ca().getWindow().getDecorView().setSystemUiVisibility(0);

            Anim.Timeline sceneanim = new Anim.Timeline();

            //poloska
            if (chosen == false){
                // Plain dismissal only: the background and both black covers fade out over 300 ms.
                Anim.AnmCtlDelay af = new Anim.AnmCtlDelay(back.black, (v, a)->{v.setAlpha(1-a); poloska02t0.setAlpha(1-a); if (poloska0t2!=null) poloska0t2.setAlpha(1-a);});
                sceneanim.add(af, 0, 300);
            }

            //AVATAR
            AnimationSet as = new AnimationSet(true);
            as.setDuration(durhide);
            as.setFillBefore(true);
            as.setFillAfter(true);
            as.setInterpolator(Anim.get_i(1));
            float chscale = scale;
            float ss = 0;
            // After a selection the image shrinks to Utils.avasize(ascale) divided by the overlay
            // side. A dismissal shrinks it back to the tile scale, and ss then stays 0.
            if (chosen) {
                ss = Math.min(Consts.screenWidth(), Consts.screenHeight());
                chscale = Utils.avasize(((colpar) Avatars.this.state).ascale) / ss;
            }
            // ascale 0 with a target rectangle selects a move without scaling; otherwise the image
            // scales about the current pivots.
            if (((colpar)Avatars.this.state).ascale == 0 && ((colpar)Avatars.this.state).avar!=null)
                as.addAnimation(new TranslateAnimation(0, ((colpar)Avatars.this.state).avar.left, ((colpar)Avatars.this.state).avar.top, Consts.const_statusbarheight-(Consts.screenHeight()-ss)/2));
            else
                as.addAnimation(new ScaleAnimation(1, chscale, 1, chscale, Animation.RELATIVE_TO_SELF, pivotx, Animation.RELATIVE_TO_SELF, pivoty));

            // At the end the tile shows again, finalClean is posted to run after this callback,
            // and event 256 is raised.
            Anim.onEnd(as, ()->{
                imold.setVisibility(View.VISIBLE);
                CallProxy.post(this::finalClean);
                G.get().summon(256);
            });

            avapanel.startAnimation(as);


            if (chosen) {
                // After a selection the fragment is already gone, so the fake toolbar, the black
                // covers and their animations are dropped at once instead of faded.
                back.black.setAnimation(null);
                fakeToolbarView.setAnimation(null);
                fakeToolbarView.setVisibility(View.GONE);

                poloska02t0.setAnimation(null);
                poloska02t0.setVisibility(View.GONE);
                if (poloska0t2!=null){
                    poloska0t2.setAnimation(null);
                    poloska0t2.setVisibility(View.GONE);
                }

                // Worked example with ss 1080: rectrad is 540, so the corner radius grows from 0
                // (a square) to 540 (a full circle) as p goes from 0 to 1. The outer rectangle is
                // clockwise and the inner one counter-clockwise, so under the default winding fill
                // the inner area is a hole and only the corners outside the rounded square are
                // painted.
                float rectrad = 0.5f * ss;
                RectF outer = new RectF(-10, -10, 10 + ss, 10 + ss);
                RectF inner = new RectF(0, 0, ss, ss);
                Anim.animate(0f, 1f, 300, 1, (p, lp) -> {
                    // clipalpha runs from 1 to 0, so the background and the black corners fade out
                    // while the circle forms.
                    clipalpha = 1 - p;
                    if (back.black != null) {
                        back.black.setAlpha(clipalpha);
                    }
                    if (circulize) {
                        if (clipper == null)
                            clipper = new Path();
                        else
                            clipper.reset();

                        clipper.addRect(outer, Path.Direction.CW);
                        clipper.addRoundRect(inner, rectrad * p, rectrad * p, Path.Direction.CCW);

                        avapanel.invalidate();
                    }
                });

            }



            if (buttonbuy!=null) {
                // The button mirrors the image. It slides up by dp60 in move mode, or shrinks back
                // to the tile scale, and fades out either way.
                AnimationSet abs = new AnimationSet(true);

                abs.setDuration(durhide);
                abs.setFillBefore(true);
                abs.setFillAfter(true);

                abs.setInterpolator(Anim.get_i(1));

                if (((colpar) Avatars.this.state).ascale == 0 && ((colpar) Avatars.this.state).avar != null) {
                    abs.addAnimation(new TranslateAnimation(0, 0, 0, -Consts.dp60));
                } else
                    abs.addAnimation(new ScaleAnimation(1, scale, 1, scale, Animation.RELATIVE_TO_SELF, pivotx, Animation.RELATIVE_TO_SELF, pivoty));

                AlphaAnimation balpha = new AlphaAnimation(1, 0);
                abs.addAnimation(balpha);

                buttonbuy.startAnimation(abs);
            }

            if (tab!=null) {
                AnimationSet tabs = new AnimationSet(true);

                tabs.setDuration(durhide);
                tabs.setFillBefore(true);
                tabs.setFillAfter(true);

                tabs.setInterpolator(Anim.get_i(1));
                tabs.addAnimation(new ScaleAnimation(1, scale, 1, scale, Animation.RELATIVE_TO_SELF, pivotx, Animation.RELATIVE_TO_SELF, pivoty));
                AlphaAnimation talpha = new AlphaAnimation(1, 0);

                tabs.addAnimation(talpha);
                tab.startAnimation(tabs);
            }

            // Runs the background fade-out; in the chosen case its timeline is empty.
            sceneanim.start();
        }


        View poloska02t0, poloska0t2;
        ImageView fakeToolbarView;
        Button buttonbuy;

        /**
         * The null check on back makes repeated calls return early once the overlay is gone.
         * Clearing avazoom lets new taps open another overlay, and the shadow fades back in over
         * 500 ms.
         */
        private void finalClean() {
            if (back == null) return;
            CoreApp.ca().getWindow().getDecorView().setSystemUiVisibility(0);
            bmp = null;
            imold.setVisibility(View.VISIBLE);

            back = back.noNeedAnymore();

            avazoom = null;

            AlphaAnimation salpha = new AlphaAnimation(0,1);
            salpha.setDuration(500);
            salpha.setFillBefore(true);
            salpha.setFillAfter(true);
            ui.shadow.startAnimation(salpha);
            ui.shadow.setVisibility(View.VISIBLE);
        }


        /*
         * Call this when the bitmap is updated
         */
        final void upBitmap(Bitmap bmp){
            this.bmp = bmp;
            avapanel.setImageBitmap(bmp);
        }

    }



    /**
     * Tab index drawn into faketb; -1 until the first snapshot is made.
     */
    int faketabspos = -1;


    /**
     * Sets the page count from the number of collections. On each page change the grid-end check
     * decides whether the author caption shows.
     */
    @Override
    protected View buildView(LayoutInflater inflater, ViewGroup container) {
        setHasOptionsMenu(true);
        ui = FragAvatarsBinding.inflate(inflater, container, false);

        FBALog.avaopen();

        ui.vpa.setup(getChildFragmentManager(), this, RuntimeStorage.avas.collections.size());

        ui.vpa.setOnPageSelected((pos)->{
            // A null signal falls through to the end-of-list test in signalToPage. The ==
            // comparison works because an autoboxed true is the cached Boolean.TRUE, and a null
            // answer counts as false.
            if (ui.vpa.signalToPage(pos, null) == Boolean.TRUE)
                showinfo(pos);
            else
                showinfo(-1);
        });

        Bench.setTabWidth(ui.tabs, Consts.screenWidth()/2);

        ui.vpa.handleTabLayout(ui.tabs);


        ui.toolbar.setTitle(App.gets(R.string.avatars_title), true);


        ui.toolbar.initBack(this::onBackPressed);
        return ui.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the list helper after the base class has finished destroying the fragment.
        avatarListHelper.shutdown();
    }

    @Override
    public void globalEvent(int event, Object context) {
        // Reacts only when the flag bit is set and the context is this class, then resyncs the
        // page count with the collections. For example, if the collections grow from 3 to 4,
        // setCount(4, true) runs.
        if ((event&0x400000)!=0 && Avatars.class.equals(context)){
            if (ui.vpa.getCount() != RuntimeStorage.avas.collections.size())
                ui.vpa.setCount(RuntimeStorage.avas.collections.size(), true);
        }
    }

    @Override
    protected colpar prepareState(colpar b, Object context) {
        return b;
    }

    @Override
    protected void loadState(Bundle state) {
        super.loadState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


}
