/*
 * Provides the search tab: the user sets filters (age range, gender, interests, nearby or
 * everywhere) and starts a search through App.meteor.execSearch. Afterwards the tab shows the
 * active pickup's parameters, a status text and hint lines. statevis chooses between the parameter
 * panel and the info/flow panels, and refreshNow rebuilds every view; refresh schedules refreshNow
 * only while the tab is current. Events that arrive through globalEvent trigger refreshes,
 * location status updates, animation pauses and counter updates. The background animation runs
 * only while the stopanim bit mask is zero and no temporary hold is pending; ui must exist, so
 * createView has to run before the other methods.
 */
package com.velrorix.odigo.tabs;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.G;
import com.velrorix.odigo.Location;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.RangeSeekBar;
import com.velrorix.odigo.databinding.TabSearchBinding;
import com.velrorix.odigo.frags.F;
import com.velrorix.odigo.frags.Interests;
import com.velrorix.odigo.frags.Main;
import com.velrorix.odigo.net.CommCore;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.odigo.uispecial.InfoText;
import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.ctls.SmoothCheckBox;

import java.util.ArrayList;

public class Search extends BaseTab {
    /**
     * Bits of stopanim, and any set bit keeps the background paused: SAR_INVISIBLE while the tab
     * is deselected, SAR_MAINFRAGOFF while the Main fragment reports off, SAR_NOPICKUP while no
     * pickup is active.
     */
    static int SAR_INVISIBLE = 1;
    static int SAR_MAINFRAGOFF = 16;
    static int SAR_NOPICKUP = 8;
    /**
     * Number of dots appended to the detecting status, cycling 3, 4, 5, 1, 2, 3 and so on, because
     * it is incremented after use and reset to 1 once it passes 5.
     */
    int numofdots = 3;
    /**
     * Starts with SAR_NOPICKUP so the animation stays paused until updateAnimation sees an active
     * pickup.
     */
    int stopanim = SAR_NOPICKUP;
    /**
     * Uptime in milliseconds until which the animation is held paused after scrolling.
     */
    long temporarystopanimtime = 0;
    /**
     * Queued runnable that ends the temporary hold; while it is non-null no second one is posted.
     */
    Runnable descroller;
    TabSearchBinding ui;
    InfoText info;
    Interfaces.BoolResult ract;
    /**
     * Five hint lines that refreshNow fills in order from the first pickup's foundbits.
     */
    TextView[] infoc = new TextView[5];

    /**
     * Static, so counts received while no tab instance exists are still shown on the next refresh.
     */
    static int prevAll = 0, prevPickups = 0;


    /**
     * Most recent values recorded by addpin, oldest first, never more than 10.
     */
    ArrayList<Integer> pins = new ArrayList<>();

    private void addpin(int value) {
        pins.add(value);
        while(pins.size() > 10)
            pins.remove(0);
    }

    /**
     * True when the last values.length entries equal values in the same order; index size + i -
     * length walks the tail, so with 6 pins and 4 values it compares indexes 2 to 5. An empty
     * argument list returns true.
     */
    private boolean ispin(int... values) {
        if(values.length > pins.size())
            return false;
        for(int i = 0; i < values.length; i++) {
            int p = pins.get(pins.size() + i - values.length);
            if(p != values[i])
                return false;
        }
        return true;
    }

    // hidden sequence of "any age" clicks enables the counters
    private void checkpins() {
        // Each any-age click records the lower and then the upper bound, so this matches two
        // consecutive clicks made with ranges 25–36 and then 27–47.
        if(ispin(25, 36, 27, 47)) {
            App.settings.show_count = true;
            refreshNow();
        }
    }

    private void updateGeoStatus() {
        updateGeoStatus(false);
    }
    /**
     * anim shakes the status line only in the location-off cases.
     */
    private void updateGeoStatus(boolean anim) {
        if(!App.settings.sendgeo) {
            StringBuilder status = new StringBuilder(App.gets(R.string.main_alert_gps_off_app));
            ui.locstatus.setVisibility(View.VISIBLE);
            ui.locstatus.setText(status);
            if(anim)
                Anim.shake(ui.locstatus, Consts.dp3);
        } else {
            StringBuilder status = new StringBuilder(App.gets(R.string.main_alert_gps_on));
            boolean anim2 = false;
            // The system-off, forbidden and unsupported cases win over detecting, so no dots are
            // shown then.
            if(Location.isSystemOff() || Location.isForbidden() || Location.unsupported) {
                status = new StringBuilder(App.gets(R.string.main_alert_gps_off));
                if(anim)
                    Anim.shake(ui.locstatus, Consts.dp3);
            } else if(Location.isDetecting()) {
                status = new StringBuilder(App.gets(R.string.main_where_inprogress));
                anim2 = true;
            }
            if(anim2) {
                for(int i = 0; i < numofdots; i++)
                    status.append('.');
                numofdots++;
                if(numofdots > 5)
                    numofdots = 1;
            }
            // Re-posts itself while the tab is current, which animates the dots and keeps the text
            // up to date; it stops once the tab is deselected.
            if(is_current)
                G.delayCall(4, this::updateGeoStatus);
            ui.locstatus.setVisibility(View.VISIBLE);
            ui.locstatus.setText(status);
            // Only the button highlight is synced here; App.settings is not changed.
            if(Location.isWorking() && App.settings.nearby && !ui.rangeNearby.isActivated()) {
                ui.rangeEverywhere.setActivated(false);
                ui.rangeNearby.setActivated(true);
            }
        }
    }
    /**
     * Returns 0, 1 or 2 as described below, and also sets panel visibility, may ask for a rating,
     * fills the top info labels and rebinds the research and edit buttons.
     */
    private int statevis() {
        // 0 - never pressed, 1 - pressed & paused, 2 - pressed & running
        int state = App.meteor.isAnyActivePickup() ? 2 : App.settings.search_pressed ? 1 : 0;
        if(state == 0) {
            ui.params.setVisibility(View.VISIBLE);
            ui.infos.setVisibility(View.GONE);
            ui.flow.setVisibility(View.GONE);
        } else {
            ui.params.setVisibility(View.GONE);
            ui.infos.setVisibility(View.VISIBLE);
            ui.flow.setVisibility(View.VISIBLE);
        }
        ui.searchpaused.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        // The rating prompt is considered only when nothing is running, the search count exceeds
        // sclim and Main resumed over 10 s ago. The posted check repeats the conditions because
        // the top fragment or current tab may have changed within the 100 ms.
        if(state < 2) {
            if (App.settings.searchcount > App.settings.sclim) {
                if(SystemClock.elapsedRealtime() - Main.lastResumeTime > 10000) {
                    CallProxy.post(100, () -> {
                        if(CoreApp.ca().isTop(Main.class)) {
                            if (is_current && App.settings.searchcount > App.settings.sclim) {
                                I.askRate();
                            }
                        }
                    });
                }
            }
        }
        if(state != 0) {
            CommCore.Pickup pick = App.meteor.getAnyActivePickup();
            // Values of an active pickup take precedence over the stored filter settings.
            int gender = pick != null ? pick.getGender() : App.settings.other_gender;
            if(gender == 1)
                ui.tiGender.setText(App.gets(R.string.search_top_info_male));
            else if(gender == 2)
                ui.tiGender.setText(App.gets(R.string.search_top_info_female));
            else
                ui.tiGender.setText(App.gets(R.string.search_top_info_any_gender));
            boolean age_any = App.settings.other_age_any;
            int age0 = App.settings.other_age_0;
            int age1 = App.settings.other_age_1;
            if(pick != null) {
                // The range 0–99 is treated as any age.
                age_any = pick.hAgeRange[0] == 0 && pick.hAgeRange[1] == 99;
                if(!age_any) {
                    age0 = pick.hAgeRange[0];
                    age1 = pick.hAgeRange[1];
                }
            }
            if(age_any)
                ui.tiAge.setText(App.gets(R.string.search_top_info_any_age));
            else if(age0 == age1)
                ui.tiAge.setText(Utils.makeYears(age0));
            else
                ui.tiAge.setText(Utils.replacer(App.gets(R.string.age_range), "" + age0, "" + age1));
            if(pick != null) {
                ui.tiNearby.setVisibility(pick.nearby ? View.VISIBLE : View.GONE);
                ui.tiEverywhere.setVisibility(!pick.nearby ? View.VISIBLE : View.GONE);
                ui.tiInts.setVisibility(pick.searchByInterest ? View.VISIBLE : View.GONE);
            } else {
                // Without a pickup, nearby is shown only when both nearby and sendgeo are on;
                // everywhere is shown in every other case.
                ui.tiNearby.setVisibility(App.settings.nearby && App.settings.sendgeo ? View.VISIBLE : View.GONE);
                ui.tiEverywhere.setVisibility(!App.settings.nearby || !App.settings.sendgeo ? View.VISIBLE : View.GONE);
                ui.tiInts.setVisibility(App.settings.search_by_ints ? View.VISIBLE : View.GONE);
            }
            ui.research.setOnClickListener(v -> {
                runSearch();
            });
            ui.edit.setOnClickListener(v -> {
                // Clearing search_pressed lets statevis return 0 again when no pickup is active,
                // so the parameter panel reappears. 4194304 is 0x400000, which globalEvent pairs
                // with Search.class to refresh.
                if(App.settings.search_pressed) {
                    App.settings.search_pressed = false;
                    App.saveSettings();
                }
                G.get().summon(4194304, Search.class);
            });
        }
        return state;
    }

    /**
     * Turns interest search off when no interests exist and unchecks the box 500 ms later with
     * animation; it runs on each refresh and when the Interests fragment closes.
     */
    private void rechecksbi() {
        if (!App.settings.isAnyInterest() && App.settings.search_by_ints) {
            App.settings.search_by_ints = false;
            App.saveSettings();
            CallProxy.post(500, () -> {
                ui.byint.setChecked(false, true);
            });
        }
    }
    @Override
    public View getRoot() {
        return ui.getRoot();
    }

    @Override
    public void createView(LayoutInflater inflater, ViewGroup parent) {
        ui = TabSearchBinding.inflate(inflater, parent, false);
        infoc[0] = ui.infoC0;
        infoc[1] = ui.infoC1;
        infoc[2] = ui.infoC2;
        infoc[3] = ui.infoC3;
        infoc[4] = ui.infoC4;
        // Keeps the background paused until animation() decides it may run.
        ui.bg.pauseAnimation();
        statevis();

        // Info text width is three quarters of the screen width.
        info = new InfoText(ui.info, (Consts.screenWidth() * 3) / 4, true);
        ui.locstatus.setVisibility(View.GONE);
        ui.bcancel.setOnClickListener(v -> {
            App.meteor.cancelPickup(null);
        });

        // Without the user's own age, the age filter is forced to any.
        if (App.settings.my_age_0 == 0 && App.settings.my_age_1 == 0)
            App.settings.other_age_any = true;        // no my age

        ui.byint.setOnCheckedChangeListener((SmoothCheckBox v, boolean checked) -> {
            // Early return, so a programmatic setChecked that matches the setting causes no save.
            // Checking it with no interests opens Interests, and rechecksbi clears it again if
            // none are added.
            if (App.settings.search_by_ints == checked)
                return;
            if (!App.settings.isAnyInterest() && checked) {
                F.aRect(ui.byintspanel);
                CoreApp.ca().toFrag(Interests.class);
            }
            App.settings.search_by_ints = checked;
            App.saveSettings();
        });
        ui.byint.setParentHandler(v -> {
            v.setChecked(!App.settings.search_by_ints, true);
        });
        ui.byintspanel.setOnLongClickListener(v -> {
            F.aRect(ui.byintspanel);
            CoreApp.ca().toFrag(Interests.class);
            return true;
        });
        // Same correction as rechecksbi but without the delayed UI update, done before the initial
        // setChecked.
        if (App.settings.search_by_ints && !App.settings.isAnyInterest()) {
            App.settings.search_by_ints = false;
            App.saveSettings();
        }
        ui.byint.setChecked(App.settings.search_by_ints);

        RangeSeekBar age = ui.age;
        age.setSelectedMinValue(App.settings.other_age_0);
        age.setSelectedMaxValue(App.settings.other_age_1);
        age.setNotifyWhileDragging(true);
        ui.sbpanel.setVisibility(App.settings.other_age_any ? View.GONE : View.VISIBLE);
        ui.otherAge0.setActivated(App.settings.other_age_any);
        ui.otherAge1.setActivated(!App.settings.other_age_any);
        // Shows a single years value when the bounds are equal; otherwise the lower bound is shown
        // as at least 18, so 16 and 30 become "18" and "30" in age_range.
        Runnable refreshage = () -> {
            if (App.settings.other_age_0 == App.settings.other_age_1)
                ui.otherAge1.setText(Utils.makeYears(App.settings.other_age_0));
            else {
                int ag0 = App.settings.other_age_0;
                if (ag0 < 18) ag0 = 18;
                ui.otherAge1.setText(Utils.replacer(App.gets(R.string.age_range), "" + ag0, ("" + App.settings.other_age_1)));
            }
        };
        refreshage.run();

        // Only marks settings dirty; ract saves them later. One drag callback may change both
        // bounds, each change rerunning refreshage.
        age.setOnRangeSeekBarChangeListener((RangeSeekBar.OnRangeSeekBarChangeListener<Integer>) (bar, min, max) -> {
            if (App.settings.other_age_0 != min) {
                App.settings.other_age_any = false;
                App.settings.other_age_0 = min;
                App.settings_dirty = true;
                refreshage.run();
            }
            if (App.settings.other_age_1 != max) {
                App.settings.other_age_any = false;
                App.settings.other_age_1 = max;
                App.settings_dirty = true;
                refreshage.run();
            }
        });
        ui.otherAge0.setOnClickListener(v -> {
            App.settings.other_age_any = true;
            ui.otherAge0.setActivated(true);
            ui.otherAge1.setActivated(false);
            ui.sbpanel.setVisibility(View.GONE);
            App.saveSettings();
            // Records both bounds for the hidden click sequence checked by checkpins.
            addpin(App.settings.other_age_0);
            addpin(App.settings.other_age_1);
            checkpins();
        });
        ui.otherAge1.setOnClickListener(v -> {
            // Without the user's own age, I.noAge gets two callbacks: the first applies the
            // specific-age selection, the second restores the any-age highlight.
            if (App.settings.my_age_0 == 0 && App.settings.my_age_1 == 0) {
                I.noAge(() -> {
                    App.settings.other_age_any = false;
                    ui.otherAge0.setActivated(false);
                    ui.otherAge1.setActivated(true);
                    ui.sbpanel.setVisibility(View.VISIBLE);
                    App.saveSettings();
                }, () -> {
                    ui.otherAge0.setActivated(true);
                    ui.otherAge1.setActivated(false);
                });
            } else {
                App.settings.other_age_any = false;
                ui.otherAge0.setActivated(false);
                ui.otherAge1.setActivated(true);
                ui.sbpanel.setVisibility(View.VISIBLE);
                App.saveSettings();
            }
        });

        Runnable refgen = () -> {
            ui.otherGender0.setActivated(App.settings.other_gender == 0);
            ui.otherGender1.setActivated(App.settings.other_gender == 1);
            ui.otherGender2.setActivated(App.settings.other_gender == 2);
        };
        refgen.run();
        ui.otherGender0.setOnClickListener(v -> {
            App.settings.other_gender = 0;
            refgen.run();
            App.saveSettings();
        });
        // A specific gender without the user's own gender goes through I.noGender, whose callback
        // resets the choice to any and saves.
        Runnable checkgender = () -> {
            if (App.settings.other_gender != 0 && App.settings.my_gender == 0) {
                I.noGender(() -> {
                    App.settings.other_gender = 0;
                    ui.otherGender0.setActivated(true);
                    ui.otherGender1.setActivated(false);
                    ui.otherGender2.setActivated(false);
                    App.saveSettings();
                });
            }
        };
        ui.otherGender1.setOnClickListener(v -> {
            App.settings.other_gender = 1;
            refgen.run();
            App.saveSettings();
            if (App.settings.my_gender == 0)
                CallProxy.post(100, checkgender);
        });
        ui.otherGender2.setOnClickListener(v -> {
            App.settings.other_gender = 2;
            refgen.run();
            App.saveSettings();
            if (App.settings.my_gender == 0)
                CallProxy.post(100, checkgender);
        });

        // Updates the location status, posts the nearby flag to MainActivity.updateGeo and saves
        // settings that drag or range changes marked dirty.
        ract = en -> {
            updateGeoStatus();
            CallProxy.post(100, () -> MainActivity.inst().updateGeo(en, en));
            if (App.settings_dirty) App.saveSettings();
        };
        ract.rslt(false);
        ui.rangeEverywhere.setOnClickListener(v -> {
            App.settings.nearby = false;
            ui.locstatus.setVisibility(View.GONE);
            App.settings_dirty = true;
            ui.rangeEverywhere.setActivated(true);
            ui.rangeNearby.setActivated(false);
            ract.rslt(false);
        });
        ui.rangeNearby.setOnClickListener(v -> {
            App.settings.nearby = true;
            App.settings_dirty = true;
            ui.rangeEverywhere.setActivated(false);
            ui.rangeNearby.setActivated(true);
            ract.rslt(true);
        });
        ui.search.setOnClickListener(v -> runSearch());
        // Nearby is restored only when sendgeo is also on; otherwise callOnClick runs the
        // everywhere handler, which sets nearby to false and saves through ract.
        if (App.settings.nearby && App.settings.sendgeo) {
            ui.rangeEverywhere.setActivated(false);
            ui.rangeNearby.setActivated(true);
        } else
            ui.rangeEverywhere.callOnClick();
        // 423653384 is 0x19407008, the union of every bit tested in globalEvent.
        G.get().reg(this, 423653384);
        updateGeoStatus();
        refresh();
    }

    /**
     * Refuses to search for unregistered accounts or when G bit 8 is set, and for nearby searches
     * while the location is still being detected and no location is known.
     */
    private void runSearch() {
        if (!App.acc.isRegistered() || G.get().isBit(8)) {
            I.askAlert(R.string.main_alert_not_reg);
            return;
        }
        if (App.settings.sendgeo && Location.getLocation() == null && Location.isDetecting() && App.settings.nearby) {
            I.askAlert(R.string.main_alert_cant_search_geo);
            return;
        }
        // On success the callback broadcasts 2097152 (0x200000), hides the parameters, marks
        // search pressed once and schedules a refresh.
        App.meteor.execSearch(true, () -> {
            G.get().summon(2097152);
            ui.params.setVisibility(View.GONE);
            if (!App.settings.search_pressed) {
                App.settings.search_pressed = true;
                App.saveSettings();
            }
            refresh();
        });
    }

    /**
     * Deferred through G.delayCall and skipped while not current; onSelected calls it, so a
     * deselected tab catches up when selected again.
     */
    private void refresh() {
        if (is_current)
            G.delayCall(9, this::refreshNow);
    }

    private void refreshNow() {
        if(!isInitialized())
            return;
        // These clicks re-apply the any-age and any-gender states; the age click also appends both
        // bounds to pins on every refresh.
        if(App.settings.other_age_any) ui.otherAge0.performClick();
        if(App.settings.my_gender == 0) ui.otherGender0.performClick();
        int state = statevis();
        int cancelvis = App.meteor.isAnyActivePickup() ? View.VISIBLE : View.GONE;
        ui.cancelarea.setVisibility(cancelvis);
        ui.infoCount2.setVisibility(!App.settings.show_count ? View.GONE : cancelvis);
        // State 0 leaves the resource at 0; state 1 forces the nothing text; state 2 picks captcha
        // or searching, and searching becomes the offline text when not logged in.
        int inforsrc = 0;
        if(state != 0)
            inforsrc = App.meteor.isAnyActivePickup() ? (App.meteor.isAnyPickupWithCaptcha() ? R.string.search_enter_captcha : R.string.search_searching_text) : R.string.search_nothing_text;
        if(state == 1)
            inforsrc = R.string.search_nothing_text;
        if(inforsrc == R.string.search_searching_text && !App.meteor.isLoggedIn())
            inforsrc = R.string.search_searching_offline;
        info.setText(inforsrc);
        String forinfos = Utils.replacer(R.string.search_pickups_count_text, "" + prevPickups);
        ui.infoCount1.setText(forinfos);
        ui.infoCount2.setText(forinfos);
        ui.infoCount1.setVisibility(App.settings.show_count ? View.VISIBLE : View.GONE);
        statallUpdate();
        ui.infoCountAll.setVisibility(App.settings.show_count ? View.VISIBLE : View.GONE);

        // Hint order is age (bit 2), language (4), range (8, only with a positive distance),
        // interests (0x10), other (1), then a background hint if any of those five bits is set and
        // a slot remains. For foundbits 6 this fills age, language and background, and hides slots
        // 3 and 4.
        if(inforsrc == R.string.search_searching_text) {
            int cnt = 0;
            CommCore.ActualPickup pick = App.meteor.findFirstPickup();
            if(pick != null) {
                if((pick.foundbits & 2) != 0) {
                    infoc[cnt].setVisibility(View.VISIBLE);
                    infoc[cnt].setText(App.gets(R.string.coincided_no_age));
                    cnt++;
                }
                if((pick.foundbits & 4) != 0) {
                    infoc[cnt].setVisibility(View.VISIBLE);
                    infoc[cnt].setText(App.gets(R.string.coincided_no_lang));
                    cnt++;
                }
                if((pick.foundbits & 8) != 0 && pick.distance > 0) {
                    infoc[cnt].setVisibility(View.VISIBLE);
                    infoc[cnt].setText(Utils.replacer(R.string.coincided_no_range, "" + pick.distance));
                    cnt++;
                }
                if((pick.foundbits & 0x10) != 0) {
                    infoc[cnt].setVisibility(View.VISIBLE);
                    infoc[cnt].setText(App.gets(R.string.coincided_no_interests));
                    cnt++;
                }
                if((pick.foundbits & 1) != 0) {
                    infoc[cnt].setVisibility(View.VISIBLE);
                    infoc[cnt].setText(App.gets(R.string.coincided_no_other));
                    cnt++;
                }
                // With all five bits set and a positive distance, the five coincidence lines use
                // every slot, so cnt < infoc.length skips the background hint.
                if((pick.foundbits & 0x1f) != 0 && cnt < infoc.length) {
                    infoc[cnt].setVisibility(View.VISIBLE);
                    infoc[cnt].setText(App.gets(R.string.search_may_background_text));
                    cnt++;
                }
            }
            for(int i = cnt; i < infoc.length; i++)
                infoc[i].setVisibility(View.GONE);
        } else
            for(int i = 0; i < infoc.length; i++)
                infoc[i].setVisibility(View.GONE);
        updateAnimation();
        if(ract != null)
            ract.rslt(false);
        rechecksbi();
        updateGeoStatus();
    }
    private void updateAnimation() {
        // Clears SAR_NOPICKUP when a pickup is active and sets it otherwise.
        animation(SAR_NOPICKUP, App.meteor.isAnyActivePickup());
    }
    @Override
    protected void onSelected() {
        // Clearing SAR_INVISIBLE alone does not resume anything; the refresh that follows reaches
        // updateAnimation, which re-evaluates the mask.
        stopanim &= (~SAR_INVISIBLE) & 0xffffffff;
        refresh();
    }
    @Override
    protected void onDeselected() {
        stopanim |= SAR_INVISIBLE;
        if(isInitialized())
            ui.bg.pauseAnimation();
    }
    /**
     * Broadcasts Anim.class under 0x10000000, which globalEvent turns into a 300 ms pause.
     */
    public static void scrolling() {
        G.get().summon(268435456, Anim.class);
    }
    /**
     * kind true clears the set bits and false sets them; set 0 only re-evaluates. sz1 is 1 when
     * the background is paused and sz2 is 1 when it should be; the method acts only when they
     * differ.
     */
    private void animation(int set, boolean kind) {
        int sz1 = ui.bg.isAnimating() ? 0 : 1;
        if(kind)
            stopanim &= (~set) & 0xffffffff;
        else
            stopanim |= set;
        int sz2 = stopanim != 0 ? 1 : 0;
        if(!is_current)
            sz2 = 1;
        long now = SystemClock.uptimeMillis();
        // During a hold, descroller first runs after 300 ms and reposts itself for the remaining
        // time, so later scrolls that push the deadline further are honoured before animation(0,
        // false) re-evaluates.
        if(temporarystopanimtime > now) {
            sz2 = 1;
            if (descroller == null)
                CallProxy.post(300, descroller = () -> {
                    long now2 = SystemClock.uptimeMillis();
                    if (temporarystopanimtime > now2)
                        CallProxy.post((int) (temporarystopanimtime - now2), descroller);
                    else {
                        descroller = null;
                        animation(0, false);
                    }
                });
        }
        if(sz1 != sz2) {
            if(sz2 != 0) {
                ui.bg.pauseAnimation();
            } else {
                // The resume waits for setAnmDone and checks stopanim again, since it may have
                // changed in the meantime.
                CoreApp.ca().setAnmDone(() -> {
                    if (stopanim == 0)
                        ui.bg.resumeAnimation();
                });
            }
        }
    }

    /**
     * A distinct payload type, so globalEvent can recognise the all-users count with instanceof.
     */
    private static class StatAll {
        int statValue;
        StatAll(int sv) {statValue = sv;}
    }
    /**
     * Stores the value and broadcasts it under 0x10000000, where globalEvent stores it again and
     * updates the label.
     */
    public static void statAll(int sv) {
        prevAll = sv;
        G.get().summon(268435456, new StatAll(sv));
    }
    /**
     * Stores the value and broadcasts 0x400000 with Search.class, which globalEvent turns into a
     * refresh.
     */
    public static void statPickups(int sv) {
        prevPickups = sv;
        G.get().summon(4194304, Search.class);
    }
    @Override
    public Object unique() {
        return Search.class;
    }

    @Override
    public void globalEvent(int cmd, Object data) {
        if((cmd & 0x9000000) != 0)
            refresh();
        if((cmd & 0x400000) != 0 && Search.class.equals(data))
            refresh();
        if((cmd & 0x1000) != 0)
            updateGeoStatus();
        // On 0x6000 events, when nearby is set or location is unsupported, the buttons fall back
        // to everywhere; the shake happens only if nearby was highlighted, and settings.nearby is
        // left unchanged.
        if((cmd & 0x6000) != 0) {
            if(App.settings.nearby || Location.unsupported) {
                updateGeoStatus(ui.rangeNearby.isActivated());
                ui.rangeEverywhere.setActivated(true);
                ui.rangeNearby.setActivated(false);
            }
        }
        if((cmd & 0x10000000) != 0) {
            if (data == Anim.class) {
                temporarystopanimtime = SystemClock.uptimeMillis() + 300;
                animation(0, false);
            }
            if(data instanceof StatAll) {
                prevAll = ((StatAll)data).statValue;
                statallUpdate();
            }
        }
        // For bit 8 the data is cast to Glob.FragOnOff: Main turning off sets SAR_MAINFRAGOFF and
        // turning on clears it, and Interests closing rechecks interest search.
        if((cmd & 8) != 0) {
            if(((Glob.FragOnOff)data).fragclass == Main.class)
                animation(SAR_MAINFRAGOFF, ((Glob.FragOnOff)data).on);
            if(((Glob.FragOnOff)data).fragclass == Interests.class && !((Glob.FragOnOff)data).on)
                rechecksbi();
        }
    }
    private void statallUpdate() {
        ui.infoCountAll.setText(Utils.replacer(R.string.main_statistic_users, "" + prevAll));
    }
    /**
     * Static icon and title resources for this tab.
     */
    public static int icon() {return R.drawable.ic_search;}
    public static int title() {return R.string.nav_search;}
}
