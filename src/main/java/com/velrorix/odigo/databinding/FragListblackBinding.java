/*
 * Binds the frag_listblack layout: a TextView, a DragListView from the woxthebox library, a plain
 * View and a toolkit Toolbar. It has the same field names as the karma binding, but lv here is a
 * DragListView. Inflation goes through inflate, which attaches only on request and then calls
 * bind. bind resolves info, lv, shadow and toolbar in order, and either builds the binding or
 * throws naming the first id not found.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.woxthebox.draglistview.DragListView;
import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragListblackBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final TextView info;

  /**
   * Typed as DragListView rather than ListView, so code written for the karma binding's lv field
   * does not carry over unchanged.
   */
  @NonNull
  public final DragListView lv;

  @NonNull
  public final View shadow;

  @NonNull
  public final Toolbar toolbar;

  private FragListblackBinding(@NonNull ClipRelativeLayout rootView, @NonNull TextView info,
      @NonNull DragListView lv, @NonNull View shadow, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.info = info;
    this.lv = lv;
    this.shadow = shadow;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragListblackBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragListblackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true requires a non-null parent, since the root is added with an explicit
    // addView call.
    View root = inflater.inflate(R.layout.frag_listblack, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragListblackBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    missingId: {
      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.lv;
      // If the view under this id is not a DragListView, the assignment's cast throws
      // ClassCastException rather than reporting a missing view.
      DragListView lv = ViewBindings.findChildViewById(rootView, id);
      if (lv == null) {
        break missingId;
      }

      id = R.id.shadow;
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // All four views were found; the cast throws ClassCastException if the root is not a
      // ClipRelativeLayout.
      return new FragListblackBinding((ClipRelativeLayout) rootView, info, lv, shadow, toolbar);
    }
    // Converts the id of the first failed lookup into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
