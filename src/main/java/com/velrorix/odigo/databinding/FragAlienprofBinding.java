/*
 * Holds typed references to the 32 required views of the frag_alienprof layout, whose root is a
 * ClipRelativeLayout. Both inflate overloads inflate the layout and hand the root to bind. bind
 * walks the ids in a fixed order, stops at the first one that has no matching view, and throws
 * with that id's resource name. If every id is found, it passes all views to the private
 * constructor. Callers then use the public final fields and getRoot instead of calling
 * findViewById themselves.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.AvatarsView;
import com.velrorix.odigo.ctls.IMScrollView;
import com.velrorix.odigo.ctls.ScrollingIndicator;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.ScaleButton;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragAlienprofBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final LinearLayout aboutclick;

  @NonNull
  public final TextView age;

  @NonNull
  public final LinearLayout ageclick;

  @NonNull
  public final RelativeLayout avablock;

  /**
   * Because the local in bind is typed AvatarsView, the view under this id must be an AvatarsView
   * or a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final AvatarsView avatar;

  @NonNull
  public final Button chat;

  @NonNull
  public final TextView country;

  @NonNull
  public final LinearLayout countryclick;

  /**
   * Typed as plain View, so bind accepts whatever class carries this id and checks only that it
   * exists.
   */
  @NonNull
  public final View frbg;

  @NonNull
  public final ImageView frstar;

  @NonNull
  public final TextView gender;

  @NonNull
  public final LinearLayout genderclick;

  @NonNull
  public final TextView hobby;

  @NonNull
  public final LinearLayout hobbyclick;

  @NonNull
  public final TextView hobbymatch;

  @NonNull
  public final LinearLayout hobbymatchclick;

  /**
   * bind requires a ScrollingIndicator here; a view of any other class under this id fails in bind
   * with ClassCastException, not with the missing-view exception.
   */
  @NonNull
  public final ScrollingIndicator indicator;

  @NonNull
  public final ImageView karm;

  /**
   * Plain View, like frbg, likebg and shadow, so the layout may change this view's class without
   * breaking bind.
   */
  @NonNull
  public final View karmabg;

  @NonNull
  public final TextView karmn;

  @NonNull
  public final TextView langs;

  @NonNull
  public final LinearLayout langsclick;

  @NonNull
  public final TextView langtitle;

  /**
   * Must be a ScaleButton in the layout; a plain Button under this id would fail the cast in bind.
   */
  @NonNull
  public final ScaleButton like;

  @NonNull
  public final View likebg;

  @NonNull
  public final TextView login;

  @NonNull
  public final TextView notenoughkarma;

  @NonNull
  public final TextView selfinfo;

  @NonNull
  public final View shadow;

  @NonNull
  public final ImageView sign;

  /**
   * Typed IMScrollView, so the layout must use that class for this id, not a framework scroll
   * view.
   */
  @NonNull
  public final IMScrollView sv;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, with one parameter per field in the same order as bind passes them. Adding a view
   * means changing the field, this signature and the call in bind together.
   */
  private FragAlienprofBinding(@NonNull ClipRelativeLayout rootView,
      @NonNull LinearLayout aboutclick, @NonNull TextView age, @NonNull LinearLayout ageclick,
      @NonNull RelativeLayout avablock, @NonNull AvatarsView avatar, @NonNull Button chat,
      @NonNull TextView country, @NonNull LinearLayout countryclick, @NonNull View frbg,
      @NonNull ImageView frstar, @NonNull TextView gender, @NonNull LinearLayout genderclick,
      @NonNull TextView hobby, @NonNull LinearLayout hobbyclick, @NonNull TextView hobbymatch,
      @NonNull LinearLayout hobbymatchclick, @NonNull ScrollingIndicator indicator,
      @NonNull ImageView karm, @NonNull View karmabg, @NonNull TextView karmn,
      @NonNull TextView langs, @NonNull LinearLayout langsclick, @NonNull TextView langtitle,
      @NonNull ScaleButton like, @NonNull View likebg, @NonNull TextView login,
      @NonNull TextView notenoughkarma, @NonNull TextView selfinfo, @NonNull View shadow,
      @NonNull ImageView sign, @NonNull IMScrollView sv, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.aboutclick = aboutclick;
    this.age = age;
    this.ageclick = ageclick;
    this.avablock = avablock;
    this.avatar = avatar;
    this.chat = chat;
    this.country = country;
    this.countryclick = countryclick;
    this.frbg = frbg;
    this.frstar = frstar;
    this.gender = gender;
    this.genderclick = genderclick;
    this.hobby = hobby;
    this.hobbyclick = hobbyclick;
    this.hobbymatch = hobbymatch;
    this.hobbymatchclick = hobbymatchclick;
    this.indicator = indicator;
    this.karm = karm;
    this.karmabg = karmabg;
    this.karmn = karmn;
    this.langs = langs;
    this.langsclick = langsclick;
    this.langtitle = langtitle;
    this.like = like;
    this.likebg = likebg;
    this.login = login;
    this.notenoughkarma = notenoughkarma;
    this.selfinfo = selfinfo;
    this.shadow = shadow;
    this.sign = sign;
    this.sv = sv;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragAlienprofBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment; the root gets no layout
    // parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragAlienprofBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so that the inflater only borrows parent for layout parameters.
    // When attachToParent is true, parent must not be null, or addView below throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.frag_alienprof, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragAlienprofBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.aboutclick;
      // The search looks below rootView, so an id set only on the root itself is not found here.
      LinearLayout aboutclick = ViewBindings.findChildViewById(rootView, id);
      if (aboutclick == null) {
        break missingId;
      }

      id = R.id.age;
      // The order of these lookups decides which id is reported. If both age and toolbar are
      // missing, the message names age, because the sequence never reaches toolbar.
      TextView age = ViewBindings.findChildViewById(rootView, id);
      if (age == null) {
        break missingId;
      }

      id = R.id.ageclick;
      LinearLayout ageclick = ViewBindings.findChildViewById(rootView, id);
      if (ageclick == null) {
        break missingId;
      }

      id = R.id.avablock;
      RelativeLayout avablock = ViewBindings.findChildViewById(rootView, id);
      if (avablock == null) {
        break missingId;
      }

      id = R.id.avatar;
      // The assignment casts the found view to AvatarsView, so a wrong class throws
      // ClassCastException here, before the null check.
      AvatarsView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.chat;
      Button chat = ViewBindings.findChildViewById(rootView, id);
      if (chat == null) {
        break missingId;
      }

      id = R.id.country;
      TextView country = ViewBindings.findChildViewById(rootView, id);
      if (country == null) {
        break missingId;
      }

      id = R.id.countryclick;
      LinearLayout countryclick = ViewBindings.findChildViewById(rootView, id);
      if (countryclick == null) {
        break missingId;
      }

      id = R.id.frbg;
      View frbg = ViewBindings.findChildViewById(rootView, id);
      if (frbg == null) {
        break missingId;
      }

      id = R.id.frstar;
      ImageView frstar = ViewBindings.findChildViewById(rootView, id);
      if (frstar == null) {
        break missingId;
      }

      id = R.id.gender;
      TextView gender = ViewBindings.findChildViewById(rootView, id);
      if (gender == null) {
        break missingId;
      }

      id = R.id.genderclick;
      LinearLayout genderclick = ViewBindings.findChildViewById(rootView, id);
      if (genderclick == null) {
        break missingId;
      }

      id = R.id.hobby;
      TextView hobby = ViewBindings.findChildViewById(rootView, id);
      if (hobby == null) {
        break missingId;
      }

      id = R.id.hobbyclick;
      LinearLayout hobbyclick = ViewBindings.findChildViewById(rootView, id);
      if (hobbyclick == null) {
        break missingId;
      }

      id = R.id.hobbymatch;
      TextView hobbymatch = ViewBindings.findChildViewById(rootView, id);
      if (hobbymatch == null) {
        break missingId;
      }

      id = R.id.hobbymatchclick;
      LinearLayout hobbymatchclick = ViewBindings.findChildViewById(rootView, id);
      if (hobbymatchclick == null) {
        break missingId;
      }

      id = R.id.indicator;
      // Mismatched classes fail at these typed assignments; only the View-typed lookups (frbg,
      // karmabg, likebg, shadow) skip that check.
      ScrollingIndicator indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.karm;
      ImageView karm = ViewBindings.findChildViewById(rootView, id);
      if (karm == null) {
        break missingId;
      }

      id = R.id.karmabg;
      View karmabg = ViewBindings.findChildViewById(rootView, id);
      if (karmabg == null) {
        break missingId;
      }

      id = R.id.karmn;
      TextView karmn = ViewBindings.findChildViewById(rootView, id);
      if (karmn == null) {
        break missingId;
      }

      id = R.id.langs;
      TextView langs = ViewBindings.findChildViewById(rootView, id);
      if (langs == null) {
        break missingId;
      }

      id = R.id.langsclick;
      LinearLayout langsclick = ViewBindings.findChildViewById(rootView, id);
      if (langsclick == null) {
        break missingId;
      }

      id = R.id.langtitle;
      TextView langtitle = ViewBindings.findChildViewById(rootView, id);
      if (langtitle == null) {
        break missingId;
      }

      id = R.id.like;
      ScaleButton like = ViewBindings.findChildViewById(rootView, id);
      if (like == null) {
        break missingId;
      }

      id = R.id.likebg;
      View likebg = ViewBindings.findChildViewById(rootView, id);
      if (likebg == null) {
        break missingId;
      }

      id = R.id.login;
      TextView login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.notenoughkarma;
      TextView notenoughkarma = ViewBindings.findChildViewById(rootView, id);
      if (notenoughkarma == null) {
        break missingId;
      }

      id = R.id.selfinfo;
      TextView selfinfo = ViewBindings.findChildViewById(rootView, id);
      if (selfinfo == null) {
        break missingId;
      }

      id = R.id.shadow;
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.sign;
      ImageView sign = ViewBindings.findChildViewById(rootView, id);
      if (sign == null) {
        break missingId;
      }

      id = R.id.sv;
      IMScrollView sv = ViewBindings.findChildViewById(rootView, id);
      if (sv == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Last lookup; reaching the return below means all 32 views were found.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast runs only after every child lookup succeeds, so a layout with a missing
      // child and the wrong root type reports the missing child first.
      return new FragAlienprofBinding((ClipRelativeLayout) rootView, aboutclick, age, ageclick,
          avablock, avatar, chat, country, countryclick, frbg, frstar, gender, genderclick, hobby,
          hobbyclick, hobbymatch, hobbymatchclick, indicator, karm, karmabg, karmn, langs,
          langsclick, langtitle, like, likebg, login, notenoughkarma, selfinfo, shadow, sign, sv,
          toolbar);
    }
    // Turns the numeric id into its full resource name, in the package:id/name form, so the
    // message says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
