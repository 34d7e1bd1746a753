/*
 * Binds the plashka layout, whose LinearLayout root is exposed twice, through getRoot and through
 * discbg. It also holds a plain View disc and a TextView disct. bind needs only two lookups, disc
 * then disct, and throws NullPointerException naming the first absent one.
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

public final class PlashkaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed only as View, so callers that need a subclass must cast it themselves.
   */
  @NonNull
  public final View disc;

  @NonNull
  public final LinearLayout discbg;

  @NonNull
  public final TextView disct;

  private PlashkaBinding(@NonNull LinearLayout rootView, @NonNull View disc,
      @NonNull LinearLayout discbg, @NonNull TextView disct) {
    this.rootView = rootView;
    this.disc = disc;
    this.discbg = discbg;
    this.disct = disct;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlashkaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlashkaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters; attaching happens below and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.plashka, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlashkaBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.disc;
      View disc = ViewBindings.findChildViewById(rootView, id);
      if (disc == null) {
        break missingId;
      }

      // discbg is the root itself, taken by cast because findChildViewById does not match its
      // starting view. A non-LinearLayout root throws ClassCastException here, before disct is
      // looked up.
      LinearLayout discbg = (LinearLayout) rootView;

      id = R.id.disct;
      TextView disct = ViewBindings.findChildViewById(rootView, id);
      if (disct == null) {
        break missingId;
      }

      return new PlashkaBinding((LinearLayout) rootView, disc, discbg, disct);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
