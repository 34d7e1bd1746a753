/*
 * Binds the tab_top100 layout to typed fields under a RelativeLayout root: a LinearLayout filter,
 * three buttons gender0 to gender2, an info TextView, a SwipeLockerListView list and a
 * RefresherLayout refresher. Both inflate overloads create the layout and delegate to bind, which
 * is the only caller of the private constructor. bind looks up the seven views in a fixed order.
 * At the first miss, it throws a NullPointerException with that view's resource name, so a
 * returned binding never holds a null field.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.RefresherLayout;
import com.velrorix.toolkit.ui.ctls.SwipeLockerListView;

public final class TabTop100Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout filter;

  /**
   * gender0, gender1 and gender2 map to R.id.gender_0, gender_1 and gender_2; the field name drops
   * the underscore before the digit.
   */
  @NonNull
  public final Button gender0;

  @NonNull
  public final Button gender1;

  @NonNull
  public final Button gender2;

  @NonNull
  public final TextView info;

  @NonNull
  public final SwipeLockerListView list;

  @NonNull
  public final RefresherLayout refresher;

  private TabTop100Binding(@NonNull RelativeLayout rootView, @NonNull LinearLayout filter,
      @NonNull Button gender0, @NonNull Button gender1, @NonNull Button gender2,
      @NonNull TextView info, @NonNull SwipeLockerListView list,
      @NonNull RefresherLayout refresher) {
    this.rootView = rootView;
    this.filter = filter;
    this.gender0 = gender0;
    this.gender1 = gender1;
    this.gender2 = gender2;
    this.info = info;
    this.list = list;
    this.refresher = refresher;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabTop100Binding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the returned root has no layout parameters from a
    // container until a caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabTop100Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the returned view as the layout root, which bind can cast.
    // Attaching is left to the check below, which needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.tab_top100, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabTop100Binding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A missing view at any step exits this block with id holding that step's id. For example, if
    // gender_1 is absent, filter and gender0 have been found, id is R.id.gender_1, and info, list
    // and refresher are never looked up.
    missingId: {
      id = R.id.filter;
      LinearLayout filter = ViewBindings.findChildViewById(rootView, id);
      if (filter == null) {
        break missingId;
      }

      id = R.id.gender_0;
      Button gender0 = ViewBindings.findChildViewById(rootView, id);
      if (gender0 == null) {
        break missingId;
      }

      id = R.id.gender_1;
      Button gender1 = ViewBindings.findChildViewById(rootView, id);
      if (gender1 == null) {
        break missingId;
      }

      id = R.id.gender_2;
      Button gender2 = ViewBindings.findChildViewById(rootView, id);
      if (gender2 == null) {
        break missingId;
      }

      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.list;
      SwipeLockerListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.refresher;
      RefresherLayout refresher = ViewBindings.findChildViewById(rootView, id);
      if (refresher == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so a layout whose root is another class fails here
      // with a ClassCastException.
      return new TabTop100Binding((RelativeLayout) rootView, filter, gender0, gender1, gender2,
          info, list, refresher);
    }
    // Runs only after a break, when id is the first id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
