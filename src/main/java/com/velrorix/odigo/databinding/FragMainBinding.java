/*
 * Inflates frag_main and binds its five required children by id. bind looks up addstory, nav,
 * shadow, toolbar and vp in that order. It either wraps them with the root cast to
 * ClipRelativeLayout or throws, naming the first one not found. Callers use the public final
 * fields for the children and getRoot for the root.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.BottomNavPanel;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.SimpleViewPager;
import com.velrorix.toolkit.ui.ctls.Toolbar;

/**
 * Binds frag_main: toolbar, tab pager with its bottom panel, and the add-story button.
 */
public final class FragMainBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final FloatingActionButton addstory;

  @NonNull
  public final BottomNavPanel nav;

  @NonNull
  public final View shadow;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final SimpleViewPager vp;

  private FragMainBinding(@NonNull ClipRelativeLayout rootView,
      @NonNull FloatingActionButton addstory, @NonNull BottomNavPanel nav, @NonNull View shadow,
      @NonNull Toolbar toolbar, @NonNull SimpleViewPager vp) {
    this.rootView = rootView;
    this.addstory = addstory;
    this.nav = nav;
    this.shadow = shadow;
    this.toolbar = toolbar;
    this.vp = vp;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching; the caller adds the root to a view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the parent only supplies layout params. Attaching is done by
    // the addView below, and bind runs in both cases.
    View root = inflater.inflate(R.layout.frag_main, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragMainBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block with id still set to the missing view,
    // so the code after it reports that id.
    missingId: {
      id = R.id.addstory;
      FloatingActionButton addstory = ViewBindings.findChildViewById(rootView, id);
      if (addstory == null) {
        break missingId;
      }

      id = R.id.nav;
      BottomNavPanel nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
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

      id = R.id.vp;
      SimpleViewPager vp = ViewBindings.findChildViewById(rootView, id);
      if (vp == null) {
        break missingId;
      }

      // A root of any type other than ClipRelativeLayout fails here with ClassCastException.
      return new FragMainBinding((ClipRelativeLayout) rootView, addstory, nav, shadow, toolbar, vp);
    }
    // getResourceName gives the full package:type/entry name of the id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
