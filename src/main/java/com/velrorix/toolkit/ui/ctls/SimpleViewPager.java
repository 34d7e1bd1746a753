/*
 * Wraps a single ViewPager2, created in every constructor, so a caller only supplies a
 * FragmentManager, a PageProcessor and a page count, and each page becomes a Page fragment whose
 * content the processor inflates. Pages are found later by asking Glob for Page receivers
 * registered under this pager's uniqueTag; getPage, refresh, signalToPage and the tab titles all
 * go through that lookup. insertPages and setCount change numpages, notify the adapter and raise
 * changingCurrentState until the pager settles on the expected item, and deferred refreshes wait
 * on that flag. uniqueTag and the selected item are saved with the view state, and restored Page
 * fragments rebuild their content through restore once the pager has its tag back.
 */
package com.velrorix.toolkit.ui.ctls;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.Interfaces;

import java.util.ArrayList;

//
// обертка ViewPager2 - упрощает использование
//
public class SimpleViewPager extends ViewGroup implements RefresherLayout.PassiveModeHandler {
    /**
     * Set by setup and handed to every Page the adapter creates; onDetachedFromWindow clears it.
     */
    PageProcessor pageproc;
    FragmentManager fm;
    /**
     * Read live by Adapter.getItemCount, so it must be updated before the adapter is notified of
     * inserts or removals.
     */
    int numpages;
    /**
     * Key that links this pager to its Page fragments through Glob; restored from saved state so
     * fragments recreated by the system still match it.
     */
    int uniqueTag;

    /**
     * Optional TabLayout bound by handleTabLayout; null means no tab syncing is done.
     */
    TabLayout tabs;
    public SimpleViewPager(Context context) {
        super(context);
        createPager(context);
    }

    public SimpleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        createPager(context);
    }

    public SimpleViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createPager(context);
    }

    /**
     * The ViewPager2 is child 0, and every other method reaches it through getChildAt(0).
     */
    private void createPager(Context context) {
        uniqueTag = Glob.inst.nextTag();
        ViewPager2 pager = new ViewPager2(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(pager, lp);
        // Nothing is drawn by this group itself; all visible content belongs to the pager child.
        setWillNotDraw(true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The pager fills the whole area; the coordinates are made relative to this view because
        // layout takes parent-relative values.
        getChildAt(0).layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming specs pass to the pager unchanged, and the reported size is the spec size
        // whatever the mode, so an AT_MOST spec still makes this view take all the space it is
        // offered.
        View child = getChildAt(0);
        child.measure(widthMeasureSpec, heightMeasureSpec);
        // Visibility is forced back to VISIBLE on every measure pass.
        child.setVisibility(View.VISIBLE);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /**
     * Objects that currently ask for passive mode. Paging stays off while any of them is present,
     * so if two callers set passive, both must release it before swiping works again.
     */
    ArrayList<Object> passivators;
    @Override
    public void setPassive(Object pasivator, boolean pasive) {
        if (pasive) {
            if (passivators == null)
                passivators = new ArrayList<>();
            Bench.addIfNotPresent(passivators, pasivator);
        }
        else {
            if (passivators != null)
                Bench.removeFast(passivators, pasivator);
        }
        // Disabling is ignored while a scroll is in progress (see setPagingEnabled), but enabling
        // always applies.
        setPagingEnabled(passivators == null || passivators.size() == 0);
    }

    /**
     * Turns off parent-hierarchy animation on every LayoutTransition in the subtree, recursing
     * into nested groups. Layout changes inside a page then do not animate the pager's own views.
     */
    static void noan(ViewGroup v) {
        LayoutTransition lt = v.getLayoutTransition();
        if (lt != null) {
            lt.setAnimateParentHierarchy(false);
        }
        int cc = v.getChildCount();
        for (int i = 0; i < cc; i++) {
            View cv = v.getChildAt(i);
            if (cv instanceof ViewGroup)
                noan((ViewGroup)cv);
        }
    }

    //
    // создает страницу для указанного индекса
    //
    public interface PageProcessor {
        // сигнал странице. page == null, если страница еще не построена
        default Object signalToPage(ViewBinding page, int pageindex, Object signal) { return null; }
        /**
         * May return null; onCreateView then gives the fragment no view.
         */
        ViewBinding buildPage(LayoutInflater inflater, ViewGroup container, int pageindex);
    }

    //
    // основной конфигуратор
    // pageproc - процессор обработки страниц
    // numpages = общее количество страниц
    //
    /**
     * setup of SimpleViewPager
     * pageproc - page processor
     * numpages = total number of pages
     *
     */
    public final <T extends Page> void setup(FragmentManager fm, PageProcessor pageproc, int numpages) {
        // fm is kept so onDetachedFromWindow can remove this pager's Page fragments in one
        // transaction.
        this.fm = fm;
        this.pageproc = pageproc;
        this.numpages = numpages;

        Adapter adapter = new Adapter(fm);
        ViewPager2 pager = (ViewPager2)getChildAt(0);
        pager.setAdapter(adapter);
        // Each call registers another page-change callback on the same ViewPager2.
        setOnPageSelectedInt();
    }

    //
    // если страница не построена, то вернется null
    //
    public final ViewBinding getPage(int pageindex) {
        // The holder object lets the lambda pass the match out. The callback records the Page
        // whose index matches and returns true for it.
        Interfaces.FloatingObject ret = new Interfaces.FloatingObject();
        Glob.inst.iterateFindPar(Page.class, uniqueTag, (v)->{
            Page pg = (Page)v;
            if (pg.getPageindex() == pageindex) {
                ret.v = pg;
                return true;
            }
            return false;
        });
        // Null when no Page with that index exists, and also when the Page exists but its binding
        // is not built or has been cleared.
        return ret.v instanceof Page ? ((Page)ret.v).binding : null;
    }

    //
    // добавить трансформер, объединяя его с уже установленным
    //
    ViewPager2.PageTransformer custompt;
    /**
     * Chains transformers: the newest runs first, then the previously set one. Adding A and then B
     * gives a transformer that calls B and then A for every page.
     */
    public final void addPageTransformer(ViewPager2.PageTransformer transformer) {
        ViewPager2.PageTransformer curpt = custompt;
        if (curpt == null)
            custompt = transformer;
        else {
            custompt = (view, position) -> {
                transformer.transformPage(view, position);
                curpt.transformPage(view, position);
            };
        }
        ((ViewPager2)getChildAt(0)).setPageTransformer(custompt);
    }

    //
    // отслеживает сдвиг между страницами
    //
    public interface ScrollTracker {
        void track(int curpos, int newpos, float newpos_offs);
    }
    /**
     * Created lazily by the first addScrollTracker and put into the transformer chain, so tracking
     * runs on every transform pass the pager makes.
     */
    ScrollTrackerImpl scrolltracker;
    //
    // добавить обработчик сдвига страниц
    //
    public void addScrollTracker(ScrollTracker tracker) {
        if (scrolltracker == null)
            addPageTransformer(scrolltracker = new ScrollTrackerImpl());
        scrolltracker.add(tracker);
    }
    /**
     * Turns per-page transform positions into calls of the form (current page, target page,
     * progress from 0 to 1). cur_while_drag and next_page remember the pair across the switch from
     * dragging to settling, because the pager's current item may already point to the target while
     * it settles.
     */
    private class ScrollTrackerImpl implements ViewPager2.PageTransformer {
        ArrayList<ScrollTracker> trackers;
        /**
         * -1 means no drag or programmatic select has been recorded yet; select() also presets
         * these two fields.
         */
        int cur_while_drag;
        int next_page;
        ScrollTrackerImpl() {
            trackers = new ArrayList<>();
            cur_while_drag = -1;
            next_page = -1;
        }

        @Override
        public void transformPage(View page, float position) {
            ViewPager2 pager = (ViewPager2)getChildAt(0);
            int transforming_page = getTransformingPage(page);
            // Views whose tags carry no page index are ignored.
            if (transforming_page < 0)
                return;
            int curpage = pager.getCurrentItem();
            int scroll_state = pager.getScrollState();
            // While dragging, only the current page's transform is used, and the sign of its
            // position gives the direction. If the current page is 2 at position -0.3, the target
            // is 3 and trackers get (2, 3, 0.3). At the first or last page the computed target can
            // be -1 or past the end.
            if (scroll_state == ViewPager2.SCROLL_STATE_DRAGGING) {
                cur_while_drag = curpage;
                if (transforming_page == curpage) {
                    if (position < 0) {
                        next_page = curpage+1;
                        invoke(curpage, next_page, -position);
                    }
                    else if (position > 0) {
                        next_page = curpage-1;
                        invoke(curpage, next_page, position);
                    }
                }
            } else if (scroll_state == ViewPager2.SCROLL_STATE_SETTLING && cur_while_drag >= 0 && next_page >= 0) {
                // While settling, the remembered pair is reported from the old page's position.
                // When any other page reaches position 0, an offset of 1 reports arrival.
                if (transforming_page == cur_while_drag) {
                    if (position < 0) {
                        invoke(cur_while_drag, next_page, -position);
                    }
                    else {
                        invoke(cur_while_drag, next_page, position);
                    }
                }
                else if (position == 0)
                    invoke(cur_while_drag, next_page, 1);
            }
        }

        private void add(ScrollTracker tracker) {
            trackers.add(tracker);
        }
        private void invoke(int curpos, int newpos, float newpos_offs){
            for (ScrollTracker tracker : trackers)
                tracker.track(curpos, newpos, newpos_offs);
        }
    }
    public static class ZoomOutPageTransformer implements ViewPager2.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Shifts the page back toward the centre by the space the shrink frees. With
                // position 0.1, scaleFactor = max(0.85, 0.9) = 0.9, and the alpha below is 0.5 +
                // (0.05 / 0.15) * 0.5 ≈ 0.67.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }
    }
    public static class RotatePageTransformer implements ViewPager2.PageTransformer {
        static float LEFTA = -50;
        static float RITEA = 50;
        @Override
        public void transformPage(View view, float position) {
            // The pivot is half the screen width across and the bottom edge of the page, so pages
            // swing around a point at the bottom centre.
            int pageWidth = Consts.screenWidth();

            view.setPivotX(pageWidth/2);
            view.setPivotY(view.getHeight());

            if (position < -1) {
                view.setRotation(LEFTA);
                view.setAlpha(0);
            } else if (position <= 1) {
                if (position < 0) {
                    float a = 1 + position;
                    view.setRotation(Bench.lerpFloat(0, LEFTA, -position));
                    // The translation of width * |position| undoes the pager's own slide, so the
                    // page stays in place and only rotates and fades. The alpha comes from
                    // interpolator 0 of Anim applied to 1 - |position|.
                    view.setTranslationX(Bench.lerpFloat(0, view.getWidth(), -position));
                    view.setAlpha(Anim.get_i(0).getInterpolation(a));
                } else {
                    float a = 1 - position;
                    view.setRotation(Bench.lerpFloat(0, RITEA, position));
                    view.setTranslationX(Bench.lerpFloat(0, -view.getWidth(), position));
                    view.setAlpha(Anim.get_i(0).getInterpolation(a));
                }
            } else {
                view.setRotation(RITEA);
                view.setAlpha(0);
            }
        }
    }
    public static class Rotate2PageTransformer implements ViewPager2.PageTransformer {
        static float LEFTA = -90;
        static float RITEA = 90;

        boolean left = true;
        long lastaction = SystemClock.uptimeMillis();
        float lastpos = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            // A single instance serves every page, so left, lastaction and lastpos are shared by
            // all pages' transform calls.
            long ticks = SystemClock.uptimeMillis();
            // A new gesture is assumed when the previous |position| was near an edge (below 0.1 or
            // above 0.9) and more than 300 ms have passed since the last call. The side is then
            // chosen from the new |position|: a call after a 500 ms pause with position 0.02 sets
            // left to true.
            boolean reset = (lastpos < 0.1f || lastpos > 0.9f) && ticks - lastaction > 300;
            lastaction = ticks;
            lastpos = Math.abs(position);
            if (reset)
                left = lastpos < 0.5f;

            // When left is set, the pivot sits at the screen width, otherwise at 0; either way it
            // is on the bottom edge. The translation cancels the slide as in
            // RotatePageTransformer, but alpha is never changed.
            int pageWidth = Consts.screenWidth();
            view.setPivotX(left ? pageWidth : 0);
            view.setPivotY(view.getHeight());

            if (position < -1) {
                view.setRotation(LEFTA);
            } else if (position <= 1) {
                if (position < 0) {
                    float p = -position;
                    view.setRotation(Bench.lerpFloat(0, LEFTA, p));
                    view.setTranslationX(Bench.lerpFloat(0, view.getWidth(), p));
                } else {
                    float p = position;
                    view.setRotation(Bench.lerpFloat(0, RITEA, p));
                    view.setTranslationX(Bench.lerpFloat(0, -view.getWidth(), p));
                }
            } else {
                view.setRotation(RITEA);
            }
        }
    }

    /**
     * Signals passed to PageProcessor.signalToPage. For SIGNAL_GET_TITLE, updateTabs casts the
     * returned value to CharSequence.
     */
    public enum Signals {
        //
        // просьба обновить страницу. в данном случае без параметра
        //
        SIGNAL_REFRESH,
        //
        // запрос получить наименование таба
        //
        SIGNAL_GET_TITLE,
        //
        // страница удалена
        //
        SIGNAL_DETACH,
    }

    // true if SETTLING or DRAGGING
    public final boolean scrolling(){
        // Any state other than idle counts, so this stays true from the first drag through the end
        // of settling.
        return ((ViewPager2)getChildAt(0)).getScrollState() != ViewPager2.SCROLL_STATE_IDLE;
    }

    /**
     * pageselect fires from onPageSelected; pagescrolled is called with the current item each time
     * scrolling returns to idle.
     */
    private Interfaces.IntResult pageselect;
    private Interfaces.IntResult pagescrolled;
    public void setOnPageSelected(Interfaces.IntResult hadler) {
        pageselect = hadler;
    }
    public void setOnPageScrolled(Interfaces.IntResult hadler) {
        pagescrolled = hadler;
    }

    private void setOnPageSelectedInt(){
        ViewPager2 pager = (ViewPager2)this.getChildAt(0);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moves the tab indicator along with the swipe, using the position and offset of
                // each frame.
                if (tabs != null)
                    tabs.setScrollPosition(position, positionOffset, false);
            }
            @Override
            public void onPageSelected(int position) {
                // If the selected page has not been built yet, the selection is parked in
                // preselected. Page.onCreateView posts onPageSelected once it builds that index,
                // so pageselect only fires for a page that exists.
                if (SimpleViewPager.this.getPage(position) == null)
                    preselected = position;
                else
                    SimpleViewPager.this.onPageSelected(position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                // Only the transition to idle is reported, once per completed scroll.
                if (pagescrolled != null) {
                    if (state == ViewPager2.SCROLL_STATE_IDLE)
                        pagescrolled.rslt(pager.getCurrentItem());
                }
            }
        });
    }

    private void onPageSelected(int position) {
        if (pageselect != null)
            pageselect.rslt(position);
        if (tabs != null)
            tabs.selectTab(tabs.getTabAt(position), true);
    }
    /**
     * True from insertPages until the pager's current item equals the expected page, or until
     * CallProxy passes np as true. refresh and setCount put their work off while it is set.
     */
    private boolean changingCurrentState = false;
    public final int getCount(){
        return numpages;
    }
    /**
     * Shrinking removes the tail: going from 5 to 3 calls insertPages(3, -2) and removes indexes 3
     * and 4. Growing appends: going from 3 to 5 calls insertPages(3, 2).
     */
    public final void setCount(int newpagescount, boolean refresh_visible) {
        if (newpagescount < numpages)
            insertPages(newpagescount, newpagescount - numpages);
        else
            insertPages(numpages, newpagescount - numpages);

        // Visible pages are refreshed when requested, and that refresh waits until
        // changingCurrentState clears.
        if (refresh_visible)
            CallProxy.tryn(10, (np)->{      if (changingCurrentState) return false;
                for (int f = 0; f < numpages; f++)
                    refresh(f, false);
                return true;
            });
    }
    /**
     * pos is the first affected index and differ is the signed number of pages added (positive) or
     * removed (negative).
     */
    public final void insertPages(int pos, int differ) {
        ViewPager2 pager = (ViewPager2)getChildAt(0);
        final Adapter adapter = (Adapter)pager.getAdapter();
        int curpage = pager.getCurrentItem();

        // The count is updated before notifying, because the adapter reads numpages while handling
        // the change.
        numpages += differ;
        if (differ > 0) {
            adapter.notifyItemRangeInserted(pos, differ);
        }
        else {
            adapter.notifyItemRangeRemoved(pos, -differ);
        }
        // обновим состояние
        if (curpage >= pos) {
            // The expected current page moves by differ and is clamped to pos and to the last
            // page. With current page 4 and insertPages(2, -2) on 5 pages, newpage = 2, which is
            // within both bounds.
            int newpage = curpage + differ;
            if (newpage < pos)
                newpage = pos;
            if (newpage >= numpages && numpages > 0)
                newpage = numpages - 1;

            final int fnewpage = newpage;
            // The flag clears once the pager reports the expected item; when np is true it is
            // cleared even without that match.
            changingCurrentState = true;
            CallProxy.tryn((np)->{
                if (fnewpage == pager.getCurrentItem()) {
                    changingCurrentState = false;
                    return true;
                }
                if (np) changingCurrentState = false;
                return false;
            });
        }

        // Writes each built page's index into its root tag again, because getTransformingPage
        // reads the index from these tags.
        Glob.inst.iterateFindPar(Page.class, uniqueTag, (v)->{
            Page pg = (Page)v;
            View root = pg.getView();
            if (root != null)
                root.setTag(pg.getPageindex());
            return false;
        });

        // Tab count and titles follow the new page count.
        updateTabs();
    }

    //
    // retval = selpage
    //
    public final int getCurrentPage(){
        return ((ViewPager2)getChildAt(0)).getCurrentItem();
    }

    public final void select(int page_no, boolean smooth) {
        ViewPager2 pager = (ViewPager2)getChildAt(0);
        if (scrolltracker != null) {
            // Presetting the pair lets the scroll tracker report settling from the current page to
            // page_no even though no drag happened.
            scrolltracker.cur_while_drag = pager.getCurrentItem();
            scrolltracker.next_page = page_no;
        }
        pager.setCurrentItem(page_no, smooth);
    }

    //
    // refresh page.
    //
    int page2sel = -1;
    /**
     * page2sel keeps only the latest page asked to be selected. A deferred refresh selects its
     * page only if no later call has replaced it, and it is reset to -1 once applied.
     */
    public final void refresh(int page, boolean assel) {
        ViewPager2 pager = (ViewPager2)getChildAt(0);
        if (assel)
            page2sel = page;
        // Looks the page up again on each attempt. It returns false (not done) when the page is
        // missing or has no papka yet, which is the case for restored pages before restore runs
        // and after onDetach, so CallProxy.tryn, given 20, can try again later.
        Runnable procreset = ()->{
            final Interfaces.FloatingObject ret = new Interfaces.FloatingObject();
            CallProxy.tryn(20, (s)->{
                ret.v = null;
                Glob.inst.iterateFindPar(Page.class, uniqueTag, (v)->{
                    Page pg = (Page)v;
                    if (pg.getPageindex() == page) {
                        ret.v = pg;
                        return true;
                    }
                    return false;
                });
                if (ret.v instanceof Page) {
                    Page pg = (Page)ret.v;
                    if (pg.papka == null)
                        return false;
                    pg.processor.signalToPage(pg.binding, page, Signals.SIGNAL_REFRESH);
                    return true;
                }
                return false;
            });
        };

        // When no count change is pending, the selection and the refresh happen at once.
        if (!changingCurrentState) {
            if (assel) {
                pager.setCurrentItem(page, false);
                page2sel = -1;
            }
            procreset.run();
        }
        // отложенное обновление, пока меняется текущая страница
        if (changingCurrentState) {
            // Deferred path: the callback returns false while changingCurrentState is set, and
            // selects and refreshes once it has cleared.
            CallProxy.tryn(10, (pt)->{          if (changingCurrentState) return false;
                if (assel) {
                    if (page == page2sel) {
                        pager.setCurrentItem(page, false);
                        page2sel = -1;
                    }
                }
                procreset.run();
                return true;
            });
        }
    }
    @Override
    protected void onDetachedFromWindow() {
        pageproc = null;
        // Every Page of this pager loses its processor and binding before removal, so later
        // signals and onDetach do not reach the processor.
        ArrayList<Page> rem = new ArrayList<>();
        Glob.inst.iterateFindPar(Page.class, uniqueTag, (v)->{
            Page pg = (Page)v;
            pg.processor = null;
            pg.binding = null;
            rem.add(pg);
            return false;
        });

        // уничтожим страницы Page
        try {
            // All pages go in one transaction and are unregistered from Glob. Any exception,
            // including the one thrown when setup was never called and fm is null, is caught and
            // ignored.
            FragmentTransaction ft = fm.beginTransaction();
            for (Page pg : rem) {
                ft.remove(pg);
                Glob.inst.unreg(pg);
            }
            ft.commit();
        }
        catch (Exception ex) {
        }

        super.onDetachedFromWindow();
    }

    /**
     * A request to disable while scrolling is dropped rather than queued, so paging stays enabled
     * until the next setPassive call.
     */
    public void setPagingEnabled(boolean enabled) {
        if (!scrolling() || enabled)
            ((ViewPager2)getChildAt(0)).setUserInputEnabled(enabled);
    }
    /**
     * посылает команду конкретной странице если существует. иначе вызывает процессор страниц без binding.
     */
    public final Object signalToPage(int pageindex, Object signal) {
        // Same lookup as getPage; the page's own processor is used when a Page exists, even if its
        // binding is still null.
        final Interfaces.FloatingObject ret = new Interfaces.FloatingObject();
        Glob.inst.iterateFindPar(Page.class, uniqueTag, (v)->{
            Page pg = (Page)v;
            if (pg.getPageindex() == pageindex) {
                ret.v = pg;
                return true;
            }
            return false;
        });

        if (ret.v instanceof Page) {
            Page page = (Page)ret.v;
            return page.processor.signalToPage(page.binding, pageindex, signal);
        }
        else {
            // With no built Page, the pager's processor gets a null binding, which is how tab
            // titles are fetched for pages not yet created.
            return pageproc.signalToPage(null, pageindex, signal);
        }
    }

    /**
     * выборка тэга для определения трансформируемой страницы
     */
    public static int getTransformingPage(View vpage) {
        // The view passed to a transformer can be the page root or a container around it, so the
        // tag is read from the view first and then from its first child.
        Object ptag = vpage.getTag();
        if (ptag == null) {
            // Returns -1 for a non-FrameLayout without a tag and for an empty frame; any tag that
            // is not an Integer fails the cast.
            if (!(vpage instanceof FrameLayout))
                return -1;
            FrameLayout frame = (FrameLayout)vpage;
            if (frame.getChildCount() <= 0)
                return -1;

            ptag = frame.getChildAt(0).getTag();
        }
        return (Integer)ptag;
    }
    /**
     * Fragment for one page. It registers with Glob under code 16 so a FindPar query with the
     * pager's tag finds it, and it holds the binding built by the processor. papka points to the
     * owning pager and is null for a restored page until restore sets it.
     */
    public static final class Page extends Fragment implements Glob.Receiver {
        RestoreData restoreData;
        ViewBinding binding;
        PageProcessor processor;
        /**
         * Copy of the owning pager's uniqueTag; 0 after onDetach, so a detached page no longer
         * matches queries for a nonzero tag.
         */
        int pagerTag = 0;
        SimpleViewPager papka;

        public Page() {
        }
        public final int getPageindex() {
            // During restore the index comes from RestoreData, because the page is not yet bound
            // to a pager.
            if (restoreData != null)
                return restoreData.pageindex;
            String tg = getTag();
            if (tg == null)
                return -1;
            // Otherwise the index is the fragment tag without its first character; a tag of "f3"
            // gives 3.
            return Integer.parseInt(tg.substring(1));
        }

        @Override
        public void globalEvent(int code, Object param) {
            // Code 16 is bit 0x10; the page marks itself found only when the query's tag equals
            // its own pagerTag.
            if ((code & 0x10) != 0) {
                Glob.FindPar find = (Glob.FindPar)param;
                if (pagerTag == (Integer)find.par)
                    find.found = this;
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saving the pager tag lets a recreated page register under the same key that the
            // restored pager will search for.
            outState.putInt("utag", pagerTag);
        }

        /**
         * Keeps the arguments of onCreateView for a restored page until the pager supplies a
         * processor and the content can be built.
         */
        private static class RestoreData {
            LayoutInflater inflater;
            ViewGroup container;
            int pageindex;
            RestoreData(LayoutInflater inflater, ViewGroup container, int pageindex) {
                this.inflater = inflater;
                this.container = container;
                this.pageindex = pageindex;
            }
        }
        private void restore(SimpleViewPager papka) {
            CallProxy.tryn((np)->{
                return tryRestore(papka);
            });
        }
        /**
         * Returns false until the fragment has its view, so restore keeps retrying through
         * CallProxy; restoreData must still be set when it succeeds.
         */
        private boolean tryRestore(SimpleViewPager papka) {
            this.papka = papka;
            processor = this.papka.pageproc;

            // The root is the placeholder FrameLayout returned by onCreateView on restore, and the
            // built content is added to it at full size.
            FrameLayout root = (FrameLayout)getView();
            if (root == null)
                return false;

            binding = processor.buildPage(restoreData.inflater, restoreData.container, restoreData.pageindex);
            restoreData = null;
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, -1);
            root.addView(binding.getRoot(), lp);
            return true;
        }
        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int pageindex = this.getPageindex();
            // Only a page recreated from saved state with no pager yet goes here; pages made by
            // the adapter already have papka.
            if (savedInstanceState != null && papka == null) { // не надо в конструкторе. тут действие по запросу
                this.pagerTag = savedInstanceState.getInt("utag");
                // Registered with the saved tag so the pager's onRestoreInstanceState can find it
                // and call restore.
                Glob.inst.reg(this, 16);

                // The placeholder is tagged with the index so getTransformingPage works before the
                // real content exists.
                FrameLayout frame = new FrameLayout(inflater.getContext());
                frame.setTag(pageindex);
                restoreData = new RestoreData(inflater, container, pageindex);
                return frame;
            }

            // Normal path: processor and papka were set by Adapter.createFragment.
            binding = processor.buildPage(inflater, container, pageindex);
            ViewGroup root;
            if (binding != null) {
                root = (ViewGroup)binding.getRoot();
                root.setTag(pageindex);
                noan(root);

                // Completes a selection parked by the page-change callback. The post runs it after
                // the view is returned and in place.
                if (papka.preselected == pageindex) {
                    papka.preselected = -1;
                    CallProxy.post(()->{ papka.onPageSelected(pageindex); });
                }
            }
            else
                root = null;
            return root;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Sends SIGNAL_DETACH while processor and binding are still set; pages emptied by
            // onDetachedFromWindow skip it.
            if (processor != null && binding != null)
                processor.signalToPage(binding, getPageindex(), Signals.SIGNAL_DETACH);
            // Cleared so the page no longer answers to this pager and is dropped from Glob.
            papka = null;
            pagerTag = 0;
            Glob.inst.unreg(this);
        }
    }

    /**
     * Index of a selected page whose view did not exist yet, or -1 if none is pending.
     */
    private int preselected = -1;
    private class Adapter extends FragmentStateAdapter {
        public Adapter(FragmentManager fm) {
            // The adapter is given a Lifecycle whose observer methods do nothing and whose state
            // is null, instead of the lifecycle of an activity or fragment.
            super(fm, new Lifecycle() {
                @Override
                public void addObserver(LifecycleObserver observer) {

                }

                @Override
                public void removeObserver(LifecycleObserver observer) {

                }

                @Override
                public State getCurrentState() {
                    return null;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Tracks numpages, so changes made by insertPages are seen here.
            return numpages;
        }

        @Override
        public Fragment createFragment(int position) {
            // Each new page gets this pager's tag, processor and owner, and registers with Glob so
            // lookups by uniqueTag find it.
            Page page = new Page();
            page.pagerTag = uniqueTag;
            page.processor = pageproc;
            page.papka = SimpleViewPager.this;
            Glob.inst.reg(page, 16);
            return page;
        }
    }
    /**
     * привязать TabLayout к страницам
     */
    public final void handleTabLayout(TabLayout tabLayout)
    {
        // Existing tabs are removed so the layout holds exactly one tab per page, built by
        // updateTabs.
        this.tabs = tabLayout;
        if (this.tabs.getTabCount() > 0)
            this.tabs.removeAllTabs();
        updateTabs();

        this.tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab's tag holds its page index, set by updateTabs, and choosing a tab
                // scrolls to that page with animation.
                SimpleViewPager.this.select((Integer)tab.getTag(), true);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }
    private void updateTabs() {
        if (this.tabs != null) {
            // Tabs are added or removed at the end until the count equals numpages.
            while (tabs.getTabCount() < numpages) // create all tabs (lazy)
            {
                TabLayout.Tab tab = tabs.newTab();
                tabs.addTab(tab);
            }
            // remove unneeded tabs
            while (tabs.getTabCount() > numpages) {
                tabs.removeTabAt(tabs.getTabCount() - 1);
            }

            for (int f = 0; f < numpages; f++) {
                TabLayout.Tab tab = this.tabs.getTabAt(f);
                tab.setTag(f);
                // Titles come from SIGNAL_GET_TITLE. A processor that keeps the default
                // signalToPage returns null, which leaves the tab without text.
                CharSequence name = (CharSequence) signalToPage(f, Signals.SIGNAL_GET_TITLE);
                tab.setText(name);
            }
        }
    }

    /**
     * сохраняет тэг пейджера и выбранную страницу
     */
    @Override
    public Parcelable onSaveInstanceState() {
        // The view's own state is nested under "superState" so onRestoreInstanceState can hand it
        // back to the superclass.
        Bundle b = new Bundle();
        b.putParcelable("superState", super.onSaveInstanceState());
        b.putInt("utag", uniqueTag);
        b.putInt("seled", ((ViewPager2)getChildAt(0)).getCurrentItem());
        return b;
    }
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle b = (Bundle)state;
            // Taking the saved tag makes pages recreated by the system, which registered with
            // their saved pagerTag, match this pager again.
            uniqueTag = b.getInt("utag");
            state = b.getParcelable("superState");

            // Matches are collected first and restored afterwards, outside the Glob walk.
            ArrayList<Page> rem = new ArrayList<>();
            Glob.inst.iterateFindPar(Page.class, uniqueTag, (v)->{
                rem.add((Page)v);
                return false;
            });
            for (Page pg : rem) {
                pg.restore(this);
            }
            // Selection is restored without animation.
            int seled = b.getInt("seled");
            if (seled >= 0)
                select(seled, false);
        }
        // The superclass receives the nested state it produced, not the wrapping Bundle.
        super.onRestoreInstanceState(state);
    }
}
