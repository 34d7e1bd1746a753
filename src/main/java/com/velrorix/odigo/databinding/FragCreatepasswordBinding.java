/*
 * Binds the frag_createpassword layout to typed fields. inflate creates the tree and passes its
 * root to bind, which resolves five required children in declared order, kbd first and toolbar
 * last. It then builds the binding around the root cast to ClipRelativeLayout. Any missing child
 * stops the search and throws before an instance exists.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragCreatepasswordBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final LinearLayout kbd;

  @NonNull
  public final RelativeLayout pins;

  @NonNull
  public final TextView shapka1;

  @NonNull
  public final TextView shapka2;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private and reached only from bind, so every stored reference has already been checked for
   * null.
   */
  private FragCreatepasswordBinding(@NonNull ClipRelativeLayout rootView,
      @NonNull LinearLayout kbd, @NonNull RelativeLayout pins, @NonNull TextView shapka1,
      @NonNull TextView shapka2, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.kbd = kbd;
    this.pins = pins;
    this.shapka1 = shapka1;
    this.shapka2 = shapka2;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragCreatepasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root comes back detached and its layout params are left to whatever
    // container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragCreatepasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false keeps the returned view the layout root; attaching is done by hand below.
    View root = inflater.inflate(R.layout.frag_createpassword, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragCreatepasswordBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // If both kbd and pins were absent, the message would name kbd, since the search stops at
      // the first failure.
      id = R.id.kbd;
      LinearLayout kbd = ViewBindings.findChildViewById(rootView, id);
      if (kbd == null) {
        break missingId;
      }

      id = R.id.pins;
      RelativeLayout pins = ViewBindings.findChildViewById(rootView, id);
      if (pins == null) {
        break missingId;
      }

      id = R.id.shapka1;
      TextView shapka1 = ViewBindings.findChildViewById(rootView, id);
      if (shapka1 == null) {
        break missingId;
      }

      id = R.id.shapka2;
      TextView shapka2 = ViewBindings.findChildViewById(rootView, id);
      if (shapka2 == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast is unchecked until here; a root of another class fails at this point with
      // ClassCastException.
      return new FragCreatepasswordBinding((ClipRelativeLayout) rootView, kbd, pins, shapka1,
          shapka2, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
