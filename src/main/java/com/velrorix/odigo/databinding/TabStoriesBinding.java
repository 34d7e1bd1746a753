/*
 * Wraps the tab_stories layout, giving typed access to its RelativeLayout root, the info TextView
 * and the list SwipeLockerListView. inflate inflates the layout, adds it to the parent only when
 * asked, and passes the root to bind. bind finds both views in that order and throws a
 * NullPointerException naming the first id it cannot find.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.SwipeLockerListView;

public final class TabStoriesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView info;

  @NonNull
  public final SwipeLockerListView list;

  private TabStoriesBinding(@NonNull RelativeLayout rootView, @NonNull TextView info,
      @NonNull SwipeLockerListView list) {
    this.rootView = rootView;
    this.info = info;
    this.list = list;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabStoriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabStoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here. The root is not attached during inflation,
    // so inflate returns the root itself for bind rather than the parent.
    View root = inflater.inflate(R.layout.tab_stories, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabStoriesBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // If info is missing, id stays at R.id.info and list is never looked up.
    missingId: {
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

      // Both lookups have succeeded at this point. The RelativeLayout cast fails with a
      // ClassCastException if the layout root is another class.
      return new TabStoriesBinding((RelativeLayout) rootView, info, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
