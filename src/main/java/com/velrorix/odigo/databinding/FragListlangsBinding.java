/*
 * Binds the three child views of the frag_listlangs layout: a ListView, a plain View and a toolkit
 * Toolbar. inflate builds the layout, attaches it only when asked, and hands the root to bind.
 * bind looks up lv, shadow and toolbar in that order. It constructs the binding when all are
 * present and otherwise throws with the first missing id's resource name.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragListlangsBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final ListView lv;

  @NonNull
  public final View shadow;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private; bind is the single entry point, and it calls this only with non-null views.
   */
  private FragListlangsBinding(@NonNull ClipRelativeLayout rootView, @NonNull ListView lv,
      @NonNull View shadow, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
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
  public static FragListlangsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root is neither given parent layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragListlangsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach happens separately through addView, so attachToParent true with a null parent
    // fails there.
    View root = inflater.inflate(R.layout.frag_listlangs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragListlangsBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    missingId: {
      // Checked first, so if lv and toolbar are both absent the exception names lv.
      id = R.id.lv;
      ListView lv = ViewBindings.findChildViewById(rootView, id);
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

      // The cast throws ClassCastException if frag_listlangs' root is not a ClipRelativeLayout.
      return new FragListlangsBinding((ClipRelativeLayout) rootView, lv, shadow, toolbar);
    }
    // Maps the failing id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
