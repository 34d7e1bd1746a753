/*
 * Binds the frag_subscribe layout to sixteen typed fields under a RelativeLayout root. These
 * include two Buttons, several TextViews, an ImageView, plain View spacers and an IMScrollView.
 * The inflate overloads build the tree and pass it to bind, which looks up each id below the root
 * in field order. bind builds the object only after all of them are found, and otherwise throws
 * with the first missing id's resource name.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.IMScrollView;

public final class FragSubscribeBinding implements ViewBinding {
  /**
   * Unlike the layouts bound as ClipRelativeLayout, this root is a plain RelativeLayout, so bind
   * rejects any other root class.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout all;

  @NonNull
  public final FrameLayout back;

  @NonNull
  public final LinearLayout bonuses;

  @NonNull
  public final TextView discount02;

  @NonNull
  public final TextView freedays;

  /**
   * leftarrow, padleft, padrite and shadow are typed only as View, so any view class under those
   * ids binds.
   */
  @NonNull
  public final View leftarrow;

  @NonNull
  public final View padleft;

  @NonNull
  public final View padrite;

  @NonNull
  public final View shadow;

  @NonNull
  public final ImageView shapka;

  @NonNull
  public final LinearLayout statictb;

  @NonNull
  public final TextView statictext;

  @NonNull
  public final Button subs01;

  @NonNull
  public final Button subs02;

  @NonNull
  public final IMScrollView sv;

  @NonNull
  public final TextView terms;

  /**
   * Private, so instances come only from bind with all arguments already checked non-null.
   */
  private FragSubscribeBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout all,
      @NonNull FrameLayout back, @NonNull LinearLayout bonuses, @NonNull TextView discount02,
      @NonNull TextView freedays, @NonNull View leftarrow, @NonNull View padleft,
      @NonNull View padrite, @NonNull View shadow, @NonNull ImageView shapka,
      @NonNull LinearLayout statictb, @NonNull TextView statictext, @NonNull Button subs01,
      @NonNull Button subs02, @NonNull IMScrollView sv, @NonNull TextView terms) {
    this.rootView = rootView;
    this.all = all;
    this.back = back;
    this.bonuses = bonuses;
    this.discount02 = discount02;
    this.freedays = freedays;
    this.leftarrow = leftarrow;
    this.padleft = padleft;
    this.padrite = padrite;
    this.shadow = shadow;
    this.shapka = shapka;
    this.statictb = statictb;
    this.statictext = statictext;
    this.subs01 = subs01;
    this.subs02 = subs02;
    this.sv = sv;
    this.terms = terms;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragSubscribeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragSubscribeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater uses parent only to create the root's layout params
    // and returns the inflated root, which addView below then attaches.
    View root = inflater.inflate(R.layout.frag_subscribe, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragSubscribeBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.all;
      // The generic lookup result is cast here, so a view of a different class under R.id.all
      // throws ClassCastException instead of breaking out.
      LinearLayout all = ViewBindings.findChildViewById(rootView, id);
      if (all == null) {
        break missingId;
      }

      id = R.id.back;
      FrameLayout back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.bonuses;
      LinearLayout bonuses = ViewBindings.findChildViewById(rootView, id);
      if (bonuses == null) {
        break missingId;
      }

      id = R.id.discount02;
      TextView discount02 = ViewBindings.findChildViewById(rootView, id);
      if (discount02 == null) {
        break missingId;
      }

      id = R.id.freedays;
      TextView freedays = ViewBindings.findChildViewById(rootView, id);
      if (freedays == null) {
        break missingId;
      }

      id = R.id.leftarrow;
      View leftarrow = ViewBindings.findChildViewById(rootView, id);
      if (leftarrow == null) {
        break missingId;
      }

      id = R.id.padleft;
      View padleft = ViewBindings.findChildViewById(rootView, id);
      if (padleft == null) {
        break missingId;
      }

      id = R.id.padrite;
      View padrite = ViewBindings.findChildViewById(rootView, id);
      if (padrite == null) {
        break missingId;
      }

      id = R.id.shadow;
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.shapka;
      ImageView shapka = ViewBindings.findChildViewById(rootView, id);
      if (shapka == null) {
        break missingId;
      }

      id = R.id.statictb;
      LinearLayout statictb = ViewBindings.findChildViewById(rootView, id);
      if (statictb == null) {
        break missingId;
      }

      id = R.id.statictext;
      TextView statictext = ViewBindings.findChildViewById(rootView, id);
      if (statictext == null) {
        break missingId;
      }

      id = R.id.subs01;
      Button subs01 = ViewBindings.findChildViewById(rootView, id);
      if (subs01 == null) {
        break missingId;
      }

      id = R.id.subs02;
      Button subs02 = ViewBindings.findChildViewById(rootView, id);
      if (subs02 == null) {
        break missingId;
      }

      id = R.id.sv;
      IMScrollView sv = ViewBindings.findChildViewById(rootView, id);
      if (sv == null) {
        break missingId;
      }

      id = R.id.terms;
      TextView terms = ViewBindings.findChildViewById(rootView, id);
      if (terms == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeed. The cast throws ClassCastException if the
      // root is not a RelativeLayout.
      return new FragSubscribeBinding((RelativeLayout) rootView, all, back, bonuses, discount02,
          freedays, leftarrow, padleft, padrite, shadow, shapka, statictb, statictext, subs01,
          subs02, sv, terms);
    }
    // id still holds the id whose lookup returned null, and getResourceName turns it into its full
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
