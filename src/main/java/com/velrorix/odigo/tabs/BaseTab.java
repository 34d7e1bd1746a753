/*
 * Base class for the bottom-navigation tab pages, plus the Controller that BottomNavPanel uses to
 * build, select and deselect them. tab2class maps tab indices 0 to 3 to page classes. buildPage
 * creates each page by reflection, calls createView, then marks it initialized. On selection the
 * Controller toggles is_current, passes the tab title with 0x800000 to G.get().summon, runs the
 * onSelected or onDeselected hook and records Main.curtab. The two static refresh methods summon
 * 0x400000 with a class as source, and Controller.globalEvent uses that source to pick which tab
 * button to refresh.
 */
package com.velrorix.odigo.tabs;

import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.viewbinding.ViewBinding;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.BottomNavPanel;
import com.velrorix.odigo.frags.Main;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.Graphics;

public abstract class BaseTab implements ViewBinding, Glob.Receiver {
    /**
     * NUMTABS matches the four indices handled by tab2class; any other index, including
     * TAB_UNDEFINED, maps to no class.
     */
    public static final int TAB_UNDEFINED = -1,
            TAB_CHATS = 0,
            TAB_SEARCH = 1,
            TAB_STORIES = 2,
            TAB_TOP100 = 3,
            NUMTABS = 4;

    /**
     * True from pageSelected until pageDeSelected for this page; set only by Controller.
     */
    public boolean is_current = false;

    protected abstract void createView(LayoutInflater inflater, ViewGroup insertPoint);
    protected void onSelected() {};
    protected void onDeselected() {};
    /**
     * Set only in Controller.buildPage after createView returns; if createView throws, the page is
     * discarded and the flag stays false.
     */
    private boolean initialized = false;

    protected final boolean isInitialized() {return initialized;}

    /**
     * Called from Controller.detached when the detached page is a BaseTab.
     */
    protected void onDetach(){
        G.get().unreg(this);
    }

    /**
     * BottomNavPanel.class as source makes globalEvent rebuild the unread count on the chats tab
     * button.
     */
    public static void refreshFriendsTN() {G.get().summon(0x400000, BottomNavPanel.class);}
    /**
     * Controller.class as source makes globalEvent invalidate the search button so its animated
     * span redraws.
     */
    public static void refreshSearchFace() {G.get().summon(0x400000, Controller.class);}

    public static BottomNavPanel.Controller buildController() {
        return new Controller();
    }

    /**
     * A null result makes callers fail inside their try blocks: tabIcon then returns 0 and
     * buildPage returns null.
     */
    public static Class tab2class(int tab) {
        switch (tab) {
            case TAB_CHATS: return Friends.class;
            case TAB_SEARCH: return Search.class;
            case TAB_STORIES: return Stories.class;
            case TAB_TOP100: return Top100.class;
        }
        return null;
    }



    // each tab class exposes a static icon() method returning its drawable id
    private static int tabIcon(int tab) {
        // Needs a static no-argument icon() returning an int; a missing method or null class
        // prints the trace and yields 0.
        Class pc = tab2class(tab);
        try {
            return (int) pc.getDeclaredMethod("icon").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static class Controller implements BottomNavPanel.Controller, Glob.Receiver {

        /**
         * Assigned in attached; globalEvent dereferences it.
         */
        BottomNavPanel papka;

        @Override
        public void attached(BottomNavPanel papka) {
            // Registers with the same 0x400000 bit that globalEvent tests and the refresh methods
            // summon.
            G.get().reg(this, 0x400000);
            this.papka = papka;
        }

        @Override
        public void detached(ViewBinding tab) {
            // For a BaseTab page only that tab's onDetach runs; for any other page the controller
            // itself is unregistered.
            if (tab instanceof BaseTab)
                ((BaseTab) tab).onDetach();
            else
                G.get().unreg(this);
        }

        @Override
        public int numPages() {
            return NUMTABS;
        }

        @Override
        public void pageSelected(ViewBinding page, int pagenum) {
            // A null page is ignored entirely, and Main.curtab keeps its old value.
            if (page == null)
                return;
            if (page instanceof BaseTab) {
                BaseTab ep = (BaseTab) page;
                ep.is_current = true;
                int tabtitle = 0;
                // For example, pagenum 2 selects stories_title; an unmatched index leaves 0, and
                // no title is sent.
                switch (pagenum) {
                    case TAB_CHATS:
                        tabtitle = R.string.nav_friends;
                        break;
                    case TAB_TOP100:
                        tabtitle = R.string.top_title;
                        break;
                    case TAB_STORIES:
                        tabtitle = R.string.stories_title;
                        break;
                    case TAB_SEARCH:
                        tabtitle = R.string.nav_search;
                }
                if (tabtitle != 0)
                    G.get().summon(0x800000, App.gets(tabtitle));
                ep.onSelected();
            }
            // Recorded for any non-null page, BaseTab or not.
            Main.curtab = pagenum;
        }

        @Override
        public void pageDeSelected(ViewBinding page, int pagenum) {
            if (page instanceof BaseTab) {
                BaseTab ep = (BaseTab) page;
                ep.is_current = false;
                ep.onDeselected();
            }
            // The keyboard is hidden on every deselect, whatever the page type.
            App.hideKeyboard();
        }

        @Override
        public ViewBinding buildPage(LayoutInflater inf, ViewGroup insertpoint, int pagenum) {
            Class pc = BaseTab.tab2class(pagenum);
            try {
                // Requires an accessible no-argument constructor; any failure returns null instead
                // of a page.
                BaseTab ep = (BaseTab) pc.newInstance();
                ep.createView(inf, insertpoint);
                ep.initialized = true;
                return ep;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public CharSequence getPageButtonText(int pageNum) {
            // A one-character placeholder carries the icon span over range 0 to 1; the search tab
            // gets the animated span, every other tab a plain drawable span.
            SpannableString txt = new SpannableString("s");
            if (pageNum == BaseTab.TAB_SEARCH) {
                Utils.SearchAnimationSpan span = new Utils.SearchAnimationSpan(tabIcon(pageNum));
                txt.setSpan(span, 0,1, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            else {
                Graphics.DrawableSpan2 drawSpan = new Graphics.DrawableSpan2(tabIcon(pageNum));
                txt.setSpan(drawSpan, 0,1, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            return txt;
        }

        @Override
        public void globalEvent(int ev, Object src) {
            // A bit test, so events whose mask includes 0x400000 among other bits also match; the
            // source then picks the refresh.
            if ((ev & 0x400000)!=0) {
                if (src == BottomNavPanel.class)
                    Friends.setupUnreadCount(papka.getTNView(TAB_CHATS));
                if (src == Controller.class)
                    papka.getTextView(TAB_SEARCH).invalidate();
            }
        }
    }
}
