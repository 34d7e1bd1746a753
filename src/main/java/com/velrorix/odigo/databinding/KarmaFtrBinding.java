/*
 * Binds the karma_ftr layout, in which a RelativeLayout root holds a ProgressBar pb. bind reuses
 * the root as itemLayout and resolves only pb by id. As a result the same RelativeLayout is
 * reachable through both getRoot and itemLayout.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;

public final class KarmaFtrBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView; bind assigns the root to it and does not search for it.
   */
  @NonNull
  public final RelativeLayout itemLayout;

  @NonNull
  public final ProgressBar pb;

  private KarmaFtrBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout itemLayout,
      @NonNull ProgressBar pb) {
    this.rootView = rootView;
    this.itemLayout = itemLayout;
    this.pb = pb;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KarmaFtrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KarmaFtrBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.karma_ftr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KarmaFtrBinding bind(@NonNull View rootView) {
    // The root view itself is the item layout; only the progress bar is looked up.
    RelativeLayout itemLayout = (RelativeLayout) rootView;

    int id;
    // Only the pb lookup can break out of this block, so any exception from the path after it
    // always names pb.
    missingId: {
      id = R.id.pb;
      ProgressBar pb = ViewBindings.findChildViewById(rootView, id);
      if (pb == null) {
        break missingId;
      }

      // itemLayout was cast before the block, so a root that is not a RelativeLayout throws
      // ClassCastException before pb is even looked up.
      return new KarmaFtrBinding((RelativeLayout) rootView, itemLayout, pb);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
