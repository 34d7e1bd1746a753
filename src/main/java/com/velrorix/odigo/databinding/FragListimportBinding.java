/*
 * Binds the frag_listimport layout: a Button, a LinearLayout, a DragListView, a plain View and a
 * toolkit Toolbar. The inflate overloads create the layout, optionally attach it, and pass the
 * root to bind. bind finds gallery, info, lv, shadow and toolbar in that order. It returns a
 * binding only if every one exists and otherwise throws a NullPointerException whose message
 * carries the first missing id's resource name.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.woxthebox.draglistview.DragListView;
import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragListimportBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final Button gallery;

  /**
   * Unlike the karma and listblack bindings, info here is a LinearLayout, so TextView methods such
   * as setText are not available on it.
   */
  @NonNull
  public final LinearLayout info;

  @NonNull
  public final DragListView lv;

  @NonNull
  public final View shadow;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Parameters follow the alphabetical order of the ids, which is also the order bind looks them
   * up and passes them.
   */
  private FragListimportBinding(@NonNull ClipRelativeLayout rootView, @NonNull Button gallery,
      @NonNull LinearLayout info, @NonNull DragListView lv, @NonNull View shadow,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.gallery = gallery;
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
  public static FragListimportBinding inflate(@NonNull LayoutInflater inflater) {
    // Neither gives a parent nor attaches; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragListimportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches on its own; addView runs only when attachToParent is true and then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.frag_listimport, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragListimportBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    missingId: {
      id = R.id.gallery;
      Button gallery = ViewBindings.findChildViewById(rootView, id);
      if (gallery == null) {
        break missingId;
      }

      id = R.id.info;
      // The assignment casts the found view to LinearLayout, so a layout that declares info as
      // another widget class throws ClassCastException here.
      LinearLayout info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.lv;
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

      // Reached only once all five checks pass; the cast throws ClassCastException if the root
      // element is not a ClipRelativeLayout.
      return new FragListimportBinding((ClipRelativeLayout) rootView, gallery, info, lv, shadow,
          toolbar);
    }
    // id is whichever lookup broke out first, for example R.id.gallery when no view has that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
