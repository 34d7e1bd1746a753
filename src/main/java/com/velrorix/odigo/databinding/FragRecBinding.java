/*
 * Gives typed, non-null access to the views of the frag_rec layout: a LinearLayout root holding an
 * AppBarLayout, a plain View, a SurfaceView, an androidx Toolbar and a TextView. Both inflate
 * methods produce the view tree and pass it to bind. bind looks up each child by ID and calls the
 * private constructor only after every lookup succeeds, so a caller never holds a partly filled
 * instance.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.velrorix.odigo.R;

public final class FragRecBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final View shadow;

  @NonNull
  public final SurfaceView surf;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView toolbartext;

  private FragRecBinding(@NonNull LinearLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull View shadow, @NonNull SurfaceView surf, @NonNull Toolbar toolbar,
      @NonNull TextView toolbartext) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.shadow = shadow;
    this.surf = surf;
    this.toolbar = toolbar;
    this.toolbartext = toolbartext;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragRecBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragRecBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, so parent only supplies layout parameters. Attaching is
    // done by hand below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.frag_rec, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragRecBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it holds the first ID not found.
    int id;
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.shadow;
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.surf;
      SurfaceView surf = ViewBindings.findChildViewById(rootView, id);
      if (surf == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbartext;
      TextView toolbartext = ViewBindings.findChildViewById(rootView, id);
      if (toolbartext == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root throws
      // ClassCastException instead of the exception below.
      return new FragRecBinding((LinearLayout) rootView, appbar, shadow, surf, toolbar, toolbartext);
    }
    // Example: if appbar and shadow are found but surf is not, id still equals R.id.surf, and the
    // message ends with a name of the form package:id/surf.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
