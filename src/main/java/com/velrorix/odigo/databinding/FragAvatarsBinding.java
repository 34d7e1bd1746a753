/*
 * Holds typed references to the five required views of the frag_avatars layout, under a
 * RelativeLayout root. Either inflate overload inflates the layout and passes the root to bind.
 * bind looks up catinfo, shadow, tabs, toolbar and vpa in that order, throws naming the first one
 * absent, and otherwise builds the holder through the private constructor.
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

import com.google.android.material.tabs.TabLayout;
import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.SimpleViewPager;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragAvatarsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView catinfo;

  @NonNull
  public final View shadow;

  /**
   * The lookup in bind casts to the Material TabLayout, so the layout must use that class or a
   * subclass for this id.
   */
  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final Toolbar toolbar;

  /**
   * bind requires a SimpleViewPager here; any other view class under this id throws
   * ClassCastException in bind.
   */
  @NonNull
  public final SimpleViewPager vpa;

  private FragAvatarsBinding(@NonNull RelativeLayout rootView, @NonNull TextView catinfo,
      @NonNull View shadow, @NonNull TabLayout tabs, @NonNull Toolbar toolbar,
      @NonNull SimpleViewPager vpa) {
    this.rootView = rootView;
    this.catinfo = catinfo;
    this.shadow = shadow;
    this.tabs = tabs;
    this.toolbar = toolbar;
    this.vpa = vpa;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragAvatarsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment; the caller adds getRoot() to a container and supplies its
    // layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragAvatarsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is used only for layout parameters; adding it is done below. This needs a non-null
    // parent when attachToParent is true, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.frag_avatars, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragAvatarsBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.catinfo;
      TextView catinfo = ViewBindings.findChildViewById(rootView, id);
      if (catinfo == null) {
        break missingId;
      }

      id = R.id.shadow;
      // Plain View local, so any class under this id passes; only its absence stops the sequence.
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.vpa;
      SimpleViewPager vpa = ViewBindings.findChildViewById(rootView, id);
      if (vpa == null) {
        break missingId;
      }

      // Needs a RelativeLayout root; any other root class throws ClassCastException once all five
      // lookups have passed.
      return new FragAvatarsBinding((RelativeLayout) rootView, catinfo, shadow, tabs, toolbar, vpa);
    }
    // For example, if tabs is absent, id still holds R.id.tabs and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
