/*
 * Binds the frag_interests layout to a ListView, a shadow view and a toolbar under a
 * ClipRelativeLayout root. inflate passes the inflated root to bind. bind finds lv, shadow and
 * toolbar in that order and throws a NullPointerException naming the first id missing.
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

public final class FragInterestsBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  /**
   * The binding holds the ListView only and sets no adapter on it.
   */
  @NonNull
  public final ListView lv;

  @NonNull
  public final View shadow;

  @NonNull
  public final Toolbar toolbar;

  private FragInterestsBinding(@NonNull ClipRelativeLayout rootView, @NonNull ListView lv,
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
  public static FragInterestsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragInterestsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is off so the layout root is returned; the manual addView below needs parent non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.frag_interests, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragInterestsBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in id.
    int id;
    // With lv found but shadow missing, the block exits with id equal to R.id.shadow, and toolbar
    // is never looked up.
    missingId: {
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

      // The cast throws ClassCastException if the root is not a ClipRelativeLayout.
      return new FragInterestsBinding((ClipRelativeLayout) rootView, lv, shadow, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
