/*
 * Hosts a five-step registration wizard in a pager that cannot be swiped, so the pages move only
 * through code. Each page is a Page subclass created by reflection when the pager first builds its
 * index. Pages call nextPage or prevPage, and both go through toPage. toPage skips hidden pages in
 * the current direction and saves the reached index in App.settings.regpage, so the wizard resumes
 * there. Moving forward from the last page returns to the main screen, and a successful login
 * jumps to page 1 and notifies every built page.
 */
package com.velrorix.odigo.frags;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.viewbinding.ViewBinding;

import com.velrorix.odigo.App;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.databinding.FragRegisterBinding;
import com.velrorix.odigo.frags.reg.Avatar;
import com.velrorix.odigo.frags.reg.Code;
import com.velrorix.odigo.frags.reg.Email;
import com.velrorix.odigo.frags.reg.Genderage;
import com.velrorix.odigo.frags.reg.Login;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.ui.Frag;
import com.velrorix.toolkit.ui.ctls.SimpleViewPager;

public class Register extends LoginEditFrag<Frag.NoState> implements SimpleViewPager.PageProcessor {
    /**
     * Base class for wizard steps. inflate must assign ui, because buildPage returns that binding
     * to the pager. setup receives this fragment so the page can call nextPage or prevPage, and
     * every other hook defaults to doing nothing.
     */
    static abstract public class Page {
        protected ViewBinding ui;
        abstract protected void inflate(LayoutInflater inflater, ViewGroup root);
        protected void setup(Register r) {}
        protected void onDestroy() {}
        protected void onBackShown() {}
        protected void signal(Object data) {}
        protected void okLogin() {}
        /**
         * Returning true makes the wizard pass over this page in whichever direction it is moving.
         */
        protected boolean hidden() {return false;}
    }

    static final int NUM_PAGES = 5;
    /**
     * Stays -1 until the pager reports its first selection, and onBackShown indexes pages with it.
     */
    int activepage = -1;
    /**
     * Direction of the last move, +1 or -1, and 0 before any move has happened.
     */
    int lastdd = 0;
    FragRegisterBinding binding;
    /**
     * Slots stay null until the pager asks buildPage for that index.
     */
    Page pages[] = new Page[NUM_PAGES];

    public Register() {
        super(0);
    }

    //-----------------------------------------------------------------
    // Возвращает класс страницы регистрации по её номеру (0..4).
    //-----------------------------------------------------------------
    private static Class pageClass(int page)
    {
        switch (page)
        {
            case 0:
                return Login.class;
            case 1:
                return Genderage.class;
            case 2:
                return Avatar.class;
            case 3:
                return Code.class;
            case 4:
                return Email.class;
        }
        return null;
    }

    /**
     * SIGNAL_REFRESH reruns the page's setup, and any other token goes to the page's signal hook;
     * the pager always gets null back.
     */
    @Override public Object signalToPage(ViewBinding ui, int position, Object token) {
        if(token == SimpleViewPager.Signals.SIGNAL_REFRESH)
            pages[position].setup(this); else
            pages[position].signal(token);
        return null;
    }

    @Override
    public ViewBinding buildPage(LayoutInflater inflater, ViewGroup root, int index) {
        Class c = pageClass(index);
        // Each page class is instantiated through its no-argument constructor.
        try {pages[index] = (Page) c.newInstance();} catch (Exception e) {}
        pages[index].inflate(inflater, root);
        pages[index].setup(this);

        return pages[index].ui;
    }

    @Override protected View buildView(LayoutInflater inflater, ViewGroup container) {
        binding = FragRegisterBinding.inflate(inflater, container, false);
        binding.vpreg.setPagingEnabled(false);
        binding.vpreg.setup(getChildFragmentManager(), this, pages.length);
        // When the selected page is hidden, the move onward is posted rather than run inside the
        // selection callback. It continues in the last direction, or forward if nothing has moved
        // yet.
        binding.vpreg.setOnPageSelected(activepage -> {
            this.activepage = activepage;
            if(pages[activepage].hidden())
                CallProxy.post(() -> {
                    if(lastdd == 0)
                        lastdd = 1;
                    toPage(pages[activepage], lastdd);
                });
        });
        // An unregistered account always restarts at page 0, otherwise the saved page is restored
        // without animation.
        if(!App.acc.isRegistered())
            App.settings.regpage = 0;
        binding.vpreg.select(App.settings.regpage, false);
        return binding.getRoot();
    }

    @Override public boolean doBack() {
        throw new RuntimeException();
    }

    private void save() {
        if(App.settings_dirty) App.saveSettingsNow();
    }

    private void toPage(Page old, int dd) {
        int i;
        lastdd = dd;
        // Finds the caller's slot by identity, and a page that is not in the array is ignored.
        for(i=0;i<pages.length;i++) if(old == pages[i]) break;
        if(i >= pages.length) return;
        // Moving forward from the last page ends the wizard: the saved page resets to 0 so the
        // next run starts over.
        if((dd > 0) && (i==pages.length-1)) {
            App.settings.regpage = 0;
            App.saveSettingsNow();
            MainActivity.inst().backToMain(0);
            return;
        }
        i+=dd;
        // Example: moving forward from index 0 while index 1 is hidden recurses from index 1 and
        // lands on 2. A slot not built yet counts as visible.
        if((pages[i] != null) && (pages[i].hidden())) {toPage(pages[i], dd); return;}
        App.settings.regpage = i;
        App.saveSettingsNow();
        binding.vpreg.select(i, true);
    }

    /**
     * After login the saved page becomes 1 and the stored gender and age are zeroed. Page 1 is
     * refreshed before it is selected, so its setup sees the cleared values.
     */
    @Override protected void okLogin() {
        super.okLogin();
        App.settings.regpage = 1;
        App.saveSettings();
        App.settings.my_gender = App.settings.my_age_0 = App.settings.my_age_1 = 0;
        for (Page page : pages) {if (page != null) page.okLogin();}
        binding.vpreg.refresh(1, true);
        binding.vpreg.select(1, true);
    }

    public final void prevPage(Page old) {toPage(old, -1);}
    public final void nextPage(Page old) {toPage(old, 1);}

    @Override public void onPause() {super.onPause(); save();}
    /**
     * Depends on activepage having been set by a pager selection.
     */
    @Override public void onBackShown() {pages[activepage].onBackShown(); super.onBackShown();}
    @Override public void onDestroy() {super.onDestroy(); for(Page p : pages) if(p != null) p.onDestroy();}
    /**
     * The window is not resized or panned when the soft keyboard opens.
     */
    @Override public int inputMode() {return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING; }
}
