/*
 * Gives typed access to the two children of the tab_friends layout, a TextView info and a
 * DragListView list under a RelativeLayout root. inflate builds the tree, and bind looks both up
 * by id, throwing NullPointerException that names the first absent one.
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

import com.woxthebox.draglistview.DragListView;
import com.velrorix.odigo.R;

public final class TabFriendsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView info;

  @NonNull
  public final DragListView list;

  private TabFriendsBinding(@NonNull RelativeLayout rootView, @NonNull TextView info,
      @NonNull DragListView list) {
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
  public static TabFriendsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabFriendsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so bind gets the layout root; attachment happens only through addView,
    // which requires a non-null parent.
    View root = inflater.inflate(R.layout.tab_friends, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabFriendsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // info is checked before list, so if both are absent the message names info and list is never
    // searched.
    missingId: {
      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.list;
      DragListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Reached only when both lookups succeed; the root must be a RelativeLayout or this cast
      // throws ClassCastException.
      return new TabFriendsBinding((RelativeLayout) rootView, info, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
