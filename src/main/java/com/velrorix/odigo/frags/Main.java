/*
 * Builds the app's home screen: a toolbar with an animated title, a left info icon, and two right
 * icons (the second shows the user's avatar), over a tab pager with a bottom navigation bar and an
 * add-story button. Other code drives it through global events handled in globalEvent: avatar
 * refreshes, tab selection, loader cancelling and title or passcode-icon updates. The selected tab
 * lives in the static curtab, so a rebuilt view and onBackShown both restore it, and onBackShown
 * also asks the visible tab to refresh.
 */
package com.velrorix.odigo.frags;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Avas;
import com.velrorix.odigo.G;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.R;
import com.velrorix.odigo.RuntimeStorage;
import com.velrorix.odigo.databinding.FragMainBinding;
import com.velrorix.odigo.drawable.AvatarDrawable;
import com.velrorix.odigo.tabs.BaseTab;
import com.velrorix.odigo.tabs.Friends;
import com.velrorix.odigo.tabs.Search;
import com.velrorix.odigo.tools.Debug;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.Frag;

public class Main extends F<Frag.NoState> {
    public static long lastResumeTime;

    /**
     * Sends a SelectTab message under head 0x10000000, which globalEvent handles by storing the
     * number in curtab and moving the nav bar; a negative number calls Debug.BR() and is still
     * sent.
     */
    static public void selectTab(int nr) {
        if (nr < 0) Debug.BR();
        G.get().summon(0x10000000, new SelectTab(nr));
    }

    private static class SelectTab {
        int tab;

        SelectTab(int tab) { this.tab = tab; }
    }

    /**
     * Static so the chosen tab outlives a rebuilt view; 1 is the tab onBackShown refreshes through
     * Search.
     */
    public static int curtab=1;
    Anim.TextAnimator title;

    /**
     * The mask is exactly 0x10000000 | 0x800000 | 0x8000 | 0x40 | 0x8, the five heads globalEvent
     * tests.
     */
    public Main() {
        // global events this fragment listens to
        super(0x10808048);
    }

    private FragMainBinding ui;

    @Override
    public void onResume() {
        // One second after resume, the alert is updated only while G holds bit 0x400000.
        CallProxy.post(1000, () -> {
            if (G.get().isBit(0x400000))
                com.velrorix.odigo.uispecial.I.updateAlert();
        });
        // elapsedRealtime is monotonic, so this stamp is unaffected by wall-clock changes.
        lastResumeTime = SystemClock.elapsedRealtime();
        MainActivity.inst().updateGeo(false, false);
        super.onResume();
    }


    /**
     * Delivers an avatar drawable through result, possibly later from the image loader; every path
     * that finds no avatar, no registered account or no bitmap delivers ic_man.
     */
    private void genAvaDrawable(Interfaces.DrawableResult result) {
        Avas.Ava ava = App.meteor.mainAva();
        // The avatar saved in settings is used only when meteor has none and the user is not
        // logged in.
        if (ava == null && !App.meteor.isLoggedIn() && App.settings.mainava != null) {
            ava = RuntimeStorage.avas.get(App.settings.mainava);
        }
        if (ava != null && App.acc.isRegistered()) {
            int size = Consts.dp40;
            Drawable levelbadge = null;
            if (App.meteor.getLevel() == 1) levelbadge = App.getResDrawable(R.drawable.ic_verified);
            else if (App.meteor.getLevel() == 2) levelbadge = App.getResDrawable(R.drawable.ic_vip);
            if (levelbadge != null) {
                levelbadge = levelbadge.mutate();
                // The level badge is two fifths of the avatar size, so if dp40 were 100 px the
                // badge would be 40 by 40.
                int bsize = size * 2 / 5;
                levelbadge.setBounds(0, 0, bsize, bsize);
            }
            final Drawable flevelbadge = levelbadge;
            ava.loadLowest(-1, size, true, (state, bitmap) -> {
                if (bitmap != null)
                    result.rslt(new AvatarDrawable(bitmap, flevelbadge));
                else
                    result.rslt(App.getResDrawable(R.drawable.ic_man));
            });
        } else
            result.rslt(App.getResDrawable(R.drawable.ic_man));
    }

    private void refreshAva() {
        genAvaDrawable((Interfaces.DrawableResult) (drawable) -> {
            // Replaces the right icon at index 1, which buildView first sets to the ic_man
            // placeholder.
            ui.toolbar.changeIcon(1, drawable);
        });
    }


    @Override
    public void globalEvent(int messageHead, Object message) {
        // The branches are tested in order and only the first match runs, so a head with both 0x40
        // and 0x8 only refreshes the avatar; the 0x8000 case also needs an Integer message with
        // bit 2 set.
        if ((messageHead & 0x40) != 0)
            refreshAva();
        else if ((messageHead & 0x8000) != 0 && (((Integer) message) & 2) != 0)
            refreshAva();
        else if ((messageHead & 0x10000000) != 0) {
            if (message instanceof SelectTab) {
                curtab = ((SelectTab) message).tab;
                ui.nav.setCurrent(curtab);
            }
        } else {
            if ((messageHead & 0x8) != 0) {
                Glob.FragOnOff fragOnOff = (Glob.FragOnOff) message;
                // When this screen is switched off, pending avatar loads 0 and 1 are cancelled.
                if (fragOnOff.fragclass == Main.class && !fragOnOff.on) {
                    RuntimeStorage.avas.cancelLoad(0);
                    RuntimeStorage.avas.cancelLoad(1);
                }
            } else {
                if ((messageHead & 0x800000) != 0) {
                    // Trial mode means the pincode is exactly four digits: "1234" shows the
                    // unlocked icon, "12345" shows none.
                    boolean trialMode=Bench.isAllDigits(App.settings.pincode) && App.settings.pincode.length() == 4;
                    ui.toolbar.setTitleIcon(trialMode ? R.drawable.ic_unlocked : 0);
                    if (message !=null) {
                        // A null message only updates the icon; the first text creates the
                        // animator and later texts reuse it.
                        if (title == null) {
                            Anim.TextAcceptor textAcceptor = new Anim.TextAcceptor() {
                                @Override
                                public void setText(CharSequence text) {
                                    ui.toolbar.setTitle(text, true);
                                }
                            };
                            title = new Anim.TextAnimator(textAcceptor, (String) message, 0);
                        }
                        else
                            title.setText((String) message, 0);
                    }
                }
            }
        }
    }

    @Override
    protected View buildView(LayoutInflater inflater, ViewGroup container) {
        ui = FragMainBinding.inflate(inflater, container, false);
        // The title is cleared and any animator from an earlier view is reset, so old text does
        // not carry into the new toolbar.
        ui.toolbar.setTitle((CharSequence) null, true);
        if (title!=null) title.setText(null, 0);
        ui.toolbar.setOnTitleClick(() -> {
            boolean trialMode=Bench.isAllDigits(App.settings.pincode) && App.settings.pincode.length() == 4;
            if (trialMode) {
                MainActivity.inst().lockApp();
            }
        });
        ui.toolbar.initLeftIcon(Consts.DpToPix(4.0F), App.getResDrawable(R.drawable.logoinfo), view -> {
            if (CoreApp.ca().clickLocked()) return;
            aAlpha();
            Anim.circleZoom(ui.getRoot(), view, App.getResColor(R.color.commonbutton));
            CoreApp.ca().toFrag(Info.class);
        });

        ui.toolbar.initRiteIcons(Consts.DpToPix(11.0F), new Drawable[]{App.getResDrawable(R.drawable.ic_tsvetok), App.getResDrawable(R.drawable.ic_man)}, (view, buttonNr) -> {
            // Every button checks clickLocked first, so a tap during a transition does nothing.
            if (CoreApp.ca().clickLocked()) return;
            if (buttonNr == 0) {
                aAlpha();
                Anim.circleZoom(ui.getRoot(), view, App.getResColor(R.color.commonbutton));
                CoreApp.ca().toFrag(Karma.class);
            }
            if (buttonNr == 1) {
                aAlpha(true);
                Anim.circleZoom(ui.getRoot(), view, App.getResColor(R.color.commonbutton));
                MainActivity.inst().showProfileOrReg();
            }
        });
        refreshAva();

        ui.vp.addScrollTracker((position, nextPosition, percentage) -> Search.scrolling());
        ui.nav.prepare(BaseTab.buildController(), ui.vp, getChildFragmentManager());
        // Restores the tab kept in curtab after the pager and nav bar have been linked.
        ui.nav.setCurrent(curtab);

        ui.addstory.setOnClickListener(view -> {
            if (CoreApp.ca().clickLocked()) return;
            aAlpha();
            // The zoom animation runs only when summonNewStory returns true.
            if (com.velrorix.odigo.uispecial.I.summonNewStory())
                Anim.circleZoom(ui.getRoot(), (View) ui.addstory.getParent(), App.getResColor(R.color.commonbutton));
        });
        CallProxy.post(100, MainActivity.inst()::updatePlashka);
        CoreApp.ca().fs(false);
        return ui.getRoot();
    }

    @Override
    public void onBackShown() {
        // ui is null until buildView has run, so the nav bar is resynced only once it exists.
        if (ui!=null && curtab != ui.nav.getCurrent()) ui.nav.setCurrent(curtab);

        // Tab 1 gets a Search refresh event and tab 0 a Friends refresh with parameters (null,
        // 16); other tabs get none.
        if (curtab ==1)
            G.get().summon(0x400000, Search.class);
        else if (curtab ==0)
            G.get().summon(0x200000, new Friends.RefreshParams(null, 16));
        super.onBackShown();
    }


    @Override
    public boolean doBack() {
        throw new RuntimeException();
    }

}
