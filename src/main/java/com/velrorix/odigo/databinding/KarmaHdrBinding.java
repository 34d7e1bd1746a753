/*
 * Wraps the karma_hdr layout so callers reach four text views and three nested linear layouts
 * through typed final fields. Both inflate overloads end in bind, and bind is the only path to the
 * private constructor. bind finds every required id first, so a returned binding never holds a
 * null field.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;

public final class KarmaHdrBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView karma1;

  @NonNull
  public final TextView karma11;

  @NonNull
  public final TextView karma2;

  @NonNull
  public final LinearLayout karmapanel;

  @NonNull
  public final LinearLayout karmapanel1;

  @NonNull
  public final TextView subscribe;

  @NonNull
  public final LinearLayout unkarmapanel;

  private KarmaHdrBinding(@NonNull LinearLayout rootView, @NonNull TextView karma1,
      @NonNull TextView karma11, @NonNull TextView karma2, @NonNull LinearLayout karmapanel,
      @NonNull LinearLayout karmapanel1, @NonNull TextView subscribe,
      @NonNull LinearLayout unkarmapanel) {
    this.rootView = rootView;
    this.karma1 = karma1;
    this.karma11 = karma11;
    this.karma2 = karma2;
    this.karmapanel = karmapanel;
    this.karmapanel1 = karmapanel1;
    this.subscribe = subscribe;
    this.unkarmapanel = unkarmapanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KarmaHdrBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the root gets no layout parameters from a parent and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KarmaHdrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so parent only supplies layout parameters here. The
    // attach happens below, once, and only when asked. With attachToParent true and a null parent,
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.karma_hdr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KarmaHdrBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before searching, so a break leaves id on the first missing view. If
    // karma1 and karma11 are found but karma2 is not, the message names karma2 and the last four
    // ids are never searched.
    missingId: {
      id = R.id.karma1;
      TextView karma1 = ViewBindings.findChildViewById(rootView, id);
      if (karma1 == null) {
        break missingId;
      }

      id = R.id.karma11;
      TextView karma11 = ViewBindings.findChildViewById(rootView, id);
      if (karma11 == null) {
        break missingId;
      }

      id = R.id.karma2;
      TextView karma2 = ViewBindings.findChildViewById(rootView, id);
      if (karma2 == null) {
        break missingId;
      }

      id = R.id.karmapanel;
      LinearLayout karmapanel = ViewBindings.findChildViewById(rootView, id);
      if (karmapanel == null) {
        break missingId;
      }

      id = R.id.karmapanel1;
      LinearLayout karmapanel1 = ViewBindings.findChildViewById(rootView, id);
      if (karmapanel1 == null) {
        break missingId;
      }

      id = R.id.subscribe;
      TextView subscribe = ViewBindings.findChildViewById(rootView, id);
      if (subscribe == null) {
        break missingId;
      }

      id = R.id.unkarmapanel;
      LinearLayout unkarmapanel = ViewBindings.findChildViewById(rootView, id);
      if (unkarmapanel == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a LinearLayout, even if all seven
      // children were found.
      return new KarmaHdrBinding((LinearLayout) rootView, karma1, karma11, karma2, karmapanel,
          karmapanel1, subscribe, unkarmapanel);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
