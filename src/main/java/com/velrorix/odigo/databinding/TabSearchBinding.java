/*
 * Holds typed references to the 37 views of the tab_search layout that are looked up by id, plus
 * the layout's RelativeLayout root. Both inflate overloads inflate R.layout.tab_search and pass
 * the resulting root to bind. bind is the only place instances are created, through the private
 * constructor. It resolves each view in a fixed sequence and stops at the first id it cannot find,
 * throwing a NullPointerException that names that id, so a returned binding has every field set.
 * Callers reach the views through the public final fields and the root through getRoot.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.RangeSeekBar;
import com.velrorix.toolkit.ui.ctls.SmoothCheckBox;

import org.apmem.tools.layouts.FlowLayout;

public final class TabSearchBinding implements ViewBinding {
  /**
   * The inflated or bound layout root. It is private and exposed only through getRoot, and it is
   * typed as RelativeLayout because bind casts the root to that class.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public field below holds the view whose id is the field name written in snake case, for
   * example age for R.id.age and infoC0 for R.id.info_c_0. The field type is the class bind
   * expects at that id, so a view of another class there fails with a ClassCastException in bind.
   */
  @NonNull
  public final RangeSeekBar age;

  @NonNull
  public final Button bcancel;

  @NonNull
  public final LottieAnimationView bg;

  @NonNull
  public final SmoothCheckBox byint;

  @NonNull
  public final LinearLayout byintspanel;

  @NonNull
  public final LinearLayout cancelarea;

  @NonNull
  public final Button edit;

  @NonNull
  public final FlowLayout flow;

  @NonNull
  public final TextView info;

  /**
   * infoC0 through infoC4 map to info_c_0 through info_c_4, a run of five TextViews that bind
   * looks up one after another.
   */
  @NonNull
  public final TextView infoC0;

  @NonNull
  public final TextView infoC1;

  @NonNull
  public final TextView infoC2;

  @NonNull
  public final TextView infoC3;

  @NonNull
  public final TextView infoC4;

  /**
   * infoCount1, infoCount2 and infoCountAll map to info_count_1, info_count_2 and info_count_all.
   */
  @NonNull
  public final TextView infoCount1;

  @NonNull
  public final TextView infoCount2;

  @NonNull
  public final TextView infoCountAll;

  @NonNull
  public final LinearLayout infos;

  @NonNull
  public final TextView locstatus;

  /**
   * otherAge0 and otherAge1 map to other_age_0 and other_age_1, and the three otherGender buttons
   * follow the same numbering from 0 to 2.
   */
  @NonNull
  public final Button otherAge0;

  @NonNull
  public final Button otherAge1;

  @NonNull
  public final Button otherGender0;

  @NonNull
  public final Button otherGender1;

  @NonNull
  public final Button otherGender2;

  @NonNull
  public final ScrollView params;

  @NonNull
  public final Button rangeEverywhere;

  @NonNull
  public final Button rangeNearby;

  @NonNull
  public final Button research;

  @NonNull
  public final LinearLayout researcharea;

  @NonNull
  public final LinearLayout sbpanel;

  @NonNull
  public final Button search;

  @NonNull
  public final RelativeLayout searchpaused;

  /**
   * The ti-prefixed TextViews map to ids starting with ti_, for example tiEverywhere to
   * R.id.ti_everywhere.
   */
  @NonNull
  public final TextView tiAge;

  @NonNull
  public final TextView tiEverywhere;

  @NonNull
  public final TextView tiGender;

  @NonNull
  public final TextView tiInts;

  @NonNull
  public final TextView tiNearby;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   * The parameter order matches both the field order and the lookup order in bind, and the call in
   * bind is positional, so a new view must be inserted at the same place in all three.
   */
  private TabSearchBinding(@NonNull RelativeLayout rootView, @NonNull RangeSeekBar age,
      @NonNull Button bcancel, @NonNull LottieAnimationView bg, @NonNull SmoothCheckBox byint,
      @NonNull LinearLayout byintspanel, @NonNull LinearLayout cancelarea, @NonNull Button edit,
      @NonNull FlowLayout flow, @NonNull TextView info, @NonNull TextView infoC0,
      @NonNull TextView infoC1, @NonNull TextView infoC2, @NonNull TextView infoC3,
      @NonNull TextView infoC4, @NonNull TextView infoCount1, @NonNull TextView infoCount2,
      @NonNull TextView infoCountAll, @NonNull LinearLayout infos, @NonNull TextView locstatus,
      @NonNull Button otherAge0, @NonNull Button otherAge1, @NonNull Button otherGender0,
      @NonNull Button otherGender1, @NonNull Button otherGender2, @NonNull ScrollView params,
      @NonNull Button rangeEverywhere, @NonNull Button rangeNearby, @NonNull Button research,
      @NonNull LinearLayout researcharea, @NonNull LinearLayout sbpanel, @NonNull Button search,
      @NonNull RelativeLayout searchpaused, @NonNull TextView tiAge, @NonNull TextView tiEverywhere,
      @NonNull TextView tiGender, @NonNull TextView tiInts, @NonNull TextView tiNearby) {
    this.rootView = rootView;
    this.age = age;
    this.bcancel = bcancel;
    this.bg = bg;
    this.byint = byint;
    this.byintspanel = byintspanel;
    this.cancelarea = cancelarea;
    this.edit = edit;
    this.flow = flow;
    this.info = info;
    this.infoC0 = infoC0;
    this.infoC1 = infoC1;
    this.infoC2 = infoC2;
    this.infoC3 = infoC3;
    this.infoC4 = infoC4;
    this.infoCount1 = infoCount1;
    this.infoCount2 = infoCount2;
    this.infoCountAll = infoCountAll;
    this.infos = infos;
    this.locstatus = locstatus;
    this.otherAge0 = otherAge0;
    this.otherAge1 = otherAge1;
    this.otherGender0 = otherGender0;
    this.otherGender1 = otherGender1;
    this.otherGender2 = otherGender2;
    this.params = params;
    this.rangeEverywhere = rangeEverywhere;
    this.rangeNearby = rangeNearby;
    this.research = research;
    this.researcharea = researcharea;
    this.sbpanel = sbpanel;
    this.search = search;
    this.searchpaused = searchpaused;
    this.tiAge = tiAge;
    this.tiEverywhere = tiEverywhere;
    this.tiGender = tiGender;
    this.tiInts = tiInts;
    this.tiNearby = tiNearby;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the same root view that was given to bind, so every caller of getRoot shares that
    // one view.
    return rootView;
  }

  @NonNull
  public static TabSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with attachToParent false, so the root is inflated detached and
    // receives no layout parameters from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here because inflating with true would return the parent rather
    // than the layout root, which bind could not cast or search. The parent is still passed so the
    // inflater can build the root's layout parameters for it.
    View root = inflater.inflate(R.layout.tab_search, parent, false);
    // Attaching needs a non-null parent: with true here and a null parent, parent.addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if an id is missing, the exception is thrown with the root
    // already attached to the parent.
    return bind(root);
  }

  @NonNull
  public static TabSearchBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Every failed lookup breaks out of this labeled block to the error path below, and reaching
    // the return means all lookups succeeded. For example, if R.id.flow is absent, age through
    // edit are found, id is left at R.id.flow, and info and every later id are never checked.
    missingId: {
      // Lookups run in the same order as the constructor parameters, so when several views are
      // missing, only the first one in this sequence is reported.
      id = R.id.age;
      RangeSeekBar age = ViewBindings.findChildViewById(rootView, id);
      if (age == null) {
        break missingId;
      }

      id = R.id.bcancel;
      Button bcancel = ViewBindings.findChildViewById(rootView, id);
      if (bcancel == null) {
        break missingId;
      }

      id = R.id.bg;
      LottieAnimationView bg = ViewBindings.findChildViewById(rootView, id);
      if (bg == null) {
        break missingId;
      }

      id = R.id.byint;
      SmoothCheckBox byint = ViewBindings.findChildViewById(rootView, id);
      if (byint == null) {
        break missingId;
      }

      id = R.id.byintspanel;
      LinearLayout byintspanel = ViewBindings.findChildViewById(rootView, id);
      if (byintspanel == null) {
        break missingId;
      }

      id = R.id.cancelarea;
      LinearLayout cancelarea = ViewBindings.findChildViewById(rootView, id);
      if (cancelarea == null) {
        break missingId;
      }

      id = R.id.edit;
      Button edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.flow;
      FlowLayout flow = ViewBindings.findChildViewById(rootView, id);
      if (flow == null) {
        break missingId;
      }

      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.info_c_0;
      TextView infoC0 = ViewBindings.findChildViewById(rootView, id);
      if (infoC0 == null) {
        break missingId;
      }

      id = R.id.info_c_1;
      TextView infoC1 = ViewBindings.findChildViewById(rootView, id);
      if (infoC1 == null) {
        break missingId;
      }

      id = R.id.info_c_2;
      TextView infoC2 = ViewBindings.findChildViewById(rootView, id);
      if (infoC2 == null) {
        break missingId;
      }

      id = R.id.info_c_3;
      TextView infoC3 = ViewBindings.findChildViewById(rootView, id);
      if (infoC3 == null) {
        break missingId;
      }

      id = R.id.info_c_4;
      TextView infoC4 = ViewBindings.findChildViewById(rootView, id);
      if (infoC4 == null) {
        break missingId;
      }

      id = R.id.info_count_1;
      TextView infoCount1 = ViewBindings.findChildViewById(rootView, id);
      if (infoCount1 == null) {
        break missingId;
      }

      id = R.id.info_count_2;
      TextView infoCount2 = ViewBindings.findChildViewById(rootView, id);
      if (infoCount2 == null) {
        break missingId;
      }

      id = R.id.info_count_all;
      TextView infoCountAll = ViewBindings.findChildViewById(rootView, id);
      if (infoCountAll == null) {
        break missingId;
      }

      id = R.id.infos;
      LinearLayout infos = ViewBindings.findChildViewById(rootView, id);
      if (infos == null) {
        break missingId;
      }

      id = R.id.locstatus;
      TextView locstatus = ViewBindings.findChildViewById(rootView, id);
      if (locstatus == null) {
        break missingId;
      }

      id = R.id.other_age_0;
      Button otherAge0 = ViewBindings.findChildViewById(rootView, id);
      if (otherAge0 == null) {
        break missingId;
      }

      id = R.id.other_age_1;
      Button otherAge1 = ViewBindings.findChildViewById(rootView, id);
      if (otherAge1 == null) {
        break missingId;
      }

      id = R.id.other_gender_0;
      Button otherGender0 = ViewBindings.findChildViewById(rootView, id);
      if (otherGender0 == null) {
        break missingId;
      }

      id = R.id.other_gender_1;
      Button otherGender1 = ViewBindings.findChildViewById(rootView, id);
      if (otherGender1 == null) {
        break missingId;
      }

      id = R.id.other_gender_2;
      Button otherGender2 = ViewBindings.findChildViewById(rootView, id);
      if (otherGender2 == null) {
        break missingId;
      }

      id = R.id.params;
      ScrollView params = ViewBindings.findChildViewById(rootView, id);
      if (params == null) {
        break missingId;
      }

      id = R.id.range_everywhere;
      Button rangeEverywhere = ViewBindings.findChildViewById(rootView, id);
      if (rangeEverywhere == null) {
        break missingId;
      }

      id = R.id.range_nearby;
      Button rangeNearby = ViewBindings.findChildViewById(rootView, id);
      if (rangeNearby == null) {
        break missingId;
      }

      id = R.id.research;
      Button research = ViewBindings.findChildViewById(rootView, id);
      if (research == null) {
        break missingId;
      }

      id = R.id.researcharea;
      LinearLayout researcharea = ViewBindings.findChildViewById(rootView, id);
      if (researcharea == null) {
        break missingId;
      }

      id = R.id.sbpanel;
      LinearLayout sbpanel = ViewBindings.findChildViewById(rootView, id);
      if (sbpanel == null) {
        break missingId;
      }

      id = R.id.search;
      Button search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.searchpaused;
      RelativeLayout searchpaused = ViewBindings.findChildViewById(rootView, id);
      if (searchpaused == null) {
        break missingId;
      }

      id = R.id.ti_age;
      TextView tiAge = ViewBindings.findChildViewById(rootView, id);
      if (tiAge == null) {
        break missingId;
      }

      id = R.id.ti_everywhere;
      TextView tiEverywhere = ViewBindings.findChildViewById(rootView, id);
      if (tiEverywhere == null) {
        break missingId;
      }

      id = R.id.ti_gender;
      TextView tiGender = ViewBindings.findChildViewById(rootView, id);
      if (tiGender == null) {
        break missingId;
      }

      id = R.id.ti_ints;
      TextView tiInts = ViewBindings.findChildViewById(rootView, id);
      if (tiInts == null) {
        break missingId;
      }

      id = R.id.ti_nearby;
      TextView tiNearby = ViewBindings.findChildViewById(rootView, id);
      if (tiNearby == null) {
        break missingId;
      }

      // The cast assumes the layout root is a RelativeLayout. Any other root class makes this
      // throw a ClassCastException instead of the missing-view error.
      return new TabSearchBinding((RelativeLayout) rootView, age, bcancel, bg, byint, byintspanel,
          cancelarea, edit, flow, info, infoC0, infoC1, infoC2, infoC3, infoC4, infoCount1,
          infoCount2, infoCountAll, infos, locstatus, otherAge0, otherAge1, otherGender0,
          otherGender1, otherGender2, params, rangeEverywhere, rangeNearby, research, researcharea,
          sbpanel, search, searchpaused, tiAge, tiEverywhere, tiGender, tiInts, tiNearby);
    }
    // getResourceName turns the numeric id into its full resource name, so the message shows the
    // view's name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means bind either returns a binding whose fields are all non-null or returns
    // nothing at all.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
